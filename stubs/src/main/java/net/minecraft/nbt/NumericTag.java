// Stand-in for Minecraft's NumericTag, written for this project from the way the mod calls it.
package net.minecraft.nbt;

/** A tag holding one number; every numeric tag converts to every numeric type. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }

    /**
     * Every numeric tag reports 16 here, while Minecraft sizes them by type, such as 10 for a
     * short.
     */
    @Override public Tag copy() { return this; }
    @Override public int sizeInBytes() { return 16; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
