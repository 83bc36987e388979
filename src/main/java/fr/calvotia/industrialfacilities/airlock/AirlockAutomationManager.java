/*
 * Decides on each call whether automation should open or close the airlock door driven by the
 * controller at controllerPos, reading all of its settings from the controller's persistent NBT. A
 * redstone signal (when enabled) or an allowed, non-spectator player within range counts as a
 * request to open. A request on a closed door toggles it open at once. With no request, an open
 * door is toggled shut only after the structure is detected and its inner plane holds no living
 * entity, so nobody is shut inside the closing panels.
 */
package fr.calvotia.industrialfacilities.airlock;

import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AirlockAutomationManager {
	private AirlockAutomationManager() {
	}

	public static void tick(ServerLevel level, BlockPos controllerPos) {
		if (!level.getBlockState(controllerPos).is(IndustrialFacilitiesModBlocks.AIRLOCK_CONTROLLER.get()))
			return;
		if (!(level.getBlockEntity(controllerPos) instanceof AirlockControllerBlockEntity controller))
			return;
		CompoundTag data = controller.getPersistentData();
		boolean redstoneEnabled = data.getBoolean("IFRedstoneEnabled");
		// A missing key means player detection is on by default, while redstone control stays off
		// until its flag is stored.
		boolean playerDetection = !data.contains("IFPlayerDetection") || data.getBoolean("IFPlayerDetection");
		int range = data.contains("IFDetectionRange") ? data.getInt("IFDetectionRange") : 5;
		// Clamps the stored range to 1..10, so a saved 15 becomes 10 and a saved 0 becomes 1.
		range = Math.max(1, Math.min(10, range));
		boolean redstoneRequest = redstoneEnabled && level.hasNeighborSignal(controllerPos);
		boolean playerRequest = false;
		if (playerDetection) {
			var center = Vec3.atCenterOf(controllerPos);
			// The box reaches range blocks past the controller block on every side, and the
			// squared-distance test below trims it to a sphere around the block centre, so with
			// range 5 a player 6 blocks away inside the box is still skipped.
			var searchBox = new AABB(controllerPos).inflate(range);
			for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, searchBox)) {
				if (player.isSpectator() || player.distanceToSqr(center) > range * range
						|| !AirlockPlayerAccessManager.isAllowed(data, player))
					continue;
				playerRequest = true;
				break;
			}
		}
		// With both triggers disabled, automation leaves the door alone.
		if (!redstoneEnabled && !playerDetection)
			return;
		boolean shouldOpen = redstoneRequest || playerRequest;
		boolean closed = data.getBoolean("IFAirlockClosed");
		if (shouldOpen && closed)
			AirlockDoorManager.toggleDoor(level, controllerPos);
		else if (!shouldOpen && !closed) {
			// Closing needs the detected structure for the clearance check; if detection fails the
			// door is left open.
			var structure = AirlockStructureManager.detect(level, controllerPos);
			if (structure == null || !isClear(level, structure))
				return;
			AirlockDoorManager.toggleDoor(level, controllerPos);
		}
	}

	/**
	 * Tests only interior cells, skipping the outer ring of the structure, so width 5 scans x =
	 * 1..3. Each cell gets a slab 1/8 block thick (0.4375 to 0.5625) centred on the door plane.
	 * Any living entity touching a slab, or a plane name other than XY, YZ or XZ, returns false
	 * and keeps the door open.
	 */
	private static boolean isClear(ServerLevel level, AirlockStructureManager.AirlockStructure structure) {
		for (int x = 1; x < structure.width() - 1; x++)
			for (int y = 1; y < structure.height() - 1; y++) {
				BlockPos pos = structure.getPosition(x, y);
				AABB box = switch (structure.plane()) {
					case "XY" -> new AABB(pos.getX(), pos.getY(), pos.getZ() + 0.4375, pos.getX() + 1, pos.getY() + 1,
							pos.getZ() + 0.5625);
					case "YZ" -> new AABB(pos.getX() + 0.4375, pos.getY(), pos.getZ(), pos.getX() + 0.5625,
							pos.getY() + 1, pos.getZ() + 1);
					case "XZ" -> new AABB(pos.getX(), pos.getY() + 0.4375, pos.getZ(), pos.getX() + 1, pos.getY() + 0.5625,
							pos.getZ() + 1);
					default -> null;
				};
				if (box == null || !level.getEntitiesOfClass(Entity.class, box, Entity::isAlive).isEmpty())
					return false;
			}
		return true;
	}
}
