/*
 * Stores a luminous panel's text and direction flag, plus the identifiers automation uses to
 * address a group of panels. Writes go through configure, which cleans the text, marks the entity
 * dirty and pushes it to clients. The whole structure found by PanelStructure is updated member by
 * member, from automation or from PanelMenu. writeMenu serialises the structure controller's
 * settings in the order the client side of PanelMenu reads them.
 */
package fr.calvotia.industrialfacilities.panel;

import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PanelBlockEntity extends BlockEntity {
	public static final int MAX_TEXT = 200;

	private String text = "SECTEUR 04";
	private boolean toRight;
	/**
	 * Random per entity, replaced by the saved value on load, and it must match the instance
	 * passed to automationGroup.
	 */
	public UUID automationInstanceId = UUID.randomUUID();
	public UUID automationOwner;

	/**
	 * Returns the structure only when all of these hold: this entity is live, the instance id
	 * matches and the structure is valid. Every member must also share the given owner, with two
	 * nulls counting as equal. Every neighbour of each member, in this block's panel directions,
	 * must lie in a loaded chunk. Otherwise it returns null.
	 */
	public PanelStructure automationGroup(UUID owner, UUID instance) {
		if (level == null || isRemoved() || !automationInstanceId.equals(instance))
			return null;
		PanelStructure structure = PanelStructure.find(level, worldPosition);
		if (!structure.valid())
			return null;
		for (BlockPos member : structure.blocks()) {
			if (!(level.getBlockEntity(member) instanceof PanelBlockEntity p) || !Objects.equals(owner, p.automationOwner))
				return null;
			for (Direction side : PanelStructure.directions(getBlockState()))
				if (!level.hasChunkAt(member.relative(side)))
					return null;
		}
		return structure;
	}

	public boolean setAutomationText(UUID owner, UUID instance, String value) {
		if (level == null || level.isClientSide)
			return false;
		PanelStructure structure = automationGroup(owner, instance);
		if (structure == null)
			return false;
		// Each member keeps its own toRight; only the text changes.
		for (BlockPos member : structure.blocks())
			if (level.getBlockEntity(member) instanceof PanelBlockEntity p)
				p.configure(value, p.toRight());
		return true;
	}

	public PanelBlockEntity(BlockPos p, BlockState s) { super(PanelContent.TYPE, p, s); }
	public String text() { return text; }
	public boolean toRight() { return toRight; }

	@Override
	public void onLoad() {
		// Schedule a block tick once the entity is loaded on the server.
		super.onLoad();
		if (level != null && !level.isClientSide)
			level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
	}

	/**
	 * Keeps characters from space upward except DEL, the section sign and surrogate halves, and
	 * stops once 200 are kept. For example, "A\nB§cC" becomes "ABcC".
	 */
	public static String sanitize(String value) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < value.length() && builder.length() < MAX_TEXT; i++) {
			char c = value.charAt(i);
			if (c >= 32 && c != 127 && c != '§' && !Character.isSurrogate(c))
				builder.append(c);
		}
		return builder.toString();
	}

	public void configure(String value, boolean reverse) {
		String clean = sanitize(value);
		// Unchanged settings return early, so no save mark or client update is sent.
		if (text.equals(clean) && toRight == reverse)
			return;
		text = clean;
		toRight = reverse;
		setChanged();
		// Flag 2 sends the new state to clients through getUpdatePacket.
		if (level != null && !level.isClientSide)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	public void writeMenu(FriendlyByteBuf b) {
		PanelStructure structure = PanelStructure.find(level, worldPosition);
		// Falls back to this entity when the structure is invalid or yields no controller.
		PanelBlockEntity controller = structure.valid() ? structure.controller(level) : this;
		if (controller == null)
			controller = this;
		b.writeBlockPos(worldPosition);
		b.writeUtf(controller.text, MAX_TEXT);
		b.writeBoolean(controller.toRight);
		b.writeVarInt(structure.width());
		b.writeVarInt(structure.height());
		b.writeBoolean(structure.valid());
		b.writeBoolean(((LuminousPanelBlock) getBlockState().getBlock()).halfDepth());
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putUUID("AutomationInstance", automationInstanceId);
		if (automationOwner != null)
			tag.putUUID("AutomationOwner", automationOwner);
		tag.putString("PanelText", text);
		tag.putBoolean("PanelToRight", toRight);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		if (tag.hasUUID("AutomationInstance"))
			automationInstanceId = tag.getUUID("AutomationInstance");
		automationOwner = tag.hasUUID("AutomationOwner") ? tag.getUUID("AutomationOwner") : null;
		// Saved text is cleaned again on load. A missing text key restores the default, and a
		// missing direction reads as false.
		text = tag.contains("PanelText") ? sanitize(tag.getString("PanelText")) : "SECTEUR 04";
		toRight = tag.getBoolean("PanelToRight");
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
