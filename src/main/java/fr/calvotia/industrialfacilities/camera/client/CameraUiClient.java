/*
 * Client-side wiring for the camera screens: it registers the screen for the camera menu type and,
 * at client setup, installs the handler that passes incoming camera state to the open menu. It
 * also holds a static field preview from which the current swept yaw is computed.
 */
package fr.calvotia.industrialfacilities.camera.client;

import fr.calvotia.industrialfacilities.camera.ui.CameraMenu;
import fr.calvotia.industrialfacilities.camera.ui.CameraMenus;
import fr.calvotia.industrialfacilities.camera.ui.CameraMessages;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class CameraUiClient {
	/**
	 * Shared preview read by getPreviewYaw; null means there is no preview, which gives a yaw of
	 * 0.
	 */
	public static FieldPreview fieldPreview;

	public record FieldPreview(BlockPos position, int range, float yaw, float pitch,
			boolean sweepEnabled, float sweepAngle, int sweepPeriodTicks) {
		public FieldPreview(BlockPos position, int range, float yaw, float pitch) {
			// Short form with sweeping off, a 30 degree sweep angle and a 160 tick period.
			this(position, range, yaw, pitch, false, 30f, 160);
		}
	}

	public static float previewYaw(FieldPreview preview, float time) {
		var level = Minecraft.getInstance().level;
		double gameTime = level == null ? 0 : (double) level.getGameTime() + time;
		long epoch = 0;
		// The sweep epoch is taken from the camera only when its chunk is loaded and a security
		// camera is there; otherwise 0 is used. At game time 1000 with partial time 0.5 and epoch
		// 800, the offset is computed for 200.5 ticks, and without a camera for 1000.5.
		if (level != null && level.hasChunkAt(preview.position())
				&& level.getBlockEntity(preview.position()) instanceof
				SecurityCameraEntity c) {
			epoch = c.sweepEpoch;
		}
		return preview.yaw() + SecurityCameraEntity.sweepOffsetAt(gameTime - epoch,
				preview.sweepEnabled(), preview.sweepAngle(),
				preview.sweepPeriodTicks());
	}

	public static float getPreviewYaw(float time) {
		return fieldPreview == null ? 0f : previewYaw(fieldPreview, time);
	}

	@SubscribeEvent
	public static void screens(RegisterMenuScreensEvent event) {
		event.register(CameraMenus.TYPE, CameraScreen::new);
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// Drops the state when there is no player, or when the open menu is not a camera menu with
		// the same container id.
		CameraMessages.receiver = state -> {
			var player = Minecraft.getInstance().player;
			if (player == null)
				return;
			var opened = player.containerMenu;
			if (opened instanceof CameraMenu menu && menu.containerId == state.menuId())
				menu.receive(state);
		};
	}

	private CameraUiClient() {
	}
}
