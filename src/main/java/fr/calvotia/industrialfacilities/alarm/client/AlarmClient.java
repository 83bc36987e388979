/*
 * Runs the client side of the alarms: it plays a looping positional sound for each alarm block the
 * server reports, and it builds a resource pack from user-supplied sound files. At client setup,
 * `setup` routes each incoming `AlarmSignal` to `receive`. `receive` keeps at most one `AlarmLoop`
 * per block position in `LOOPS` and refreshes that loop's heartbeat. `tick` advances a private
 * clock on unpaused ticks and drops loops whose heartbeat is too old. `LOOPS`, `world` and `ticks`
 * are shared by both paths, and either path stops every loop when the client level object changes.
 */
package fr.calvotia.industrialfacilities.alarm.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;
import fr.calvotia.industrialfacilities.alarm.AlarmConfig;
import fr.calvotia.industrialfacilities.alarm.AlarmContent;
import fr.calvotia.industrialfacilities.alarm.AlarmSignal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class AlarmClient {
    /**
     * Keyed by block position, so a second signal for the same position updates the existing loop
     * instead of starting another sound.
     */
    private static final Map<BlockPos, AlarmLoop> LOOPS = new HashMap<>();
    /**
     * Holds the level the tracked loops belong to and is compared by identity, so a fresh level
     * object counts as a change even for the same dimension.
     */
    private static Object world;
    /**
     * Counts only client ticks that ran while the game was not paused; heartbeats are measured
     * against it, and `AlarmLoop` reads it at construction.
     */
    private static long ticks;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        AlarmSignal.receiver = AlarmClient::receive;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(AlarmContent.MENU, AlarmScreen::new);
    }

    @SubscribeEvent
    public static void packs(AddPackFindersEvent event) {
        // Only client resource discovery gets the generated pack; data-pack discovery passes
        // through untouched.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // The config is reloaded inside the source, so the pack reflects the config entries
        // present each time the repository collects its packs.
        event.addRepositorySource(consumer -> {
            AlarmConfig.load();
            try {
                Path root = AlarmConfig.DIRECTORY.resolve("_generated_pack");
                Path assets = root.resolve("assets/industrial_facilities");
                Files.createDirectories(assets.resolve("sounds/custom_alarm"));
                JsonObject definitions = new JsonObject();
                for (AlarmConfig.Entry e : AlarmConfig.entries()) {
                    // An entry without a file gets no copied sound and no definition.
                    if (e.file().isEmpty()) continue;
                    // toRealPath throws for a file that does not exist; only this entry is
                    // skipped then.
                    Path source;
                    try { source = AlarmConfig.DIRECTORY.resolve(e.file()).toRealPath(); } catch (IOException missing) { continue; }
                    // Reject files (e.g. symlinks) that resolve outside the alarm folder.
                    if (!source.startsWith(AlarmConfig.DIRECTORY.toRealPath())) continue;
                    // The copy is named after the entry id and overwrites any earlier copy, so two
                    // entries sharing an id leave only the later file.
                    Files.copy(source, assets.resolve("sounds/custom_alarm/" + e.id() + ".ogg"), StandardCopyOption.REPLACE_EXISTING);
                    JsonObject sound = new JsonObject();
                    sound.addProperty("name", e.sound().toString());
                    // Streamed sounds are read from disk while playing instead of being loaded
                    // whole, which suits long alarm clips.
                    sound.addProperty("stream", true);
                    JsonArray sounds = new JsonArray(); sounds.add(sound);
                    JsonObject def = new JsonObject();
                    // `replace` makes this definition override any other pack's definition for the
                    // same event rather than add to it.
                    def.addProperty("replace", true); def.add("sounds", sounds);
                    // Keys in `sounds.json` are relative to the namespace folder the file sits in,
                    // so only the path part of the location is used.
                    definitions.add(e.sound().getPath(), def);
                }
                // With no usable entries this still writes an empty object, so the pack stays
                // valid.
                Files.writeString(assets.resolve("sounds.json"), definitions.toString());
                Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":34,\"description\":\"Industrial Facilities alarm sounds\"}}");
                // The selection config marks the pack as required, placed on top and fixed in
                // position, so it stays enabled above other client packs.
                var pack = Pack.readMetaAndCreate(new PackLocationInfo("industrial_facilities:alarms", Component.literal("Industrial Facilities — Alarms"), PackSource.BUILT_IN, Optional.empty()), new PathPackResources.PathResourcesSupplier(root), PackType.CLIENT_RESOURCES, new PackSelectionConfig(true, Pack.Position.TOP, true));
                // No pack is offered when its metadata could not be read.
                if (pack != null) consumer.accept(pack);
            } catch (Exception error) { IndustrialFacilitiesMod.LOGGER.error("Cannot prepare custom alarm resource pack", error); }
        });
    }

    public static void receive(AlarmSignal signal) {
        Minecraft mc = Minecraft.getInstance();
        // Signals for another dimension, or arriving with no level loaded, are ignored.
        if (mc.level == null || !mc.level.dimension().location().equals(signal.dimension())) return;
        if (world != mc.level) clear();
        world = mc.level;
        var loop = LOOPS.get(signal.pos());
        // A stop signal is handled before the range check, so it always removes the loop.
        if (!signal.active()) { if (loop != null) loop.finish(); LOOPS.remove(signal.pos()); return; }
        // An out-of-range active signal leaves an existing loop without a fresh heartbeat, so that
        // loop expires within about 15 ticks.
        if (signal.range() < 1 || signal.range() > AlarmConfig.MAX_RANGE) return;
        // A loop is rebuilt when the alarm switches to another sound or the engine already stopped
        // it.
        if (loop != null && (!loop.getLocation().equals(signal.sound()) || loop.isStopped())) { loop.finish(); LOOPS.remove(signal.pos()); loop = null; }
        if (loop == null) {
            // An unknown sound event starts nothing, for example when a config file was skipped
            // during pack building.
            if (mc.getSoundManager().getSoundEvent(signal.sound()) == null) return;
            loop = new AlarmLoop(signal.pos(), signal.sound(), signal.range());
            LOOPS.put(signal.pos(), loop); mc.getSoundManager().play(loop);
        }
        // The heartbeat keeps the loop alive: one signal at ticks 100 lets it survive until tick
        // 116, when 116 − 100 = 16 exceeds 15.
        loop.radius = signal.range(); loop.lastHeartbeat = ticks;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Catches level changes that arrive with no signal, such as leaving a world, where the
        // level becomes null.
        if (mc.level != world) { clear(); world = mc.level; }
        // Returning before the counter advances freezes heartbeat ages while paused, so no loop
        // times out during a pause.
        if (mc.isPaused()) return;
        ticks++;
        Iterator<AlarmLoop> it = LOOPS.values().iterator();
        while (it.hasNext()) {
            var loop = it.next();
            // A loop is dropped once no heartbeat arrived for 15 ticks or its sound has stopped.
            if (ticks - loop.lastHeartbeat > 15 || loop.isStopped()) { loop.finish(); it.remove(); }
        }
    }

    /**
     * Stops each sound before emptying the map so no loop keeps playing untracked.
     */
    private static void clear() { LOOPS.values().forEach(AlarmLoop::finish); LOOPS.clear(); }

    /**
     * Counts tracked loops, including any that `tick` has not yet removed.
     */
    public static int activeCount() { return LOOPS.size(); }

    public static long ticks() { return ticks; }
}
