/*
 * A non-stacking wallet item that stores up to ten single badges in its container data component,
 * opens a menu when used, and hands its badges to an access terminal. contents decodes the stored
 * container into a fixed-size list and drops every entry that accepts rejects. activate passes
 * that list to AccessDoorService and then writes the list back onto the wallet, so whatever the
 * list holds after the service call is what the wallet keeps. The tooltip counts badges through
 * the same contents path.
 */
package fr.calvotia.industrialfacilities.item;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ui.BadgeWalletMenu;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

public final class BadgeWalletItem extends Item {
  public static final int CAPACITY = 10;
  public static final String KEY = "gui.industrial_facilities.badge_wallet.";
  public static final String DENIED = KEY + "denied";

  public BadgeWalletItem() {
    // New wallets start with an empty container component, so contents reads real data rather than
    // falling back to the default.
    super(new Properties().stacksTo(1).component(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
  }

  /**
   * Only a single badge fits in a slot; a stack of two badges or any non-badge item is refused.
   */
  public static boolean accepts(ItemStack stack) {
    return stack.getCount() == 1 && AccessBadges.isBadge(stack);
  }

  public static NonNullList<ItemStack> contents(ItemStack wallet) {
    // The list is padded to CAPACITY with empty stacks, and copyInto fills it from slot 0, so a
    // stored container with three entries leaves slots 3 to 9 empty.
    NonNullList<ItemStack> items = NonNullList.withSize(CAPACITY, ItemStack.EMPTY);
    wallet.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
    // Invalid entries are blanked rather than removed, so slot indexes keep their positions and
    // callers only ever see single badges or empty stacks.
    items.replaceAll(stack -> accepts(stack) ? stack : ItemStack.EMPTY);
    return items;
  }

  public static AccessBadges.Result activate(Player player, AccessTerminalEntity terminal, ItemStack wallet) {
    NonNullList<ItemStack> items = contents(wallet);
    AccessBadges.Result result = AccessDoorService.activateFromWallet(player, terminal, items);
    // The list is written back whatever the result is, so the stored contents match the list
    // exactly as the service left it.
    wallet.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    return result;
  }

  @Override
  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
    ItemStack wallet = player.getItemInHand(hand);
    if (player instanceof ServerPlayer server && wallet.getCount() == 1) {
      // 40 is the offhand index in the player inventory, and the hotbar selection is used for the
      // main hand, so the menu can find the wallet's stack.
      int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : 40;
      // The slot is also written to the menu-opening buffer, which sends the same index to the
      // client.
      server.openMenu(new SimpleMenuProvider(
          (id, inventory, ignored) -> new BadgeWalletMenu(id, inventory, slot, wallet),
          Component.translatable("gui.industrial_facilities.badge_wallet.title")
      ), buffer -> buffer.writeVarInt(slot));
    }
    // Success is returned on both sides, even when no menu was opened because this is the client
    // or the stack count is not 1.
    return InteractionResultHolder.sidedSuccess(wallet, level.isClientSide());
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    // Counts the non-empty slots after filtering, so a wallet holding three badges shows 3 against
    // a capacity of 10.
    long stored = contents(stack).stream().filter(badge -> !badge.isEmpty()).count();
    tooltip.add(Component.translatable(KEY + "capacity", stored, CAPACITY));
    tooltip.add(Component.translatable(KEY + "hint"));
  }
}
