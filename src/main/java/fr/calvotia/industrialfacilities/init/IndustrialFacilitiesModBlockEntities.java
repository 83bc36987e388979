/*
 * Declares the block entity types of the fabricator, airlock controller and placed extinguisher in
 * one deferred register. Each entry pairs a registry name with a block holder and the entity
 * constructor. The type is only built inside the register's supplier when the register fires, so
 * the blocks must already be registered by then. The holders returned here are the ones the
 * entities' own constructors read back, e.g. EXTINGUISHER_PLACED.
 */
package fr.calvotia.industrialfacilities.init;

import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.block.entity.ExtinguisherPlacedBlockEntity;
import fr.calvotia.industrialfacilities.block.entity.FabricatorBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block entity types of the MCreator blocks. The door, access, security and other families
 * register their own types in their *Content classes.
 */
public class IndustrialFacilitiesModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "industrial_facilities");
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FabricatorBlockEntity>> FABRICATOR = register("fabricator", IndustrialFacilitiesModBlocks.FABRICATOR, FabricatorBlockEntity::new);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirlockControllerBlockEntity>> AIRLOCK_CONTROLLER = register("airlock_controller", IndustrialFacilitiesModBlocks.AIRLOCK_CONTROLLER, AirlockControllerBlockEntity::new);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExtinguisherPlacedBlockEntity>> EXTINGUISHER_PLACED = register("extinguisher_placed", IndustrialFacilitiesModBlocks.EXTINGUISHER_PLACED, ExtinguisherPlacedBlockEntity::new);

	// The block is read inside the supplier, once the block registry has been filled.
	private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> register(String registryname, DeferredHolder<Block, Block> block, BlockEntityType.BlockEntitySupplier<T> supplier) {
		// Builder.of ties the type to the single given block, so an entity of this type only
		// belongs on that block. build(null) passes no data fixer type.
		return REGISTRY.register(registryname, () -> BlockEntityType.Builder.of(supplier, block.get()).build(null));
	}
}
