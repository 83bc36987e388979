/*
 * Client screen for a fabricator menu. It lists the menu's recipes in a paged grid that can be
 * filtered by category tab and search text, and previews the selected recipe's output in 3D with
 * its material counts. It sends a craft request to the server. init builds every widget from a
 * layout sized to the window. refreshCatalogue then recomputes categories, the filtered list, page
 * and selection, and updateCatalogueButtons syncs button visibility and enablement; containerTick
 * reruns this each tick so counts follow inventory changes. Selection, page, search draft and
 * batch live in fields, so they survive init running again.
 */
package fr.calvotia.industrialfacilities.client.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.calvotia.industrialfacilities.fabricator.FabricatorCategoryConfig;
import fr.calvotia.industrialfacilities.fabricator.FabricatorCrafting;
import fr.calvotia.industrialfacilities.fabricator.FabricatorLayout;
import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipe;
import fr.calvotia.industrialfacilities.network.FabricatorCraftMessage;
import fr.calvotia.industrialfacilities.world.inventory.FabricatorGUIMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class FabricatorGUIScreen extends AbstractContainerScreen<FabricatorGUIMenu> {
    /**
     * Packed ARGB colours written as signed ints, shared by the custom buttons, labels and
     * tooltips.
     */
    private static final int TEXT = -2695200;
    private static final int MUTED = -8218984;
    private static final int AMBER = -3758745;
    private static final int CYAN = -7882824;

    /**
     * Placeholder layout used only by the constructor to size the image; init replaces it with one
     * built from the real window size.
     */
    private FabricatorLayout layout = FabricatorLayout.forScreen(640, 360);
    private EditBox search;
    /**
     * Holds the recipe id rather than the holder so the choice survives shown being rebuilt;
     * selection() resolves it and yields null when the id is filtered out.
     */
    private ResourceLocation selected;
    /**
     * "*" stands for all categories; refreshCatalogue falls back to it when the chosen category no
     * longer appears in the tabs.
     */
    private String selectedCategory = "*";
    /**
     * Search text kept outside the EditBox, because init recreates the box and restores its value
     * from here.
     */
    private String draft = "";
    /**
     * Zero-based page index; buttons and scrolling may push it out of range, and refreshCatalogue
     * clamps it back.
     */
    private int page;
    /**
     * Preview mode read by renderPreview: 0, 1 or 2.
     */
    private int preview;
    /**
     * Multiplier from the x1/x16/x64 buttons, applied to material needs, the status check, the
     * output caption and the craft message.
     */
    private int batch = 1;
    /**
     * Index of the first material row shown; scrolling changes it freely and renderLabels clamps
     * it before use.
     */
    private int materialScroll;
    /**
     * Index of the category drawn in the first of the three tab buttons.
     */
    private int categoryStart;
    private Button craft;
    private Button previous;
    private Button next;
    private Button categoryPrevious;
    private Button categoryNext;
    private final List<Button> recipeButtons = new ArrayList<>();
    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Recipes passing the current category and search filters; recipe tile n on page p shows entry
     * p * pageSize + n.
     */
    private List<RecipeHolder<FabricatorRecipe>> shown = List.of();
    private List<FabricatorCategoryConfig.Category> categories = List.of();

    public FabricatorGUIScreen(FabricatorGUIMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = layout.width();
        this.imageHeight = layout.height();
    }

    private Component tr(String key, Object... args) {
        return Component.translatable("gui.industrial_facilities.fabricator." + key, args);
    }

    /**
     * Linear lookup of the selected id in shown; returns null when nothing is selected or the
     * recipe is filtered out.
     */
    private RecipeHolder<FabricatorRecipe> selection() {
        return shown.stream().filter(candidate -> candidate.id().equals(selected)).findFirst().orElse(null);
    }

    /**
     * x and y are given relative to the GUI origin and offset by leftPos/topPos once, at
     * construction, so these buttons must be rebuilt whenever init moves the screen.
     */
    private final class SteelButton extends Button {
        private final BooleanSupplier selectedState;

        SteelButton(int x, int y, int w, int h, Component text, OnPress action, BooleanSupplier selectedState) {
            super(leftPos + x, topPos + y, w, h, text, action, DEFAULT_NARRATION);
            this.selectedState = selectedState;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            boolean chosen = selectedState.getAsBoolean();
            boolean hovered = active && isHoveredOrFocused();
            graphics.fill(x, y, x + width, y + height, hovered ? -10194572 : -12168618);
            // Inner colour priority is inactive, then hovered, then chosen, then plain.
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? -14867160 : hovered ? -13352892 : chosen ? -13289681 : -14142922);
            if (chosen) {
                // Underline marking the selected button
                graphics.fill(x + 2, y + height - 2, x + width - 2, y + height - 1, AMBER);
            }
            // The caption is clipped to the button width minus 2 and centred. (height - 8) / 2
            // centres an 8-pixel line, e.g. a 14-high button draws text at y + 3.
            String caption = font.plainSubstrByWidth(getMessage().getString(), width - 2);
            graphics.drawString(font, caption, x + (width - font.width(caption)) / 2, y + (height - 8) / 2, !active ? -10260365 : chosen ? AMBER : TEXT, false);
        }
    }

    /**
     * Registering through addRenderableWidget makes the button drawn and clickable; it is returned
     * so callers can keep a reference.
     */
    private Button button(int x, int y, int w, int h, Component text, Button.OnPress action, BooleanSupplier state) {
        return addRenderableWidget(new SteelButton(x, y, w, h, text, action, state));
    }

    @Override
    protected void init() {
        // The layout and image size must be set before super.init, which positions the screen from
        // imageWidth/imageHeight; every widget created below depends on the resulting
        // leftPos/topPos.
        layout = FabricatorLayout.forScreen(width, height);
        imageWidth = layout.width();
        imageHeight = layout.height();
        super.init();
        menu.layoutClientSlots(layout);
        // Cleared so the lists hold only the buttons created in this pass, not those from a
        // previous init.
        recipeButtons.clear();
        categoryButtons.clear();

        int tx = layout.tabsX();
        int tw = layout.tabsWidth();
        int ty = layout.tabsY();
        int arrowWidth = layout.large() ? 14 : 12;
        // Three tabs share the strip between the two arrows with small gaps. For tw 150 and arrows
        // 12, each tab is (150 - 24 - 8) / 3 = 39 wide.
        int tabWidth = (tw - arrowWidth * 2 - 8) / 3;
        int tabHeight = layout.large() ? 18 : 14;
        categoryPrevious = button(tx, ty, arrowWidth, tabHeight, Component.literal("<"), value -> {
            // No bounds check here; refreshCatalogue clamps categoryStart straight after.
            categoryStart--;
            refreshCatalogue();
        }, () -> false);
        categoryNext = button(tx + tw - arrowWidth, ty, arrowWidth, tabHeight, Component.literal(">"), value -> {
            categoryStart++;
            refreshCatalogue();
        }, () -> false);
        for (int index = 0; index < 3; index++) {
            final int cell = index;
            categoryButtons.add(button(tx + arrowWidth + 3 + index * (tabWidth + 1), ty, tabWidth, tabHeight, Component.empty(), value -> {
                // Tabs past the end of the list do nothing. A real pick resets the page and
                // material scroll, since the filtered list changes.
                if (categoryStart + cell >= categories.size()) {
                    return;
                }
                selectedCategory = categories.get(categoryStart + cell).id();
                page = 0;
                materialScroll = 0;
                refreshCatalogue();
            }, () -> categoryStart + cell < categories.size() && categories.get(categoryStart + cell).id().equals(selectedCategory)));
        }

        // The box is unbordered and inset 3 pixels inside the search strip that renderBg fills.
        search = new EditBox(font, leftPos + tx + 3, topPos + layout.searchY() + 3, tw - 6, 12, tr("search"));
        search.setBordered(false);
        search.setTextColor(TEXT);
        search.setHint(tr("search"));
        search.setMaxLength(64);
        // Restores the text typed before a resize, since the previous EditBox was discarded.
        search.setValue(draft);
        search.setResponder(value -> {
            draft = value;
            // Every edit returns to the first page, because the filtered list may have shrunk.
            page = 0;
            refreshCatalogue();
        });
        addRenderableWidget(search);

        for (int index = 0; index < layout.pageSize(); index++) {
            final int cell = index;
            // Cell index maps to column index % columns and row index / columns; with 5 columns,
            // cell 7 sits at column 2, row 1.
            recipeButtons.add(button(tx + index % layout.columns() * layout.pitch(), layout.gridY() + index / layout.columns() * layout.pitch(), layout.tileSize(), layout.tileSize(), Component.empty(), value -> {
                // Absolute index into shown, e.g. page 2 with pageSize 20 and cell 3 gives 43;
                // blank tiles beyond the list are ignored.
                int at = page * layout.pageSize() + cell;
                if (at < shown.size()) {
                    selected = shown.get(at).id();
                    materialScroll = 0;
                }
            }, () -> {
                int at = page * layout.pageSize() + cell;
                return at < shown.size() && shown.get(at).id().equals(selected);
            }));
        }
        previous = button(tx, layout.footerY(), 23, 12, Component.literal("<"), value -> {
            page--;
            refreshCatalogue();
        }, () -> false);
        next = button(tx + tw - 23, layout.footerY(), 23, 12, Component.literal(">"), value -> {
            page++;
            refreshCatalogue();
        }, () -> false);

        int dx = layout.detailX();
        int dw = layout.detailWidth();
        // Three mode buttons with 2-pixel gaps split the detail width.
        int modeWidth = (dw - 4) / 3;
        String[] modes = {"cube", "line", "wall"};
        for (int i = 0; i < 3; i++) {
            final int mode = i;
            // Only changes state that renderPreview reads on the next frame, so no refresh is
            // needed.
            button(dx + i * (modeWidth + 2), layout.modesY(), modeWidth, layout.large() ? 18 : 14, tr(modes[i]), value -> preview = mode, () -> preview == mode);
        }
        int[] amounts = {1, 16, 64};
        for (int i = 0; i < amounts.length; i++) {
            final int amount = amounts[i];
            int pitch = layout.large() ? 30 : 24;
            // Buttons sit pitch apart with a 2-pixel gap, pitch being 24 or 30 depending on layout
            // size.
            button(dx + i * pitch, layout.actionY(), pitch - 2, layout.large() ? 18 : 16, Component.literal("x" + amount), value -> batch = amount, () -> batch == amount);
        }
        int craftWidth = layout.large() ? 72 : 64;
        craft = button(dx + dw - craftWidth, layout.actionY(), craftWidth, layout.large() ? 18 : 16, tr("craft"), value -> {
            RecipeHolder<FabricatorRecipe> holder = selection();
            // Status is checked again at press time so nothing is sent unless the menu reports
            // READY for the chosen batch.
            if (holder != null && menu.status(holder.value(), batch) == FabricatorCrafting.Status.READY) {
                // The message carries the container id, recipe id and batch size.
                PacketDistributor.sendToServer(new FabricatorCraftMessage(menu.containerId, holder.id(), batch));
            }
        }, () -> false);
        // Run last, once every button exists, so visibility and enablement match the data from the
        // first frame.
        refreshCatalogue();
    }

    private void refreshCatalogue() {
        List<RecipeHolder<FabricatorRecipe>> recipes = menu.recipes();
        // Tabs are built from the categories of the menu's recipes.
        categories = FabricatorCategoryResources.current().tabs(
            recipes.stream().map(holder -> holder.value().category()).toList());
        if (categories.stream().noneMatch(category -> category.id().equals(selectedCategory))) {
            selectedCategory = "*";
        }
        // Keeps three tabs filled when possible: with 5 categories the start is clamped to 0..2,
        // and with fewer than 3 it is always 0.
        categoryStart = Math.max(0, Math.min(categoryStart, Math.max(0, categories.size() - 3)));
        // Trimmed and lowercased with Locale.ROOT so matching does not depend on the player's
        // locale.
        String query = draft.strip().toLowerCase(Locale.ROOT);
        shown = recipes.stream()
            .filter(holder -> selectedCategory.equals("*") || holder.value().category().equals(selectedCategory))
            .filter(holder -> matchesSearch(holder, query)).toList();
        // Last valid page is (size - 1) / pageSize, e.g. 41 recipes at 20 per page gives 2. For an
        // empty list, -1 / 20 is 0 in Java, so page becomes 0.
        page = Math.max(0, Math.min(page, Math.max(0, (shown.size() - 1) / layout.pageSize())));
        // When the selected recipe has been filtered out, the first shown recipe is selected
        // instead, or nothing if the list is empty.
        if (selection() == null) {
            selected = shown.isEmpty() ? null : shown.getFirst().id();
            materialScroll = 0;
        }
        updateCatalogueButtons();
    }

    /**
     * An empty query matches everything. Otherwise the query is a substring test against the
     * output's display name or the recipe id, both lowercased.
     */
    private static boolean matchesSearch(RecipeHolder<FabricatorRecipe> holder, String query) {
        return query.isEmpty() || holder.value().output().getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
            || holder.id().toString().toLowerCase(Locale.ROOT).contains(query);
    }

    private void updateCatalogueButtons() {
        for (int i = 0; i < recipeButtons.size(); i++) {
            // A tile is hidden when no recipe falls at its slot on the current page.
            recipeButtons.get(i).visible = page * layout.pageSize() + i < shown.size();
        }
        for (int i = 0; i < categoryButtons.size(); i++) {
            Button button = categoryButtons.get(i);
            button.visible = categoryStart + i < categories.size();
            if (button.visible) {
                button.setMessage(Component.literal(categories.get(categoryStart + i).label()));
            }
        }
        if (categoryPrevious != null) {
            categoryPrevious.active = categoryStart > 0;
        }
        if (categoryNext != null) {
            // Enabled while categories remain beyond the three visible tabs.
            categoryNext.active = categoryStart + 3 < categories.size();
        }
        if (previous != null) {
            previous.active = page > 0;
        }
        if (next != null) {
            // Enabled while recipes remain past this page, e.g. page 0 with 20 per page and 21
            // recipes.
            next.active = (page + 1) * layout.pageSize() < shown.size();
        }
        if (craft != null) {
            craft.active = selection() != null && menu.status(selection().value(), batch) == FabricatorCrafting.Status.READY;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refreshCatalogue();
    }

    /**
     * Draws a 1-pixel border and then a filled interior, taking GUI-local coordinates.
     */
    private void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + w, topPos + y + h, -11905448);
        graphics.fill(leftPos + x + 1, topPos + y + 1, leftPos + x + w - 1, topPos + y + h - 1, -15261403);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, -15920362);
        g.fillGradient(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, -13287355, -14406351);
        g.fill(leftPos + 10, topPos + 24, leftPos + imageWidth - 10, topPos + 25, -11378333);
        g.fill(leftPos + 11, topPos + 9, leftPos + 14, topPos + 19, AMBER);
        // Corner rivets
        for (int x : new int[]{5, imageWidth - 8}) {
            for (int y : new int[]{5, imageHeight - 8}) {
                g.fill(leftPos + x, topPos + y, leftPos + x + 3, topPos + y + 3, -8616057);
                g.fill(leftPos + x + 1, topPos + y, leftPos + x + 2, topPos + y + 3, -14142924);
            }
        }

        panel(g, layout.catalogueX(), 28, layout.catalogueWidth(), layout.large() ? 168 : 114);
        g.fill(leftPos + layout.tabsX(), topPos + layout.searchY(), leftPos + layout.tabsX() + layout.tabsWidth(), topPos + layout.searchY() + (layout.large() ? 17 : 14), -14142151);
        int dx = layout.detailX();
        int dw = layout.detailWidth();
        int py = layout.previewY();
        int ph = layout.previewHeight();
        panel(g, dx, py, dw, ph);
        for (int x = dx + 6; x < dx + dw - 2; x += 10) {
            g.vLine(leftPos + x, topPos + py + 14, topPos + py + ph - 3, -14339016);
        }
        for (int y = py + 16; y < py + ph - 1; y += 10) {
            g.hLine(leftPos + dx + 2, leftPos + dx + dw - 3, topPos + y, -14339016);
        }
        panel(g, dx, layout.materialsY(), dw, layout.materialsHeight());
        panel(g, layout.inventoryX() - 4, layout.inventoryY() - 4, 170, layout.hotbarY() - layout.inventoryY() + 24);
        // Each slot gets an 18-pixel frame around its 16-pixel cell, taken from the slot positions
        // the menu laid out.
        for (Slot slot : menu.slots) {
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, -11312796);
            g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, -14998231);
        }
        // Hazard stripe along the bottom edge
        for (int x = 14; x < layout.inventoryX() - 12; x += 12) {
            g.fill(leftPos + x, topPos + imageHeight - 15, leftPos + x + 6, topPos + imageHeight - 11, AMBER);
            g.fill(leftPos + x + 6, topPos + imageHeight - 15, leftPos + x + 12, topPos + imageHeight - 11, -14998488);
        }

        // The 3D preview is drawn in the background pass, under labels and tooltips.
        RecipeHolder<FabricatorRecipe> holder = selection();
        if (holder != null) {
            renderPreview(g, holder.value().output());
        }
    }

    /**
     * Draws the output as 1, 3 or 9 blocks, clipped to the preview panel below its title row;
     * items that are not blocks are drawn flat instead.
     */
    private void renderPreview(GuiGraphics graphics, ItemStack output) {
        // Preview modes: 0 = single block, 1 = row of three, 2 = 3x3 wall
        int columns = preview == 0 ? 1 : 3;
        int rows = preview == 2 ? 3 : 1;
        int dx = layout.detailX();
        int py = layout.previewY();
        int dw = layout.detailWidth();
        int ph = layout.previewHeight();
        // Pending GUI drawing is flushed first so it is not clipped by the scissor set next.
        graphics.flush();
        graphics.enableScissor(leftPos + dx + 1, topPos + py + 13, leftPos + dx + dw - 1, topPos + py + ph - 1);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Moves the origin to the centre of the area below the 13-pixel title row, raised in z
        // above the background.
        pose.translate(leftPos + dx + dw / 2.0F, topPos + py + 13 + (ph - 13) / 2.0F, 150.0F);
        // Larger for fewer blocks so one block, a row of three or a 3x3 wall each fit the panel;
        // smaller values apply for the compact layout.
        float scale = layout.large() ? (preview == 0 ? 52 : preview == 1 ? 37 : 23) : preview == 0 ? 25 : preview == 1 ? 22 : 10;
        // The y scale is negated because GUI y grows downward while block models grow upward.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(18.0F));
        pose.mulPose(Axis.YP.rotationDegrees(135.0F));
        if (output.getItem() instanceof BlockItem block) {
            Lighting.setupForEntityInInventory();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    pose.pushPose();
                    // Centres the grid around the origin. With 3 columns, x offsets are -1.5, -0.5
                    // and 0.5; with 3 rows, y offsets are 0.5, -0.5 and -1.5. The -0.5 z offset
                    // centres each block's depth.
                    pose.translate(col - columns / 2.0F, rows / 2.0F - row - 1.0F, -0.5F);
                    minecraft.getBlockRenderer().renderSingleBlock(block.getBlock().defaultBlockState(), pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
            }
            // Draws the buffered blocks while the scissor and lighting are still set, then
            // restores item lighting.
            buffers.endBatch();
            Lighting.setupFor3DItems();
        }
        pose.popPose();
        if (!(output.getItem() instanceof BlockItem)) {
            // Flat item icon centred in the panel for outputs that are not blocks.
            graphics.renderItem(output, leftPos + dx + dw / 2 - 8, topPos + py + ph / 2 - 2);
        }
        graphics.disableScissor();
    }

    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        // Flat translucent fill over the hovered 16-pixel slot.
        graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 410946961);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 20, 10, TEXT, false);
        String categoryName = categories.stream()
            .filter(category -> category.id().equals(selectedCategory))
            .map(FabricatorCategoryConfig.Category::label).findFirst().orElse("");
        // Header shows the selected category label and the filtered count, clipped to fit.
        g.drawString(font, font.plainSubstrByWidth(categoryName + " / " + shown.size(), imageWidth - 122), 110, 11, MUTED, false);
        g.drawString(font, tr("inventory"), layout.inventoryX(), layout.inventoryY() - 12, MUTED, false);
        // Page count rounds up, e.g. 41 recipes at 20 per page gives 3; an empty list still reads
        // 1 / 1.
        String pageText = (page + 1) + " / " + Math.max(1, (shown.size() + layout.pageSize() - 1) / layout.pageSize());
        g.drawString(font, pageText, layout.tabsX() + (layout.tabsWidth() - font.width(pageText)) / 2, layout.footerY() + 2, MUTED, false);

        // Tile icons are drawn here because the grid buttons themselves carry no text.
        for (int index = 0; index < layout.pageSize() && page * layout.pageSize() + index < shown.size(); index++) {
            FabricatorRecipe recipe = shown.get(page * layout.pageSize() + index).value();
            int x = layout.tabsX() + index % layout.columns() * layout.pitch();
            int y = layout.gridY() + index / layout.columns() * layout.pitch();
            int inset = (layout.tileSize() - 16) / 2;
            g.renderItem(recipe.output(), x + inset, y + inset);
            // The status dot always checks a single craft, whatever batch is chosen.
            int status = menu.status(recipe, 1) == FabricatorCrafting.Status.READY ? -8213878 : -10918550;
            g.fill(x + layout.tileSize() - 5, y + layout.tileSize() - 5, x + layout.tileSize() - 3, y + layout.tileSize() - 3, status);
        }
        if (shown.isEmpty()) {
            g.drawString(font, tr("no_recipes"), layout.tabsX() + 8, layout.gridY() + 15, MUTED, false);
        }

        RecipeHolder<FabricatorRecipe> holder = selection();
        // Set every frame, so the craft button tracks inventory changes between ticks.
        craft.active = holder != null && menu.status(holder.value(), batch) == FabricatorCrafting.Status.READY;
        if (holder == null) {
            return;
        }
        FabricatorRecipe recipe = holder.value();
        int dx = layout.detailX();
        int dw = layout.detailWidth();
        g.drawString(font, font.plainSubstrByWidth(recipe.output().getHoverName().getString(), dw - 8), dx + 4, layout.previewY() + 3, CYAN, false);
        // Copied into a list for indexed access; rows follow the map's iteration order.
        List<Map.Entry<Item, Integer>> materials = new ArrayList<>(recipe.requirements().entrySet());
        // Clamps the unchecked wheel changes, e.g. 7 materials with 4 visible rows allows 0..3.
        materialScroll = Math.max(0, Math.min(materialScroll, Math.max(0, materials.size() - layout.materialRows())));
        for (int row = 0; row < layout.materialRows() && materialScroll + row < materials.size(); row++) {
            Map.Entry<Item, Integer> material = materials.get(materialScroll + row);
            // Needed amount scales with the batch, e.g. 3 per craft at x16 needs 48.
            int needed = material.getValue() * batch;
            int available = FabricatorCrafting.count(menu.inventory, material.getKey());
            int y = layout.materialsY() + (layout.large() ? 5 : 3) + row * layout.materialPitch();
            // Icons are shrunk to fit the material row height.
            float scale = layout.large() ? 0.75F : 0.625F;
            g.pose().pushPose();
            g.pose().translate(dx + 4, y - 1, 0.0F);
            g.pose().scale(scale, scale, 1.0F);
            g.renderItem(new ItemStack(material.getKey()), 0, 0);
            g.pose().popPose();
            String amount = available + "/" + needed;
            int amountX = dx + dw - 4 - font.width(amount);
            int nameX = dx + (layout.large() ? 19 : 17);
            // The name is clipped to the space left of the right-aligned amount, never narrower
            // than 8 pixels.
            String name = font.plainSubstrByWidth(new ItemStack(material.getKey()).getHoverName().getString(), Math.max(8, amountX - nameX - 6));
            g.drawString(font, name, nameX, y, MUTED, false);
            g.drawString(font, amount, amountX, y, available >= needed ? -7622251 : -2844029, false);
        }
        FabricatorCrafting.Status status = menu.status(recipe, batch);
        // READY shows "ready", INVENTORY_FULL shows "full", and any other status shows "missing".
        g.drawString(font, tr(status == FabricatorCrafting.Status.READY ? "ready" : status == FabricatorCrafting.Status.INVENTORY_FULL ? "full" : "missing"), layout.inventoryX() + 180, layout.large() ? 230 : 146, status == FabricatorCrafting.Status.READY ? CYAN : -2844029, false);
        float outputScale = layout.large() ? 2.5F : 2.0F;
        int centerX = layout.inventoryX() / 2;
        int outputY = layout.inventoryY() + 9;
        g.pose().pushPose();
        // The icon is 16 * outputScale wide, so shifting by 8 * outputScale centres it on centerX.
        g.pose().translate(centerX - 8.0F * outputScale, outputY, 0.0F);
        g.pose().scale(outputScale, outputScale, 1.0F);
        g.renderItem(recipe.output(), 0, 0);
        g.pose().popPose();
        // Caption count is the output stack size times the batch, e.g. 4 at x64 reads 256.
        Component caption = tr("output", recipe.output().getCount() * batch);
        g.drawString(font, caption, centerX - font.width(caption) / 2, outputY + (int) (16.0F * outputScale) + 6, AMBER, false);
        g.drawString(font, tr("no_pattern"), layout.inventoryX() + 180, imageHeight - 19, MUTED, false);
    }

    /**
     * Draws a flat tooltip. Lines are wrapped to the narrower of 260 pixels and the screen width
     * minus 20; the box is 10 pixels wider than the widest line and 11 pixels per line plus 7
     * tall.
     */
    private void flatTooltip(GuiGraphics g, List<Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            wrapped.addAll(font.split(line, Math.min(260, width - 20)));
        }
        int w = wrapped.stream().mapToInt(font::width).max().orElse(0) + 10;
        int h = wrapped.size() * 11 + 7;
        // Keeps the box at least 4 pixels inside the left and right screen edges.
        int x = Math.max(4, Math.min(mouseX + 10, width - w - 4));
        int y = mouseY + 12;
        // Flip above the cursor when the tooltip would run off the bottom
        if (y + h > height - 4) {
            y = Math.max(4, mouseY - h - 6);
        }
        g.pose().pushPose();
        // Raised in z so the tooltip covers items rendered beneath it.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        g.fill(x, y, x + w, y + h, -10589586);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, -98818775);
        for (int i = 0; i < wrapped.size(); i++) {
            g.drawString(font, wrapped.get(i), x + 5, y + 4 + i * 11, TEXT, false);
        }
        g.pose().popPose();
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Only shown when nothing is carried on the cursor and the hovered slot holds an item,
        // replacing the default tooltip style.
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            flatTooltip(g, getTooltipFromContainerItem(hoveredSlot.getItem()), mouseX, mouseY);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the base render so they sit above widgets and items.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        for (int i = 0; i < categoryButtons.size(); i++) {
            Button button = categoryButtons.get(i);
            if (button.visible && button.isMouseOver(mouseX, mouseY)) {
                // Tab i shows category categoryStart + i; the visibility check guarantees that
                // index is in range.
                flatTooltip(g, List.of(Component.literal(categories.get(categoryStart + i).label())), mouseX, mouseY);
            }
        }
        for (int i = 0; i < recipeButtons.size(); i++) {
            Button button = recipeButtons.get(i);
            int at = page * layout.pageSize() + i;
            if (button.visible && button.isMouseOver(mouseX, mouseY) && at < shown.size()) {
                FabricatorRecipe recipe = shown.get(at).value();
                flatTooltip(g, List.of(recipe.output().getHoverName(), tr("output", recipe.output().getCount())), mouseX, mouseY);
            }
        }
        RecipeHolder<FabricatorRecipe> holder = selection();
        // The materials tooltip lists every requirement, including rows scrolled out of view, and
        // adds a scroll hint when they exceed the visible rows.
        if (holder != null && insideMaterials(mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(tr("materials"));
            for (Map.Entry<Item, Integer> material : holder.value().requirements().entrySet()) {
                lines.add(Component.literal(new ItemStack(material.getKey()).getHoverName().getString() + " : "
                        + FabricatorCrafting.count(menu.inventory, material.getKey()) + "/" + material.getValue() * batch));
            }
            if (holder.value().requirements().size() > layout.materialRows()) {
                lines.add(tr("scroll"));
            }
            flatTooltip(g, lines, mouseX, mouseY);
        }
    }

    /**
     * Half-open bounds check, in screen coordinates, against the materials panel.
     */
    private boolean insideMaterials(double x, double y) {
        return x >= leftPos + layout.detailX() && x < leftPos + layout.detailX() + layout.detailWidth()
                && y >= topPos + layout.materialsY() && y < topPos + layout.materialsY() + layout.materialsHeight();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Horizontal-only scrolling goes to the default handling.
        if (vertical == 0.0) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        if (insideMaterials(x, y)) {
            // Scrolling down (negative vertical) moves one row forward; renderLabels clamps the
            // result.
            materialScroll += vertical < 0.0 ? 1 : -1;
            return true;
        }
        // Over the tab row, the wheel shifts the tabs by one category.
        if (x >= leftPos + layout.tabsX() && x < leftPos + layout.tabsX() + layout.tabsWidth() && y >= topPos + layout.tabsY() && y < topPos + layout.tabsY() + (layout.large() ? 18 : 14)) {
            categoryStart += vertical < 0.0 ? 1 : -1;
            refreshCatalogue();
            return true;
        }
        // Over the recipe grid, down to the footer arrows, the wheel turns pages.
        if (x >= leftPos + layout.catalogueX() && x < leftPos + layout.catalogueX() + layout.catalogueWidth() && y >= topPos + layout.gridY() && y < topPos + layout.footerY() + 14) {
            page += vertical < 0.0 ? 1 : -1;
            refreshCatalogue();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen even while the search box has focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Keep typed keys (e.g. the inventory key) inside the search box while it has focus
        if (search.isFocused()) {
            // While the box can take input, keys it does not handle are swallowed as well, so they
            // never reach the default container key handling.
            return search.keyPressed(keyCode, scanCode, modifiers) || search.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
