/*
 * Builds, runs and takes apart multiblock doors made of IndustrialDoorBlock frames around a
 * controller block. assemble searches frame sizes and controller offsets for a ring of unowned
 * frame blocks of the same style around an air interior, then writes ownership and block state
 * onto every cell. tick runs on the controller entity and does these steps in order: pause while
 * any chunk is unloaded, check membership periodically, follow the open target from
 * AccessDoorService, and move toward it. A door stops for obstructing entities, or damages them
 * when forcedClosing is set. dismantle and breakMember reverse assembly by clearing owners,
 * removing interior parts and resetting frame entities; a size of 0 marks an unassembled entity
 * throughout.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.alarm.FireAlarmControls;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class IndustrialDoorManager {
	/**
	 * Square frames of any style use this range; JAW frames also start at the minimum, but their
	 * width and height range independently up to MAX_JAW_WIDTH and MAX_JAW_HEIGHT.
	 */
	static final int MIN_FRAME_SIZE = 5;
	static final int MAX_FRAME_SIZE = 15;
	private static final int MAX_JAW_WIDTH = 25;
	private static final int MAX_JAW_HEIGHT = 10;
	/**
	 * tick runs the full membership check and appearance refresh only when game time is a multiple
	 * of this.
	 */
	private static final int FRAME_CHECK_INTERVAL = 10;
	/**
	 * For lifting and split doors, this is taken off both sides of the one-block-deep box along
	 * the facing axis, leaving a 0.25 block slab centred in the block (1 - 2 × 0.375).
	 */
	private static final double PANEL_INSET = 0.375D;
	private static final float CRUSH_DAMAGE = 20F;
	/**
	 * Each entity waits this long after a successful crush hit. CRUSH_IDLE_CHECK_TICKS spaces out
	 * checks while a forced close is not moving.
	 */
	private static final int CRUSH_INTERVAL_TICKS = 20;
	private static final int CRUSH_IDLE_CHECK_TICKS = 5;
	/**
	 * Resolved against the level's damage type registry at crush time; getHolderOrThrow throws if
	 * the key is not registered.
	 */
	private static final ResourceKey<DamageType> DOOR_CRUSH = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("industrial_facilities", "door_crush"));

	private IndustrialDoorManager() {
	}

	public static BlockPos at(BlockPos origin, Direction facing, int column, int row) {
		return IndustrialDoorPlane.of(facing).at(origin, column, row);
	}

	public static AABB frameBounds(BlockPos origin, Direction facing, int width, int height) {
		return IndustrialDoorPlane.of(facing).bounds(origin, width, height);
	}

	public static boolean edge(int column, int row, int size) {
		return edge(column, row, size, size);
	}

	/**
	 * True on the outer ring: a side column, the bottom row or the top row. In a 5×5 frame, (2,0)
	 * is an edge and (2,2) is interior.
	 */
	public static boolean edge(int column, int row, int width, int height) {
		return isSideColumn(column, width) || row == 0 || row == height - 1;
	}

	/**
	 * A square from 5 to 15 is valid for every style; otherwise only JAW passes, with width 5..25
	 * and height 5..10. For example, 20×8 is valid only for JAW, and 4×4 always fails.
	 */
	static boolean isSavedFrameSizeValid(IndustrialDoorStyle style, int width, int height) {
		if (width < MIN_FRAME_SIZE || height < MIN_FRAME_SIZE)
			return false;
		if (width == height && width <= MAX_FRAME_SIZE)
			return true;
		return style == IndustrialDoorStyle.JAW && width <= MAX_JAW_WIDTH && height <= MAX_JAW_HEIGHT;
	}

	private static boolean isSideColumn(int column, int size) {
		return column == 0 || column == size - 1;
	}

	/**
	 * Only an assembled FIRE-style door reports this. It passes its origin and the opposite corner
	 * cell to FireAlarmControls.
	 */
	public static boolean fireAlarmActive(ServerLevel level, IndustrialDoorEntity door) {
		if (door.size == 0 || !(door.getBlockState().getBlock() instanceof IndustrialDoorBlock block && block.style == IndustrialDoorStyle.FIRE))
			return false;
		BlockPos origin = door.doorOrigin();
		return FireAlarmControls.blocksOpening(level, origin, door.plane().at(origin, door.size - 1, door.height() - 1));
	}

	/**
	 * Rejects entities that are not controllers or are already assembled. The block's own facing
	 * is tried first; JAW and IRIS may then try the listed directions on other axes. The list
	 * holds one direction per axis, so if the preferred facing is NORTH, SOUTH is skipped and WEST
	 * and UP are tried.
	 */
	public static boolean assemble(ServerLevel level, BlockPos controller) {
		if (!(level.getBlockEntity(controller) instanceof IndustrialDoorEntity door) || !(door.getBlockState().getBlock() instanceof IndustrialDoorBlock block && block.controller) || door.size != 0)
			return false;
		Direction preferred = IndustrialDoorBlock.facing(door.getBlockState());
		if (tryFacing(level, door, block, preferred))
			return true;
		if (block.style != IndustrialDoorStyle.JAW && block.style != IndustrialDoorStyle.IRIS)
			return false;
		for (Direction facing : new Direction[] {Direction.SOUTH, Direction.WEST, Direction.UP})
			if (facing.getAxis() != preferred.getAxis() && tryFacing(level, door, block, facing))
				return true;
		return false;
	}

	/**
	 * A JAW door facing a vertical direction gets a second attempt with the alternate plane flag
	 * set.
	 */
	private static boolean tryFacing(ServerLevel level, IndustrialDoorEntity door, IndustrialDoorBlock block, Direction facing) {
		if (tryAssemble(level, door, block, IndustrialDoorPlane.of(facing)))
			return true;
		return block.style == IndustrialDoorStyle.JAW && facing.getAxis().isVertical()
				&& tryAssemble(level, door, block, IndustrialDoorPlane.of(facing, true));
	}

	/**
	 * Tries sizes from smallest to largest, and every edge cell the controller could occupy. The
	 * origin is moved back so the controller lands at (column,row): for column 0 and row 2, the
	 * origin is 2 rows below the controller in plane terms. The first valid candidate wins, so
	 * smaller frames take priority. Non-JAW heights always equal the width.
	 */
	private static boolean tryAssemble(ServerLevel level, IndustrialDoorEntity door, IndustrialDoorBlock block, IndustrialDoorPlane plane) {
		BlockPos controller = door.getBlockPos();
		boolean jaw = block.style == IndustrialDoorStyle.JAW;
		int maxWidth = jaw ? MAX_JAW_WIDTH : MAX_FRAME_SIZE;
		for (int width = MIN_FRAME_SIZE; width <= maxWidth; ++width) {
			int minHeight = jaw ? MIN_FRAME_SIZE : width;
			int maxHeight = jaw ? MAX_JAW_HEIGHT : width;
			for (int height = minHeight; height <= maxHeight; ++height)
				for (int column = 0; column < width; ++column)
					for (int row = 0; row < height; ++row)
						if (edge(column, row, width, height)) {
							BlockPos origin = plane.at(controller, -column, -row);
							if (isValidFrame(level, controller, origin, plane, width, height, block)) {
								assembleFrame(level, door, origin, plane, width, height);
								return true;
							}
						}
		}
		return false;
	}

	/**
	 * Both corners must be inside build height, and every cell's chunk must be loaded. The
	 * controller cell is skipped. Other edge cells must be non-controller frames of the same style
	 * whose entity has no owner, and interior cells must be air; any mismatch rejects the
	 * candidate.
	 */
	private static boolean isValidFrame(ServerLevel level, BlockPos controller, BlockPos origin, IndustrialDoorPlane plane, int width, int height, IndustrialDoorBlock controllerBlock) {
		if (level.isOutsideBuildHeight(origin) || level.isOutsideBuildHeight(plane.at(origin, width - 1, height - 1)))
			return false;
		for (int column = 0; column < width; ++column) {
			for (int row = 0; row < height; ++row) {
				BlockPos pos = plane.at(origin, column, row);
				if (!level.hasChunkAt(pos))
					return false;
				if (pos.equals(controller))
					continue;
				BlockState state = level.getBlockState(pos);
				if (edge(column, row, width, height)) {
					if (!(state.getBlock() instanceof IndustrialDoorBlock frame) || frame.controller || frame.style != controllerBlock.style
							|| !(level.getBlockEntity(pos) instanceof IndustrialDoorEntity member) || member.owner != null)
						return false;
				} else if (!state.isAir())
					return false;
			}
		}
		return true;
	}

	/**
	 * Sets origin, dimensions, owner and a fresh instance id before registerDoor sees the door,
	 * and clears linked access and automation settings. The controller owns itself, so
	 * hasAllMembers also accepts the controller cell.
	 */
	private static void assembleFrame(ServerLevel level, IndustrialDoorEntity door, BlockPos origin, IndustrialDoorPlane plane, int width, int height) {
		BlockPos controller = door.getBlockPos().immutable();
		door.origin = origin.immutable();
		door.setDimensions(width, height);
		door.owner = controller;
		door.doorInstanceId = UUID.randomUUID();
		door.allowLinkedRedstone = false;
		door.accessOpenUntil = 0;
		door.accessRequester = null;
		door.allowCameraAutomation = false;
		door.automationOwner = null;
		AccessDoorService.registerDoor(level, door);
		door.progress = 0F;
		door.previousProgress = 0F;
		door.targetOpen = false;
		door.paused = false;
		for (int column = 0; column < width; ++column) {
			for (int row = 0; row < height; ++row) {
				BlockPos pos = plane.at(origin, column, row);
				if (edge(column, row, width, height)) {
					boolean sideColumn = isSideColumn(column, width);
					// Frame blocks take the plane's orientation and start active and closed. Only
					// side columns get VERTICAL, and they get RAIL on the rows
					// IndustrialDoorVisualState.hasRail selects.
					BlockState frame = IndustrialDoorBlock.withPlane(level.getBlockState(pos), plane)
							.setValue(IndustrialDoorBlock.ACTIVE, true)
							.setValue(IndustrialDoorBlock.OPEN, false)
							.setValue(IndustrialDoorBlock.RAIL, sideColumn && IndustrialDoorVisualState.hasRail(height, row))
							.setValue(IndustrialDoorBlock.VERTICAL, sideColumn);
					level.setBlock(pos, frame, Block.UPDATE_ALL);
				} else
					level.setBlock(pos, IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_PART.get().defaultBlockState(), Block.UPDATE_ALL);
				// Every cell that carries a door entity, including the new interior parts and the
				// controller, is tied to the controller and synced.
				if (level.getBlockEntity(pos) instanceof IndustrialDoorEntity member) {
					member.owner = controller;
					member.sync();
				}
			}
		}
		door.sync();
	}

	/**
	 * size is the width here; the loop covers every cell of the frame, interior included.
	 */
	public static boolean allLoaded(ServerLevel level, IndustrialDoorEntity door) {
		IndustrialDoorPlane plane = door.plane();
		BlockPos origin = door.doorOrigin();
		for (int column = 0; column < door.size; ++column)
			for (int row = 0; row < door.height(); ++row)
				if (!level.hasChunkAt(plane.at(origin, column, row)))
					return false;
		return true;
	}

	/**
	 * Unassembled doors and doors in teardown do nothing. An unloaded chunk pauses the door
	 * without moving it. A failed membership check dismantles the door and stops. Each state
	 * change is synced only when a value actually changes.
	 */
	public static void tick(ServerLevel level, IndustrialDoorEntity door) {
		if (door.size == 0 || door.tearingDown)
			return;
		if (!allLoaded(level, door)) {
			if (!door.paused) {
				door.paused = true;
				door.sync();
			}
			return;
		}
		if (level.getGameTime() % FRAME_CHECK_INTERVAL == 0L) {
			if (!hasAllMembers(level, door)) {
				dismantle(level, door);
				return;
			}
			updateAppearance(level, door);
		}
		boolean shouldOpen = AccessDoorService.shouldOpen(level, door);
		if (shouldOpen != door.targetOpen) {
			door.targetOpen = shouldOpen;
			door.sync();
		}
		float target = door.targetProgress();
		boolean opening = target > door.progress;
		int motionTicks = door.motionTicks(opening);
		float nextProgress = IndustrialDoorEntity.advance(door.progress, target, motionTicks);
		boolean closing = nextProgress < door.progress;
		// Only a normal close can be blocked; forced closes pass through and crush instead.
		boolean blocked = closing && !door.forcedClosing
				&& !findObstructions(level, door, nextProgress, false).isEmpty();
		// While next progress is below 1, a forced close checks for entities on every closing
		// step, using the swept mesh box. When the door is not moving, it checks only every 5
		// ticks, offset by position so doors spread across ticks. Otherwise the cooldown map is
		// dropped.
		if (door.forcedClosing && !(nextProgress >= 1F)) {
			long now = level.getGameTime();
			if (closing || (now + door.getBlockPos().asLong()) % CRUSH_IDLE_CHECK_TICKS == 0L)
				crushEntities(level, door, findObstructions(level, door, nextProgress, closing), now);
		} else
			door.crushCooldowns = null;
		if (door.paused != blocked) {
			door.paused = blocked;
			door.sync();
		}
		// A blocked door keeps its current progress; the paused flag set above tells clients why.
		if (blocked)
			return;
		if (nextProgress != door.progress) {
			if (motionTicks == 1)
				level.playSound(null, door.plane().at(door.doorOrigin(), door.size / 2, door.height() / 2), IndustrialDoorSounds.event(door.style(), false, opening), SoundSource.BLOCKS, 0.8F, 1F);
			door.progress = nextProgress;
			door.sync();
		}
		// Keeps the controller's OPEN property matched to the open limit between periodic
		// refreshes.
		if (door.getBlockState().getValue(IndustrialDoorBlock.OPEN) != door.isAtOpenLimit())
			updateAppearance(level, door);
	}

	/**
	 * Every cell, interior parts included, must hold a door entity owned by this controller; one
	 * missing or foreign cell fails the check.
	 */
	private static boolean hasAllMembers(ServerLevel level, IndustrialDoorEntity door) {
		IndustrialDoorPlane plane = door.plane();
		BlockPos origin = door.doorOrigin();
		for (int column = 0; column < door.size; ++column)
			for (int row = 0; row < door.height(); ++row) {
				BlockPos pos = plane.at(origin, column, row);
				if (!(level.getBlockEntity(pos) instanceof IndustrialDoorEntity member) || !door.getBlockPos().equals(member.owner))
					return false;
			}
		return true;
	}

	/**
	 * Touches only edge cells that are still IndustrialDoorBlock, and calls setBlock only when
	 * RAIL or OPEN actually changes.
	 */
	public static void updateAppearance(ServerLevel level, IndustrialDoorEntity door) {
		int width = door.size;
		int height = door.height();
		if (width == 0) return;
		IndustrialDoorPlane plane = door.plane();
		boolean open = door.isAtOpenLimit();
		for (int column = 0; column < width; ++column)
			for (int row = 0; row < height; ++row)
				if (edge(column, row, width, height)) {
					BlockPos pos = plane.at(door.doorOrigin(), column, row);
					BlockState state = level.getBlockState(pos);
					if (state.getBlock() instanceof IndustrialDoorBlock) {
						boolean rail = isSideColumn(column, width) && IndustrialDoorVisualState.hasRail(height, row);
						BlockState next = state.setValue(IndustrialDoorBlock.RAIL, rail).setValue(IndustrialDoorBlock.OPEN, open);
						if (next != state)
							level.setBlock(pos, next, Block.UPDATE_ALL);
					}
				}
	}

	/**
	 * Finds live, non-spectator entities overlapping the door's solid area at nextProgress.
	 * innerSize strips the frame ring. IRIS and JAW query the whole slab in world space, then test
	 * each entity's box in plane-local coordinates with the motion's isClear. Other styles build
	 * world boxes from the first and last interior cells.
	 */
	private static List<Entity> findObstructions(ServerLevel level, IndustrialDoorEntity door, float nextProgress, boolean sweepMesh) {
		int innerSize = door.size - 2;
		int innerHeight = door.height() - 2;
		IndustrialDoorPlane plane = door.plane();
		Direction facing = plane.facing();
		BlockPos first = plane.at(door.doorOrigin(), 1, 1);
		IndustrialDoorStyle style = door.style();
		if (style == IndustrialDoorStyle.IRIS || style == IndustrialDoorStyle.JAW) {
			IndustrialJawDoorMotion.Layout jaws = style == IndustrialDoorStyle.JAW ? IndustrialJawDoorMotion.layout(door, plane) : null;
			AABB slab = jaws == null
					? IndustrialIrisDoorMotion.slab(innerSize)
					: IndustrialJawDoorMotion.slab(innerSize, innerHeight);
			return level.getEntities((Entity)null, plane.worldBox(first, slab), entity -> {
				if (!canObstruct(entity))
					return false;
				AABB local = plane.localBox(first, entity.getBoundingBox());
				return jaws == null
						? !IndustrialIrisDoorMotion.isClear(innerSize, nextProgress, local)
						: !jaws.isClear(nextProgress, local);
			});
		}
		// innerSize is used for both axes because non-JAW frames are always square.
		BlockPos last = plane.at(door.doorOrigin(), innerSize, innerSize);
		double minX = Math.min(first.getX(), last.getX());
		double maxX = Math.max(first.getX(), last.getX()) + 1D;
		double minZ = Math.min(first.getZ(), last.getZ());
		double maxZ = Math.max(first.getZ(), last.getZ()) + 1D;
		double bottom = first.getY();
		// Mesh panels come as offsets from (minX, bottom, minZ) and are moved there by
		// entitiesIntersectingPanels. With sweepMesh, each panel is extended by sweptFrom over its
		// position at the current progress, so a single closing step still covers the space it
		// crosses.
		if (style == IndustrialDoorStyle.MESH) {
			IndustrialMeshDoorMotion.Panel lowerPanel = IndustrialMeshDoorMotion.lower(innerSize, nextProgress);
			IndustrialMeshDoorMotion.Panel upperPanel = IndustrialMeshDoorMotion.upper(innerSize, nextProgress);
			IndustrialMeshDoorMotion.Panel hazardBeam = IndustrialMeshDoorMotion.hazardBeam(lowerPanel);
			if (sweepMesh) {
				IndustrialMeshDoorMotion.Panel previousLower = IndustrialMeshDoorMotion.lower(innerSize, door.progress);
				lowerPanel = lowerPanel.sweptFrom(previousLower);
				upperPanel = upperPanel.sweptFrom(IndustrialMeshDoorMotion.upper(innerSize, door.progress));
				hazardBeam = hazardBeam.sweptFrom(IndustrialMeshDoorMotion.hazardBeam(previousLower));
			}
			return entitiesIntersectingPanels(level, minX, bottom, minZ,
					lowerPanel.bounds(innerSize, innerSize, facing),
					upperPanel.bounds(innerSize, innerSize, facing),
					hazardBeam.bounds(innerSize, innerSize, facing));
		}
		if (facing.getAxis() == Direction.Axis.Z) {
			minZ += PANEL_INSET;
			maxZ -= PANEL_INSET;
		} else {
			minX += PANEL_INSET;
			maxX -= PANEL_INSET;
		}
		// For a lifting door, the panel's lower edge rises with progress. With innerSize 5 and
		// progress 0.4, it spans bottom+2 to bottom+5.
		if (door.lifts()) {
			double lowerEdge = bottom + innerSize * nextProgress;
			AABB panel = new AABB(minX, lowerEdge, minZ, maxX, bottom + innerSize, maxZ);
			return level.getEntities((Entity)null, panel, IndustrialDoorManager::canObstruct);
		}
		// For a split door, the halves part from the middle. With innerSize 5 and progress 0.4,
		// each half is 2.5 high with a gap offset of 1.0, so the lower half spans bottom to
		// bottom+1.5 and the upper half spans bottom+3.5 to bottom+5. These boxes are already in
		// world coordinates, so the offset is zero.
		double halfHeight = innerSize / 2D;
		double halfGap = halfHeight * nextProgress;
		AABB lowerPanel = new AABB(minX, bottom, minZ, maxX, bottom + halfHeight - halfGap, maxZ);
		AABB upperPanel = new AABB(minX, bottom + halfHeight + halfGap, minZ, maxX, bottom + innerSize, maxZ);
		return entitiesIntersectingPanels(level, 0D, 0D, 0D, lowerPanel, upperPanel);
	}

	private static boolean canObstruct(Entity entity) {
		return entity.isAlive() && !entity.isSpectator();
	}

	/**
	 * Null panels are skipped. Each offset panel is written back into the array so the filter
	 * tests moved boxes. One query over the union box is followed by an exact per-panel
	 * intersection test. If every panel is null, the result is empty.
	 */
	private static List<Entity> entitiesIntersectingPanels(ServerLevel level, double x, double y, double z, AABB... panels) {
		AABB bounds = null;
		for (int index = 0; index < panels.length; ++index) {
			if (panels[index] == null)
				continue;
			AABB panel = panels[index].move(x, y, z);
			panels[index] = panel;
			bounds = bounds == null ? panel : bounds.minmax(panel);
		}
		if (bounds == null)
			return List.of();
		return level.getEntities((Entity)null, bounds, entity -> {
			if (!canObstruct(entity))
				return false;
			AABB hitbox = entity.getBoundingBox();
			for (AABB bound : panels)
				if (bound != null && bound.intersects(hitbox))
					return true;
			return false;
		});
	}

	/**
	 * Expired cooldowns are pruned even when nothing obstructs, and the map is created only when
	 * needed. An entity is recorded only if hurt succeeds, so it takes at most one hit per 20
	 * ticks.
	 */
	private static void crushEntities(ServerLevel level, IndustrialDoorEntity door, List<Entity> obstructions, long now) {
		if (door.crushCooldowns != null)
			door.crushCooldowns.values().removeIf(until -> until <= now);
		if (obstructions.isEmpty())
			return;
		if (door.crushCooldowns == null)
			door.crushCooldowns = new HashMap<>();
		Holder.Reference<DamageType> damageType = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DOOR_CRUSH);
		DamageSource source = new DamageSource(damageType);
		for (Entity entity : obstructions) {
			UUID id = entity.getUUID();
			if (!door.crushCooldowns.containsKey(id) && entity.hurt(source, CRUSH_DAMAGE))
				door.crushCooldowns.put(id, now + CRUSH_INTERVAL_TICKS);
		}
	}

	/**
	 * Works from any member: a controller is dismantled directly, and any other member dismantles
	 * its owner. The tearingDown guard stops block removals during teardown from starting it
	 * again.
	 */
	public static void breakMember(ServerLevel level, IndustrialDoorEntity member) {
		if (member.tearingDown)
			return;
		if (member.size > 0)
			dismantle(level, member);
		else if (member.owner != null && level.getBlockEntity(member.owner) instanceof IndustrialDoorEntity door)
			dismantle(level, door);
	}

	/**
	 * tearingDown is set before any block changes so tick and breakMember ignore the door during
	 * its own removal. Cells in unloaded chunks and cells owned by another controller are left
	 * alone. The controller is reset last, which also clears its flag.
	 */
	public static void dismantle(ServerLevel level, IndustrialDoorEntity door) {
		if (door.tearingDown || door.size == 0)
			return;
		AccessDoorService.dismantle(level, door);
		door.tearingDown = true;
		int width = door.size;
		int height = door.height();
		IndustrialDoorPlane plane = door.plane();
		BlockPos origin = door.doorOrigin();
		for (int column = 0; column < width; ++column)
			for (int row = 0; row < height; ++row) {
				BlockPos pos = plane.at(origin, column, row);
				if (!level.hasChunkAt(pos))
					continue;
				if (level.getBlockEntity(pos) instanceof IndustrialDoorEntity member && door.getBlockPos().equals(member.owner))
					dismantleMember(level, pos, member);
			}
		resetAssembly(door);
	}

	/**
	 * Marks the member first so removal callbacks return early. Interior parts are removed; frame
	 * blocks become inactive, closed and rail-free, and their entity is reset.
	 */
	private static void dismantleMember(ServerLevel level, BlockPos pos, IndustrialDoorEntity member) {
		member.tearingDown = true;
		member.owner = null;
		BlockState state = level.getBlockState(pos);
		if (state.is(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_PART.get()))
			level.removeBlock(pos, false);
		else if (state.getBlock() instanceof IndustrialDoorBlock) {
			level.setBlock(pos, state.setValue(IndustrialDoorBlock.ACTIVE, false).setValue(IndustrialDoorBlock.OPEN, false).setValue(IndustrialDoorBlock.RAIL, false), Block.UPDATE_ALL);
			resetAssembly(member);
		}
	}

	/**
	 * Returns the entity to the unassembled state, size 0 with no origin or owner, clears
	 * tearingDown and syncs.
	 */
	private static void resetAssembly(IndustrialDoorEntity member) {
		member.setDimensions(0, 0);
		member.origin = null;
		member.owner = null;
		member.progress = 0F;
		member.targetOpen = false;
		member.paused = false;
		member.crushCooldowns = null;
		member.tearingDown = false;
		member.sync();
	}
}
