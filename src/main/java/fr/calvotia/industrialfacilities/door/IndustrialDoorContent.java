/*
 * Registers ten extra door blocks in frame and controller pairs (fire, blast, mesh, iris, jaw)
 * with their block items under the industrial_facilities namespace, and adds those items to the
 * mod's own creative tab. It also registers one block entity type shared by the mod's existing
 * door blocks and these ten. Both custom registration callbacks skip any id already present in the
 * built-in registry, so an entry registered there under the same id is kept. The built type is
 * stored in the static TYPE field, which IndustrialDoorEntity's constructor reads, so no door
 * entity can be built before that callback has run.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.block.IndustrialDoorBlastControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorBlastFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorFireControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorFireFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorIrisControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorIrisFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorJawControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorJawFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorMeshControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorMeshFrameBlock;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class IndustrialDoorContent {
    private static final ResourceLocation FIRE_FRAME = id("industrial_door_fire_frame");
    private static final ResourceLocation FIRE_CONTROLLER = id("industrial_door_fire_controller");
    private static final ResourceLocation BLAST_FRAME = id("industrial_door_blast_frame");
    private static final ResourceLocation BLAST_CONTROLLER = id("industrial_door_blast_controller");
    private static final ResourceLocation MESH_FRAME = id("industrial_door_mesh_frame");
    private static final ResourceLocation MESH_CONTROLLER = id("industrial_door_mesh_controller");
    private static final ResourceLocation IRIS_FRAME = id("industrial_door_iris_frame");
    private static final ResourceLocation IRIS_CONTROLLER = id("industrial_door_iris_controller");
    private static final ResourceLocation JAW_FRAME = id("industrial_door_jaw_frame");
    private static final ResourceLocation JAW_CONTROLLER = id("industrial_door_jaw_controller");
    /**
     * The ten ids in frame, controller pair order; this order drives both item registration and
     * the order the items appear in the creative tab.
     */
    private static final List<ResourceLocation> CUSTOM_PARTS = List.of(
            FIRE_FRAME, FIRE_CONTROLLER, BLAST_FRAME, BLAST_CONTROLLER, MESH_FRAME, MESH_CONTROLLER,
            IRIS_FRAME, IRIS_CONTROLLER, JAW_FRAME, JAW_CONTROLLER);

    /**
     * LOWEST priority lets other listeners for the same registry event run first, so the
     * containsKey checks below can see blocks and items they registered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registerCustomDoors(RegisterEvent event) {
        // Each block is created only when its id is still free, which keeps a second registration
        // from replacing an existing block.
        event.register(Registries.BLOCK, blocks -> {
            if (!BuiltInRegistries.BLOCK.containsKey(FIRE_FRAME)) blocks.register(FIRE_FRAME, new IndustrialDoorFireFrameBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(FIRE_CONTROLLER)) blocks.register(FIRE_CONTROLLER, new IndustrialDoorFireControllerBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(BLAST_FRAME)) blocks.register(BLAST_FRAME, new IndustrialDoorBlastFrameBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(BLAST_CONTROLLER)) blocks.register(BLAST_CONTROLLER, new IndustrialDoorBlastControllerBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(MESH_FRAME)) blocks.register(MESH_FRAME, new IndustrialDoorMeshFrameBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(MESH_CONTROLLER)) blocks.register(MESH_CONTROLLER, new IndustrialDoorMeshControllerBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(IRIS_FRAME)) blocks.register(IRIS_FRAME, new IndustrialDoorIrisFrameBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(IRIS_CONTROLLER)) blocks.register(IRIS_CONTROLLER, new IndustrialDoorIrisControllerBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(JAW_FRAME)) blocks.register(JAW_FRAME, new IndustrialDoorJawFrameBlock());
            if (!BuiltInRegistries.BLOCK.containsKey(JAW_CONTROLLER)) blocks.register(JAW_CONTROLLER, new IndustrialDoorJawControllerBlock());
        });
        event.register(Registries.ITEM, items -> {
            // The block item loop looks the block up by the same id, so it relies on every block
            // above being in the block registry by the time items are registered.
            for (ResourceLocation partId : CUSTOM_PARTS) {
                if (!BuiltInRegistries.ITEM.containsKey(partId)) {
                    Item.Properties properties = new Item.Properties();
                    // Only the two fire parts get fire resistant items, so their dropped items are
                    // not destroyed by fire or lava.
                    if (partId.equals(FIRE_FRAME) || partId.equals(FIRE_CONTROLLER)) properties.fireResistant();
                    items.register(partId, new BlockItem(BuiltInRegistries.BLOCK.get(partId), properties));
                }
            }
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void addCustomDoorsToCreative(BuildCreativeModeTabContentsEvent event) {
        // Every creative tab fires this event, so anything except the tab with id
        // industrial_facilities:industrial_facilities returns at once.
        if (!event.getTabKey().location().equals(id("industrial_facilities"))) {
            return;
        }
        for (ResourceLocation partId : CUSTOM_PARTS) {
            var stack = new ItemStack(BuiltInRegistries.ITEM.get(partId));
            // A stack is accepted only when the parent entries do not already contain it, so an
            // item listed elsewhere in the same tab is not added twice.
            if (!event.getParentEntries().contains(stack)) {
                event.accept(stack);
            }
        }
    }

    /**
     * Null until the BLOCK_ENTITY_TYPE callback in register runs; IndustrialDoorEntity passes it
     * straight to its superclass.
     */
    public static BlockEntityType<IndustrialDoorEntity> TYPE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // One type covers twenty-five blocks: fifteen from IndustrialFacilitiesModBlocks plus
            // the ten custom parts looked up by id. A door entity is valid only on blocks in this
            // list, so any new door block must be added here. The custom lookups need those blocks
            // to be registered already.
            TYPE = BlockEntityType.Builder.of(IndustrialDoorEntity::new,
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_CONTROLLER.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_PART.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RUSTY_CONTROLLER.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RUSTY_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_GLASS_CONTROLLER.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_GLASS_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RESTRICTED_CONTROLLER.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RADIATION_CONTROLLER.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RADIATION_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_SAFE_CONTROLLER.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_SAFE_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RESTRICTED_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_DARK_FRAME.get(),
                    IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_DARK_CONTROLLER.get(),
                    BuiltInRegistries.BLOCK.get(FIRE_FRAME),
                    BuiltInRegistries.BLOCK.get(FIRE_CONTROLLER),
                    BuiltInRegistries.BLOCK.get(BLAST_FRAME),
                    BuiltInRegistries.BLOCK.get(BLAST_CONTROLLER),
                    BuiltInRegistries.BLOCK.get(MESH_FRAME),
                    BuiltInRegistries.BLOCK.get(MESH_CONTROLLER),
                    BuiltInRegistries.BLOCK.get(IRIS_FRAME),
                    BuiltInRegistries.BLOCK.get(IRIS_CONTROLLER),
                    BuiltInRegistries.BLOCK.get(JAW_FRAME),
                    BuiltInRegistries.BLOCK.get(JAW_CONTROLLER)).build(null);
            // Saved block entities are tagged with this id, so changing it would stop existing
            // doors in saved worlds from loading as this type.
            helper.register(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door"), TYPE);
        });
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
    }

    /**
     * Holds only static registration code and is never instantiated.
     */
    private IndustrialDoorContent() {
    }
}
