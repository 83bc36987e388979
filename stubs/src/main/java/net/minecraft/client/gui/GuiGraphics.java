package net.minecraft.client.gui;

// Stand-in for Minecraft's GuiGraphics, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ItemDecoratorHandler;
import org.joml.Vector3f;

/**
 * Draws nothing: it keeps the text, filled rectangles and items it is asked to draw, in order, so
 * a run can read what a screen shows. Positions are on the screen (the pose's translation applied).
 */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}
    public record Fill(int x1, int y1, int x2, int y2, int color) {}
    public record Item(ItemStack stack, int x, int y) {}

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
    }

    public List<Fill> fills() { return fills; }

    public List<Item> items() { return items; }

    /** The drawn strings alone, in drawing order. */
    public List<String> drawnText() { return texts.stream().map(Text::text).toList(); }

    private Vector3f onScreen(float x, float y) { return pose.last().pose().transformPosition(x, y, 0, new Vector3f()); }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * Flush and scissor do nothing in this stub, so anything outside a scissor box is still
     * recorded; Minecraft's clips drawing to the box.
     */
    public void flush() {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f from = onScreen(Math.min(x1, x2), Math.min(y1, y2)), to = onScreen(Math.max(x1, x2), Math.max(y1, y2));
        fills.add(new Fill(Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y), color));
    }

    /**
     * Only the start colour is kept in this stub; Minecraft's blends from colorFrom to colorTo
     * down the rectangle.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) { fill(x1, y1, x2, y2, colorFrom); }
    public void hLine(int x1, int x2, int y, int color) { fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color); }
    public void vLine(int x, int y1, int y2, int color) { fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color); }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * Records nothing in this stub, so textures never appear in the fills or items; Minecraft's
     * draws the texture region.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        Vector3f at = onScreen(x, y);
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    /** Draws the text wrapped to the width, one line every 9 pixels. */
    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector3f at = onScreen(x, y);
        items.add(new Item(stack, Math.round(at.x), Math.round(at.y)));
    }

    /** Runs the decorators registered for the item (RegisterItemDecorationsEvent). */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        ItemDecoratorHandler.render(this, font, stack, x, y);
    }

    /**
     * Tooltips are plain text here, 12 pixels right of and above the point and 10 pixels per line,
     * with no background and no moving back onto the screen; Minecraft's draws a framed box and
     * keeps it inside the screen.
     */
    public void renderTooltip(Font font, Component text, int x, int y) { renderComponentTooltip(font, List.of(text), x, y); }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x + 12, y - 12 + i * 10, 0xFFFFFF, true);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x + 12, y - 12 + i * 10, 0xFFFFFF, true);
    }
}
