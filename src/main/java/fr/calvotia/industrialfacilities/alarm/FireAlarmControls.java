/*
 * Tracks, per server level, the positions and radii of sounding fire alarms, and answers whether
 * any of them reaches a box between two positions. AlarmBlockEntity adds and removes its own entry
 * through update. Both methods synchronize on the class because the map is shared static state.
 */
package fr.calvotia.industrialfacilities.alarm;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

public final class FireAlarmControls {
    /**
     * Weak keys let a level's map be collected once the level itself is unreachable.
     */
    private static final Map<ServerLevel, Map<BlockPos, Integer>> ACTIVE = new WeakHashMap<>();

    static synchronized void update(ServerLevel level, BlockPos position, int radius, boolean active) {
        // Stores an immutable copy so that later changes to a mutable position passed in cannot
        // alter the key.
        if (active) ACTIVE.computeIfAbsent(level, key -> new HashMap<>())
            .put(position.immutable(), radius);
        else {
            Map<BlockPos, Integer> positions = ACTIVE.get(level);
            if (positions == null) return;
            positions.remove(position);
            // Empty inner maps are dropped, so a level with no sounding alarm has no entry.
            if (positions.isEmpty()) ACTIVE.remove(level);
        }
    }

    /** Whether any active fire alarm reaches a possible position inside the opening. */
    public static synchronized boolean blocksOpening(ServerLevel level, BlockPos first, BlockPos last) {
        Map<BlockPos, Integer> positions = ACTIVE.get(level);
        if (positions == null) return false;
        for (Map.Entry<BlockPos, Integer> alarm : positions.entrySet()) {
            BlockPos p = alarm.getKey();
            // Clamping the alarm coordinate into the box range leaves the distance to the box's
            // nearest point on that axis. For example, x 10 against a box from 0 to 4 gives 6, and
            // any x inside the box gives 0.
            double x = p.getX() - Mth.clamp(p.getX(), Math.min(first.getX(), last.getX()), Math.max(first.getX(), last.getX()));
            double y = p.getY() - Mth.clamp(p.getY(), Math.min(first.getY(), last.getY()), Math.max(first.getY(), last.getY()));
            double z = p.getZ() - Mth.clamp(p.getZ(), Math.min(first.getZ(), last.getZ()), Math.max(first.getZ(), last.getZ()));
            // The check is inclusive: an alarm at (10,0,0) with radius 6 reaches a box spanning x
            // 0 to 4 at y 0 and z 0, since 36 ≤ 36.
            if (x * x + y * y + z * z <= (double) alarm.getValue() * alarm.getValue()) return true;
        }
        return false;
    }

    private FireAlarmControls() {}
}
