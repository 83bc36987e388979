/*
 * Holds settings-screen state for a panel structure and has no item slots. The server builds it
 * from the block entity, reading text and direction from the structure's controller. The client
 * rebuilds the same fields from the buffer written by PanelBlockEntity.writeMenu. apply, reached
 * from the settings packet, writes the new values to every member and then closes the menu.
 */
package fr.calvotia.industrialfacilities.panel;

import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class PanelMenu extends AbstractContainerMenu {
	public final BlockPos pos;
	public final String text;
	public final boolean toRight;
	public final boolean valid, halfDepth;
	public final int width, height;
	/**
	 * Null on the client, which makes apply do nothing there and lets stillValid skip the identity
	 * check.
	 */
	private final PanelBlockEntity panel;

	public PanelMenu(int id, Inventory inv, PanelBlockEntity be) {
		super(PanelContent.MENU, id);
		panel = be;
		pos = be.getBlockPos();
		PanelStructure structure = PanelStructure.find(be.getLevel(), pos);
		PanelBlockEntity controller = structure.valid() ? structure.controller(be.getLevel()) : be;
		if (controller == null)
			controller = be;
		text = controller.text();
		toRight = controller.toRight();
		width = structure.width();
		height = structure.height();
		valid = structure.valid();
		halfDepth = ((LuminousPanelBlock) be.getBlockState().getBlock()).halfDepth();
	}
	public PanelMenu(int id, Inventory inv, FriendlyByteBuf b) {
		super(PanelContent.MENU, id);
		panel = null;
		pos = b.readBlockPos(); text = b.readUtf(PanelBlockEntity.MAX_TEXT); toRight = b.readBoolean();
		width = b.readVarInt(); height = b.readVarInt(); valid = b.readBoolean(); halfDepth = b.readBoolean();
	}
	public boolean stillValid(Player p) {
		// The reach limit is 8 blocks from the block centre, because 64 is compared against the
		// squared distance.
		return p.isAlive() && p.mayBuild() && !p.isSpectator() && p.level().hasChunkAt(pos) && p.level().getBlockEntity(pos) instanceof PanelBlockEntity be
			&& (panel == null || be == panel) && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
	}
	public void apply(String value, boolean reverse, Player player) {
		// Text longer than MAX_TEXT is rejected outright here rather than clipped.
		if (panel == null || !stillValid(player) || value.length() > PanelBlockEntity.MAX_TEXT)
			return;
		PanelStructure structure = PanelStructure.find(player.level(), pos);
		if (!structure.valid())
			return;
		for (BlockPos member : structure.blocks())
			if (player.level().getBlockEntity(member) instanceof PanelBlockEntity be)
				be.configure(value, reverse);
		player.closeContainer();
	}
	@Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
}
