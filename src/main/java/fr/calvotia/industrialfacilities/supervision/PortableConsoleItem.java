/*
 * Portable item that stores a link to a supervision console in its custom data and checks that
 * link again each time it is used before opening the portable supervision menu. pair writes the
 * console id and the level's dimension into the stack. resolve reads them back, finds the level
 * with that dimension and hands over to resolveConsole, which requires the using player to own the
 * console's sector. When the console block is loaded, resolveConsole also requires that it still
 * stands as an assembled, non-display console with the same id.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.TerminalLinks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Portable supervision interface bound to a server console. */
public class PortableConsoleItem extends Item {
    public PortableConsoleItem() { super(new Properties().stacksTo(1)); }

    /**
     * Rebinding overwrites Console and Dimension and clears any stored Sector entry, so the stack
     * holds only the new console's binding.
     */
    static void pair(ItemStack stack, ServerLevel level, SupervisionData.Console console) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID("Console", console.id());
            tag.putString("Dimension", level.dimension().location().toString());
            tag.remove("Sector");
        });
    }

    private static CompoundTag binding(ItemStack stack) {
        // Works on a copied tag, so reading never changes the stack. An unbound stack yields an
        // empty tag, which then fails the Console check in the callers.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Revalidates the owner, dimension and console on each interaction. */
    static Connection resolve(ServerPlayer player, ItemStack stack) {
        if (!(stack.getItem() instanceof PortableConsoleItem)) return null;
        CompoundTag tag = binding(stack);
        if (!tag.hasUUID("Console")) return null;
        // tryParse returns null for text that is not a valid resource location, which ends the
        // lookup here instead of throwing.
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString("Dimension"));
        if (dim == null) return null;
        // Only the first level whose dimension matches is checked. A dimension not present on the
        // server falls through to null.
        for (ServerLevel level : player.server.getAllLevels()) {
            if (!level.dimension().location().equals(dim)) continue;
            // The player using the item, not whoever paired it, must own the console's sector.
            SupervisionData.Console ref = resolveConsole(level, player.getUUID(), tag.getUUID("Console"));
            return ref == null ? null : new Connection(level, ref);
        }
        return null;
    }

    static SupervisionData.Console resolveConsole(ServerLevel level, UUID owner, UUID id) {
        SupervisionData.Console ref = SupervisionData.get(level).console(id);
        if (ref == null || !ref.sector().owner().equals(owner)) return null;
        // When the console position is not loaded, its block entity cannot be inspected, so the
        // record is accepted on ownership alone. When it is loaded, the entity there must be a
        // non-display, assembled console whose consoleId matches the record.
        boolean consoleLoaded = TerminalLinks.loaded(level, ref.pos());
        return consoleLoaded && (!(level.getBlockEntity(ref.pos()) instanceof SupervisionConsoleEntity
                console) || console.isDisplay() || !console.assembled()
                || !ref.id().equals(console.consoleId)) ? null : ref;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                  InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server) {
            Connection connection = resolve(server, stack);
            // The true flag shows the message above the hotbar rather than in chat.
            if (connection == null) player.displayClientMessage(Component.translatable(
                    "gui.industrial_facilities.supervision.unpaired"), true);
            else SupervisionMenu.openPortable(server, stack, hand);
        }
        // The client gets SUCCESS and the server CONSUME, whether or not a menu was opened.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Only the presence of a console id is checked here, not whether it still resolves.
        if (binding(stack).hasUUID("Console"))
            lines.add(Component.translatable("gui.industrial_facilities.supervision.paired_console"));
        lines.add(Component.translatable("gui.industrial_facilities.supervision.portable_hint"));
    }

    record Connection(ServerLevel level, SupervisionData.Console console) {}
}
