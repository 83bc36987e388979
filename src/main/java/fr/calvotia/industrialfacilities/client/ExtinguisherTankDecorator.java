/*
 * Registers a client-side decorator for the extinguisher item that draws a small fill bar under
 * its icon. The bar reads the "tank" number from the stack's custom data and clamps it to 0 to
 * 6400. It then scales the value to a 13-pixel width and colors it green, yellow or red by
 * fraction.
 */
package fr.calvotia.industrialfacilities.client;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ExtinguisherTankDecorator {

  /**
   * Full-scale tank value; the stored amount is divided by it to get the fill fraction.
   */
  private static final double MAX_TANK = 6400.0;

  @SubscribeEvent
  public static void registerItemDecorations(RegisterItemDecorationsEvent event) {
    event.register(IndustrialFacilitiesModItems.EXTINGUISHER.get(), new TankBarDecorator());
  }

  private static class TankBarDecorator implements IItemDecorator {

    @Override
    public boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset) {
      CustomData tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
      // A stack with no custom data gets the empty default, and a missing "tank" key reads as 0,
      // giving an empty bar.
      double tank = tag.copyTag().getDouble("tank");
      tank = Math.max(0, Math.min(MAX_TANK, tank));
      double percent = tank / MAX_TANK;

      int barWidth = 13;
      int barHeight = 1;
      // Example: tank 3200 gives percent 0.5, 13 × 0.5 = 6.5, rounded to 7 pixels.
      int fillWidth = (int) Math.round(barWidth * percent);

      int x = xOffset + 2;
      int y = yOffset + 14;

      guiGraphics.pose().pushPose();
      // The depth offset places the bar in front of the item model drawn at the same spot.
      guiGraphics.pose().translate(0, 0, 300);
      guiGraphics.fill(x, y, x + barWidth, y + barHeight, 0xFF1A1A1A);
      if (fillWidth > 0) {
        guiGraphics.fill(x, y, x + fillWidth, y + barHeight, getTankColor(percent));
      }
      guiGraphics.pose().popPose();

      return false;
    }

    /**
     * Thresholds are strict: exactly 0.5 is yellow and exactly 0.2 is red; 0.6 is green.
     */
    private static int getTankColor(double percent) {
      if (percent > 0.5) {
        return 0xFF55FF55;
      } else if (percent > 0.2) {
        return 0xFFFFFF55;
      } else {
        return 0xFFFF5555;
      }
    }
  }
}
