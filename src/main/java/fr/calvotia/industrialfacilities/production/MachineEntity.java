package fr.calvotia.industrialfacilities.production;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Station controller block entity. Itself being the inventory + energy source
 * covers stations without a controller. Proxy parts (hatches, energy inputs)
 * expose the same capability views, redirecting to the one formed controller
 * that claimed them — capability consumers need no special casing.
 */
public final class MachineEntity extends BlockEntity implements MenuProvider {
	/**
	 * Inputs occupy slots 0-2, and OUTPUT is the index of the single output slot, 3. The inventory
	 * therefore holds INPUTS + 1 = 4 slots.
	 */
	static final int INPUTS = 3, OUTPUT = 3;

	final Station station;
	int progress;
	int energy;
	/// Shell verdict (multiblock stations only); hatches ignore unformed shells.
	boolean formed;
	/// True while production advanced during the last tick.
	boolean running;

	/// Multiblock parts only: the controller that claimed this part.
	private BlockPos controller;

	/// Recipe chosen through the menu.
	private ResourceLocation selected;
	/// Recipe the current progress/inputs belong to.
	private ResourceLocation working;
	/**
	 * The catalogue is rebuilt whenever the level's recipe manager is a different instance from
	 * this one.
	 */
	private RecipeManager manager;
	private List<RecipeHolder<ProductionRecipe>> catalogue = List.of();

	final ItemStackHandler inventory = new ItemStackHandler(INPUTS + 1) {
		@Override
		protected void onContentsChanged(int slot) { setChanged(); }

		@Override
		public boolean isItemValid(int slot, ItemStack stack) { return accepts(slot, stack); }
	};

	/// Live view over input slots for recipe matching.
	private final RecipeInput ingredients = new RecipeInput() {
		@Override
		public int size() { return INPUTS; }

		@Override
		public ItemStack getItem(int index) { return inventory.getStackInSlot(index); }
	};

	MachineEntity(BlockPos pos, BlockState state) {
		super(ProductionContent.machines, pos, state);
		station = Station.of(state);
	}

	/**
	 * Empty for proxy parts and before a level is set.
	 */
	List<RecipeHolder<ProductionRecipe>> recipes() {
		if (station != null && level != null && manager != level.getRecipeManager()) {
			manager = level.getRecipeManager();
			catalogue = ProductionRecipe.catalogue(level, station);
		}
		return catalogue;
	}

	/// Alloy and Arc stations pick their recipe from whatever is inserted.
	boolean automatic() { return station == Station.ALLOY || station == Station.ARC; }

	/**
	 * Falls back to 0, even for an empty list, so callers check emptiness before indexing.
	 */
	int selectedIndex() {
		var list = recipes();
		// Automatic stations: the recipe whose first material matches the first input slot wins.
		if (automatic() && !inventory.getStackInSlot(0).isEmpty())
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).value().specification().materials().getFirst().item()
						== inventory.getStackInSlot(0).getItem()) return i;
		// Otherwise the menu choice wins, if it is still in the catalogue.
		if (selected != null)
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).id().equals(selected)) return i;
		return 0;
	}

	/// Returns false when the index is invalid or the selection is locked by live inputs.
	boolean select(int index) {
		if (index < 0 || index >= recipes().size()) return false;
		// Re-selecting the current recipe keeps its progress.
		if (index == selectedIndex()) return true;
		// An automatic station with a filled first slot stays locked to the recipe that slot
		// picks.
		if (automatic() && !inventory.getStackInSlot(0).isEmpty()) return false;
		selected = recipes().get(index).id();
		// Switching discards progress. Clearing working makes the next tick restart cleanly.
		progress = 0;
		working = null;
		setChanged();
		return true;
	}

	/// Slot gate: only items the recipe set can consume may enter (pipes/hoppers included).
	private boolean accepts(int slot, ItemStack stack) {
		// The output slot and stationless parts accept nothing from outside.
		if (slot < 0 || slot >= INPUTS || recipes().isEmpty()) return false;
		// Manual stations take only the selected recipe's materials. Automatic ones take any
		// recipe's material for that position, e.g. slot 1 accepts any recipe's second material.
		var recipesFor = automatic() ? recipes() : List.of(recipes().get(selectedIndex()));
		for (var recipe : recipesFor) {
			var materials = recipe.value().specification().materials();
			if (slot < materials.size() && stack.is(materials.get(slot).item())) return true;
		}
		return false;
	}

	void tick() {
		var wasFormed = formed;
		var wasRunning = running;
		// Single-block stations are always formed. A formed shell is rechecked every tick, an
		// unformed one only every 10 ticks, offset by position so controllers don't all probe on
		// the same tick.
		if (!station.multiblock()) formed = true;
		else if (formed || Math.floorMod(level.getGameTime() + worldPosition.asLong(), 10) == 0)
			formed = Shell.inspect(this);
		running = advanceProduction();
		// Clients are told only when the shell flags change.
		if (station.multiblock() && (formed != wasFormed || running != wasRunning))
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	/// Server-only recipe cycle; true while production advances.
	private boolean advanceProduction() {
		if (!formed || recipes().isEmpty()) return false;
		var entry = recipes().get(selectedIndex());
		var recipe = entry.value();
		var ready = recipe.matches(ingredients, level);
		// A different recipe or missing inputs resets progress and rebinds working to the current
		// recipe.
		if (!entry.id().equals(working) || !ready) {
			if (progress != 0) { progress = 0; setChanged(); }
			working = entry.id();
			if (!ready) return false;
		}
		// Energy and output room are both checked before anything is spent.
		if (energy < station.rate) return false;
		var product = recipe.specification().output();
		var held = inventory.getStackInSlot(OUTPUT);
		// The output slot must be empty, or hold the same item and components with room for a
		// whole product; e.g. 60 held plus 8 exceeds 64 and blocks.
		if (!held.isEmpty() && (!ItemStack.isSameItemSameComponents(held, product)
				|| held.getCount() + product.getCount() > held.getMaxStackSize())) return false;
		// Energy is charged per progress tick, so one craft costs rate × duration.
		energy -= station.rate;
		if (++progress >= station.duration) {
			var materials = recipe.specification().materials();
			// Material i is taken from input slot i.
			for (int i = 0; i < materials.size(); i++) inventory.extractItem(i, materials.get(i).count(), false);
			// An empty slot gives count 0, so this writes just the product.
			inventory.setStackInSlot(OUTPUT, product.copyWithCount(held.getCount() + product.getCount()));
			progress = 0;
		}
		setChanged();
		return true;
	}

	/// Records the controller that claimed this part.
	void connect(BlockPos origin) { controller = origin; }

	/// True when this part is free for a probe rooted at the given origin.
	boolean availableTo(BlockPos origin) {
		// A part is free if it is unclaimed, claimed by this origin, or its claimant no longer
		// resolves to an active controller. Hatches are checked on item ownership, other parts on
		// energy.
		return controller == null || controller.equals(origin) || target(!hatch()) == null;
	}

	/// The controller a capability query should talk to, if any is active.
	private MachineEntity target(boolean ownEnergy) {
		// Removed blocks answer nothing.
		if (isRemoved()) return null;
		// Single-block stations serve themselves; multiblock controllers expose nothing directly.
		if (station != null) return station.multiblock() ? null : this;
		// A part resolves only to a loaded, formed multiblock controller whose shell still owns
		// this position.
		if (level == null || controller == null || !level.hasChunkAt(controller)) return null;
		return level.getBlockEntity(controller) instanceof MachineEntity owner
				&& owner.station != null && owner.station.multiblock() && owner.formed
				&& Shell.owns(owner, worldPosition, ownEnergy) ? owner : null;
	}

	private boolean hatch() { return getBlockState().is(ProductionContent.blocks.get("machine_hatch")); }

	private boolean outputOnly() {
		return hatch() && getBlockState().getValue(MachineBlock.OUTPUT);
	}

	/// Item capability: hatches and single-block stations only.
	IItemHandler itemPort() {
		// Null for plain parts and for multiblock controllers.
		return !hatch() && (station == null || station.multiblock()) ? null : items;
	}

	/// Energy capability: the alloy station and energy input blocks only.
	IEnergyStorage energyPort() {
		return station != Station.ALLOY && !getBlockState().is(ProductionContent.blocks.get("machine_energy_input"))
				? null : power;
	}

	private final IItemHandler items = new IItemHandler() {
		@Override public int getSlots() {
			// E.g. an output hatch shows index 0, mapped to slot 3, and an input hatch shows slots
			// 0-2.
			return hatch() ? (outputOnly() ? 1 : INPUTS) : INPUTS + 1; // hatch exposes its side only
		}
		private int slot(int index) { return outputOnly() ? OUTPUT : index; }
		@Override public int getSlotLimit(int index) { return 64; }
		@Override public ItemStack getStackInSlot(int index) {
			var owner = target(false);
			return owner == null || index < 0 || index >= getSlots()
					? ItemStack.EMPTY : owner.inventory.getStackInSlot(slot(index));
		}
		@Override public boolean isItemValid(int index, ItemStack stack) {
			var owner = target(false);
			return owner != null && index >= 0 && index < getSlots() && owner.accepts(slot(index), stack);
		}
		@Override public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
			var owner = target(false);
			// isItemValid rejects the output slot, so output hatches never take items.
			return owner == null || !isItemValid(index, stack) ? stack
					: owner.inventory.insertItem(slot(index), stack, simulate);
		}
		@Override public ItemStack extractItem(int index, int amount, boolean simulate) {
			var owner = target(false);
			// Only the output slot can be drained; inputs are never pulled out.
			return owner == null || index < 0 || index >= getSlots() || slot(index) != OUTPUT
					? ItemStack.EMPTY : owner.inventory.extractItem(OUTPUT, amount, simulate);
		}
	};

	private final IEnergyStorage power = new IEnergyStorage() {
		@Override public int getMaxEnergyStored() {
			var owner = target(true);
			return owner == null ? 0 : owner.station.energyCapacity();
		}
		@Override public int getEnergyStored() {
			var owner = target(true);
			return owner == null ? 0 : owner.energy;
		}
		// Reports receptive even with no owner; receiveEnergy then accepts 0.
		@Override public boolean canReceive() { return true; }
		@Override public boolean canExtract() { return false; } // stations consume, never discharge
		@Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
		@Override public int receiveEnergy(int maxReceive, boolean simulate) {
			var owner = target(true);
			if (owner == null || maxReceive <= 0) return 0;
			// Capped by free capacity; e.g. capacity 10000, stored 9500 and an offer of 1000
			// accepts 500.
			var accepted = Math.min(maxReceive, owner.station.energyCapacity() - owner.energy);
			if (!simulate && accepted > 0) { owner.energy += accepted; owner.setChanged(); }
			return accepted;
		}
	};

	/// Drops the station's stored items; server only, proxy parts hold nothing.
	void dropContents() {
		if (level == null || level.isClientSide || station == null) return;
		// Runs through OUTPUT inclusive to cover all four slots.
		for (int i = 0; i <= OUTPUT; i++)
			Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
					worldPosition.getZ() + 0.5, inventory.extractItem(i, 64, false));
	}

	// Clients only receive the shell state of multiblock stations.
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		// Proxies and single-block stations send an empty tag.
		var tag = new CompoundTag();
		if (station != null && station.multiblock()) {
			tag.putBoolean("shellFormed", formed);
			tag.putBoolean("shellRunning", running);
		}
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.saveAdditional(tag, lookup);
		// The controller claim is not persisted either.
		if (station == null) return; // proxies store nothing
		tag.put("inventory", inventory.serializeNBT(lookup));
		tag.putInt("energy", energy);
		tag.putInt("progress", progress);
		if (selected != null) tag.putString("selected", selected.toString());
		if (working != null) tag.putString("working", working.toString());
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.loadAdditional(tag, lookup);
		if (station == null) return;
		// Save data never writes shellFormed, so its presence marks a client packet. Returning
		// here stops the rest from resetting energy and progress.
		if (tag.contains("shellFormed")) { // client packet: shell state only
			formed = tag.getBoolean("shellFormed");
			running = tag.getBoolean("shellRunning");
			return;
		}
		if (tag.contains("inventory")) inventory.deserializeNBT(lookup, tag.getCompound("inventory"));
		energy = Math.clamp(tag.getInt("energy"), 0, station.energyCapacity());
		// Clamped below duration, so a loaded craft never starts already complete; e.g. a duration
		// of 200 gives at most 199.
		progress = Math.clamp(tag.getInt("progress"), 0, station.duration - 1);
		selected = ResourceLocation.tryParse(tag.getString("selected"));
		working = ResourceLocation.tryParse(tag.getString("working"));
	}

	@Override
	public Component getDisplayName() { return getBlockState().getBlock().getName(); }

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new MachineMenu(id, inv, this); }
}
