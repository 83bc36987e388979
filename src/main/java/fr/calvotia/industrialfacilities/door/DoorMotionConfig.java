/*
 * Builds a NeoForge config spec in a static initializer. It holds open and close tick values for
 * every door style under "multiblock", and for styles with a classic variant under "classic",
 * keeping each style's handles in one of two EnumMaps. ticks() returns the configured value once
 * the spec is loaded, and the built-in fallback before that. Classic leaves that pivot rather than
 * lift take a delay that may be zero; all other entries take a travel duration of at least one
 * tick.
 */
package fr.calvotia.industrialfacilities.door;

import java.util.EnumMap;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

/** Configurable opening and closing durations of industrial doors, in game ticks. */
public final class DoorMotionConfig {
    /**
     * Default for every entry whose minimum is 1 tick, that is two seconds.
     */
    public static final int DEFAULT_TICKS = 40;
    /** One minute at 20 ticks per second. */
    public static final int MAX_TICKS = 1_200;

    /**
     * fallback equals the spec default, so ticks() gives the same value before loading and after
     * loading with untouched settings.
     */
    private record Timing(int fallback, IntValue open, IntValue close) {}

    private static final EnumMap<IndustrialDoorStyle, Timing> MULTIBLOCK =
            new EnumMap<>(IndustrialDoorStyle.class);
    private static final EnumMap<IndustrialDoorStyle, Timing> CLASSIC =
            new EnumMap<>(IndustrialDoorStyle.class);
    public static final String FILE = "industrial_facilities-doors.toml";
    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        define(builder, "multiblock", MULTIBLOCK, false);
        define(builder, "classic", CLASSIC, true);
        SPEC = builder.build();
    }

    private static void define(ModConfigSpec.Builder builder, String name,
                               EnumMap<IndustrialDoorStyle, Timing> settings, boolean classic) {
        builder.comment("20 ticks = 1 second. Values describe a full opening or closing.")
                .push(name);
        for (IndustrialDoorStyle style : IndustrialDoorStyle.values()) {
            // Styles without a classic variant get no CLASSIC entry, so ticks(style, true, ...)
            // needs a style whose hasClassic() is true.
            if (classic && !style.hasClassic()) continue;
            // Classic non-lifting leaves pivot after a delay (min 0);
            // multiblock segments and lift panels travel over a duration (min 1).
            int min = classic && !style.lifts() ? 0 : 1;
            // For example, a classic non-lifting style defaults to 0 within 0..1200, while a
            // lifting classic or multiblock style defaults to 40 within 1..1200.
            int fallback = min == 0 ? 0 : DEFAULT_TICKS;
            builder.push(style.configName());
            IntValue open = builder.comment(
                            min == 0 ? "Delay before pivoting open; 0 = immediate." : "Time to travel from fully closed to fully open.")
                    .defineInRange("open_ticks", fallback, min, MAX_TICKS);
            IntValue close = builder.comment(
                            min == 0 ? "Delay before pivoting closed; 0 = immediate." : "Time to travel from fully open to fully closed.")
                    .defineInRange("close_ticks", fallback, min, MAX_TICKS);
            settings.put(style, new Timing(fallback, open, close));
            builder.pop();
        }
        builder.pop();
    }

    public static int ticks(IndustrialDoorStyle style, boolean classic, boolean opening) {
        Timing timing = (classic ? CLASSIC : MULTIBLOCK).get(style);
        // isLoaded guards reading the IntValue; until the config loads, the fallback from the
        // Timing record is returned.
        return SPEC.isLoaded()
                ? (opening ? timing.open() : timing.close()).get()
                : timing.fallback();
    }

    private DoorMotionConfig() {}
}
