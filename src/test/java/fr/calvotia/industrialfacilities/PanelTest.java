/*
 * Tests luminous panels. Panels placed side by side join into a wall whose blocks share text and a
 * scroll direction, and LedText decides which LEDs are lit, which the renderer then draws. wall
 * builds a wall as the player would at its own spot, and panel reads a block's entity. The tests
 * cover, in turn, the edge flags and the edit screen, text set by automation with its owner and
 * instance checks, shapes that are refused, rendering, and the glyph logic on its own.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;
import fr.calvotia.industrialfacilities.panel.LedText;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelStructure;
import fr.calvotia.industrialfacilities.panel.client.PanelScreen;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 32: luminous panel walls, their text and LEDs (area x 5400..5600). */
class PanelTest {
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/** Builds a {@code w} x {@code h} wall of luminous panels facing south, as the player places them; gives its bottom-left block. */
	static BlockPos wall(int n, int w, int h) {
		BlockPos corner = AlarmTest.spot(10 + n);
		// Each column is stacked from the floor up; every placement returns the new panel's
		// position, and the next one goes on top of it.
		for (int x = 0; x < w; x++) {
			BlockPos below = corner.offset(x, -1, 0);
			for (int y = 0; y < h; y++) {
				ModHost.player().setShiftKeyDown(true); // against a panel: place, don't open it
				below = ModHost.place("luminous_panel", below, Direction.UP);
			}
		}
		ModHost.player().setShiftKeyDown(false);
		// Two ticks let the panels join and their edge flags update.
		ModHost.tick(2);
		return corner;
	}

	static PanelBlockEntity panel(BlockPos pos) {
		return (PanelBlockEntity) ModHost.level().getBlockEntity(pos);
	}

	@Test
	void panelsFormAWallAndTheScreenTextReachesEveryBlock() {
		BlockPos origin = wall(0, 3, 2);
		int[][] edges = { { 6, 2, 10 }, { 5, 1, 9 } }; // [row][column]: TOP 1, BOTTOM 2, LEFT 4, RIGHT 8
		// The bottom-left block has BOTTOM and LEFT, 2 + 4 = 6. The top-right block has TOP and
		// RIGHT, 1 + 8 = 9. The middle blocks have only the outer top or bottom edge.
		for (int row = 0; row < 2; row++)
			for (int column = 0; column < 3; column++)
				assertEquals(edges[row][column], ModHost.level().getBlockState(origin.offset(column, row, 0)).getValue(LuminousPanelBlock.EDGES));
		// Clicking the top-right block opens the screen for the whole wall.
		ModHost.use(ItemStack.EMPTY, origin.offset(2, 1, 0), Direction.SOUTH);
		PanelScreen screen = assertInstanceOf(PanelScreen.class, Minecraft.getInstance().screen);
		for (int i = 0; i < 10; i++)
			screen.keyPressed(259, 0, 0); // backspace over "SECTEUR 04"
		for (char c : "HALL B".toCharArray())
			screen.charTyped(c, 0);
		// "right" sets the scroll direction that toRight then reports on every block.
		AlarmTest.press("right");
		AlarmTest.press("save");
		ModHost.tick(1);
		for (BlockPos member : PanelStructure.find(ModHost.level(), origin).blocks()) {
			assertEquals("HALL B", panel(member).text());
			assertTrue(panel(member).toRight());
		}
		assertTrue(Minecraft.getInstance().screen == null, "saving closes the screen");
	}

	@Test
	void aCameraProgramsTextShowsOnAWallOfOneOwner() {
		BlockPos origin = wall(1, 2, 1);
		PanelBlockEntity controller = panel(origin);
		UUID owner = ModHost.player().getUUID();
		// setAutomationText must get the player's UUID and the instance id of the block it is
		// called on: a random owner, or the controller's id sent to the east block, is refused.
		assertFalse(controller.setAutomationText(UUID.randomUUID(), controller.automationInstanceId, "NO"), "another owner");
		assertFalse(panel(origin.east()).setAutomationText(owner, controller.automationInstanceId, "NO"), "another instance");
		assertTrue(controller.setAutomationText(owner, controller.automationInstanceId, "EXIT"));
		assertEquals("EXIT", panel(origin.east()).text());
		// An L shape or a wall over 7 wide is no structure.
		ModHost.player().setShiftKeyDown(true);
		// A third panel on top of origin makes an L, so the structure is invalid and the east
		// block stands alone with all four edges set, 15.
		ModHost.place("luminous_panel", origin, Direction.UP);
		ModHost.player().setShiftKeyDown(false);
		ModHost.tick(2);
		assertFalse(PanelStructure.find(ModHost.level(), origin).valid());
		assertEquals(15, ModHost.level().getBlockState(origin.east()).getValue(LuminousPanelBlock.EDGES));
		// A wall eight blocks wide is no valid structure either.
		assertFalse(PanelStructure.find(ModHost.level(), wall(2, 8, 1)).valid());
	}

	@Test
	void theRendererDrawsTheLitLedsOfTheText() {
		BlockPos origin = wall(3, 1, 1);
		PanelBlockEntity panel = panel(origin);
		var renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(panel);
		int[] vertices = new int[1];
		// The BufferBuilder is never filled: it only counts addVertex calls, one count for
		// everything drawn.
		VertexConsumer counter = new BufferBuilder(null, null, null) {
			@Override
			public VertexConsumer addVertex(float x, float y, float z) {
				vertices[0]++;
				return this;
			}
		};
		for (int tick = 0; tick < 20; tick++, ModHost.tick(1)) // the text scrolls by: a gap may be showing
			renderer.render(panel, 0F, new PoseStack(), type -> counter, 0xF000F0, 0);
		assertTrue(vertices[0] > 0, "the default text lights LEDs");
		// Empty text lights no LED, so one render draws no vertex.
		panel.setAutomationText(ModHost.player().getUUID(), panel.automationInstanceId, "");
		vertices[0] = 0;
		renderer.render(panel, 0F, new PoseStack(), type -> counter, 0xF000F0, 0);
		assertEquals(0, vertices[0]);
	}

	@Test
	void ledTextLightsItsGlyphsScaledToThePanelAndScrolls() {
		LedText text = new LedText("i");
		// One block: scale 1, the 7 glyph rows centred at rows 4..10; "I" is a bar of 3 over a stem.
		assertTrue(text.lit(1, 4, 1, 0, false) && text.lit(3, 4, 1, 0, false) && !text.lit(0, 4, 1, 0, false));
		assertTrue(text.lit(2, 7, 1, 0, false) && !text.lit(1, 7, 1, 0, false) && !text.lit(2, 3, 1, 0, false));
		// It moves one glyph pixel per tick, left by default, right when asked.
		assertTrue(text.lit(1, 7, 1, 1, false) && text.lit(3, 7, 1, 1, true));
		// Two blocks: scale 4, rows 2..29.
		assertTrue(text.lit(8, 14, 2, 0, false) && !text.lit(8, 1, 2, 0, false) && text.lit(8, 29, 2, 0, false));
		// Accents drop, unknown characters show as '?', and an empty text lights nothing.
		assertEquals(picture("E"), picture("é"));
		assertEquals(picture("?"), picture("~"));
		assertEquals("", picture("").replace(".", ""));
	}

	/** The lit LEDs of the first letter on a one-block panel, row by row. */
	static String picture(String text) {
		LedText led = new LedText(text);
		StringBuilder picture = new StringBuilder();
		// 16 rows of 6 columns at tick 0, scrolling left; '#' marks a lit LED.
		for (int row = 0; row < 16; row++)
			for (int column = 0; column < 6; column++)
				picture.append(led.lit(column, row, 1, 0, false) ? '#' : '.');
		return picture.toString();
	}
}
