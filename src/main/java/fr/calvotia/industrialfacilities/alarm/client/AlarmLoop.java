/*
 * A looping block sound placed at a block centre whose volume is recomputed every tick from the
 * player's distance, fading linearly to silence at `radius`. `AlarmClient` creates one per alarm,
 * updates `radius` and `lastHeartbeat` on each signal, and ends it with `finish`.
 */
package fr.calvotia.industrialfacilities.alarm.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class AlarmLoop extends AbstractTickableSoundInstance {
    public int radius;
    public long lastHeartbeat;

    public AlarmLoop(BlockPos pos, ResourceLocation sound, int range) {
        super(SoundEvent.createVariableRangeEvent(sound), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.x = pos.getX() + 0.5; this.y = pos.getY() + 0.5; this.z = pos.getZ() + 0.5;
        this.radius = range; this.looping = true; this.delay = 0; this.relative = false;
        // The engine's own falloff is off so only `gain` shapes volume; calling `tick` here sets
        // the volume before first play.
        this.attenuation = Attenuation.NONE; this.lastHeartbeat = AlarmClient.ticks(); tick();
    }

    public static float gain(double distance, int radius) {
        // Example: distance 8 with radius 16 gives 0.5; beyond the radius the result clamps to 0.
        return (float) Math.clamp(1.0 - distance / radius, 0.0, 1.0);
    }

    @Override
    public boolean canStartSilent() {
        // Lets the loop begin while the player is out of range, so it fades in on approach.
        return true;
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level there is no distance to measure, so the sound ends.
        if (mc.player == null || mc.level == null) { stop(); return; }
        // Volume fades linearly with distance, reaching zero at the radius.
        this.volume = gain(Math.sqrt(mc.player.distanceToSqr(x, y, z)), radius);
    }

    public void finish() { stop(); Minecraft.getInstance().getSoundManager().stop(this); }
}
