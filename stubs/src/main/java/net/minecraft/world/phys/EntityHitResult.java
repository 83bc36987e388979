// Stand-in for Minecraft's EntityHitResult, written for this project from the way the mod calls it.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    @Override public Type getType() { return Type.ENTITY; }
}
