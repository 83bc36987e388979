package net.minecraft.client.gui.screens;

// Stand-in for Minecraft's Screen, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A screen: init builds its widgets; clicks go to the widget under the mouse (which takes the
 * focus), keys and typed characters to the focused one; render draws the widgets.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) { this.title = title; }

    /** Called when the screen opens (and again if it is reopened): sets the size and builds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (initialized) rebuildWidgets();
        else init();
        initialized = true;
    }

    protected void init() {}

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    public boolean isDragging() { return dragging; }

    public void tick() {}

    /** Leaves the screen (Escape); the game shows no screen after it. */
    public void onClose() { minecraft.setScreen(null); }

    /** Called when the game stops showing this screen. */
    public void removed() {}

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) if (child.isMouseOver(x, y)) return child;
        return null;
    }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (!child.mouseClicked(x, y, button)) continue;
            setFocused(child);
            if (button == 0) dragging = true;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(x, y, button);
        }
        GuiEventListener child = childAt(x, y);
        return child != null && child.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        GuiEventListener child = childAt(x, y);
        return child != null && child.mouseScrolled(x, y, horizontal, vertical);
    }

    /** Escape closes; other keys go to the focused widget; Tab moves the focus to the next active widget. */
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(key, scan, modifiers)) return true;
        // Tab steps only through active AbstractWidget children, in the order they were added, and
        // the arrow keys move no focus. Minecraft's Screen walks nested containers to find the
        // next focus and also moves it with the arrow keys.
        if (key == 258) {
            List<AbstractWidget> widgets = children.stream().filter(AbstractWidget.class::isInstance)
                    .map(AbstractWidget.class::cast).filter(AbstractWidget::isActive).toList();
            if (widgets.isEmpty()) return false;
            int step = hasShiftDown() ? -1 : 1;
            int at = widgets.indexOf(focused);
            setFocused(widgets.get(Math.floorMod(at < 0 && step < 0 ? 0 : at + step, widgets.size())));
            return true;
        }
        return false;
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    public static boolean hasShiftDown() { return Minecraft.getInstance().keyboardHandler.isDown(340) || Minecraft.getInstance().keyboardHandler.isDown(344); }
    public static boolean hasControlDown() { return Minecraft.getInstance().keyboardHandler.isDown(341) || Minecraft.getInstance().keyboardHandler.isDown(345); }

    /** The item's name then what its item adds to its hover text. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        // Only the name and the item's appendHoverText lines are built, with an empty context and
        // the normal flag. Minecraft's version asks the stack for its full tooltip lines, with the
        // level's context and the player's advanced-tooltips setting, which adds such lines as
        // enchantments and attribute modifiers.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines;
    }
}
