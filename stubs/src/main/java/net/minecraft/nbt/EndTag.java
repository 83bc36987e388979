// Stand-in for Minecraft's EndTag, written for this project from the way the mod calls it.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The empty tag (id 0). */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override public byte getId() { return TAG_END; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) { }
    @Override public int sizeInBytes() { return 8; }
    @Override public String toString() { return "END"; }
}
