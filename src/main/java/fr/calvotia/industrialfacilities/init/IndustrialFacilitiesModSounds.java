/*
 * Declares the mod's sound events and queues them all for registration with the game's sound-event
 * registry through one deferred register. Each static holder pairs a registry name with a supplier
 * that builds a variable-range sound event whose id uses the same namespace and path. Loading the
 * class runs every register call in declaration order, but the suppliers only run when the game
 * fires its registration event, after the register has been attached to the mod event bus. Other
 * code plays a sound by reading a holder's value, which exists only once that registration has
 * happened.
 */
package fr.calvotia.industrialfacilities.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state and has no methods, so all of its effect happens during static
 * initialization, triggered by the first access to any field, including REGISTRY itself.
 */
public class IndustrialFacilitiesModSounds {
    /**
     * Must stay the first field. Static initializers run top to bottom, so a holder declared above
     * it would call register on a still-null field and class loading would fail with a
     * NullPointerException. The namespace given here becomes the namespace of every holder's
     * registry key, so it must equal the string passed to fromNamespaceAndPath below; otherwise
     * the key an event is stored under and the id the event carries would differ. Entries reach
     * the game only after this register is attached to the mod event bus, and new entries are
     * refused once registration has fired.
     */
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(Registries.SOUND_EVENT, "industrial_facilities");
    /**
     * The registry name and the path given to fromNamespaceAndPath are written twice and must be
     * kept identical. The client resolves the event's id, here
     * industrial_facilities:extinguisher_spray, through that namespace's sounds.json to find the
     * audio to play. Variable range means hearing distance follows playback volume: at volume 1.0
     * or less the range is 16 blocks, while at volume 2.0 it becomes 16 × 2 = 32 blocks, so a
     * louder call is heard farther away.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXTINGUISHER_SPRAY = REGISTRY.register("extinguisher_spray",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "extinguisher_spray")));
    /**
     * Opening and closing get separate events, so each can have its own sounds.json entry.
     * Renaming either string means renaming the matching entry in the resources as well, or the
     * client will not find audio for that id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AIRLOCK_OPEN = REGISTRY.register("airlock_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "airlock_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> AIRLOCK_CLOSE = REGISTRY.register("airlock_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "airlock_close")));
    /**
     * A door open and close pair kept apart from the per-style multiblock and classic events
     * declared below. This class plays nothing itself, so which of these events sounds for a given
     * door is decided wherever the holders are read.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_OPEN = REGISTRY.register("industrial_door_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLOSE = REGISTRY.register("industrial_door_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_close")));
    /**
     * Multiblock family: each style name appears once with an _open suffix and once with _close,
     * so a new style needs both fields plus matching sounds.json entries. Registering the same
     * name twice on this register throws during class loading, so a copied line must have its name
     * changed in both of its strings.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_LIGHT_OPEN = REGISTRY.register("industrial_door_multiblock_light_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_light_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_LIGHT_CLOSE = REGISTRY.register("industrial_door_multiblock_light_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_light_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_DARK_OPEN = REGISTRY.register("industrial_door_multiblock_dark_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_dark_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_DARK_CLOSE = REGISTRY.register("industrial_door_multiblock_dark_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_dark_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_RESTRICTED_OPEN = REGISTRY.register("industrial_door_multiblock_restricted_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_restricted_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_RESTRICTED_CLOSE = REGISTRY.register("industrial_door_multiblock_restricted_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_restricted_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_GLASS_OPEN = REGISTRY.register("industrial_door_multiblock_glass_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_glass_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_GLASS_CLOSE = REGISTRY.register("industrial_door_multiblock_glass_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_glass_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_RUSTY_OPEN = REGISTRY.register("industrial_door_multiblock_rusty_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_rusty_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_RUSTY_CLOSE = REGISTRY.register("industrial_door_multiblock_rusty_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_rusty_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_SAFE_OPEN = REGISTRY.register("industrial_door_multiblock_safe_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_safe_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_SAFE_CLOSE = REGISTRY.register("industrial_door_multiblock_safe_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_safe_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_RADIATION_OPEN = REGISTRY.register("industrial_door_multiblock_radiation_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_radiation_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_RADIATION_CLOSE = REGISTRY.register("industrial_door_multiblock_radiation_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_radiation_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_FIRE_OPEN = REGISTRY.register("industrial_door_multiblock_fire_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_fire_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_FIRE_CLOSE = REGISTRY.register("industrial_door_multiblock_fire_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_fire_close")));
    /**
     * From here the blast, mesh, iris and jaw styles list their open events first and their close
     * events after. Declaration order only sets the order of register calls and does not pair
     * events, so code must pick a sound by its field, never by position.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_BLAST_OPEN = REGISTRY.register("industrial_door_multiblock_blast_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_blast_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_MESH_OPEN = REGISTRY.register("industrial_door_multiblock_mesh_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_mesh_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_IRIS_OPEN = REGISTRY.register("industrial_door_multiblock_iris_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_iris_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_JAW_OPEN = REGISTRY.register("industrial_door_multiblock_jaw_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_jaw_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_BLAST_CLOSE = REGISTRY.register("industrial_door_multiblock_blast_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_blast_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_MESH_CLOSE = REGISTRY.register("industrial_door_multiblock_mesh_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_mesh_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_IRIS_CLOSE = REGISTRY.register("industrial_door_multiblock_iris_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_iris_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_MULTIBLOCK_JAW_CLOSE = REGISTRY.register("industrial_door_multiblock_jaw_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_multiblock_jaw_close")));
    /**
     * The classic family reuses the multiblock style names except mesh, iris and jaw. Because the
     * two families use distinct paths, a classic door and a multiblock door of the same style can
     * point at different audio.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_LIGHT_OPEN = REGISTRY.register("industrial_door_classic_light_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_light_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_LIGHT_CLOSE = REGISTRY.register("industrial_door_classic_light_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_light_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_DARK_OPEN = REGISTRY.register("industrial_door_classic_dark_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_dark_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_DARK_CLOSE = REGISTRY.register("industrial_door_classic_dark_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_dark_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_RESTRICTED_OPEN = REGISTRY.register("industrial_door_classic_restricted_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_restricted_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_RESTRICTED_CLOSE = REGISTRY.register("industrial_door_classic_restricted_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_restricted_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_GLASS_OPEN = REGISTRY.register("industrial_door_classic_glass_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_glass_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_GLASS_CLOSE = REGISTRY.register("industrial_door_classic_glass_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_glass_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_RUSTY_OPEN = REGISTRY.register("industrial_door_classic_rusty_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_rusty_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_RUSTY_CLOSE = REGISTRY.register("industrial_door_classic_rusty_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_rusty_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_SAFE_OPEN = REGISTRY.register("industrial_door_classic_safe_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_safe_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_SAFE_CLOSE = REGISTRY.register("industrial_door_classic_safe_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_safe_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_RADIATION_OPEN = REGISTRY.register("industrial_door_classic_radiation_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_radiation_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_RADIATION_CLOSE = REGISTRY.register("industrial_door_classic_radiation_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_radiation_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_FIRE_OPEN = REGISTRY.register("industrial_door_classic_fire_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_fire_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_FIRE_CLOSE = REGISTRY.register("industrial_door_classic_fire_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_fire_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_BLAST_OPEN = REGISTRY.register("industrial_door_classic_blast_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_blast_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLASSIC_BLAST_CLOSE = REGISTRY.register("industrial_door_classic_blast_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_classic_blast_close")));
    /**
     * These two stop events carry no style name, so one pair serves every door style rather than
     * one pair per style as above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_OPEN_STOP = REGISTRY.register("industrial_door_open_stop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_open_stop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INDUSTRIAL_DOOR_CLOSE_STOP = REGISTRY.register("industrial_door_close_stop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_door_close_stop")));
    /**
     * Granted and denied are two separate events rather than one event played at different
     * pitches, so each outcome has its own sounds.json entry and its own audio.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMINAL_ACCESS_GRANTED = REGISTRY.register("terminal_access_granted",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "terminal_access_granted")));
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMINAL_ACCESS_DENIED = REGISTRY.register("terminal_access_denied",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "terminal_access_denied")));
    /**
     * The camera events follow the same pattern as every field above. Each DeferredHolder is
     * filled lazily, so code should read its value at play time rather than copying it into
     * another static field during class loading, when the supplier has not run yet.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_ROTATE = REGISTRY.register("camera_rotate",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "camera_rotate")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_TRACKING_ACQUIRE = REGISTRY.register("camera_tracking_acquire",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "camera_tracking_acquire")));
    /**
     * A new sound added after this one must follow the same two-string pattern and stay in this
     * class, so that its register call runs during the same class load, before the registration
     * event fires and the register stops accepting entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_TRACKING_RELEASE = REGISTRY.register("camera_tracking_release",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "camera_tracking_release")));
}
