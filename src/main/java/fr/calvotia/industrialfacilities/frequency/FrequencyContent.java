/*
 * Registers the frequency menu type, adds the chip's tooltip lines, opens a device's frequency
 * menu when the chip is used on it, and wires up every frequency packet. The server-bound handlers
 * only act when the sender's open menu matches the packet. Client-bound packets go either to the
 * open AccessMenu or to the namesReceiver hook. namesReceiver and displayNames start as stubs that
 * do nothing, and client setup in FrequencyClientNames swaps them for its receive and lookup
 * methods. MENU stays null until the MENU registry event runs register.
 */
package fr.calvotia.industrialfacilities.frequency;

import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Wireless frequency content: the chip, its menu, tooltips and network packets.
 *
 * <p>{@link #displayNames} lets whoever knows a frequency's live name answer for it;
 * without one the card displays its own saved name.
 */
@EventBusSubscriber(modid = "industrial_facilities")
public final class FrequencyContent {
    /**
     * Prefix for translation keys; keys such as "public_chip" or "configure_hint" are appended to
     * it.
     */
    public static final String UI = "gui.industrial_facilities.frequency.";

    /** The chip item. Tooltips describe it. */
    public static final DeferredItem<Item> CHIP = IndustrialFacilitiesModItems.TERMINAL_LINK_CARD;
    /** The menu type. Registered in {@link #register} under the "frequency" id. */
    public static MenuType<fr.calvotia.industrialfacilities.frequency.FrequencyMenu> MENU;

    /** The client registers a receiver over this stub. {@code reset} starts the stored copy over. */
    static Consumer<Names> namesReceiver = packet -> {
    };

    /**
     * A live name for a frequency, if one is known; the client replaces this stub once set up.
     */
    static Function<FrequencyChip, Optional<String>> displayNames = chip -> Optional.empty();

    /** The name to draw on a card: whatever {@link #displayNames} has for it, else the saved one. */
    public static String displayName(ItemStack stack, FrequencyChip chip) {
        // Any value from displayNames wins, even an empty one. On a synced client, lookup returns
        // an empty string for an unnamed frequency the player may see, so the card shows blank
        // rather than its saved name. The saved name is used only when the hook answers
        // Optional.empty(): before sync, when the player is not permitted, or when the stub is
        // still in place.
        return displayNames.apply(chip).orElseGet(() -> FrequencyChip.savedName(stack));
    }

    /**
     * Every packet type and the menu are registered under this namespace.
     */
    public static ResourceLocation id(String value) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", value);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.MENU, helper -> {
            // MENU is assigned inside the registry callback, so it is null until this event fires.
            MENU = IMenuTypeExtension.create(FrequencyMenu::new);
            helper.register(FrequencyContent.id("frequency"), MENU);
        });
    }

    public static void tooltip(ItemStack stack, List<Component> lines) {
        // read returns null for other items and for numbers outside 1..MAX_NUMBER, so those stacks
        // get only the blank hint.
        FrequencyChip chip = FrequencyChip.read(stack);
        if (chip != null) {
            // For example, number 42 with no issuer adds the "public_chip" line with 42, then the
            // mode label, then the "configure_hint" line.
            lines.add(Component.translatable(UI + (chip.issuer() == null ? "public_chip" : "private_chip"),
                    chip.number()));
            lines.add(FrequencyChip.mode(stack).label());
        }
        lines.add(Component.translatable(UI + (chip == null ? "blank_hint" : "configure_hint")));
    }

    /**
     * A main-hand right-click with the chip on a frequency device opens that device's
     * frequency menu and cancels the click.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // The cheap hand and item checks run first, so most clicks leave before any block lookup.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().is(CHIP.get())) return;
        // On the logical client the event returns here uncanceled, so only the server opens the
        // menu.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockPos pos = event.getPos();
        FrequencyEndpoint device = FrequencyEndpoint.resolve(player.serverLevel(), pos);
        // Blocks that do not resolve to a frequency device keep their normal right-click
        // behaviour.
        if (device == null) return;
        FrequencyMenu.openDevice(player, device, pos);
        event.setCanceled(true);
        // This path only runs for a ServerPlayer, so the level is server-side and sidedSuccess
        // gives CONSUME. Cancelling stops the block's and the item's own use.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Both sides register under this version string, so every codec below belongs to it.
        PayloadRegistrar registrar = event.registrar("frequency_v7");
        // Each handler defers to the main thread through enqueueWork. The server-bound handlers
        // also require that the sender's open menu is an AccessMenu with the packet's containerId,
        // so a packet aimed at a menu the player has since closed does nothing.
        registrar.playToServer(EditCatalogue.TYPE, EditCatalogue.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof AccessMenu menu
                    && menu.containerId == packet.menu) {
                menu.editCatalogue(player, packet);
            }
        }));
        // The window goes to whichever AccessMenu is open; its menu id is not compared here.
        registrar.playToClient(CatalogWindow.TYPE, CatalogWindow.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player().containerMenu instanceof AccessMenu menu) menu.receiveCatalogue(packet);
        }));
        registrar.playToServer(BrowseCatalogue.TYPE, BrowseCatalogue.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof AccessMenu menu
                    && menu.containerId == packet.menu) {
                menu.browseCatalogue(player, packet.offset);
            }
        }));
        // On a dedicated server namesReceiver is still the empty stub, so this only has an effect
        // on a set-up client.
        registrar.playToClient(Names.TYPE, Names.CODEC, (packet, context) ->
                context.enqueueWork(() -> namesReceiver.accept(packet)));
        registrar.playToServer(OpenSlots.TYPE, OpenSlots.CODEC, (packet, context) -> context.enqueueWork(() -> {
            // A squared distance of 64.0 means at most 8 blocks from the block's center. Dead and
            // spectating players are refused as well.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()
                    || player.isSpectator()
                    || player.distanceToSqr(packet.pos.getCenter()) > 64.0D) return;
            // The player must actually be looking at the requested block.
            HitResult hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
            // A miss, or a hit on any other block, ends the request without opening anything.
            if (!(hitResult instanceof BlockHitResult hit)
                    || hit.getType() != HitResult.Type.BLOCK
                    || !hit.getBlockPos().equals(packet.pos)) return;
            // resolve gives null for blocks that are not frequency devices, and nothing opens
            // then.
            FrequencyEndpoint device = FrequencyEndpoint.resolve(player.serverLevel(), packet.pos);
            if (device != null) FrequencyMenu.openDevice(player, device, packet.pos);
        }));
        registrar.playToServer(Encode.TYPE, Encode.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof AccessMenu menu
                    && menu.containerId == packet.menu) {
                menu.encodeFrequency(player, packet);
            }
        }));
    }

    private FrequencyContent() {
    }

    /** An encode request from a menu: operation, frequency, name and mode together. */
    public record Encode(int menu, int operation, int frequency, String name, int mode) implements CustomPacketPayload {
        static final Type<Encode> TYPE = new Type<>(id("encode_frequency"));
        /**
         * The reader must take fields in exactly this write order. operation is read back unsigned
         * (0..255). mode is read signed, so the -1 sentinel survives the trip.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Encode> CODEC = StreamCodec.of((buf, data) -> {
            buf.writeVarInt(data.menu);
            buf.writeByte(data.operation);
            buf.writeVarInt(data.frequency);
            buf.writeUtf(data.name, FrequencyNames.MAX_LENGTH);
            // -1 when no mode was given.
            buf.writeByte(data.mode);
        }, buf -> new Encode(buf.readVarInt(), buf.readUnsignedByte(), buf.readVarInt(), buf.readUtf(FrequencyNames.MAX_LENGTH),
                buf.readByte()));

        public Encode(int menu, int operation, int frequency, String name) {
            // Leaves mode at -1, meaning no mode was given.
            this(menu, operation, frequency, name, -1);
        }

        public Encode(int menu, int operation, int frequency) {
            // Sends an empty name and no mode.
            this(menu, operation, frequency, "");
        }

        @Override
        public Type<Encode> type() {
            return TYPE;
        }
    }

    /** Asks the server to open the frequency menu of the block the player is looking at. */
    public record OpenSlots(BlockPos pos) implements CustomPacketPayload {
        /**
         * Only the position travels; the server checks reach and line of sight itself.
         */
        static final Type<OpenSlots> TYPE = new Type<>(id("open_frequency_slots"));
        static final StreamCodec<RegistryFriendlyByteBuf, OpenSlots> CODEC = StreamCodec.of(
                (buf, message) -> buf.writeBlockPos(message.pos),
                buf -> new OpenSlots(buf.readBlockPos()));

        @Override
        public Type<OpenSlots> type() {
            return TYPE;
        }
    }

    /**
     * One slice of the server's frequency names. {@code reset} marks the first slice of a
     * fresh copy, so the client drops what it had before.
     */
    record Names(boolean reset, List<FrequencyNames.Entry> entries) implements CustomPacketPayload {
        /** Decoding refuses longer lists. */
        static final int MAX_ENTRIES = 128;
        static final Type<Names> TYPE = new Type<>(id("frequency_names"));
        /**
         * The issuer is written as nullable, so public frequencies decode with a null issuer. They
         * then equal chips built from stacks by record equality, which lets them act as map keys
         * on the client.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Names> CODEC = StreamCodec.of((buf, packet) -> {
            buf.writeBoolean(packet.reset);
            buf.writeVarInt(packet.entries.size());
            for (FrequencyNames.Entry entry : packet.entries) {
                buf.writeVarInt(entry.frequency().number());
                buf.writeNullable(entry.frequency().issuer(), (out, issuer) -> out.writeUUID(issuer));
                buf.writeUtf(entry.name(), FrequencyNames.MAX_LENGTH);
            }
        }, buf -> {
            boolean reset = buf.readBoolean();
            int count = buf.readVarInt();
            // The count is checked before the list is allocated, so a forged size cannot force a
            // huge allocation.
            if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("Invalid frequency name list");
            List<FrequencyNames.Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                FrequencyChip frequency = new FrequencyChip(buf.readVarInt(),
                        buf.readNullable(in -> in.readUUID()));
                entries.add(new FrequencyNames.Entry(frequency, buf.readUtf(FrequencyNames.MAX_LENGTH)));
            }
            // List.copyOf makes the decoded list unmodifiable.
            return new Names(reset, List.copyOf(entries));
        });

        @Override
        public Type<Names> type() {
            return TYPE;
        }
    }

    /** One row of the catalogue browser: the number, whether it is private, and its name. */
    public record CatalogEntry(int number, boolean privateFrequency, String name) {
    }

    /** Asks for another window onto the catalogue, starting at {@code offset}. */
    public record BrowseCatalogue(int menu, int offset) implements CustomPacketPayload {
        static final Type<BrowseCatalogue> TYPE = new Type<>(id("browse_frequency_catalogue"));
        /**
         * Only the menu id and a starting offset travel; the server builds the window.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, BrowseCatalogue> CODEC = StreamCodec.of((buf, packet) -> {
            buf.writeVarInt(packet.menu);
            buf.writeVarInt(packet.offset);
        }, buf -> new BrowseCatalogue(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<BrowseCatalogue> type() {
            return TYPE;
        }
    }

    /** Edits a catalogue entry: renames it or removes it. */
    public record EditCatalogue(int menu, int number, boolean privateFrequency, boolean remove, String name) implements CustomPacketPayload {
        static final Type<EditCatalogue> TYPE = new Type<>(id("edit_frequency_catalogue"));
        /**
         * With remove set, the name is still written, with the same length limit as a rename.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, EditCatalogue> CODEC = StreamCodec.of((buf, packet) -> {
            buf.writeVarInt(packet.menu);
            buf.writeVarInt(packet.number);
            buf.writeBoolean(packet.privateFrequency);
            buf.writeBoolean(packet.remove);
            buf.writeUtf(packet.name, FrequencyNames.MAX_LENGTH);
        }, buf -> new EditCatalogue(buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(FrequencyNames.MAX_LENGTH)));

        @Override
        public Type<EditCatalogue> type() {
            return TYPE;
        }
    }

    /**
     * A run of entries starting at {@code first} out of {@code total}.
     */
    public record CatalogWindow(int menu, int first, int total, List<CatalogEntry> entries) implements CustomPacketPayload {
        /** Decoding refuses anything larger. */
        static final int MAX_ENTRIES = 64;
        static final Type<CatalogWindow> TYPE = new Type<>(id("frequency_catalogue"));
        static final StreamCodec<RegistryFriendlyByteBuf, CatalogWindow> CODEC = StreamCodec.of((buf, packet) -> {
            buf.writeVarInt(packet.menu);
            buf.writeVarInt(packet.first);
            buf.writeVarInt(packet.total);
            buf.writeVarInt(packet.entries.size());
            for (CatalogEntry entry : packet.entries) {
                buf.writeVarInt(entry.number);
                buf.writeBoolean(entry.privateFrequency);
                buf.writeUtf(entry.name, FrequencyNames.MAX_LENGTH);
            }
        }, buf -> {
            int menu = buf.readVarInt();
            int first = buf.readVarInt();
            int total = buf.readVarInt();
            int count = buf.readVarInt();
            // The window must fit inside the total. For example, first 60, total 100 and count 50
            // is refused because 50 > 100 - 60. A negative first or count is refused too.
            if (first < 0 || first > total || count < 0 || count > MAX_ENTRIES || count > total - first) {
                throw new DecoderException("Invalid frequency catalogue window");
            }
            List<CatalogEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new CatalogEntry(buf.readVarInt(), buf.readBoolean(), buf.readUtf(FrequencyNames.MAX_LENGTH)));
            }
            return new CatalogWindow(menu, first, total, List.copyOf(entries));
        });

        @Override
        public Type<CatalogWindow> type() {
            return TYPE;
        }

        /** Null when {@code index} lies outside this window. */
        public CatalogEntry entryAt(int index) {
            // Indices are absolute. With first 10 and five entries, index 12 gives entries.get(2),
            // and index 15 or 9 gives null.
            return index >= first && index - first < entries.size() ? entries.get(index - first) : null;
        }

        /** Whether this window answers a request for rows at {@code offset}. */
        public boolean covers(int offset, int visibleRows) {
            // Widening to long keeps offset plus visibleRows from overflowing. Rows past total
            // need not be present. For example, first 0, total 3, three entries, offset 0 and 8
            // visible rows gives min(8, 3) = 3 <= 3, so the window is covered.
            return offset >= first && Math.min(offset + (long) visibleRows, total) <= first + entries.size();
        }
    }
}
