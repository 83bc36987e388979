/*
 * Registers one creative-inventory tab under the industrial_facilities namespace and fills it with
 * the mod's blocks and items in a fixed order. A DeferredRegister collects the tab definition. The
 * DeferredHolder it returns resolves to the built tab only after that register has run during mod
 * loading. Every lookup of an item or block holder sits inside a lambda, either the icon supplier
 * or the display callback, so nothing in IndustrialFacilitiesModItems or
 * IndustrialFacilitiesModBlocks is read when this class loads. Those registries must already be
 * filled by the time the game asks the tab for its contents.
 */
package fr.calvotia.industrialfacilities.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration state, so there is nothing to instantiate; the class exists to be
 * loaded and have its register attached.
 */
public class IndustrialFacilitiesModTabs {
  /**
   * The register takes effect only once it is attached to the mod event bus; until then
   * INDUSTRIAL_FACILITIES has no bound value and get() cannot return a tab. The second argument is
   * the namespace, so each tab registered through it gets an id of the form
   * industrial_facilities:<name>.
   */
  public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB,
      "industrial_facilities");
  /**
   * Registered under the id industrial_facilities:industrial_facilities. The builder supplier runs
   * during registration, not at class load, and the title, icon and contents it sets are
   * themselves deferred. The title is a translation key, so a language file without that key makes
   * the game show the raw key text.
   */
  public static final DeferredHolder<CreativeModeTab, CreativeModeTab> INDUSTRIAL_FACILITIES = REGISTRY.register(
      "industrial_facilities", () -> CreativeModeTab.builder()
          .title(Component.translatable("item_group.industrial_facilities.industrial_facilities"))
          .icon(() -> new ItemStack(IndustrialFacilitiesModItems.EXTINGUISHER.get()))
          .displayItems((parameters, tabData) -> {
            // The display callback runs whenever the tab's contents are rebuilt, so every holder
            // lookup below happens then. Entries appear in the tab in exactly the order they are
            // accepted, and the extinguisher comes first here as well as being the tab icon. The
            // vanilla display builder rejects a stack already added, so each entry may be accepted
            // only once. There are 140 calls in all: 11 for items and 129 for block items.
            tabData.accept(IndustrialFacilitiesModItems.EXTINGUISHER.get());
            // Blocks go through asItem(), which yields air for a block with no item form. Each
            // block listed here therefore needs a registered block item to show up as a real
            // stack.
            tabData.accept(IndustrialFacilitiesModBlocks.EMERGENCY_EXIT_SIGN_RIGHT.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.EMERGENCY_EXIT_SIGN_LEFT.get().asItem());
            // Frame and controller sit next to each other here, the same paired layout used later
            // for the first six industrial door styles.
            tabData.accept(IndustrialFacilitiesModBlocks.AIRLOCK_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.AIRLOCK_CONTROLLER.get().asItem());
            // Sign blocks run without a break from here to FALLING_SIGN. A new sign inserted
            // inside this run stays grouped with the others in the tab.
            tabData.accept(IndustrialFacilitiesModBlocks.BIOHAZARD_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.RADIOACTIVE_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.WARNING_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.EXTINGUISHER_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.DEAD_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.MEDIC_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.LASER_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.COLD_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.FIRE_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ASPHYXIA_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.EXPLOSION_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.MONSTER_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.FORBIDDEN_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.STOP_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INFORMATION_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.STAIRS_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ELEVATOR_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.LEFT_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.RIGHT_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.UP_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.DOWN_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.STORAGE_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.EMPTY_SIGN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.FALLING_SIGN.get().asItem());
            // The fabricator sits alone between the sign run and the road blocks. Moving it
            // changes only its slot, since position is the only thing these calls set.
            tabData.accept(IndustrialFacilitiesModBlocks.FABRICATOR.get().asItem());
            // Road surfaces and markings start here. The first run, through ROAD_CHEVRON, is the
            // unsuffixed set. The _WHITE set follows, and the _RED set comes further down after
            // the barriers.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_ASPHALT.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CONCRETE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_LINE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DASHED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DOUBLE_LINE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CORNER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_JUNCTION.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CROSS.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_ARROW.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_HAZARD.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_KEEP_CLEAR.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_AREA.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_BEVELED_CORNER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CHEVRON.get().asItem());
            // The white set opens with the keep-clear, restricted-area and personnel-only markings
            // before the line shapes, so its order differs from the unsuffixed run above.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_KEEP_CLEAR_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_AREA_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_AUTHORIZED_PERSONNEL_ONLY.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_AUTHORIZED_PERSONNEL_ONLY_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_LINE_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DASHED_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DOUBLE_LINE_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CORNER_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_JUNCTION_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CROSS_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_ARROW_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_HAZARD_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_BEVELED_CORNER_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CHEVRON_WHITE.get().asItem());
            // Both mirrored diagonal transitions come after the unsuffixed and white runs rather
            // than inside them. The red mirror entry likewise sits near the end of the red run.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_MIRROR.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_MIRROR_WHITE.get().asItem());
            // The road brush is an item, so it is accepted directly without asItem(). Its position
            // puts it between the white and red road sets.
            tabData.accept(IndustrialFacilitiesModItems.ROAD_BRUSH.get());
            // The red hazard marking is listed ahead of the barrier group rather than with the
            // rest of the red run that resumes below.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_HAZARD_RED.get().asItem());
            // The four barrier blocks are followed by the pliers item, which keeps that tool
            // directly after them in the tab.
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_YELLOW.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_DARK_GRAY.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_YELLOW_HAZARD.get().asItem());
            tabData.accept(IndustrialFacilitiesModItems.BARRIER_PLIERS.get());
            // Red markings resume here in the white run's shape order from line through chevron.
            // The hazard shape is left out because its red version is already placed above the
            // barriers.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_LINE_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DASHED_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DOUBLE_LINE_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CORNER_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_JUNCTION_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CROSS_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_ARROW_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_BEVELED_CORNER_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CHEVRON_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_MIRROR_RED.get().asItem());
            // The red keep-clear, restricted-area and personnel-only entries come after the line
            // shapes here, the reverse of where the white set puts them.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_KEEP_CLEAR_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_AREA_RED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_AUTHORIZED_PERSONNEL_ONLY_RED.get().asItem());
            // The restricted marking is listed as one trio, unsuffixed, white and red together,
            // rather than split across the three colour runs.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_WHITE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_RED.get().asItem());
            // Light gray concrete closes the road section, apart from the plain and asphalt
            // surfaces listed at its start.
            tabData.accept(IndustrialFacilitiesModBlocks.ROAD_CONCRETE_LIGHT_GRAY.get().asItem());
            // Door styles from here through the safe style alternate frame then controller, six
            // pairs in all.
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_DARK_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_DARK_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RESTRICTED_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RESTRICTED_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_GLASS_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_GLASS_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RUSTY_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RUSTY_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_SAFE_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_SAFE_CONTROLLER.get().asItem());
            // The next six styles switch layout: all six frames first, then all six controllers.
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RADIATION_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_BLAST_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_MESH_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_IRIS_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_JAW_FRAME.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FIRE_FRAME.get().asItem());
            // Controllers follow the same style order as the frames just above: radiation, blast,
            // mesh, iris, jaw, fire. A new style added to one half of this block belongs at the
            // matching position in the other half.
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RADIATION_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_BLAST_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_MESH_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_IRIS_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_JAW_CONTROLLER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FIRE_CONTROLLER.get().asItem());
            // The alarm and the three luminous panel blocks form their own short group between the
            // doors and the energy barrier parts.
            tabData.accept(IndustrialFacilitiesModBlocks.ALARM.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.LUMINOUS_PANEL.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.LUMINOUS_PANEL_THIN.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.LUMINOUS_PANEL_SURFACE.get().asItem());
            // Base then pillar, the two energy barrier blocks, kept adjacent.
            tabData.accept(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_BASE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_PILLAR.get().asItem());
            // The terminal section starts here with the reader and encoder blocks. The link card,
            // the four badge items, the badge wallet and then the badge bank block follow.
            tabData.accept(IndustrialFacilitiesModBlocks.TERMINAL_READER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.TERMINAL_ENCODER.get().asItem());
            // From here to the wallet the entries are items, so they are accepted without
            // asItem().
            tabData.accept(IndustrialFacilitiesModItems.TERMINAL_LINK_CARD.get());
            tabData.accept(IndustrialFacilitiesModItems.ACCESS_BADGE_BLANK.get());
            tabData.accept(IndustrialFacilitiesModItems.ACCESS_BADGE_ENCODED.get());
            tabData.accept(IndustrialFacilitiesModItems.ACCESS_BADGE_MASTER.get());
            tabData.accept(IndustrialFacilitiesModItems.ACCESS_BADGE_LIMITED.get());
            tabData.accept(IndustrialFacilitiesModItems.BADGE_WALLET.get());
            tabData.accept(IndustrialFacilitiesModBlocks.TERMINAL_BADGE_BANK.get().asItem());
            // Camera, camera terminal and signal emitter blocks come before the network tablet
            // item.
            tabData.accept(IndustrialFacilitiesModBlocks.SECURITY_CAMERA.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.CAMERA_TERMINAL.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.SIGNAL_EMITTER.get().asItem());
            tabData.accept(IndustrialFacilitiesModItems.NETWORK_TABLET.get());
            // Keypass reader then manager, listed as a pair.
            tabData.accept(IndustrialFacilitiesModBlocks.KEYPASS_READER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.KEYPASS_MANAGER.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.TERMINAL_BUTTON.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.TERMINAL_LOCKDOWN.get().asItem());
            // The supervision console and display blocks come last, together with the portable
            // console item. Anything appended after them appears at the end of the tab.
            tabData.accept(IndustrialFacilitiesModBlocks.SUPERVISION_CONSOLE.get().asItem());
            tabData.accept(IndustrialFacilitiesModBlocks.SUPERVISION_DISPLAY.get().asItem());
            // Last entry. The build call that follows turns the title, icon and this callback into
            // the tab that the holder above resolves to.
            tabData.accept(IndustrialFacilitiesModItems.PORTABLE_CONSOLE.get());
          }).build());
}
