/*
 * Lists the machine kinds with their block id, energy rate, run time and shell height, and maps a
 * block state back to its kind.
 */
package fr.calvotia.industrialfacilities.production;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public enum Station {
    ALLOY("alloy_smelter", 150_000 / 6, 140, 1),
    /**
     * 5,000,000 per tick for 200 ticks, the 5 MFE/t and 10 seconds the ponder captions quote.
     */
    ARC("arc_furnace_controller", 25_000 * 200, 200, 7),
    MIXER("road_mixer_controller", 5_000, 60, 3),
    SIGNS("sign_designer", 0, 1, 1),
    MARKINGS("road_decorator", 0, 1, 1);

    final String id;
    final int rate;
    final int duration;
    final int height;

    Station(String id, int rate, int duration, int height) {
        this.id = id;
        this.rate = rate;
        this.duration = duration;
        this.height = height;
    }

    int energyCapacity() {
        // The arc furnace holds 1,000,000,000, which is one 200-tick run at its rate. The others
        // hold 20 ticks' worth, such as 100,000 for the mixer.
        return this == ARC ? 1_000_000_000 : rate * 20;
    }

    boolean multiblock() {
        return height > 1;
    }

    public String registryName() {
        return id;
    }

    static Station of(BlockState state) {
        String path =
                BuiltInRegistries.BLOCK
                        .getKey(state.getBlock())
                        .getPath();
        // Only the registry path is compared, ignoring the namespace. No match gives null.
        for (Station machine : values()) if (machine.id.equals(path)) return machine;
        return null;
    }
}
