/*
 * Registers the three panel blocks, their items, the panel block entity type and the settings
 * menu. It also adds the panels to the mod's creative tab and wires the settings packet to the
 * server. Handlers run at lowest priority and skip ids already present, so earlier registrations
 * under the same names are kept. TYPE and MENU are assigned only inside the registration
 * callbacks.
 */
package fr.calvotia.industrialfacilities.panel;

import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelSurfaceBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelThinBlock;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class PanelContent {

	public static BlockEntityType<PanelBlockEntity> TYPE;
	public static MenuType<PanelMenu> MENU;

	public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path); }
	/**
	 * These look up by id at call time, so their results depend on the block registry already
	 * holding the panel entries.
	 */
	public static Block block() { return BuiltInRegistries.BLOCK.get(id("luminous_panel")); }
	public static Block thinBlock() { return BuiltInRegistries.BLOCK.get(id("luminous_panel_thin")); }
	public static Block surfaceBlock() { return BuiltInRegistries.BLOCK.get(id("luminous_panel_surface")); }

	public static List<Block> panels() {
		return List.of(block(), thinBlock(), surfaceBlock());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void register(RegisterEvent event) {
		// Entries that are already registered are skipped.
		event.register(Registries.BLOCK, h -> {
			if (!BuiltInRegistries.BLOCK.containsKey(id("luminous_panel"))) h.register(id("luminous_panel"), new LuminousPanelBlock());
			if (!BuiltInRegistries.BLOCK.containsKey(id("luminous_panel_thin"))) h.register(id("luminous_panel_thin"), new LuminousPanelThinBlock());
			if (!BuiltInRegistries.BLOCK.containsKey(id("luminous_panel_surface"))) h.register(id("luminous_panel_surface"), new LuminousPanelSurfaceBlock());
		});
		event.register(Registries.ITEM, h -> {
			// Item entries call block() and friends, so they rely on the panel blocks being
			// registered first.
			if (!BuiltInRegistries.ITEM.containsKey(id("luminous_panel"))) h.register(id("luminous_panel"), new BlockItem(block(), new Item.Properties()));
			if (!BuiltInRegistries.ITEM.containsKey(id("luminous_panel_thin"))) h.register(id("luminous_panel_thin"), new BlockItem(thinBlock(), new Item.Properties()));
			if (!BuiltInRegistries.ITEM.containsKey(id("luminous_panel_surface"))) h.register(id("luminous_panel_surface"), new BlockItem(surfaceBlock(), new Item.Properties()));
		});
		// One type serves all three panel blocks, so any block in panels() may host a
		// PanelBlockEntity.
		event.register(Registries.BLOCK_ENTITY_TYPE, h -> { TYPE = BlockEntityType.Builder.of(PanelBlockEntity::new, panels().toArray(Block[]::new)).build(null); h.register(id("luminous_panel"), TYPE); });
		// IMenuTypeExtension.create lets the client build PanelMenu from the buffer written by
		// PanelBlockEntity.writeMenu.
		event.register(Registries.MENU, h -> { MENU = IMenuTypeExtension.create(PanelMenu::new); h.register(id("luminous_panel"), MENU); });
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		// Only the tab with id industrial_facilities gets panels. A panel whose item is already
		// among the parent entries is skipped to avoid duplicates.
		if (!event.getTabKey().location().equals(id("industrial_facilities")))
			return;
		for (Block b : panels())
			if (event.getParentEntries().stream().noneMatch(s -> s.is(b.asItem()))) event.accept(b);
	}

	@SubscribeEvent
	public static void network(RegisterPayloadHandlersEvent event) {
		event.registrar("1").playToServer(PanelSettings.TYPE, PanelSettings.CODEC, (p, c) -> c.enqueueWork(() -> {
			// On the server thread, settings apply only when the sender still has the matching
			// panel menu open and it passes stillValid. Stale or mismatched packets are ignored.
			if (c.player().containerMenu instanceof PanelMenu menu && menu.containerId == p.menuId() && menu.stillValid(c.player()))
				menu.apply(p.text(), p.toRight(), c.player());
		}));
	}

	private PanelContent() {}
}
