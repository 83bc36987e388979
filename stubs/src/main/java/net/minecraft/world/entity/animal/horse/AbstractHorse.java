// Stand-in for Minecraft's AbstractHorse, written for this project from the way the mod calls it.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Horses, donkeys, llamas: a saddle/chest inventory. */
public abstract class AbstractHorse extends LivingEntity {
    protected SimpleContainer inventory = new SimpleContainer(2);

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }
}
