/*
 * Client screen for a badge bank: it shows one page of badge entries from the menu, shows details
 * of the selected entry, and sends each user action to the server as an Action packet. init builds
 * the widgets for the full or the compact layout. refresh runs on every tick and after local
 * changes, and it sets each control's enabled state and label from the menu fields and the local
 * flags. Typed search text waits a few ticks before it is sent, and until the server's results
 * match it, most controls are disabled. Reissue and remove need a second click to confirm, and
 * during that step deposit becomes a cancel button.
 */
package fr.calvotia.industrialfacilities.access.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.calvotia.industrialfacilities.access.BadgeBankData;
import fr.calvotia.industrialfacilities.access.ui.BadgeBankMenu;
import fr.calvotia.industrialfacilities.access.ui.BadgeBankMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class BadgeBankScreen extends AbstractContainerScreen<BadgeBankMenu> {

    private static final int TEXT = 0xDDE3E6;
    private static final int MUTED = 0x97A6AE;
    private static final int ACCENT = 0xE0B368;
    /**
     * Set in init from the window size and used for every layout offset, so the drawing code and
     * the widget positions agree.
     */
    private boolean compact;
    /**
     * Only one of the two confirmation flags is set at a time, because arming one clears the
     * other.
     */
    private boolean confirmReissue;
    private boolean confirmRemove;
    /**
     * True when the name field holds a local edit that differs from the last name the server
     * reported, so refreshName must keep it.
     */
    private boolean nameDirty;
    /**
     * Raised while refreshName writes the server's name into the field, so the responder does not
     * mark that write as a user edit.
     */
    private boolean updatingName;
    /**
     * Set when a rename is sent and cleared when the server acknowledges it or the selection
     * changes.
     */
    private boolean awaitingName;
    /**
     * Last selection seen by refresh; when it changes, any confirmation and the code cursor are
     * reset.
     */
    private UUID observedSelection;
    private UUID observedNameSelection;
    /**
     * Index of the next code to copy; it is reduced modulo the current code count before each use,
     * since that list can shrink.
     */
    private int codeCursor;
    /**
     * menu.responseVersion at the moment of the rename, so only a later reply counts as its
     * acknowledgement.
     */
    private int nameReplyVersion;
    private String nameDraft = "";
    private String lastArchiveName = "";
    private String searchDraft = "";
    /**
     * Cleaned query last sent to the server; searchPending compares against both this value and
     * the server's echoed query.
     */
    private String lastSentSearch = "";
    /**
     * Ticks left before the draft is sent; containerTick counts it down.
     */
    private int searchDebounce;
    private boolean searchInitialized;
    private ItemStack observedInput = ItemStack.EMPTY;
    private Button deposit;
    private Button withdraw;
    private Button reissue;
    private Button previous;
    private Button next;
    private Button copyCode;
    private Button rename;
    private Button remove;
    private Button clearSearch;
    private EditBox nameInput;
    private EditBox searchInput;
    private final List<Button> rows = new ArrayList<>();

    public BadgeBankScreen(BadgeBankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 400;
        this.imageHeight = 304;
    }

    /**
     * Prefixes the bank's translation namespace, so tr("deposit") resolves
     * gui.industrial_facilities.bank.deposit.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.industrial_facilities.bank." + key, args);
    }

    private static Component status(String value) {
        // Server status strings that carry this mod's key prefix are translated; any other text is
        // shown as it is.
        return value.startsWith("gui.industrial_facilities.") ? Component.translatable(value) : Component.literal(value);
    }

    private Button button(int x, int y, int w, int h, Component label, Button.OnPress action) {
        return addRenderableWidget(Button.builder(label, action).bounds(this.leftPos + x, this.topPos + y, w, h).build());
    }

    private void send(int action, String id, int value) {
        send(action, id, value, "");
    }

    private void send(int action, String id, int value, String text) {
        // Every action except the search request is dropped while the typed search has not yet
        // been confirmed. This keeps a click from acting on entries from a listing the user has
        // already filtered away.
        if (action != BadgeBankMenu.SEARCH && searchPending()) return;
        PacketDistributor.sendToServer(new BadgeBankMessages.Action(menu.containerId, action, id, value, text));
    }

    /**
     * Returns an empty id when nothing is selected, so actions that need no selection can still be
     * sent.
     */
    private String selectedId() { return menu.selectedId == null ? "" : menu.selectedId.toString(); }

    private void cancelConfirmation() {
        confirmReissue = false;
        confirmRemove = false;
    }

    private boolean searchPending() {
        String query = BadgeBankMenu.cleanQuery(searchDraft);
        // The search counts as pending until the server has applied the cleaned draft and that
        // draft was also the last one sent. For example, after typing "abc", it stays pending
        // during the debounce and again until the server's reply changes menu.searchQuery to
        // "abc".
        return !query.equals(menu.searchQuery) || !query.equals(lastSentSearch);
    }

    private void searchChanged(String value) {
        String clean = BadgeBankMenu.cleanQuery(value);
        // If cleaning changes the text, the cleaned text is written back; setValue calls this
        // responder again with that text, which then passes the check.
        if (!clean.equals(value)) {
            searchInput.setValue(clean);
            return;
        }
        searchDraft = clean;
        // Four ticks of delay, restarted on each keystroke, so a quick burst of typing sends a
        // single query.
        searchDebounce = 4;
        cancelConfirmation();
        refresh();
    }

    @Override
    protected void init() {
        // init runs again when the window is resized and the widgets are recreated, so focus and
        // cursor are read from the old search field first.
        boolean restoreSearchFocus = searchInput != null && searchInput.isFocused();
        int searchCursor = searchInput == null ? 0 : searchInput.getCursorPosition();
        // Only the first init takes the server's query; later rebuilds keep the user's unsent
        // draft.
        if (!searchInitialized) {
            searchDraft = menu.searchQuery;
            lastSentSearch = searchDraft;
            searchInitialized = true;
        }
        // Bascule sur la mise en page compacte lorsque l'écran est trop petit
        // pour afficher l'interface en 400x304.
        this.compact = this.width < 412 || this.height < 316;
        this.imageWidth = this.compact ? 320 : 400;
        this.imageHeight = this.compact ? 232 : 304;
        // super.init centres the panel using imageWidth and imageHeight, so both must be set
        // before it runs.
        super.init();
        // Moves the menu's slots to match the chosen layout, so they line up with the slot frames
        // drawn in renderBg.
        menu.layoutSlots(this.compact);
        // The old row buttons were removed along with the other widgets, so the list is refilled
        // below.
        rows.clear();
        searchInput = new EditBox(font, leftPos + 112, topPos + 4, imageWidth - 226, 16, tr("search"));
        searchInput.setMaxLength(64);
        searchInput.setTextColor(TEXT);
        searchInput.setHint(tr("search_hint"));
        searchInput.setValue(searchDraft);
        searchInput.setResponder(this::searchChanged);
        addRenderableWidget(searchInput);
        // Clearing goes through setValue, so the responder sets up the usual debounced empty
        // search.
        clearSearch = button(imageWidth - 110, 4, 16, 16, Component.literal("X"), b -> searchInput.setValue(""));
        previous = button(imageWidth - 91, 4, 18, 16, Component.literal("<"), b -> {
            cancelConfirmation();
            // The server receives the requested page number; refresh disables this button on page
            // 0 and next on the last page.
            send(BadgeBankMenu.PAGE, "", menu.page - 1);
        });
        next = button(imageWidth - 27, 4, 18, 16, Component.literal(">"), b -> {
            cancelConfirmation();
            send(BadgeBankMenu.PAGE, "", menu.page + 1);
        });
        int rowY = compact ? 29 : 34;
        int rowH = compact ? 13 : 18;
        // Half the panel less margins: 400/2-16 = 184 in full layout, 320/2-16 = 144 in compact.
        int rowW = imageWidth / 2 - 16;
        for (int i = 0; i < BadgeBankMessages.PAGE_SIZE; i++) {
            int index = i;
            // Each row keeps its fixed index and checks it against the current entries, because a
            // page can hold fewer than PAGE_SIZE entries.
            rows.add(button(10, rowY + i * rowH, rowW, rowH, Component.empty(),
                    b -> { if (index < menu.entries.size()) { cancelConfirmation(); send(BadgeBankMenu.SELECT, menu.entries.get(index).id().toString(), 0); } }));
        }
        int detailX = imageWidth / 2 + 4;
        int copyY = compact ? 101 : 131;
        copyCode = button(detailX, copyY, imageWidth - detailX - 10, compact ? 12 : 14,
                tr("copy_code"), b -> {
                    if (searchPending() || menu.selectedCodes.isEmpty()) return;
                    // Cycles through the selected codes. With three codes and the cursor at 2, the
                    // third code is copied and the cursor wraps to 0.
                    codeCursor = Math.floorMod(codeCursor, menu.selectedCodes.size());
                    minecraft.keyboardHandler.setClipboard(menu.selectedCodes.get(codeCursor));
                    codeCursor = (codeCursor + 1) % menu.selectedCodes.size();
                });
        int actionY = compact ? 114 : 154;
        int actionH = compact ? 18 : 20;
        // Three equal buttons with 4-pixel gaps: (400-28)/3 = 124, placed at x 10, 138 and 266.
        int actionW = (imageWidth - 28) / 3;
        deposit = button(10, actionY, actionW, actionH, tr("deposit"), b -> {
            // While a reissue or remove waits for confirmation, this button reads "cancel" and
            // only disarms it.
            if (confirmReissue || confirmRemove) {
                cancelConfirmation();
                refresh();
            } else {
                send(BadgeBankMenu.DEPOSIT, "", 0);
            }
        });
        withdraw = button(14 + actionW, actionY, actionW, actionH, tr("withdraw"), b -> send(BadgeBankMenu.WITHDRAW, selectedId(), 0));
        // The first click only arms the confirmation; the second sends REISSUE with value 1 and
        // disarms.
        reissue = button(18 + actionW * 2, actionY, actionW, actionH, tr("reissue"), b -> {
            if (searchPending()) return;
            if (!confirmReissue) {
                confirmReissue = true;
                confirmRemove = false;
                refresh();
            } else {
                send(BadgeBankMenu.REISSUE, selectedId(), 1);
                cancelConfirmation();
                refresh();
            }
        });

        int nameX = compact ? 10 : 12;
        int nameY = compact ? 150 : 218;
        int nameW = compact ? 126 : 198;
        int nameH = compact ? 16 : 18;
        nameInput = new EditBox(font, leftPos + nameX, topPos + nameY, nameW, nameH,
                tr("archive_name"));
        nameInput.setMaxLength(64);
        nameInput.setTextColor(TEXT);
        nameInput.setHint(tr("archive_name_hint"));
        nameInput.setValue(nameDraft);
        nameInput.setResponder(value -> {
            nameDraft = value;
            // Only real typing can mark the name dirty; typing back the stored name clears the
            // flag again.
            if (!updatingName) nameDirty = !value.equals(lastArchiveName);
        });
        addRenderableWidget(nameInput);
        int manageY = compact ? 170 : 240;
        int manageH = compact ? 16 : 18;
        int manageW = compact ? 62 : 96;
        rename = button(nameX, manageY, manageW, manageH, tr("rename"), b -> {
            if (searchPending()) return;
            cancelConfirmation();
            awaitingName = true;
            // Records the response counter before sending, so refreshName can tell this rename's
            // reply from earlier ones.
            nameReplyVersion = menu.responseVersion;
            send(BadgeBankMenu.RENAME, selectedId(), 0, nameInput.getValue());
        });
        remove = button(nameX + manageW + 4, manageY, manageW, manageH, tr("remove"), b -> {
            if (searchPending()) return;
            if (!confirmRemove) {
                confirmRemove = true;
                confirmReissue = false;
                refresh();
            } else {
                send(BadgeBankMenu.REMOVE, selectedId(), 1);
                cancelConfirmation();
                refresh();
            }
        });
        refresh();
        // Puts back the focus and cursor captured before the rebuild, limited to the draft's
        // length.
        if (restoreSearchFocus) {
            setInitialFocus(searchInput);
            searchInput.setCursorPosition(Math.min(searchCursor, searchDraft.length()));
        }
    }

    private static boolean blank(ItemStack badge) {
        return BadgeBankData.isUnissuedBlank(badge);
    }

    private Component name(BadgeBankMessages.Entry entry) {
        return entry.name().isEmpty()
                ? tr(entry.masterLevel() > 0 ? "unnamed_master" : "unnamed_badge")
                : Component.literal(entry.name());
    }

    private Component kind(BadgeBankMessages.Entry entry) {
        return tr(entry.masterLevel() > 0 ? "type_master"
                : entry.codeCount() > 0 ? "type_codes" : "type_unencoded");
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Counts down only while positive and sends once it reaches zero, and only if the draft
        // differs from the last query sent.
        if (searchDebounce > 0 && --searchDebounce == 0 && !searchDraft.equals(lastSentSearch)) {
            lastSentSearch = BadgeBankMenu.cleanQuery(searchDraft);
            send(BadgeBankMenu.SEARCH, "", 0, lastSentSearch);
        }
        // Runs on every tick so the controls follow menu data that the server updates.
        refresh();
    }

    private void refresh() {
        boolean pending = searchPending();
        if (pending) cancelConfirmation();
        ItemStack input = menu.input.getItem(0);
        // A new selection or a different input stack disarms any confirmation and restarts code
        // copying. A copy of the input is kept so the next comparison does not look at the same
        // live stack.
        if (!Objects.equals(observedSelection, menu.selectedId)
                || !ItemStack.isSameItemSameComponents(input, observedInput)) {
            cancelConfirmation();
            codeCursor = 0;
            observedSelection = menu.selectedId;
            observedInput = input.copy();
        }
        for (int i = 0; i < rows.size(); i++) {
            Button row = rows.get(i);
            row.visible = i < menu.entries.size();
            // Rows stay visible during a pending search but cannot be clicked, because they show
            // the old results.
            row.active = row.visible && !pending;
            if (row.visible) {
                BadgeBankMessages.Entry entry = menu.entries.get(i);
                String prefix = entry.id().equals(menu.selectedId) ? "> " : "  ";
                // Marks the selected entry with "> " and trims the name to fit, leaving 16 pixels
                // for the prefix and padding.
                row.setMessage(Component.literal(prefix + font.plainSubstrByWidth(name(entry).getString(), row.getWidth() - 16)));
            }
        }
        previous.active = menu.page > 0 && !pending;
        next.active = menu.page + 1 < menu.pages && !pending;
        clearSearch.active = !searchDraft.isEmpty();
        BadgeBankMessages.Entry selected = menu.selected();
        // The reissue confirmation is dropped as soon as any condition for reissue stops holding,
        // for example when the blank leaves the input slot.
        if (confirmReissue && (selected == null || selected.stored() || !selected.copyAllowed() || !blank(input))) {
            cancelConfirmation();
        }
        if (confirmRemove && selected == null) cancelConfirmation();
        boolean confirming = confirmReissue || confirmRemove;
        // Deposit stays usable while confirming because it then acts as cancel.
        deposit.active = (confirming || menu.canDeposit) && !pending;
        deposit.setMessage(tr(confirming ? "cancel" : "deposit"));
        withdraw.active = selected != null && selected.stored() && !confirming && !pending;
        reissue.active = selected != null && !selected.stored() && selected.copyAllowed()
                && blank(input) && !confirmRemove && !pending;
        reissue.setMessage(tr(confirmReissue ? "confirm_copy" : "reissue"));
        remove.active = selected != null && !confirmReissue && !pending;
        remove.setMessage(tr(confirmRemove ? "confirm_remove" : "remove"));
        rename.active = selected != null && !confirming && !pending;
        nameInput.setEditable(selected != null && !confirming && !pending);
        refreshName(selected);
        copyCode.active = !menu.selectedCodes.isEmpty() && !pending;
        // With several codes the label shows which one is copied next, for example "2/3" when
        // codeCursor is 1.
        copyCode.setMessage(menu.selectedCodes.size() > 1
                ? tr("copy_code_index", Math.floorMod(codeCursor, menu.selectedCodes.size()) + 1, menu.selectedCodes.size())
                : tr("copy_code"));
    }

    private void refreshName(BadgeBankMessages.Entry selected) {
        String current = selected == null ? "" : selected.name();
        // Any change of the selected entry, including to or from none, counts as a new identity.
        boolean identityChanged = !Objects.equals(observedNameSelection, menu.selectedId);
        // Only a reply newer than the rename request, carrying the renamed status, is taken as
        // acknowledgement.
        boolean acknowledged = awaitingName && menu.responseVersion > nameReplyVersion
                && menu.status.equals("gui.industrial_facilities.badge_bank.archive_renamed");
        // The field is overwritten with the server's name unless the user has an edit in progress
        // for the same entry, the server's name is unchanged and no acknowledgement has arrived.
        if (identityChanged || !current.equals(lastArchiveName) || acknowledged || !nameDirty) {
            nameDraft = current;
            if (!nameInput.getValue().equals(current)) {
                updatingName = true;
                nameInput.setValue(current);
                updatingName = false;
            }
            nameDirty = false;
            // A rename still waits for its reply when only the server's name changed.
            if (identityChanged || acknowledged) awaitingName = false;
        }
        observedNameSelection = menu.selectedId;
        lastArchiveName = current;
    }

    private static void slot(GuiGraphics g, int x, int y) {
        // An 18-pixel border with a 16-pixel dark inset, the size of one item.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF59636A);
        g.fill(x, y, x + 16, y + 16, 0xFF11171B);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int invX = compact ? 146 : 226;
        int invY = compact ? 150 : 218;
        g.fill(x - 1, y - 1, x + imageWidth + 1, y + imageHeight + 1, 0xFF6D777E);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF1B2026);
        g.fill(x, y, x + imageWidth, y + 24, 0xFF6B512D);
        g.fill(x + 6, y + 26, x + imageWidth - 6, y + imageHeight - 6, 0xFF242B32);
        int split = x + imageWidth / 2;
        g.fill(split - 2, y + 28, split - 1, y + (compact ? 111 : 146), 0xFF46545D);
        slot(g, x + (compact ? 28 : 186), y + (compact ? 207 : 266));
        // Three rows of nine main-inventory slots, then the hotbar 58 pixels down, which leaves a
        // 4-pixel gap after the 54 pixels of rows.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) {
            slot(g, x + invX + col * 18, y + invY + row * 18);
        }
        for (int col = 0; col < 9; col++) {
            slot(g, x + invX + col * 18, y + invY + 58);
        }
    }

    /** Tronque le texte à la largeur disponible pour qu'il ne déborde pas. */
    private void fit(GuiGraphics g, Component label, int x, int y, int w, int color) {
        // The shadow flag is false, so the label is drawn flat.
        g.drawString(font, font.plainSubstrByWidth(label.getString(), w), x, y, color, false);
    }

    private Component shownStatus() {
        // Priority: a pending search, then the remove prompt, then a search count, then the
        // reissue prompt, the server status or a default hint.
        if (searchPending()) return tr("searching");
        if (confirmRemove) return tr(compact ? "confirm_remove_short" : "confirm_remove_hint");
        // Shows matched against total while a search is active and the server has sent no status
        // message.
        if (!confirmReissue && menu.status.isEmpty() && !searchDraft.isBlank()) {
            return tr("search_results", menu.matched, menu.total);
        }
        return confirmReissue ? tr("confirm_copy_hint")
                : menu.status.isEmpty()
                ? tr(menu.total == 0 ? "empty_hint" : "hint")
                : status(menu.status);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        fit(g, title, 10, 8, 92, 0xFFFFFF);
        fit(g, tr("page", menu.page + 1, menu.pages), imageWidth - 70, 8, 40, TEXT);
        // Tells an empty bank apart from a search that matched nothing.
        if (menu.entries.isEmpty()) fit(g, tr(searchPending() ? "searching"
                : menu.total > 0 && menu.matched == 0 ? "search_no_results" : "empty"), 12,
                compact ? 46 : 62, imageWidth / 2 - 24, MUTED);
        BadgeBankMessages.Entry selected = menu.selected();
        int dx = imageWidth / 2 + 4;
        int dw = imageWidth - dx - 10;
        int dy = compact ? 29 : 34;
        int pitch = compact ? 12 : 15;
        if (selected != null) {
            fit(g, name(selected), dx, dy, dw, ACCENT);
            fit(g, kind(selected), dx, dy + pitch, dw, TEXT);
            fit(g, tr("level", selected.masterLevel() > 0 ? Integer.toString(selected.masterLevel()) : "—"), dx, dy + pitch * 2, dw, MUTED);
            fit(g, tr("codes", selected.codeCount()), dx, dy + pitch * 3, dw, MUTED);
            // A negative remaining count means unlimited; zero is shown in red.
            fit(g, selected.remaining() < 0 ? tr("unlimited") : tr("remaining", selected.remaining()),
                    dx, dy + pitch * 4, dw, selected.remaining() == 0 ? 0xE58E81 : MUTED);
            fit(g, tr(selected.stored() ? "stored" : "in_circulation"), dx, dy + pitch * 5, dw,
                    selected.stored() ? ACCENT : MUTED);
        } else {
            fit(g, tr("select"), dx, dy, dw, MUTED);
        }
        int statusY = compact ? 138 : 181;
        if (compact) {
            // The compact layout gives the status one truncated line; render shows the full text
            // as a tooltip.
            fit(g, shownStatus(), 10, statusY, imageWidth - 20,
                    !confirmReissue && !confirmRemove ? TEXT : 0xF2C07E);
        } else {
            g.drawWordWrap(font, shownStatus(), 10, statusY, imageWidth - 20,
                    !confirmReissue && !confirmRemove ? TEXT : 0xF2C07E);
        }
        int invY = compact ? 150 : 218;
        int invX = compact ? 146 : 226;
        fit(g, tr("input"), compact ? 10 : 12, compact ? 191 : 269, compact ? 126 : 166, ACCENT);
        if (!compact) {
            fit(g, playerInventoryTitle, invX, invY - 11, 162, MUTED);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape always closes the screen, even while a text field has focus.
        if (key == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Ne laisse les raccourcis de l'inventaire s'activer que lorsqu'aucun champ
        // de saisie n'a le focus.
        if (searchInput != null && searchInput.isFocused()) {
            return searchInput.keyPressed(key, scan, modifiers);
        }
        if (nameInput != null && nameInput.isFocused()) {
            return nameInput.keyPressed(key, scan, modifiers);
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
        // The hover area matches the status line's height: 10 pixels in compact, 20 where the text
        // wraps.
        int statusY = topPos + (compact ? 138 : 181);
        if (mouseX >= leftPos + 10 && mouseX < leftPos + imageWidth - 10
                && mouseY >= statusY && mouseY < statusY + (compact ? 10 : 20)) {
            g.renderTooltip(font, font.split(shownStatus(), imageWidth - 24), mouseX, mouseY);
        }
        // Shown only before arming, and it explains when copying is disabled for the selected
        // entry.
        if (reissue != null && reissue.isMouseOver(mouseX, mouseY) && !confirmReissue) {
            BadgeBankMessages.Entry selected = menu.selected();
            g.renderTooltip(font, font.split(tr(selected != null && !selected.copyAllowed() ? "copy_disabled" : "copy_hint"), 240), mouseX, mouseY);
        }
        if (remove != null && remove.isMouseOver(mouseX, mouseY)) {
            g.renderTooltip(font, font.split(tr(confirmRemove ? "confirm_remove_hint" : "remove_hint"), 240), mouseX, mouseY);
        }
        if (nameInput != null && nameInput.isMouseOver(mouseX, mouseY)) {
            g.renderTooltip(font, font.split(tr("archive_name_help"), 240), mouseX, mouseY);
        }
        if (searchInput != null && searchInput.isMouseOver(mouseX, mouseY)) {
            g.renderTooltip(font, font.split(tr("search_help"), 240),
                    mouseX, mouseY);
        }
        if (clearSearch != null && clearSearch.isMouseOver(mouseX, mouseY)) {
            g.renderTooltip(font, tr("search_clear"), mouseX, mouseY);
        }
        if (copyCode != null && copyCode.active && copyCode.isMouseOver(mouseX, mouseY)) {
            // Uses the same modulo as the copy button label, so the tooltip shows the code the
            // next click copies.
            int index = Math.floorMod(codeCursor, menu.selectedCodes.size());
            g.renderTooltip(font, Component.literal(menu.selectedCodes.get(index)), mouseX, mouseY);
        }
        // Both bounds are checked, since there can be more row buttons than entries.
        for (int i = 0; i < rows.size() && i < menu.entries.size(); i++) {
            if (rows.get(i).isMouseOver(mouseX, mouseY)) {
                BadgeBankMessages.Entry entry = menu.entries.get(i);
                g.renderTooltip(font, List.of(
                        name(entry).getVisualOrderText(),
                        tr(entry.foreign() ? "foreign" : "own").getVisualOrderText(),
                        tr(entry.stored() ? "stored" : "in_circulation").getVisualOrderText(),
                        tr(entry.copyAllowed() ? "copy_enabled" : "copy_disabled").getVisualOrderText()
                ), mouseX, mouseY);
                // Stops at the first hovered row, so only one tooltip is drawn.
                break;
            }
        }
    }
}
