/*
 * Registers the mod's production blocks, items, block entity types, menu, recipe type and recipe
 * serializer, then attaches item and energy capabilities and fills the mod's creative tab. The
 * block registration fills the static blocks map, and the item and block-entity registrations read
 * it, so they depend on the block registry being handled first. The static machines,
 * creativeGenerator and menu fields stay null until their registries run, and the capability
 * handlers read them afterwards.
 */
package fr.calvotia.industrialfacilities.production;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class ProductionContent {
    /**
     * ORES become ore blocks, while ITEMS become plain items with no block.
     */
    static final List<String> ORES=List.of("bauxite_ore","deepslate_bauxite_ore","cassiterite_ore","deepslate_cassiterite_ore","deepslate_wolframite_ore"),
        ITEMS=List.of("bauxite_chunk","cassiterite_chunk","wolframite_chunk","aluminium_ingot","tin_ingot","tungsten_ingot","steel_ingot","aluminium_dust","tin_dust","tungsten_dust","carbon_mix","transistor");
    static final String CASING="steel_machine_casing", HATCH="machine_hatch", ENERGY="machine_energy_input";
    /**
     * Insertion order is kept, so block items and creative tab entries follow the order in which
     * blocks are added below.
     */
    static final Map<String,Block> blocks=new LinkedHashMap<>();
    static BlockEntityType<MachineEntity> machines;
    static final String CREATIVE_GENERATOR="creative_energy_generator";
    static BlockEntityType<CreativeEnergyGeneratorEntity> creativeGenerator;
    static MenuType<MachineMenu> menu;
    /**
     * The anonymous recipe type reports its namespaced id from toString.
     */
    static final RecipeType<ProductionRecipe> recipes=new RecipeType<>(){public String toString(){return id("production").toString();}};

    static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("industrial_facilities",path);}

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK,reg->{
            // Ores whose id starts with deepslate copy deepslate iron ore properties; the others
            // copy plain iron ore.
            for (String ore:ORES) blocks.put(ore,new Block(BlockBehaviour.Properties.ofFullCopy(ore.startsWith("deepslate")?Blocks.DEEPSLATE_IRON_ORE:Blocks.IRON_ORE)));
            blocks.put(CASING,new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)));
            blocks.put(HATCH,new MachineBlock()); blocks.put(ENERGY,new MachineBlock()); blocks.put(CREATIVE_GENERATOR,new CreativeEnergyGeneratorBlock());
            // Each station adds its own MachineBlock under the station id, in enum order.
            for (Station station:Station.values()) blocks.put(station.id,new MachineBlock());
            blocks.forEach((key,block)->reg.register(id(key),block));
        });
        // Every block gets a BlockItem under the same id; the plain items are registered after
        // them.
        event.register(Registries.ITEM,reg->{blocks.forEach((key,block)->reg.register(id(key),new BlockItem(block,new Item.Properties()))); for (String key:ITEMS) reg.register(id(key),new Item(new Item.Properties()));});
        // One MachineEntity type serves every MachineBlock in the map: hatch, energy input and all
        // stations.
        event.register(Registries.BLOCK_ENTITY_TYPE,reg->{Block[] parts=blocks.values().stream().filter(MachineBlock.class::isInstance).toArray(Block[]::new); machines=BlockEntityType.Builder.of(MachineEntity::new,parts).build(null); reg.register(id("production"),machines);
            creativeGenerator=BlockEntityType.Builder.of(CreativeEnergyGeneratorEntity::new,blocks.get(CREATIVE_GENERATOR)).build(null); reg.register(id("creative_energy_generator"),creativeGenerator);});
        // The factory takes a network buffer, matching the client constructor that reads the
        // station enum.
        event.register(Registries.MENU,reg->{menu=IMenuTypeExtension.create(MachineMenu::new); reg.register(id("production"),menu);});
        event.register(Registries.RECIPE_TYPE,reg->reg.register(id("production"),recipes));
        event.register(Registries.RECIPE_SERIALIZER,reg->reg.register(id("production"),ProductionRecipe.SERIALIZER));
    }

    @SubscribeEvent public static void capabilities(RegisterCapabilitiesEvent event) {
        // The side is ignored, so every face exposes the same item and energy ports.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,machines,(be,side)->be.itemPort());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,machines,(be,side)->be.energyPort());
        // The generator entity itself is returned as its energy storage.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,creativeGenerator,(be,side)->be);
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab is filled, with all blocks first and then the plain items.
        if (event.getTabKey().location().equals(id("industrial_facilities"))) {blocks.values().forEach(event::accept); ITEMS.forEach(key->event.accept(BuiltInRegistries.ITEM.get(id(key))));}
    }
}
