// Stand-in for Minecraft's DamageSources, written for this project from the way the mod calls it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

/** Ready-made damage sources of a level. */
public class DamageSources {
    private static final Holder<DamageType> EXPLOSION = Holder.direct(new DamageType("explosion", 0.1F));

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity cause) {
        // The type is always plain explosion here, while Minecraft uses the player explosion type
        // when both entities are given.
        return new DamageSource(EXPLOSION, direct, cause);
    }
}
