/*
 * Registers nine metal door variants under ids made from "industrial_metal_door" and a suffix. It
 * then registers an item for each and two block entity types: one for lift doors and one for
 * hinged doors. Each id already in the registry is skipped, and the handlers run at lowest
 * priority so other registrations come first. Items and block entity types look blocks up by id,
 * so they use whatever block holds that id. In the mod's creative tab the doors are chained one
 * after another in list order, starting after the radiation controller item.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorBlastBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorDarkBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorFireBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorGlassBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorRadiationBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorRestrictedBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorRustyBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorSafeBlock;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers all metal-door variants, their items, and the lift and hinged door block entity types.
 *
 * <p>Variants are only registered when their id is not taken yet, and are added to the mod's creative tab.</p>
 */
@EventBusSubscriber(modid = "industrial_facilities")
public final class IndustrialMetalDoorContent {
    /**
     * The extra constructor builds the full id from a suffix, so each variant is named by its
     * suffix alone.
     */
    private record Door(ResourceLocation id, Supplier<IndustrialMetalDoorBlock> create) {
        Door(String suffix, Supplier<IndustrialMetalDoorBlock> create) {
            this(IndustrialMetalDoorContent.id("industrial_metal_door" + suffix), create);
        }
    }

    /**
     * List order sets the order of the chain in the creative tab.
     */
    private static final List<Door> DOORS = List.of(
            new Door("", IndustrialMetalDoorBlock::new),
            new Door("_dark", IndustrialMetalDoorDarkBlock::new),
            new Door("_restricted", IndustrialMetalDoorRestrictedBlock::new),
            new Door("_glass", IndustrialMetalDoorGlassBlock::new),
            new Door("_rusty", IndustrialMetalDoorRustyBlock::new),
            new Door("_safe", IndustrialMetalDoorSafeBlock::new),
            new Door("_radiation", IndustrialMetalDoorRadiationBlock::new),
            new Door("_fire", IndustrialMetalDoorFireBlock::new),
            new Door("_blast", IndustrialMetalDoorBlastBlock::new));

    /**
     * Both types are null until the block entity type registration below runs.
     */
    public static BlockEntityType<IndustrialLiftDoorEntity> LIFT_TYPE;
    public static BlockEntityType<IndustrialHingedDoorEntity> HINGE_TYPE;

    private static final ResourceLocation TAB = id("industrial_facilities");
    private static final ResourceLocation MULTIBLOCK_ANCHOR = id("industrial_door_radiation_controller");

    /**
     * Each event.register call only acts when the event is for that registry, so the three lambdas
     * run in separate events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (Door door : DOORS) {
                // A taken id keeps the block already there; no second block is made.
                if (!BuiltInRegistries.BLOCK.containsKey(door.id())) {
                    helper.register(door.id(), door.create().get());
                }
            }
        });

        event.register(Registries.ITEM, helper -> {
            for (Door door : DOORS) {
                if (!BuiltInRegistries.ITEM.containsKey(door.id())) {
                    // Read back by id rather than taking the new block, so an item is made even
                    // for a block registered elsewhere under that id.
                    Block block = BuiltInRegistries.BLOCK.get(door.id());
                    Item.Properties properties = new Item.Properties();
                    if (block instanceof IndustrialMetalDoorFireBlock) {
                        properties.fireResistant();
                    }

                    // DoubleHighBlockItem places a two-block-high block, matching the doors' lower
                    // and upper halves.
                    helper.register(door.id(), new DoubleHighBlockItem(block, properties));
                }
            }
        });

        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The lift type is bound to the radiation and blast variants by id.
            Block radiation = BuiltInRegistries.BLOCK.get(id("industrial_metal_door_radiation"));
            Block blast = BuiltInRegistries.BLOCK.get(id("industrial_metal_door_blast"));
            LIFT_TYPE = BlockEntityType.Builder.of(IndustrialLiftDoorEntity::new, radiation, blast).build(null);
            helper.register(id("industrial_lift_door"), LIFT_TYPE);

            // Keeps blocks that are metal doors whose style does not lift; a block of another
            // class registered under a door id is left out.
            Block[] hinges = DOORS.stream()
                    .map(door -> BuiltInRegistries.BLOCK.get(door.id()))
                    .filter(block -> block instanceof IndustrialMetalDoorBlock metal && !metal.style.lifts())
                    .toArray(Block[]::new);
            // build(null) means the type has no data fixer type.
            HINGE_TYPE = BlockEntityType.Builder.of(IndustrialHingedDoorEntity::new, hinges).build(null);
            helper.register(id("industrial_hinged_door"), HINGE_TYPE);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Other tabs are left alone.
        if (!event.getTabKey().location().equals(TAB)) {
            return;
        }

        // The chain starts after the radiation controller item, and each door becomes the anchor
        // for the next.
        ItemStack anchor = new ItemStack(BuiltInRegistries.ITEM.get(MULTIBLOCK_ANCHOR));
        for (Door door : DOORS) {
            Item item = BuiltInRegistries.ITEM.get(door.id());
            ItemStack stack = new ItemStack(item);
            // For example, a door already listed in the parent tab but not in search is only added
            // to search.
            boolean existsInParent = event.getParentEntries().contains(stack);
            boolean existsInSearch = event.getSearchEntries().contains(stack);
            // Keep an entry that is already listed and only add it to whichever listing is missing it.
            if (existsInParent || existsInSearch) {
                if (!existsInParent) {
                    event.accept(stack, CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
                } else if (!existsInSearch) {
                    event.accept(stack, CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
                }
            } else if (event.getParentEntries().contains(anchor) && event.getSearchEntries().contains(anchor)) {
                event.insertAfter(anchor, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            } else {
                event.accept(stack);
            }
            // The anchor moves on even when a door was already listed, so the next door goes after
            // it.
            anchor = stack;
        }
    }

    /**
     * All ids used here share the mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
    }

    private IndustrialMetalDoorContent() {
    }
}
