// Stand-in for Minecraft's CollisionContext, written for this project from the way the mod calls it.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking for a shape; blocks may answer differently per entity. */
public interface CollisionContext {
    /**
     * Minecraft's CollisionContext declares query methods such as isDescending and isAbove; this
     * one declares none.
     */
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(Entity entity) {
        return entity == null ? EMPTY : new EntityCollisionContext(entity);
    }

    record EntityCollisionContext(Entity entity) implements CollisionContext {
    }
}
