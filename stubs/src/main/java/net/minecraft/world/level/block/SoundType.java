// Stand-in for Minecraft's SoundType, written for this project from the way the mod calls it.
package net.minecraft.world.level.block;

/** Volume and pitch of a block's sounds (the sounds themselves are not played by this host). */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);

    /**
     * The arguments are not stored, so these instances carry no volume or pitch, unlike vanilla's.
     */
    public SoundType(float volume, float pitch) {
    }
}
