package fr.calvotia.industrialfacilities.frequency;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * A frequency number stored on a chip, optionally restricted to the player who issued it.
 */
public record FrequencyChip(int number, UUID issuer) {
    /**
     * Stored numbers outside 1..MAX_NUMBER read as a blank card. An absent key reads as 0, so 0
     * also counts as blank.
     */
    public static final int MAX_NUMBER = 999_999;

    /**
     * What a connection carries. {@link #BOTH} is full duplex; {@link #SEND} and
     * {@link #RECEIVE} are one-way.
     */
    public enum Mode {
        BOTH(true, true, "both", "TX/RX"),
        SEND(true, false, "send", "TX"),
        RECEIVE(false, true, "receive", "RX");

        private final boolean sends;
        private final boolean receives;
        /** Lang-key suffix. */
        public final String key;
        public final String shortName;

        Mode(boolean sends, boolean receives, String key, String shortName) {
            this.sends = sends;
            this.receives = receives;
            this.key = key;
            this.shortName = shortName;
        }

        public boolean sends() {
            return sends;
        }

        public boolean receives() {
            return receives;
        }

        /** The next mode in the cycle: BOTH → SEND → RECEIVE → BOTH. */
        public Mode next() {
            // The cycle follows declaration order, e.g. RECEIVE (ordinal 2) → (2 + 1) % 3 = 0 →
            // BOTH. Ordinals are also what stacks store, so reordering the constants changes what
            // saved stacks mean.
            return values()[(ordinal() + 1) % values().length];
        }

        /** Whether {@code id} is an ordinal of this enum. */
        public static boolean valid(int id) {
            return id >= 0 && id < values().length;
        }

        /** The mode with this ordinal; out-of-range ids fall back to {@link #BOTH}. */
        public static Mode fromId(int id) {
            return valid(id) ? values()[id] : BOTH;
        }

        /** Translated name of this mode. */
        public Component label() {
            return Component.translatable("gui.industrial_facilities.frequency.mode_" + key);
        }

        /** Translated hint describing this mode. */
        public Component hint() {
            return Component.translatable("gui.industrial_facilities.frequency.mode_" + key + "_hint");
        }
    }

    /**
     * The mode a stack carries. An absent key reads as {@link Mode#BOTH}.
     */
    public static Mode mode(ItemStack stack) {
        // getInt on an absent key gives 0, which is BOTH's ordinal. That is why BOTH never needs
        // to be written.
        return Mode.fromId(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getInt("FrequencyMode"));
    }

    /**
     * The stack with a mode written on. {@link Mode#BOTH} removes the key instead.
     */
    public static ItemStack withMode(ItemStack stack, Mode mode) {
        ItemStack result = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> {
            // Removing the key makes a stack set back to BOTH carry the same data as one that was
            // never set.
            if (mode == Mode.BOTH) tag.remove("FrequencyMode");
            else tag.putInt("FrequencyMode", mode.ordinal());
        });
        return result;
    }

    /** A programmed number on the card, or null for a blank or corrupt component. */
    public static FrequencyChip read(ItemStack stack) {
        if (!stack.is(FrequencyContent.CHIP.get())) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int number = tag.getInt("Frequency");
        // Rejects both the absent key (0) and out-of-range values, so callers can treat a non-null
        // result as a valid number.
        if (number < 1 || number > MAX_NUMBER) return null;
        return new FrequencyChip(number, tag.hasUUID("Issuer") ? tag.getUUID("Issuer") : null);
    }

    /** The filing name carried with the number, or empty for a card without one. */
    static String savedName(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("FrequencyName");
    }

    ItemStack encode(ItemStack blank) {
        return encode(blank, "");
    }

    /** Writes a number and the name it was filed under into a fresh stack of {@code blank}'s item. */
    ItemStack encode(ItemStack blank, String name) {
        // Builds a new stack of count 1 from the item alone, so blank's count and other components
        // are not carried over.
        ItemStack result = new ItemStack(blank.getItem());
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> {
            tag.putInt("Frequency", number);
            if (issuer != null) tag.putUUID("Issuer", issuer);
        });
        return withSavedName(result, name);
    }

    /** Rewrites only the saved name, keeping the number and issuer. Empty removes the key. */
    ItemStack withSavedName(ItemStack stack, String name) {
        ItemStack result = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> {
            if (name.isEmpty()) tag.remove("FrequencyName");
            else tag.putString("FrequencyName", name);
        });
        return result;
    }

    /** A number without an issuer is public. Any number with an issuer is theirs. */
    public boolean permits(UUID owner) {
        // With an issuer set, a null owner never matches, because issuer.equals(null) is false.
        return issuer == null || issuer.equals(owner);
    }
}
