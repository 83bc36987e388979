// Stand-in for Minecraft's EntityType, written for this project from the way the mod calls it.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** A kind of entity: spawn category and size. Registered in BuiltInRegistries.ENTITY_TYPE. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", MobCategory.MISC, 0.6F, 1.8F, 1.62F);
    public static final EntityType<ItemEntity> ITEM = register("item", MobCategory.MISC, 0.25F, 0.25F, 0.2125F);

    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private String descriptionId;

    /**
     * Unlike Minecraft's EntityType, which is built with an entity factory and can spawn entities
     * through create, this stub keeps only the category, size and eye height, so it cannot create
     * an entity.
     */
    public EntityType(MobCategory category, float width, float height, float eyeHeight) {
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String path, MobCategory category, float width, float height, float eyeHeight) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(path), new EntityType<>(category, width, height, eyeHeight));
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }
}
