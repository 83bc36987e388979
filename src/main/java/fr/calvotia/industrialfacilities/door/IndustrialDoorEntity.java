/*
 * Stores the state of one block in a multi-block industrial door. An entity with size above zero
 * acts as a door's controller, holding width, height, origin and motion progress; one with size
 * zero and an owner position points at such a controller. On the server, ticks for controllers go
 * to IndustrialDoorManager. On the client, progress is moved toward targetProgress locally and a
 * replaceable sound hook runs. Part entities periodically check that their owner still claims them
 * and reset or remove themselves if not. Every field is saved to NBT and the same tag is sent to
 * clients, so changes need sync() to reach them.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class IndustrialDoorEntity extends BlockEntity {
    /**
     * Used both as the delay before the first orphan check after load and as the modulus that
     * spaces out later checks in tick.
     */
    private static final int ORPHAN_CHECK_INTERVAL = 20;

    /**
     * No-op by default and replaceable from client code; tick calls it every client tick for any
     * entity whose size is not zero.
     */
    public static Consumer<IndustrialDoorEntity> clientSoundTick = door -> {
    };
    /**
     * Position of the controller entity; null when this block is not attached to a door.
     */
    public BlockPos owner;
    public BlockPos origin;
    /**
     * Door width; zero means this entity is not a controller.
     */
    public int size;
    /**
     * Zero means no separate height was set, and height() then falls back to size, so a 3 wide
     * door with height 0 reports 3.
     */
    private int height;
    public UUID doorInstanceId;
    public UUID placedBy;
    public boolean allowLinkedRedstone;
    public boolean allowCameraAutomation;
    public boolean forcedClosing;
    public boolean halfOpening;
    /**
     * Kept in 0..100 on load and saved only for IRIS style doors.
     */
    public int irisOpeningPercent = 100;
    public UUID automationOwner;
    public long accessOpenUntil;
    public UUID accessRequester;
    /**
     * 0 means closed and openLimit() means fully open; previousProgress is copied from it at the
     * start of every tick, so both the last and the current tick values stay available.
     */
    public float progress;
    public float previousProgress;
    public boolean targetOpen;
    public boolean tearingDown;
    public boolean paused;
    /**
     * Package private, not initialised here and not saved, so its contents are lost when the
     * entity reloads.
     */
    Map<UUID, Long> crushCooldowns;

    public IndustrialDoorEntity(BlockPos pos, BlockState state) {
        super(IndustrialDoorContent.TYPE, pos, state);
    }

    public BlockPos doorOrigin() {
        return origin != null ? origin : getBlockPos();
    }

    public int height() {
        return height == 0 ? size : height;
    }

    public IndustrialDoorPlane plane() {
        return IndustrialDoorBlock.plane(getBlockState());
    }

    void setDimensions(int width, int height) {
        size = width;
        this.height = height;
    }

    public boolean lifts() {
        return getBlockState().getBlock() instanceof IndustrialDoorBlock block && block.style.lifts();
    }

    public IndustrialDoorStyle style() {
        return getBlockState().getBlock() instanceof IndustrialDoorBlock block
                ? block.style
                : IndustrialDoorStyle.LIGHT;
    }

    public int motionTicks(boolean opening) {
        return DoorMotionConfig.ticks(style(), false, opening);
    }

    /**
     * IRIS doors open to the stored percentage, so 40 gives 0.4; MESH doors with halfOpening stop
     * at 0.5; every other case opens fully to 1.
     */
    public float openLimit() {
        if (style() == IndustrialDoorStyle.IRIS) return irisOpeningPercent / 100f;
        return halfOpening && style() == IndustrialDoorStyle.MESH ? 0.5f : 1f;
    }

    public boolean isAtOpenLimit() {
        // Exact float equality works because advance returns the target itself once within one
        // step; the progress > 0 check keeps a door whose limit is 0 from counting as open.
        return progress > 0f && progress == openLimit();
    }

    public float targetProgress() {
        return targetOpen ? openLimit() : 0f;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server side part entities that still name an owner are checked, and only after
        // ORPHAN_CHECK_INTERVAL ticks, which gives the controller time to load.
        if (level instanceof ServerLevel server && (size == 0 && owner != null)) {
            IndustrialFacilitiesMod.queueServerWork(ORPHAN_CHECK_INTERVAL, () -> {
                // The identity check skips the cleanup if this block entity has been replaced or
                // removed in the meantime.
                if (server.getBlockEntity(worldPosition) == this) {
                    cleanupOrphan(server);
                }
            });
        }
    }

    public void cleanupOrphan(ServerLevel server) {
        // A controller in an unloaded chunk is not treated as missing, so the block is left alone
        // until that chunk is present.
        if (size > 0 || owner == null || !server.hasChunkAt(owner)) {
            return;
        }
        // The link is kept only while the owner is still an assembled controller and this block
        // still lies inside its frame at the expected kind of cell.
        if (server.getBlockEntity(owner) instanceof IndustrialDoorEntity controller
                && controller.size > 0
                && fitsFrame(controller)) {
            return;
        }
        owner = null;
        // Detached frame blocks are reset to inactive, closed and without rail; any other block
        // carrying this entity is removed outright.
        if (getBlockState().getBlock() instanceof IndustrialDoorBlock) {
            server.setBlock(worldPosition, getBlockState().setValue(IndustrialDoorBlock.ACTIVE, false)
                    .setValue(IndustrialDoorBlock.OPEN, false)
                    .setValue(IndustrialDoorBlock.RAIL, false), Block.UPDATE_ALL);
        } else {
            server.removeBlock(worldPosition, false);
        }
        sync();
    }

    /**
     * The block must sit in the controller's plane (depth 0) with column in 0..size-1 and row in
     * 0..height-1. IndustrialDoorManager.edge for that cell must also equal whether this block is
     * an IndustrialDoorBlock, so frame blocks and other door blocks each have to sit in the
     * matching cells.
     */
    private boolean fitsFrame(IndustrialDoorEntity controller) {
        var plane = controller.plane();
        var base = controller.doorOrigin();
        int depth = IndustrialDoorPlane.offset(base, worldPosition, plane.facing());
        int column = plane.column(base, worldPosition);
        int row = plane.row(base, worldPosition);
        boolean frameBlock = getBlockState().getBlock() instanceof IndustrialDoorBlock;
        return depth == 0 && column >= 0 && column < controller.size && row >= 0
                && row < controller.height()
                && IndustrialDoorManager.edge(column, row, controller.size, controller.height())
                == frameBlock;
    }

    /**
     * Marks the chunk dirty for saving and sends a block update so clients receive the new data
     * through getUpdatePacket.
     */
    public void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Optional UUIDs are written only when set; loadAdditional turns a missing key back into
        // null.
        if (doorInstanceId != null) {
            tag.putUUID("DoorInstanceId", doorInstanceId);
        }
        if (placedBy != null) {
            tag.putUUID("PlacedBy", placedBy);
        }
        if (automationOwner != null) {
            tag.putUUID("AutomationOwner", automationOwner);
        }
        tag.putBoolean("AllowCameraAutomation", allowCameraAutomation);
        tag.putBoolean("AllowLinkedRedstone", allowLinkedRedstone);
        tag.putBoolean("ForcedClosing", forcedClosing);
        tag.putBoolean("HalfOpening", halfOpening);
        if (style() == IndustrialDoorStyle.IRIS) {
            tag.putInt("IrisOpeningPercent", irisOpeningPercent);
        }
        tag.putLong("AccessOpenUntil", accessOpenUntil);
        if (accessRequester != null) {
            tag.putUUID("AccessRequester", accessRequester);
        }
        if (owner != null) {
            tag.putLong("Owner", owner.asLong());
        }
        // Origin and Height are written only for controllers. doorOrigin() and height() make
        // implicit values explicit, so a controller with no origin saves its own position and a
        // square door saves its width as height.
        if (size > 0) {
            tag.putLong("Origin", doorOrigin().asLong());
            tag.putInt("Height", height());
        }
        tag.putInt("Size", size);
        tag.putFloat("Progress", progress);
        tag.putBoolean("TargetOpen", targetOpen);
        tag.putBoolean("Paused", paused);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        doorInstanceId = tag.hasUUID("DoorInstanceId") ? tag.getUUID("DoorInstanceId") : null;
        placedBy = tag.hasUUID("PlacedBy") ? tag.getUUID("PlacedBy") : null;
        automationOwner = tag.hasUUID("AutomationOwner") ? tag.getUUID("AutomationOwner") : null;
        allowCameraAutomation = tag.getBoolean("AllowCameraAutomation");
        allowLinkedRedstone = tag.getBoolean("AllowLinkedRedstone");
        forcedClosing = tag.getBoolean("ForcedClosing");
        halfOpening = tag.getBoolean("HalfOpening");
        // Without the key the percentage defaults to 100, which matches saves made for non-IRIS
        // styles.
        irisOpeningPercent = tag.contains("IrisOpeningPercent")
                ? Math.clamp(tag.getInt("IrisOpeningPercent"), 0, 100)
                : 100;
        accessOpenUntil = tag.getLong("AccessOpenUntil");
        accessRequester = tag.hasUUID("AccessRequester") ? tag.getUUID("AccessRequester") : null;
        owner = tag.contains("Owner") ? BlockPos.of(tag.getLong("Owner")) : null;
        origin = tag.contains("Origin") ? BlockPos.of(tag.getLong("Origin")) : null;
        int width = tag.getInt("Size");
        // A missing Height means a square door. Sizes IndustrialDoorManager rejects for this style
        // reset both dimensions to 0, which turns the entity into a non-controller that then goes
        // through orphan checks if it has an owner.
        int savedHeight = tag.contains("Height") ? tag.getInt("Height") : width;
        if (IndustrialDoorManager.isSavedFrameSizeValid(style(), width, savedHeight)) {
            setDimensions(width, savedHeight);
        } else {
            setDimensions(0, 0);
        }
        // Progress is clamped to 0..1, and previousProgress is set equal to it so the first tick
        // after loading starts with no jump.
        progress = Math.clamp(tag.getFloat("Progress"), 0f, 1f);
        previousProgress = progress;
        targetOpen = tag.getBoolean("TargetOpen");
        paused = tag.getBoolean("Paused");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved state without id and position metadata, so every field
        // written in saveAdditional is synced.
        return saveWithoutMetadata(registries);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, IndustrialDoorEntity door) {
        door.previousProgress = door.progress;
        if (door.size == 0) {
            // Adding the packed position spreads checks across ticks: with gameTime 113 and a
            // packed position of 7, (113 + 7) % 20 == 0, so that block checks on this tick.
            if (level instanceof ServerLevel server && (level.getGameTime() + pos.asLong()) % ORPHAN_CHECK_INTERVAL == 0) {
                door.cleanupOrphan(server);
            }
            return;
        }
        if (level.isClientSide) {
            clientSoundTick.accept(door);
            // The client predicts motion on its own, picking opening or closing speed from whether
            // the target lies above the current progress.
            if (!door.paused) {
                float target = door.targetProgress();
                door.progress = advance(door.progress, target,
                        door.motionTicks(target > door.progress));
            }
        } else {
            IndustrialDoorManager.tick((ServerLevel) level, door);
        }
    }

    /**
     * Uses a fixed 40 tick travel time, that is 0.025 per call.
     */
    public static float advance(float progress, boolean open) {
        return advance(progress, open, 40);
    }

    public static float advance(float progress, boolean open, int ticks) {
        return advance(progress, open ? 1f : 0f, ticks);
    }

    /**
     * Moves by one step of 1/ticks toward target and snaps to it once within one step plus a 1e-4
     * tolerance; with ticks 40, 0.5 toward 1 gives 0.525, while 0.98 gives exactly 1. A ticks
     * value of 0 jumps straight to the target.
     */
    public static float advance(float progress, float target, int ticks) {
        float delta = target - progress;
        if (ticks == 0 || Math.abs(delta) <= 1f / ticks + 1.0e-4f) {
            return target;
        }
        return progress + Math.copySign(1f / ticks, delta);
    }
}
