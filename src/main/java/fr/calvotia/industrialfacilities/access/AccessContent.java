/*
 * Registers the shared block-entity type for all terminal blocks and the badge wallet item, and
 * places the wallet in the mod's creative tab. The two LOWEST-priority handlers run after other
 * listeners at the same stage and add the wallet only when nothing else has done so. The
 * creative-tab handler looks the wallet up by id, so it depends on the wallet being registered
 * first.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;
import fr.calvotia.industrialfacilities.item.BadgeWalletItem;
import fr.calvotia.industrialfacilities.security.CameraTerminalBlock;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class AccessContent {
    /**
     * Registry id used both to register the wallet and to look it up for the creative tab.
     */
    private static final ResourceLocation WALLET = ResourceLocation.fromNamespaceAndPath("industrial_facilities", "badge_wallet");
    /**
     * Set during block-entity registration and null before that; every terminal block shares this
     * one type.
     */
    public static BlockEntityType<AccessTerminalEntity> TYPE;

    /** Registered only if no wallet item is registered under that id yet. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registerWallet(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            // Skipping an id that is already taken means a wallet registered elsewhere under the
            // same id is kept as is.
            if (!BuiltInRegistries.ITEM.containsKey(WALLET)) {
                helper.register(WALLET, new BadgeWalletItem());
            }
        });
    }

    /**
     * Adds the wallet to the mod's creative tab if missing, after the limited
     * badge when that badge is present, otherwise at the end.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void addWalletToCreative(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().location().equals(ResourceLocation.fromNamespaceAndPath(
                "industrial_facilities", "industrial_facilities"))) return;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(WALLET));
        // Stops here if the tab already lists the wallet, so it is never added twice.
        if (event.getParentEntries().contains(stack)) return;
        ItemStack badge = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("industrial_facilities", "access_badge_limited")));
        // The badge must be in both the tab list and the search list before inserting after it;
        // otherwise the wallet is just appended to the end of the tab.
        if (event.getParentEntries().contains(badge) && event.getSearchEntries().contains(badge)) {
            event.insertAfter(badge, stack,
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        } else {
            event.accept(stack);
        }
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The factory picks the entity subclass from the block, and the first match wins, so
            // keypass, control and camera blocks get their own entities while every other listed
            // block gets a plain AccessTerminalEntity.
            TYPE = BlockEntityType.Builder.of((pos, state) ->
                            state.getBlock() instanceof KeypassTerminalBlock ? new KeypassTerminalEntity(pos, state)
                            : state.getBlock() instanceof ControlTerminalBlock ? new ControlTerminalEntity(pos, state)
                            : state.getBlock() instanceof CameraTerminalBlock ? new CameraTerminalEntity(pos, state)
                            : new AccessTerminalEntity(pos, state),
                    IndustrialFacilitiesModBlocks.TERMINAL_READER.get(),
                    IndustrialFacilitiesModBlocks.TERMINAL_ENCODER.get(),
                    IndustrialFacilitiesModBlocks.TERMINAL_BADGE_BANK.get(),
                    IndustrialFacilitiesModBlocks.CAMERA_TERMINAL.get(),
                    IndustrialFacilitiesModBlocks.KEYPASS_READER.get(),
                    IndustrialFacilitiesModBlocks.KEYPASS_MANAGER.get(),
                    IndustrialFacilitiesModBlocks.TERMINAL_BUTTON.get(),
                    IndustrialFacilitiesModBlocks.TERMINAL_LOCKDOWN.get(),
                    IndustrialFacilitiesModBlocks.FREQUENCY_ENCODER.get()).build(null);
            // Registers under the single id access_terminal, once the lambda has assigned TYPE.
            helper.register(ResourceLocation.fromNamespaceAndPath(
                    "industrial_facilities", "access_terminal"), TYPE);
        });
    }

    /**
     * Only event handlers; never instantiated.
     */
    private AccessContent() { }
}
