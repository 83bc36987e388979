/*
 * Integration tests that drive the alarm block through the shared ModHost, with its server level,
 * its player and the live client. Each test builds its own iron floor slot along x and places an
 * alarm there. It then ticks the host and checks the block entity, the client's open screen and
 * the client's sound manager. The helpers spot, walk and press prepare ground, keep both player
 * copies in step and click screen widgets by label. The catalogue test rewrites the config folder
 * and restarts the host, and its finally block reloads the shipped catalogue so "bell" is first
 * again for later tests.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.alarm.AlarmConfig;
import fr.calvotia.industrialfacilities.alarm.client.AlarmClient;
import fr.calvotia.industrialfacilities.alarm.client.AlarmLoop;
import fr.calvotia.industrialfacilities.alarm.client.AlarmScreen;
import fr.calvotia.industrialfacilities.block.AlarmBlock;
import fr.calvotia.industrialfacilities.security.AutomationOutputs;
import java.nio.file.Files;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 31: the alarm, its screen, its signals and its sound catalogue (area x 5000..5200). */
class AlarmTest {
	/**
	 * Runs before every test because all tests share one host player and move it, sneak with it
	 * and open menus with it.
	 */
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/**
	 * Each test n gets a slot starting 40 blocks further east. The floor spans -2..19 around the
	 * corner, so slot 3 covers x 5118..5139 and no two slots touch.
	 */
	private static final int AREA_X = 5000;

	/** A fresh spot for test {@code n}: an iron floor at y 64, the player standing 3 blocks south of the corner. */
	static BlockPos spot(int n) {
		// The corner sits one above the floor layer. For example, n = 3 gives the corner (5120,
		// 65, 10) and a floor at y 64.
		BlockPos corner = new BlockPos(AREA_X + 40 * n, 65, 10);
		ServerLevel level = ModHost.level();
		for (int x = -2; x < 20; x++)
			for (int z = -2; z < 20; z++)
				level.setBlock(corner.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// The player stands on the centre of the block three south of the corner. An alarm placed
		// at the corner is then 3 blocks in front of them and within reach for ModHost.use.
		walk(corner.getX() + 0.5, corner.getZ() + 3.5);
		return corner;
	}

	/** Moves the player (and the client's copy of it) to x, 65, z, looking north. */
	static void walk(double x, double z) {
		ServerPlayer player = ModHost.player();
		player.setShiftKeyDown(false);
		player.moveTo(x, 65, z, 180F, 0F);
		// The client copy is moved directly instead of waiting for a sync, because looping() and
		// the screens read client state right after the move.
		Minecraft.getInstance().player.moveTo(x, 65, z, 180F, 0F);
	}

	/** Presses the widget of the open screen whose message contains {@code text}. */
	static void press(String text) {
		Screen screen = Minecraft.getInstance().screen;
		// Only visible AbstractWidget children count, and the first one whose label contains the
		// text wins. A label that is a substring of another label therefore hits whichever widget
		// comes first in child order.
		for (var child : screen.children())
			if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().contains(text)) {
				// Clicks 2 pixels inside the widget's top-left corner with button 0, through the
				// screen's own mouseClicked. Sliders and buttons therefore react as they would to
				// a real click; on a slider this lands at its left end.
				screen.mouseClicked(widget.getX() + 2, widget.getY() + 2, 0);
				return;
			}
		throw new AssertionError("no widget " + text + " on " + screen);
	}

	static AlarmBlockEntity placeAlarm(BlockPos floor) {
		// Clicks the top face of the given floor block, so floor corner.below() yields an alarm at
		// the corner. The cast fails if no alarm entity was created.
		BlockPos pos = ModHost.place("alarm", floor, Direction.UP);
		return (AlarmBlockEntity) ModHost.level().getBlockEntity(pos);
	}

	/** Whether the client plays an alarm loop (other areas' loops have expired: they are out of range). */
	static boolean looping() {
		// Requires exactly one active client alarm and at least one AlarmLoop among the playing
		// sounds. A leftover loop from another slot would push the count to 2 and fail the check.
		return AlarmClient.activeCount() == 1 && Minecraft.getInstance().getSoundManager().playing().stream().anyMatch(AlarmLoop.class::isInstance);
	}

	@Test
	void theOwnerSetsRangeAndFireModeInTheScreen() {
		// The floor cell under the corner, so the alarm stands at the corner, 3 blocks north of
		// the player.
		AlarmBlockEntity alarm = placeAlarm(spot(0).offset(0, -1, 0));
		// Placing the alarm records the placer's UUID as automation owner.
		assertEquals(ModHost.player().getUUID(), alarm.automationOwner);
		// Using it with an empty hand opens the AlarmScreen on the client.
		ModHost.use(ItemStack.EMPTY, alarm.getBlockPos(), Direction.SOUTH);
		AlarmScreen screen = assertInstanceOf(AlarmScreen.class, Minecraft.getInstance().screen);
		// Toggling the button labelled fire_mode_off turns fire mode on; that's why fireAlarm() is
		// asserted true after saving.
		press("fire_mode_off");
		press("range"); // the slider's left end: radius 1
		press("save");
		// One tick lets the server apply the saved settings before the entity is read. The sound
		// stays "bell" because no sound button was pressed.
		ModHost.tick(1);
		assertTrue(alarm.fireAlarm());
		assertEquals(1, alarm.range());
		assertEquals("bell", alarm.soundId());
		assertTrue(Minecraft.getInstance().screen != screen, "saving closes the menu");
		// Powered, it holds shut only the fire doors within its radius (DoorsTest has one inside).
		BlockPos door = ModHost.place("industrial_metal_door_fire", alarm.getBlockPos().offset(3, -1, 0), Direction.UP);
		// The door lands at the alarm's x + 3, beyond radius 1. So with both blocks powered the
		// door's own redstone opens it despite the powered fire alarm.
		ModHost.level().setBlock(alarm.getBlockPos().west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.level().setBlock(door.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(40);
		assertTrue(ModHost.level().getBlockState(door).getValue(DoorBlock.OPEN));
		// Only the alarm's power is removed; the door's redstone block stays in this slot.
		ModHost.level().removeBlock(alarm.getBlockPos().west(), false);
	}

	@Test
	void aPoweredAlarmSoundsForPlayersInRangeUntilUnpowered() {
		BlockPos corner = spot(1);
		AlarmBlockEntity alarm = placeAlarm(corner.below());
		BlockPos pos = alarm.getBlockPos();
		// Twenty unpowered ticks prove that placement alone starts no client alarm.
		ModHost.tick(20);
		assertEquals(0, AlarmClient.activeCount());
		ModHost.level().setBlock(pos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(2);
		assertTrue(ModHost.level().getBlockState(pos).getValue(AlarmBlock.POWERED));
		assertTrue(looping(), "the client's loop starts");
		// 60 blocks east; the loop is expected gone within 6 ticks.
		walk(pos.getX() + 60, pos.getZ()); // out of the default range of 32
		ModHost.tick(6);
		assertFalse(looping(), "out of range stops it");
		// Back on the starting block, 3 south of the alarm, where the loop must resume.
		walk(pos.getX() + 0.5, pos.getZ() + 3.5);
		ModHost.tick(6);
		assertTrue(looping());
		ModHost.level().removeBlock(pos.west(), false);
		// One tick after the redstone block is removed, POWERED is already false and the client
		// loop has stopped.
		ModHost.tick(1);
		assertFalse(ModHost.level().getBlockState(pos).getValue(AlarmBlock.POWERED));
		assertFalse(looping(), "unpowered stops it");
		// A camera program's request powers it too, until the request expires.
		AutomationOutputs.request(ModHost.level(), pos, "alarm", alarm.automationInstanceId, UUID.randomUUID(), true);
		ModHost.tick(6);
		assertTrue(looping());
		// After 36 ticks in total the request has lapsed. The test thus bounds its lifetime
		// between 6 and 36 ticks.
		ModHost.tick(30);
		assertFalse(looping());
	}

	@Test
	void theCatalogueComesFromTheConfigFolderAndFeedsTheClientPack() throws Exception {
		// Before any rewrite, "bell" as the first entry shows the shipped defaults are present in
		// the config folder.
		assertEquals("bell", AlarmConfig.entries().getFirst().id(), "the shipped defaults were copied");
		// Three entries: bell points at a vanilla sound event, klaxon and lost name files in the
		// same folder, and only klaxon.ogg is written below.
		Files.writeString(AlarmConfig.DIRECTORY.resolve("alarms.json"), """
				{"default_range": 20, "sounds": [
				  {"id": "bell", "name": "Bell", "sound": "minecraft:block.bell.use"},
				  {"id": "klaxon", "name": "Klaxon", "file": "klaxon.ogg"},
				  {"id": "lost", "name": "Lost", "file": "lost.ogg"}]}""");
		// Four header bytes are enough, since the test only checks that the file is present and
		// packed.
		Files.write(AlarmConfig.DIRECTORY.resolve("klaxon.ogg"), new byte[] { 'O', 'g', 'g', 'S' });
		try {
			// The restart reloads the catalogue. Lost has no file, so 3 entries become 2, and
			// default_range 20 replaces 32.
			ModHost.restart();
			assertEquals(2, AlarmConfig.entries().size(), "an entry without its file is skipped");
			// File-backed entries get a sound id under custom_alarm/ in the mod namespace.
			assertEquals(ResourceLocation.parse("industrial_facilities:custom_alarm/klaxon"), AlarmConfig.find("klaxon").sound());
			assertEquals(20, AlarmConfig.defaultRange());
			AlarmBlockEntity alarm = placeAlarm(spot(3).below());
			ModHost.use(ItemStack.EMPTY, alarm.getBlockPos(), Direction.SOUTH);
			// The screen lists catalogue entries by display name, so "Klaxon" selects id klaxon.
			press("Klaxon");
			press("save");
			assertEquals("klaxon", alarm.soundId());
			AddPackFindersEvent event = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
			// Asks the client to contribute its resource pack for the custom sounds. The first
			// pack found is opened and must carry both sounds.json and the ogg under
			// sounds/custom_alarm/.
			AlarmClient.packs(event);
			var pack = event.findPacks().getFirst().open();
			String sounds = new String(pack.getResource(PackType.CLIENT_RESOURCES, ResourceLocation.fromNamespaceAndPath("industrial_facilities", "sounds.json")).get().readAllBytes());
			assertTrue(sounds.contains("custom_alarm/klaxon"), sounds);
			assertTrue(pack.getResource(PackType.CLIENT_RESOURCES, ResourceLocation.fromNamespaceAndPath("industrial_facilities", "sounds/custom_alarm/klaxon.ogg")) != null);
			// A broken file keeps the last good catalogue.
			Files.writeString(AlarmConfig.DIRECTORY.resolve("alarms.json"), "{\"sounds\": [");
			// The truncated JSON fails to parse and load() keeps the previous 2 entries.
			AlarmConfig.load();
			assertEquals(2, AlarmConfig.entries().size());
			// and the pack is still offered when the file of a kept entry is gone
			Files.delete(AlarmConfig.DIRECTORY.resolve("klaxon.ogg"));
			event = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
			AlarmClient.packs(event);
			// Exactly one pack finder is still added after the ogg of a kept entry is deleted.
			assertEquals(1, event.findPacks().size());
		} finally {
			// Cleanup runs even on failure. Once alarms.json is deleted, load() brings back a
			// catalogue whose first entry is bell, as the final assert checks.
			Files.delete(AlarmConfig.DIRECTORY.resolve("alarms.json"));
			Files.deleteIfExists(AlarmConfig.DIRECTORY.resolve("klaxon.ogg"));
			AlarmConfig.load();
		}
		assertEquals("bell", AlarmConfig.entries().getFirst().id());
	}
}
