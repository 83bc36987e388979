/*
 * Declares this mod's items in one deferred item register under the "industrial_facilities"
 * namespace. A few tools and badges are built from their own item classes. Every other entry is a
 * plain BlockItem for a block holder from IndustrialFacilitiesModBlocks, and it takes its item id
 * from that block's registry path. The static fields run in source order when the class first
 * loads, and each one only queues an entry; the item objects are built later, when the register's
 * registry event fires. A nested client-only subscriber runs during client setup and attaches a
 * numeric model property to the extinguisher item.
 */
package fr.calvotia.industrialfacilities.init;

import fr.calvotia.industrialfacilities.item.AccessBadgeBlankItem;
import fr.calvotia.industrialfacilities.item.AccessBadgeEncodedItem;
import fr.calvotia.industrialfacilities.item.AccessBadgeLimitedItem;
import fr.calvotia.industrialfacilities.item.AccessBadgeMasterItem;
import fr.calvotia.industrialfacilities.item.BadgeWalletItem;
import fr.calvotia.industrialfacilities.item.BarrierPliersItem;
import fr.calvotia.industrialfacilities.item.ExtinguisherItem;
import fr.calvotia.industrialfacilities.item.NetworkTabletItem;
import fr.calvotia.industrialfacilities.item.RoadBrushItem;
import fr.calvotia.industrialfacilities.item.TerminalLinkCardItem;
import fr.calvotia.industrialfacilities.procedures.ExtinguisherPropertyValueProviderProcedure;
import fr.calvotia.industrialfacilities.supervision.PortableConsoleItem;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds each item entry as a public static DeferredItem, so other code can read an item through
 * get() once registration has run. Calling get() earlier fails because the item does not exist
 * yet.
 */
public class IndustrialFacilitiesModItems {

    /**
     * Must stay above every field that calls REGISTRY.register or block(...). Static initializers
     * run top to bottom, so moving this declaration lower would leave REGISTRY null when those
     * calls run and throw a NullPointerException during class initialization. Every name passed to
     * register is placed under the "industrial_facilities" namespace.
     */
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("industrial_facilities");
    /**
     * The constructor reference is stored, not called here; the ExtinguisherItem instance is only
     * created when the register fires. The id becomes "industrial_facilities:extinguisher". Names
     * must be unique within REGISTRY, because DeferredRegister rejects a second registration with
     * the same name. That includes names derived from block paths below.
     */
    public static final DeferredItem<Item> EXTINGUISHER = REGISTRY.register("extinguisher", ExtinguisherItem::new);
    /**
     * From here on, block(...) gives each block holder a matching BlockItem with default
     * properties. The item id copies the block's path, so a block registered as
     * "industrial_facilities:alarm" gets the item "industrial_facilities:alarm", and the held item
     * places that exact block.
     */
    public static final DeferredItem<Item> EXTINGUISHER_PLACED = block(IndustrialFacilitiesModBlocks.EXTINGUISHER_PLACED);
    public static final DeferredItem<Item> EMERGENCY_EXIT_SIGN_RIGHT = block(IndustrialFacilitiesModBlocks.EMERGENCY_EXIT_SIGN_RIGHT);
    public static final DeferredItem<Item> EMERGENCY_EXIT_SIGN_LEFT = block(IndustrialFacilitiesModBlocks.EMERGENCY_EXIT_SIGN_LEFT);
    public static final DeferredItem<Item> AIRLOCK_FRAME = block(IndustrialFacilitiesModBlocks.AIRLOCK_FRAME);
    public static final DeferredItem<Item> AIRLOCK_CONTROLLER = block(IndustrialFacilitiesModBlocks.AIRLOCK_CONTROLLER);
    public static final DeferredItem<Item> AIRLOCK_SEAL = block(IndustrialFacilitiesModBlocks.AIRLOCK_SEAL);
    public static final DeferredItem<Item> BIOHAZARD_SIGN = block(IndustrialFacilitiesModBlocks.BIOHAZARD_SIGN);
    public static final DeferredItem<Item> RADIOACTIVE_SIGN = block(IndustrialFacilitiesModBlocks.RADIOACTIVE_SIGN);
    public static final DeferredItem<Item> WARNING_SIGN = block(IndustrialFacilitiesModBlocks.WARNING_SIGN);
    public static final DeferredItem<Item> EXTINGUISHER_SIGN = block(IndustrialFacilitiesModBlocks.EXTINGUISHER_SIGN);
    public static final DeferredItem<Item> DEAD_SIGN = block(IndustrialFacilitiesModBlocks.DEAD_SIGN);
    public static final DeferredItem<Item> MEDIC_SIGN = block(IndustrialFacilitiesModBlocks.MEDIC_SIGN);
    public static final DeferredItem<Item> LASER_SIGN = block(IndustrialFacilitiesModBlocks.LASER_SIGN);
    public static final DeferredItem<Item> COLD_SIGN = block(IndustrialFacilitiesModBlocks.COLD_SIGN);
    public static final DeferredItem<Item> FIRE_SIGN = block(IndustrialFacilitiesModBlocks.FIRE_SIGN);
    public static final DeferredItem<Item> ASPHYXIA_SIGN = block(IndustrialFacilitiesModBlocks.ASPHYXIA_SIGN);
    public static final DeferredItem<Item> EXPLOSION_SIGN = block(IndustrialFacilitiesModBlocks.EXPLOSION_SIGN);
    public static final DeferredItem<Item> MONSTER_SIGN = block(IndustrialFacilitiesModBlocks.MONSTER_SIGN);
    public static final DeferredItem<Item> FORBIDDEN_SIGN = block(IndustrialFacilitiesModBlocks.FORBIDDEN_SIGN);
    public static final DeferredItem<Item> STOP_SIGN = block(IndustrialFacilitiesModBlocks.STOP_SIGN);
    public static final DeferredItem<Item> INFORMATION_SIGN = block(IndustrialFacilitiesModBlocks.INFORMATION_SIGN);
    public static final DeferredItem<Item> STAIRS_SIGN = block(IndustrialFacilitiesModBlocks.STAIRS_SIGN);
    public static final DeferredItem<Item> ELEVATOR_SIGN = block(IndustrialFacilitiesModBlocks.ELEVATOR_SIGN);
    public static final DeferredItem<Item> LEFT_SIGN = block(IndustrialFacilitiesModBlocks.LEFT_SIGN);
    public static final DeferredItem<Item> RIGHT_SIGN = block(IndustrialFacilitiesModBlocks.RIGHT_SIGN);
    public static final DeferredItem<Item> UP_SIGN = block(IndustrialFacilitiesModBlocks.UP_SIGN);
    public static final DeferredItem<Item> DOWN_SIGN = block(IndustrialFacilitiesModBlocks.DOWN_SIGN);
    public static final DeferredItem<Item> STORAGE_SIGN = block(IndustrialFacilitiesModBlocks.STORAGE_SIGN);
    public static final DeferredItem<Item> EMPTY_SIGN = block(IndustrialFacilitiesModBlocks.EMPTY_SIGN);
    public static final DeferredItem<Item> FALLING_SIGN = block(IndustrialFacilitiesModBlocks.FALLING_SIGN);
    public static final DeferredItem<Item> FABRICATOR = block(IndustrialFacilitiesModBlocks.FABRICATOR);
    public static final DeferredItem<Item> ROAD_ASPHALT = block(IndustrialFacilitiesModBlocks.ROAD_ASPHALT);
    public static final DeferredItem<Item> ROAD_CONCRETE = block(IndustrialFacilitiesModBlocks.ROAD_CONCRETE);
    public static final DeferredItem<Item> ROAD_LINE = block(IndustrialFacilitiesModBlocks.ROAD_LINE);
    public static final DeferredItem<Item> ROAD_DASHED = block(IndustrialFacilitiesModBlocks.ROAD_DASHED);
    public static final DeferredItem<Item> ROAD_DOUBLE_LINE = block(IndustrialFacilitiesModBlocks.ROAD_DOUBLE_LINE);
    public static final DeferredItem<Item> ROAD_CORNER = block(IndustrialFacilitiesModBlocks.ROAD_CORNER);
    public static final DeferredItem<Item> ROAD_JUNCTION = block(IndustrialFacilitiesModBlocks.ROAD_JUNCTION);
    public static final DeferredItem<Item> ROAD_CROSS = block(IndustrialFacilitiesModBlocks.ROAD_CROSS);
    public static final DeferredItem<Item> ROAD_ARROW = block(IndustrialFacilitiesModBlocks.ROAD_ARROW);
    public static final DeferredItem<Item> ROAD_HAZARD = block(IndustrialFacilitiesModBlocks.ROAD_HAZARD);
    public static final DeferredItem<Item> ROAD_KEEP_CLEAR = block(IndustrialFacilitiesModBlocks.ROAD_KEEP_CLEAR);
    public static final DeferredItem<Item> ROAD_RESTRICTED_AREA = block(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_AREA);
    public static final DeferredItem<Item> ROAD_DIAGONAL = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL);
    public static final DeferredItem<Item> ROAD_BEVELED_CORNER = block(IndustrialFacilitiesModBlocks.ROAD_BEVELED_CORNER);
    public static final DeferredItem<Item> ROAD_DIAGONAL_TRANSITION = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION);
    public static final DeferredItem<Item> ROAD_CHEVRON = block(IndustrialFacilitiesModBlocks.ROAD_CHEVRON);
    public static final DeferredItem<Item> ROAD_KEEP_CLEAR_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_KEEP_CLEAR_WHITE);
    public static final DeferredItem<Item> ROAD_RESTRICTED_AREA_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_AREA_WHITE);
    public static final DeferredItem<Item> ROAD_AUTHORIZED_PERSONNEL_ONLY = block(IndustrialFacilitiesModBlocks.ROAD_AUTHORIZED_PERSONNEL_ONLY);
    public static final DeferredItem<Item> ROAD_AUTHORIZED_PERSONNEL_ONLY_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_AUTHORIZED_PERSONNEL_ONLY_WHITE);
    public static final DeferredItem<Item> ROAD_LINE_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_LINE_WHITE);
    public static final DeferredItem<Item> ROAD_DASHED_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_DASHED_WHITE);
    public static final DeferredItem<Item> ROAD_DOUBLE_LINE_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_DOUBLE_LINE_WHITE);
    public static final DeferredItem<Item> ROAD_CORNER_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_CORNER_WHITE);
    public static final DeferredItem<Item> ROAD_JUNCTION_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_JUNCTION_WHITE);
    public static final DeferredItem<Item> ROAD_CROSS_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_CROSS_WHITE);
    public static final DeferredItem<Item> ROAD_ARROW_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_ARROW_WHITE);
    public static final DeferredItem<Item> ROAD_HAZARD_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_HAZARD_WHITE);
    public static final DeferredItem<Item> ROAD_DIAGONAL_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_WHITE);
    public static final DeferredItem<Item> ROAD_BEVELED_CORNER_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_BEVELED_CORNER_WHITE);
    public static final DeferredItem<Item> ROAD_DIAGONAL_TRANSITION_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_WHITE);
    public static final DeferredItem<Item> ROAD_CHEVRON_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_CHEVRON_WHITE);
    public static final DeferredItem<Item> ROAD_DIAGONAL_TRANSITION_MIRROR = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_MIRROR);
    public static final DeferredItem<Item> ROAD_DIAGONAL_TRANSITION_MIRROR_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_MIRROR_WHITE);
    /**
     * A standalone tool among the block items. Its name is given as a string literal rather than
     * taken from a block, so it must not match any block path used by block(...) in this class.
     * The order of fields only sets the order in which entries are added to REGISTRY.
     */
    public static final DeferredItem<Item> ROAD_BRUSH = REGISTRY.register("road_brush", RoadBrushItem::new);
    /**
     * Back to block items. Each colour variant here is a separate block holder, so each gets its
     * own item id rather than a shared item with a colour property.
     */
    public static final DeferredItem<Item> ROAD_HAZARD_RED = block(IndustrialFacilitiesModBlocks.ROAD_HAZARD_RED);
    public static final DeferredItem<Item> INDUSTRIAL_BARRIER_YELLOW = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_YELLOW);
    public static final DeferredItem<Item> INDUSTRIAL_BARRIER_WHITE = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_WHITE);
    public static final DeferredItem<Item> INDUSTRIAL_BARRIER_DARK_GRAY = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_DARK_GRAY);
    public static final DeferredItem<Item> INDUSTRIAL_BARRIER_YELLOW_HAZARD = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_YELLOW_HAZARD);
    /**
     * Standalone tool item registered by literal name, like ROAD_BRUSH; its behaviour lives
     * entirely in BarrierPliersItem.
     */
    public static final DeferredItem<Item> BARRIER_PLIERS = REGISTRY.register("barrier_pliers", BarrierPliersItem::new);
    public static final DeferredItem<Item> ROAD_LINE_RED = block(IndustrialFacilitiesModBlocks.ROAD_LINE_RED);
    public static final DeferredItem<Item> ROAD_DASHED_RED = block(IndustrialFacilitiesModBlocks.ROAD_DASHED_RED);
    public static final DeferredItem<Item> ROAD_DOUBLE_LINE_RED = block(IndustrialFacilitiesModBlocks.ROAD_DOUBLE_LINE_RED);
    public static final DeferredItem<Item> ROAD_CORNER_RED = block(IndustrialFacilitiesModBlocks.ROAD_CORNER_RED);
    public static final DeferredItem<Item> ROAD_JUNCTION_RED = block(IndustrialFacilitiesModBlocks.ROAD_JUNCTION_RED);
    public static final DeferredItem<Item> ROAD_CROSS_RED = block(IndustrialFacilitiesModBlocks.ROAD_CROSS_RED);
    public static final DeferredItem<Item> ROAD_ARROW_RED = block(IndustrialFacilitiesModBlocks.ROAD_ARROW_RED);
    public static final DeferredItem<Item> ROAD_DIAGONAL_RED = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_RED);
    public static final DeferredItem<Item> ROAD_BEVELED_CORNER_RED = block(IndustrialFacilitiesModBlocks.ROAD_BEVELED_CORNER_RED);
    public static final DeferredItem<Item> ROAD_DIAGONAL_TRANSITION_RED = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_RED);
    public static final DeferredItem<Item> ROAD_CHEVRON_RED = block(IndustrialFacilitiesModBlocks.ROAD_CHEVRON_RED);
    public static final DeferredItem<Item> ROAD_DIAGONAL_TRANSITION_MIRROR_RED = block(IndustrialFacilitiesModBlocks.ROAD_DIAGONAL_TRANSITION_MIRROR_RED);
    public static final DeferredItem<Item> ROAD_KEEP_CLEAR_RED = block(IndustrialFacilitiesModBlocks.ROAD_KEEP_CLEAR_RED);
    public static final DeferredItem<Item> ROAD_RESTRICTED_AREA_RED = block(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_AREA_RED);
    public static final DeferredItem<Item> ROAD_AUTHORIZED_PERSONNEL_ONLY_RED = block(IndustrialFacilitiesModBlocks.ROAD_AUTHORIZED_PERSONNEL_ONLY_RED);
    /**
     * The three ROAD_RESTRICTED variants are distinct from ROAD_RESTRICTED_AREA above. Their ids
     * come from different block paths, so both families can coexist without a duplicate-name
     * rejection.
     */
    public static final DeferredItem<Item> ROAD_RESTRICTED = block(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED);
    public static final DeferredItem<Item> ROAD_RESTRICTED_WHITE = block(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_WHITE);
    public static final DeferredItem<Item> ROAD_RESTRICTED_RED = block(IndustrialFacilitiesModBlocks.ROAD_RESTRICTED_RED);
    public static final DeferredItem<Item> ROAD_CONCRETE_LIGHT_GRAY = block(IndustrialFacilitiesModBlocks.ROAD_CONCRETE_LIGHT_GRAY);
    /**
     * Each door style registers a frame item and a controller item as two separate block items.
     * Some pairs are not adjacent in this list, but that only changes the order in which entries
     * are added to REGISTRY.
     */
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_DARK_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_DARK_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_DARK_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_DARK_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_RESTRICTED_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RESTRICTED_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_RESTRICTED_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RESTRICTED_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_GLASS_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_GLASS_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_GLASS_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_GLASS_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_RUSTY_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RUSTY_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_RUSTY_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RUSTY_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_SAFE_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_SAFE_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_SAFE_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_SAFE_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_RADIATION_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RADIATION_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_BLAST_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_BLAST_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_MESH_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_MESH_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_IRIS_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_IRIS_FRAME);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_JAW_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_JAW_FRAME);
    /**
     * Uses the two-argument helper so this item gets fireResistant properties: as a dropped item
     * entity it does not burn up in fire or lava. The Properties object is built once here and
     * captured by the helper's supplier.
     */
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_FIRE_FRAME = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FIRE_FRAME, new Item.Properties().fireResistant());
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_RADIATION_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_RADIATION_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_BLAST_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_BLAST_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_MESH_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_MESH_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_IRIS_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_IRIS_CONTROLLER);
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_JAW_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_JAW_CONTROLLER);
    /**
     * Matches the fire frame above. The fire controller also gets fire-resistant properties, while
     * every other controller uses the default properties from the one-argument helper.
     */
    public static final DeferredItem<Item> INDUSTRIAL_DOOR_FIRE_CONTROLLER = block(IndustrialFacilitiesModBlocks.INDUSTRIAL_DOOR_FIRE_CONTROLLER, new Item.Properties().fireResistant());
    public static final DeferredItem<Item> ALARM = block(IndustrialFacilitiesModBlocks.ALARM);
    public static final DeferredItem<Item> LUMINOUS_PANEL = block(IndustrialFacilitiesModBlocks.LUMINOUS_PANEL);
    public static final DeferredItem<Item> LUMINOUS_PANEL_THIN = block(IndustrialFacilitiesModBlocks.LUMINOUS_PANEL_THIN);
    public static final DeferredItem<Item> LUMINOUS_PANEL_SURFACE = block(IndustrialFacilitiesModBlocks.LUMINOUS_PANEL_SURFACE);
    public static final DeferredItem<Item> ENERGY_BARRIER_BASE = block(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_BASE);
    public static final DeferredItem<Item> ENERGY_BARRIER_PILLAR = block(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_PILLAR);
    public static final DeferredItem<Item> TERMINAL_READER = block(IndustrialFacilitiesModBlocks.TERMINAL_READER);
    public static final DeferredItem<Item> TERMINAL_ENCODER = block(IndustrialFacilitiesModBlocks.TERMINAL_ENCODER);
    /**
     * The link card and the badge items below are standalone items with their own classes, each
     * under a literal name. The block items around them do not depend on them.
     */
    public static final DeferredItem<Item> TERMINAL_LINK_CARD = REGISTRY.register("terminal_link_card", TerminalLinkCardItem::new);
    public static final DeferredItem<Item> ACCESS_BADGE_BLANK = REGISTRY.register("access_badge_blank", AccessBadgeBlankItem::new);
    public static final DeferredItem<Item> ACCESS_BADGE_ENCODED = REGISTRY.register("access_badge_encoded", AccessBadgeEncodedItem::new);
    public static final DeferredItem<Item> ACCESS_BADGE_MASTER = REGISTRY.register("access_badge_master", AccessBadgeMasterItem::new);
    public static final DeferredItem<Item> ACCESS_BADGE_LIMITED = REGISTRY.register("access_badge_limited", AccessBadgeLimitedItem::new);
    public static final DeferredItem<Item> BADGE_WALLET = REGISTRY.register("badge_wallet", BadgeWalletItem::new);
    /**
     * Returns to block items for the remaining terminals, cameras, emitters and consoles. Each one
     * is still named after its block's path.
     */
    public static final DeferredItem<Item> TERMINAL_BADGE_BANK = block(IndustrialFacilitiesModBlocks.TERMINAL_BADGE_BANK);
    public static final DeferredItem<Item> SECURITY_CAMERA = block(IndustrialFacilitiesModBlocks.SECURITY_CAMERA);
    public static final DeferredItem<Item> CAMERA_TERMINAL = block(IndustrialFacilitiesModBlocks.CAMERA_TERMINAL);
    public static final DeferredItem<Item> SIGNAL_EMITTER = block(IndustrialFacilitiesModBlocks.SIGNAL_EMITTER);
    /**
     * Standalone tablet item placed between block items; its position affects only the order in
     * which it is added to REGISTRY.
     */
    public static final DeferredItem<Item> NETWORK_TABLET = REGISTRY.register("network_tablet", NetworkTabletItem::new);
    public static final DeferredItem<Item> KEYPASS_READER = block(IndustrialFacilitiesModBlocks.KEYPASS_READER);
    public static final DeferredItem<Item> KEYPASS_MANAGER = block(IndustrialFacilitiesModBlocks.KEYPASS_MANAGER);
    public static final DeferredItem<Item> TERMINAL_BUTTON = block(IndustrialFacilitiesModBlocks.TERMINAL_BUTTON);
    public static final DeferredItem<Item> TERMINAL_LOCKDOWN = block(IndustrialFacilitiesModBlocks.TERMINAL_LOCKDOWN);
    public static final DeferredItem<Item> SUPERVISION_CONSOLE = block(IndustrialFacilitiesModBlocks.SUPERVISION_CONSOLE);
    public static final DeferredItem<Item> SUPERVISION_DISPLAY = block(IndustrialFacilitiesModBlocks.SUPERVISION_DISPLAY);
    /**
     * Comes from the supervision package rather than the item package, but it is registered the
     * same way as the other standalone items: a literal name and a constructor reference called
     * later.
     */
    public static final DeferredItem<Item> PORTABLE_CONSOLE = REGISTRY.register("portable_console", PortableConsoleItem::new);
    public static final DeferredItem<Item> FREQUENCY_ENCODER = block(IndustrialFacilitiesModBlocks.FREQUENCY_ENCODER);

    /**
     * Gives a block default item properties. A new Properties instance is made on each call, so no
     * two block items share or change the same properties object.
     */
    private static DeferredItem<Item> block(DeferredHolder<Block, Block> block) {
        return block(block, new Item.Properties());
    }

    /**
     * getId() works before registration because a DeferredHolder already carries its key, so the
     * item name can be taken from the block path straight away. block.get() sits inside the lambda
     * so it only resolves when the item is actually built. The block registry fills before the
     * item registry, so the block exists by then; calling get() outside the lambda, at class load,
     * would fail because the block is not yet registered.
     */
    private static DeferredItem<Item> block(DeferredHolder<Block, Block> block, Item.Properties properties) {
        return REGISTRY.register(block.getId().getPath(), () -> new BlockItem(block.get(), properties));
    }

    /**
     * Subscribed for the physical client only, so client-only classes such as ItemProperties are
     * never loaded by this handler on a dedicated server.
     */
    @EventBusSubscriber(Dist.CLIENT)
    public static class ItemsClientSideHandler {

        /**
         * Runs once at client setup, after item registration is complete, so EXTINGUISHER.get()
         * below returns the real item instead of failing.
         */
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public static void clientLoad(FMLClientSetupEvent event) {

            // Client setup handlers can run in parallel with other mods' handlers. enqueueWork
            // defers this registration to the main thread, because the ItemProperties map is not
            // meant for concurrent writes. The property is keyed
            // "industrial_facilities:extinguisher_spray_anim". The lambda ignores the level,
            // entity and seed arguments, so the value depends only on the stack: whatever number
            // the procedure returns for it is cast to float. The extinguisher's model overrides
            // can then compare that float against their predicate thresholds to choose a model.
            event.enqueueWork(() ->

                    ItemProperties.register(EXTINGUISHER.get(), ResourceLocation.parse("industrial_facilities:extinguisher_spray_anim"), (itemStackToRender, clientWorld, entity, itemEntityId) ->

                            (float) ExtinguisherPropertyValueProviderProcedure.execute(itemStackToRender)));
        }

    }

}
