// Stand-in for Minecraft's ItemStack, written for this project from the way the mod calls it.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * An item, a count and the stack's data components (the item's defaults, then whatever was set or
 * removed on this stack). EMPTY is the only stack that has no item.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    /** Recipe form {"id": "ns:path", "count": n}: the id must be a registered non-air item. */
    public static final Codec<ItemStack> STRICT_CODEC = RecordCodecBuilder.<ItemStack>create(instance -> instance.group(
                    BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
                    Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount))
            .apply(instance, ItemStack::new))
            .validate(stack -> stack.isEmpty() ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(stack));

    /** Network form: the stack's NBT form (an empty compound for EMPTY). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> buffer.writeNbt(stack.writeTag()),
            buffer -> readTag(buffer.readNbt()));

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.asItem().components()));
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    /** Takes up to amount off this stack and returns it as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** A copy as another item, keeping count and components. */
    public ItemStack transmuteCopy(ItemLike other) {
        // Copies the whole component map, the old item's defaults included; Minecraft instead lays
        // only this stack's own changes over the new item's defaults.
        return isEmpty() ? EMPTY : new ItemStack(other.asItem(), count, new LinkedHashMap<>(components));
    }

    // --- data components -------------------------------------------------------------------

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public int getDamageValue() {
        // Clamped only at zero; Minecraft also caps damage at the stack's maximum damage, both
        // here and in setDamageValue.
        return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    // --- actions -------------------------------------------------------------------------------

    public InteractionResult useOn(UseOnContext context) {
        // Minecraft first refuses the use in adventure mode unless the stack may be placed on the
        // block, and awards the item-used stat; this stub only forwards.
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        // The amount is ignored; Minecraft also awards the crafted-item stat by that amount.
        getItem().onCraftedBy(this, level, player);
    }

    // --- NBT form {id, count, components} --------------------------------------------------------

    public Tag save(HolderLookup.Provider registries) {
        // An empty stack gives an empty compound here; Minecraft throws an IllegalStateException
        // when saving an empty stack.
        return writeTag();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return readTag(tag);
    }

    private CompoundTag writeTag() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", count);
        // Only custom data, custom name, damage and container contents are written, so every other
        // component is lost on save and over the network; Minecraft writes them all, and writes
        // the name as JSON text rather than plain text.
        CompoundTag saved = new CompoundTag();
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) saved.put("minecraft:custom_data", custom.copyTag());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) saved.putString("minecraft:custom_name", name.getString());
        Integer damage = get(DataComponents.DAMAGE);
        if (damage != null) saved.putInt("minecraft:damage", damage);
        ItemContainerContents contents = get(DataComponents.CONTAINER);
        if (contents != null) {
            ListTag list = new ListTag();
            for (int slot = 0; slot < contents.getSlots(); slot++) {
                ItemStack inside = contents.getStackInSlot(slot);
                if (inside.isEmpty()) continue;
                CompoundTag entry = new CompoundTag();
                entry.putInt("slot", slot);
                entry.put("item", inside.writeTag());
                list.add(entry);
            }
            saved.put("minecraft:container", list);
        }
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    private static ItemStack readTag(@Nullable CompoundTag tag) {
        if (tag == null || !tag.contains("id", Tag.TAG_STRING)) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        // A count above 99 is kept here; Minecraft's codec rejects it and yields EMPTY.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        if (stack.isEmpty()) return EMPTY;
        CompoundTag saved = tag.getCompound("components");
        if (saved.contains("minecraft:custom_data", Tag.TAG_COMPOUND))
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound("minecraft:custom_data")));
        if (saved.contains("minecraft:custom_name", Tag.TAG_STRING))
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(saved.getString("minecraft:custom_name")));
        if (saved.contains("minecraft:damage", Tag.TAG_INT)) stack.set(DataComponents.DAMAGE, saved.getInt("minecraft:damage"));
        if (saved.contains("minecraft:container", Tag.TAG_LIST)) {
            ListTag list = saved.getList("minecraft:container", Tag.TAG_COMPOUND);
            java.util.List<ItemStack> items = new java.util.ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                int slot = entry.getInt("slot");
                if (slot < 0 || slot > 255) continue;
                while (items.size() <= slot) items.add(EMPTY);
                items.set(slot, readTag(entry.getCompound("item")));
            }
            stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
