/*
 * Client screen for an airlock controller that reads everything it shows from the menu's menuState
 * map, keyed by an element-type number, a colon and a name. Buttons send numbered actions with the
 * menu's block coordinates, but only while the "ready" flag is set. The text box and slider push
 * edits through menu.sendMenuStateUpdate. menuStateUpdateActive is raised while init or
 * updateMenuState set widget values, so those changes aren't echoed back to the server.
 * refreshControls re-derives labels and enabled state after init, after each state update and on
 * every frame.
 */
package fr.calvotia.industrialfacilities.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModScreens;
import fr.calvotia.industrialfacilities.network.AirlockControllerGUIButtonMessage;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.gui.widget.ExtendedSlider;
import net.neoforged.neoforge.network.PacketDistributor;

public class AirlockControllerGUIScreen extends AbstractContainerScreen<AirlockControllerGUIMenu> implements IndustrialFacilitiesModScreens.ScreenAccessor {
	private static final ResourceLocation BACKGROUND = ResourceLocation.parse("industrial_facilities:textures/screens/airlock_controller_gui.png");
	/**
	 * True while widget values are set from code; the text responder and slider applyValue check
	 * it and send nothing while it is set.
	 */
	private boolean menuStateUpdateActive;
	private EditBox text_input_restricted_access;
	private ExtendedSlider slider_detect_range;
	private Button button_player_detection, button_redstone, button_restrict_access, button_invert, button_close;
    /**
     * Each button built through controllerButton, so refreshControls can enable or disable them
     * together.
     */
    private final List<Button> controls = new ArrayList<>();
    // Saves the input between resolution changes; synchronized only when edited by the player.
    private String restrictedAccessDraft = "";

	public AirlockControllerGUIScreen(AirlockControllerGUIMenu container, Inventory inventory, Component title) {
		super(container, inventory, title);
		this.imageWidth = 256;
		this.imageHeight = 220;
	}

    /**
     * Flags live under the "1:" prefix; a missing or non-Boolean entry reads as false.
     */
    private boolean controllerFlag(String key) {
        return Boolean.TRUE.equals(menu.menuState.get("1:" + key));
    }

    /**
     * Texts live under the "0:" prefix; anything that isn't a String yields the default.
     */
    private String controllerText(String key, String defaultValue) {
        Object value = menu.menuState.get("0:" + key);
        return value instanceof String text ? text : defaultValue;
    }

    /**
     * The range lives under "2:"; non-numbers, NaN and infinities fall back to 5, and other values
     * are clamped to 1–10, so 12 shows as 10.
     */
    private double controllerRange() {
        Object value = menu.menuState.get("2:slider_detect_range");
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? Math.max(1D, Math.min(10D, number.doubleValue()))
                : 5D;
    }

    /**
     * Presses made while the controller isn't ready are dropped rather than sent.
     */
    private void sendGuiAction(int action) {
        if (controllerFlag("ready"))
            PacketDistributor.sendToServer(new AirlockControllerGUIButtonMessage(action,
                    menu.x, menu.y, menu.z));
    }

    /**
     * x and y are offsets from the background's top-left corner; height is fixed at 20.
     */
    private Button controllerButton(int action, int x, int y, int width, String text) {
        Button button = Button.builder(Component.literal(text), b -> sendGuiAction(action))
                .bounds(this.leftPos + x, this.topPos + y, width, 20).build();
        controls.add(button);
        return this.addRenderableWidget(button);
    }

    // Shortens the text with an ellipsis so it fits within the given pixel width.
    private String clipped(String value, int width) {
        // The ellipsis width is subtracted first so the clipped text plus "..." still fits within
        // width.
        return this.font.width(value) <= width ? value
                : this.font.plainSubstrByWidth(value, width - this.font.width("...")) + "...";
    }

	@Override
	public void init() {
		super.init();
		// init runs again after a resize, so old buttons are cleared before new ones are added.
		controls.clear();
		// The finally block lowers the guard even if building a widget throws, otherwise later
		// player edits would never be sent.
		menuStateUpdateActive = true;
		try {
			// Action numbers are sent as-is and don't follow on-screen order, so keep each number
			// with its button when moving them.
			button_player_detection = controllerButton(0, 172, 25, 74, "Disabled");
			button_redstone = controllerButton(1, 172, 69, 74, "Disabled");
			button_restrict_access = controllerButton(4, 172, 91, 74, "Disabled");
			button_invert = controllerButton(5, 172, 113, 74, "Whitelist");
			text_input_restricted_access = new EditBox(this.font, this.leftPos + 86, this.topPos + 137, 160, 18,
					Component.literal("Player name"));
			// 16 is the longest Minecraft player name.
			text_input_restricted_access.setMaxLength(16);
			text_input_restricted_access.setValue(restrictedAccessDraft);
			// The draft is updated on every change, but only player edits, made while the guard is
			// down, reach the server.
			text_input_restricted_access.setResponder(value -> {
				restrictedAccessDraft = value;
				if (!menuStateUpdateActive)
					menu.sendMenuStateUpdate(menu.entity, 0, "text_input_restricted_access", value, false);
			});
			this.addRenderableWidget(text_input_restricted_access);
			controllerButton(2, 128, 158, 52, "Add");
			controllerButton(6, 184, 158, 62, "Remove");
			button_close = controllerButton(3, 172, 197, 74, "Close Door");
			slider_detect_range = new ExtendedSlider(this.leftPos + 145, this.topPos + 47, 101, 20, Component.empty(),
					Component.literal(" m"), 1, 10, controllerRange(), 1, 0, true) {
				@Override
				protected void applyValue() {
					// Sends only player moves made while the controller is ready.
					if (!menuStateUpdateActive && controllerFlag("ready"))
						menu.sendMenuStateUpdate(menu.entity, 2, "slider_detect_range", getValue(), false);
				}
			};
			this.addRenderableWidget(slider_detect_range);
		} finally {
			menuStateUpdateActive = false;
		}
        refreshControls();
	}

	@Override
	public void updateMenuState(int elementType, String name, Object elementState) {
		menuStateUpdateActive = true;
		try {
			if (elementType == 2 && "slider_detect_range".equals(name) && slider_detect_range != null
					&& elementState instanceof Number number && Double.isFinite(number.doubleValue()))
				slider_detect_range.setValue(Math.max(1D, Math.min(10D, number.doubleValue())));
			if (elementType == 0 && "text_input_restricted_access".equals(name)
					&& elementState instanceof String value && text_input_restricted_access != null)
				text_input_restricted_access.setValue(value);
		} finally {
			menuStateUpdateActive = false;
		}
        refreshControls();
	}

    /**
     * Skips refreshing until init has created the buttons; render or a state update can arrive
     * earlier.
     */
    private void refreshControls() {
        if (button_player_detection == null)
            return;
        boolean ready = controllerFlag("ready");
        for (Button button : controls)
            button.active = ready;
        if (slider_detect_range != null)
            slider_detect_range.active = ready;
        if (text_input_restricted_access != null)
            text_input_restricted_access.setEditable(ready);
        button_player_detection.setMessage(Component.literal(controllerFlag("player_detection") ? "Enabled" : "Disabled"));
        button_redstone.setMessage(Component.literal(controllerFlag("redstone") ? "Enabled" : "Disabled"));
        button_restrict_access.setMessage(Component.literal(controllerFlag("restricted") ? "Enabled" : "Disabled"));
        button_invert.setMessage(Component.literal(controllerFlag("inverted") ? "Blacklist" : "Whitelist"));
        button_close.setMessage(Component.literal(controllerFlag("closed") ? "Open Door" : "Close Door"));
    }

	@Override
	public void resize(Minecraft minecraft, int width, int height) {
		// Saves the typed text before the widgets are rebuilt; init then restores it from the
		// draft.
		if (text_input_restricted_access != null)
			restrictedAccessDraft = text_input_restricted_access.getValue();
		super.resize(minecraft, width, height);
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers) {
		// Escape closes the screen even while typing.
		if (key == InputConstants.KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		if (text_input_restricted_access != null && text_input_restricted_access.isFocused()) {
			// The box gets the key first so editing keys like Backspace work.
			if (text_input_restricted_access.keyPressed(key, scanCode, modifiers))
				return true;
			// While typing, every key except Tab is swallowed, so letters bound to the
			// inventory key do not close the screen. Tab still moves focus.
			return key == InputConstants.KEY_TAB ? super.keyPressed(key, scanCode, modifiers) : true;
		}
		return super.keyPressed(key, scanCode, modifiers);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Forwards a left-button drag to the focused widget, such as the slider, before the
		// container's slot-drag handling runs.
		if (this.getFocused() != null && this.isDragging() && button == 0) {
			return this.getFocused().mouseDragged(mouseX, mouseY, button, dragX, dragY);
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Refreshing every frame keeps labels in step with menuState changes that arrive without
        // an updateMenuState call.
        refreshControls();
		super.render(guiGraphics, mouseX, mouseY, partialTicks);
		this.renderTooltip(guiGraphics, mouseX, mouseY);
		// This region covers the players line drawn at y 183; the tooltip shows the full list,
		// wrapped at 240 pixels, since the label is clipped to 236.
		if (mouseX >= leftPos + 10 && mouseX <= leftPos + 246 && mouseY >= topPos + 182 && mouseY < topPos + 194)
			guiGraphics.renderTooltip(font, font.split(Component.literal(controllerText("players_text", "Loading...")), 240),
					mouseX, mouseY);
		// This region covers the status line at y 203, whose label is clipped to 156 pixels.
		if (mouseX >= leftPos + 10 && mouseX < leftPos + 168 && mouseY >= topPos + 201 && mouseY < topPos + 214)
			guiGraphics.renderTooltip(font, Component.literal(controllerText("status_text", "Loading...")), mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		guiGraphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight,
				this.imageWidth, this.imageHeight);
	}

	@Override
	protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		guiGraphics.drawString(this.font, "AIRLOCK CONTROLLER", 10, 9, -12829636, false);
		guiGraphics.drawString(this.font, "Player Detection", 10, 31, -12829636, false);
		guiGraphics.drawString(this.font, "Detection range", 10, 53, -12829636, false);
		guiGraphics.drawString(this.font, "Redstone detection", 10, 75, -12829636, false);
        guiGraphics.drawString(this.font, "Restrict Access", 10, 97, -12829636, false);
        guiGraphics.drawString(this.font, "Invert Selection", 10, 119, -12829636, false);
        guiGraphics.drawString(this.font, "Player name", 10, 142, -12829636, false);
        guiGraphics.drawString(this.font, "Players:", 10, 164, -12829636, false);
        guiGraphics.drawString(this.font, clipped(this.controllerText("players_text", "Loading..."), 236),
                10, 183, -12829636, false);
        // Open and closed each get their own color; any other status, including "Loading...",
        // keeps the default label color.
        int statusColor = -12829636;
        String status = this.controllerText("status_text", "Loading...");
        if ("Air Lock Open".equals(status)) {
            statusColor = -15302596;
        } else if ("Air Lock Closed".equals(status)) {
            statusColor = -4645860;
        }
        guiGraphics.drawString(this.font,
            clipped(status, 156),
            10, 203, statusColor, false);
	}
}
