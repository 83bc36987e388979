// Stand-in for Minecraft's MutableComponent, written for this project from the way the mod calls it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** The one Component implementation; append and withStyle change it in place and return it. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style newStyle) {
        style = newStyle;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.resolve());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override public MutableComponent copy() { return new MutableComponent(contents, new ArrayList<>(siblings), style); }

    /** Siblings inherit this component's style where theirs is unset. */
    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        parts.add(FormattedCharSequence.forward(contents.resolve(), style));
        for (Component sibling : siblings) {
            MutableComponent inherited = sibling.copy().setStyle(sibling.getStyle().applyTo(style));
            parts.add(inherited.getVisualOrderText());
        }
        return FormattedCharSequence.composite(parts);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    /**
     * Gives the plain text here, while Minecraft prints the contents' debug form with style and
     * siblings.
     */
    @Override public String toString() { return getString(); }
}
