/*
 * On every server tick, sends a link snapshot to each player holding a tablet, and remembers per
 * server which players were sent one and in which dimension. A player who just took up the tablet
 * or changed dimension gets a snapshot at once, and the rest every tenth server tick. A player who
 * stops holding it gets one empty snapshot. Dimension changes, logouts and server stop remove
 * entries so old state is not carried over.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.access.ui.TabletLinksMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Sends link snapshots to players holding a tablet; an empty snapshot once they stop holding it. */
@EventBusSubscriber(modid = "industrial_facilities")
public final class TabletLinksEvents {
    /**
     * Per server, maps each player's UUID to the dimension of the last snapshot sent; weak keys
     * let a discarded server's entry be collected.
     */
    private static final Map<MinecraftServer, Map<UUID, ResourceLocation>> ACTIVE = new WeakHashMap<>();
    private static final TerminalLinks.Snapshot EMPTY = new TerminalLinks.Snapshot(List.of(), false);

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Map<UUID, ResourceLocation> active = ACTIVE.computeIfAbsent(server, key -> new HashMap<>());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ResourceLocation dimension = player.level().dimension().location();
            if (!TerminalLinks.holdingTablet(player)) {
                // The empty snapshot goes out only once, when a tracked player stops holding the
                // tablet.
                if (active.remove(player.getUUID()) != null) {
                    TabletLinksMessages.send(player, EMPTY);
                }
                continue;
            }
            ResourceLocation previous = active.put(player.getUUID(), dimension);
            // A player already tracked in the same dimension is refreshed only when the tick count
            // is a multiple of 10: tick 1234 is skipped and tick 1240 sends.
            if (previous != null && previous.equals(dimension) && server.getTickCount() % 10 != 0) {
                continue;
            }
            TabletLinksMessages.send(player, TerminalLinks.snapshot(player));
        }
    }

    /** Clears the tablet snapshot on dimension change; the next tick sends a fresh one. */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Map<UUID, ResourceLocation> active = ACTIVE.get(player.server);
        // Removing the entry makes the next tick treat the player as new and send a fresh snapshot
        // at once.
        if (active != null && active.remove(player.getUUID()) != null) TabletLinksMessages.send(player, EMPTY);
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Map<UUID, ResourceLocation> active = ACTIVE.get(player.server);
            if (active != null) {
                // No empty snapshot is sent on logout, because the player is leaving.
                active.remove(player.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        ACTIVE.remove(event.getServer());
    }

    private TabletLinksEvents() {
    }
}
