/*
 * Plays at most one movement sound per door on the client. Client setup installs update as the
 * door's clientSoundTick hook. update works out a direction of 1, -1 or 0. If a sound with that
 * direction is still playing, it is kept; otherwise it is finished and a new one starts at the
 * door's centre. ACTIVE is shared by update, the tick cleanup and each sound's own tick, and
 * finish is the one place a sound leaves it.
 */
package fr.calvotia.industrialfacilities.door.client;

import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorSounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@SuppressWarnings("removal")
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class IndustrialDoorAudio {
    /**
     * Keyed by entity reference rather than equals, so each door instance holds at most one sound.
     */
    private static final Map<IndustrialDoorEntity, MovementSound> ACTIVE = new IdentityHashMap<>();

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> IndustrialDoorEntity.clientSoundTick = IndustrialDoorAudio::update);
    }

    private static int direction(IndustrialDoorEntity door) {
        if (door.isRemoved() || door.size == 0 || door.paused || door.tearingDown
                || door.getLevel() != Minecraft.getInstance().level) {
            return 0;
        }
        // Float.compare gives the sign: a target of 1 with progress 0.4 yields 1, and a lower
        // target yields -1.
        var direction = Float.compare(door.targetProgress(), door.progress);
        // A move that motionTicks reports as lasting one tick counts as still, so no sound starts
        // for it.
        return door.motionTicks(direction > 0) == 1 ? 0 : direction;
    }

    public static void update(IndustrialDoorEntity door) {
        var direction = direction(door);
        var mc = Minecraft.getInstance();
        // 256 is a squared distance, so a door centre more than 16 blocks away counts as still and
        // its sound is finished.
        if (mc.player == null || mc.player.distanceToSqr(center(door)) > 256.0)
            direction = 0;
        var old = ACTIVE.get(door);
        // If the direction is unchanged and the sound is still playing, it is kept rather than
        // restarted on every call.
        if (old != null && !old.isStopped() && old.direction == direction)
            return;
        if (old != null)
            old.finish();
        if (direction == 0)
            return;
        var sound = new MovementSound(door, direction);
        ACTIVE.put(door, sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static Vec3 center(IndustrialDoorEntity door) {
        var a = Vec3.atCenterOf(door.doorOrigin());
        var b = Vec3.atCenterOf(door.plane().at(door.doorOrigin(), door.size - 1, door.height() - 1));
        return a.add(b).scale(0.5);
    }

    @SubscribeEvent
    public static void cleanup(ClientTickEvent.Post event) {
        // Iterates over a copy because finish removes entries from ACTIVE during the loop.
        for (var sound : new ArrayList<>(ACTIVE.values())) {
            if (sound.door.isRemoved() || sound.door.getLevel() != Minecraft.getInstance().level || sound.door.size == 0)
                sound.finish();
        }
    }

    private static final class MovementSound extends AbstractTickableSoundInstance {
        private final IndustrialDoorEntity door;
        private final int direction;

        MovementSound(IndustrialDoorEntity door, int direction) {
            super(IndustrialDoorSounds.event(door.style(), false, direction > 0), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.door = door;
            this.direction = direction;
            looping = false;
            delay = 0;
            volume = 0.8F;
            pitch = 1F;
            var center = center(door);
            x = center.x;
            y = center.y;
            z = center.z;
        }

        @Override
        public void tick() {
            // Ends the sound on its own once the door's direction drifts from the one it started
            // with, even between update calls.
            if (direction(door) != direction)
                finish();
        }

        private void finish() {
            if (!isStopped()) {
                stop();
                Minecraft.getInstance().getSoundManager().stop(this);
            }
            // The two-argument remove leaves a successor sound in place if one is already mapped
            // to this door.
            ACTIVE.remove(door, this);
        }
    }

    private IndustrialDoorAudio() {
    }
}
