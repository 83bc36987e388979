// Stand-in for Minecraft's ItemEntity, written for this project from the way the mod calls it.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack lying in the level; players touching it pick it up once the delay is over. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item;
    private int pickupDelay;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        this.item = stack;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    @Override
    public Component getName() {
        return item.getHoverName();
    }

    @Override
    public void tick() {
        // Unlike Minecraft, the item never falls, moves or merges with nearby item entities.
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0) pickupDelay--;
        if (++age >= LIFETIME && !level().isClientSide()) {
            discard();
            return;
        }
        if (!level().isClientSide() && pickupDelay == 0)
            for (Player player : level().players())
                if (!isRemoved() && player.isAlive() && !player.isSpectator() && player.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(getBoundingBox()))
                    playerTouch(player);
    }

    /** Moves as much of the stack as fits into the player's inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
