/*
 * Decides who may break doors, access terminals and security cameras, keeps protected blocks and
 * shielded entities out of explosions, and provides admin commands to toggle a bypass and to
 * assign an owner to an unowned block. Break and explosion events read the owner UUID from the
 * block entity through placer and compare it with the acting player. The bypass lives only in
 * BYPASS: the bypass command fills it, and the off command or a logout empties it. Owner
 * assignment traces the admin's line of sight, resolves the name to a profile, and writes that
 * profile's id into the matching block entity. For terminals it also checks the partner half and
 * the access registry, then reassembles and registers the terminal.
 */
package fr.calvotia.industrialfacilities.security;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.calvotia.industrialfacilities.access.AccessRegistry;
import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.block.IndustrialDoorPartBlock;
import fr.calvotia.industrialfacilities.block.IndustrialLiftDoorBlock;
import fr.calvotia.industrialfacilities.door.BlastDoorShielding;
import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Owner protection for doors, access terminals and security cameras, plus the admin bypass.
 * Only the block's owner may break it; protected blocks resist explosions. The bypass is kept in
 * memory only and is cleared when the player logs out.
 */
@EventBusSubscriber(modid = "industrial_facilities")
public final class FacilityProtection {

    /** Permission level required for the bypass and owner commands. */
    private static final int ADMIN_LEVEL = 2;

    /**
     * Prefix for translation keys; a suffix is appended to it, so "owner_only" becomes
     * "protection.industrial_facilities.owner_only".
     */
    private static final String MESSAGE = "protection.industrial_facilities.";

    /**
     * Players with the bypass enabled, per server. Keyed weakly by server so a stopped server's
     * entries can be collected with it.
     */
    private static final Map<MinecraftServer, Set<UUID>> BYPASS = new WeakHashMap<>();

    /**
     * Blocks whose breaking is owner-checked and that can receive an assigned owner. Door part
     * blocks and lift doors are not in this list; they only appear in the explosion check.
     */
    private static boolean protectedBlock(Block block) {
        return block instanceof IndustrialDoorBlock
                || block instanceof AccessTerminalBlock
                || block instanceof SecurityCameraBlock;
    }

    /**
     * Returns the stored owner for each of the three entity types. It returns null for any other
     * entity, for a null entity (instanceof is false on null) and for an entity that has no owner
     * set, and callers treat null as unowned.
     */
    private static UUID placer(BlockEntity entity) {
        if (entity instanceof IndustrialDoorEntity door) {
            return door.placedBy;
        }
        if (entity instanceof AccessTerminalEntity terminal) {
            return terminal.creator;
        }
        if (entity instanceof SecurityCameraEntity camera) {
            return camera.creator;
        }
        return null;
    }

    /**
     * Both conditions must hold, so a player who drops below level 2 stops bypassing even while
     * still listed. getOrDefault with an empty set reads the map without adding a server key.
     */
    private static boolean bypassing(ServerPlayer player) {
        return player.hasPermissions(ADMIN_LEVEL)
                && BYPASS.getOrDefault(player.server, Set.of()).contains(player.getUUID());
    }

    /**
     * Returns 1 as the command's success count. The confirmation is sent even when the state did
     * not change.
     */
    private static int setBypass(ServerPlayer player, boolean on) {
        if (on) {
            BYPASS.computeIfAbsent(player.server, server -> new HashSet<>()).add(player.getUUID());
        } else {
            clearBypass(player);
        }
        player.sendSystemMessage(
                Component.translatable(MESSAGE + (on ? "bypass_on" : "bypass_off")));
        return 1;
    }

    /**
     * Deletes the server's set once it is empty, so no empty entry stays keyed to the server.
     */
    private static void clearBypass(ServerPlayer player) {
        Set<UUID> bypassers = BYPASS.get(player.server);
        if (bypassers == null) {
            return;
        }
        bypassers.remove(player.getUUID());
        if (bypassers.isEmpty()) {
            BYPASS.remove(player.server);
        }
    }

    /** Online players first, then the profile cache. */
    private static GameProfile resolvePlayer(MinecraftServer server, String name) {
        // Rejects anything outside 1 to 16 letters, digits or underscores before any lookup. For
        // example, "Steve-1" yields null and is reported as an unknown player.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            return null;
        }
        // An online player wins over the cache, so the live profile is used whenever one exists.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            return online.getGameProfile();
        }
        GameProfileCache profiles = server.getProfileCache();
        // A missing profile cache is treated like an unknown name.
        if (profiles == null) {
            return null;
        }
        // Profiles without an id are dropped. On an offline server the cached profile must also
        // have a file named after its UUID plus ".dat" in the world's player data directory.
        return profiles.get(name)
                .filter(profile -> profile.getId() != null)
                // Without authentication, a cached profile only counts if the player has saved
                // data in this world.
                .filter(profile -> server.usesAuthentication()
                        || Files.isRegularFile(server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                                .resolve(profile.getId() + ".dat")))
                .orElse(null);
    }

    /** Assigns an owner to the unowned protected block the admin is looking at. */
    private static int assignOwner(CommandSourceStack source, String name)
            throws CommandSyntaxException {
        // Throws a CommandSyntaxException for a non-player source such as the console, which fails
        // the command.
        ServerPlayer admin = source.getPlayerOrException();
        ServerLevel level = admin.serverLevel();
        if (!admin.isAlive()) {
            return assignmentFailure(source, "owner_target");
        }
        // The ray runs from the eyes along the view direction, as far as the player's block
        // interaction range. It hits outline shapes and ignores fluids, so water in front of the
        // block does not stop it.
        Vec3 eye = admin.getEyePosition();
        Vec3 end = eye.add(admin.calculateViewVector(admin.getXRot(), admin.getYRot())
                .scale(admin.blockInteractionRange()));
        BlockHitResult gaze = level.clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, admin));
        // A miss, or a position that TerminalLinks.loaded rejects, is reported as a bad target.
        if (gaze.getType() != HitResult.Type.BLOCK
                || !TerminalLinks.loaded(level, gaze.getBlockPos())) {
            return assignmentFailure(source, "owner_target");
        }
        BlockPos pos = gaze.getBlockPos();
        BlockState hit = level.getBlockState(pos);
        BlockEntity entity = level.getBlockEntity(pos);
        // The target must be a protected block with a live block entity; a removed entity counts
        // as no target.
        if (!protectedBlock(hit.getBlock()) || entity == null || entity.isRemoved()) {
            return assignmentFailure(source, "owner_target");
        }
        // An existing owner is never overwritten; it is reported as owner_exists.
        if (placer(entity) != null) {
            return assignmentFailure(source, "owner_exists");
        }
        // The name is resolved only after the target is valid, so owner_unknown is reported only
        // for a usable block.
        GameProfile resolved = resolvePlayer(level.getServer(), name);
        if (resolved == null) {
            return assignmentFailure(source, "owner_unknown", name);
        }
        UUID owner = resolved.getId();
        // Doors are only marked dirty for saving; cameras call sync, and terminals take the longer
        // path below.
        if (entity instanceof IndustrialDoorEntity door) {
            door.placedBy = owner;
            door.setChanged();
        } else if (entity instanceof SecurityCameraEntity camera) {
            camera.creator = owner;
            camera.sync();
        } else {
            // Covers a protected block whose entity is not one of the three known entity types.
            if (!(entity instanceof AccessTerminalEntity terminal)) {
                return assignmentFailure(source, "owner_target");
            }
            // For an assembled terminal the other half is the block below the upper half, or above
            // the lower half. An owner already set on that half must equal the new owner.
            AccessTerminalEntity root = AccessTerminalEntity.resolve(level, pos);
            if (root != null) {
                BlockPos partPos = hit.getValue(AccessTerminalBlock.HALF)
                        == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
                UUID partnerOwner = placer(level.getBlockEntity(partPos));
                // Both halves of an assembled terminal must share one owner.
                if (partnerOwner != null && !partnerOwner.equals(owner)) {
                    return assignmentFailure(source, "owner_conflict");
                }
            }
            AccessRegistry registry = AccessRegistry.get(level.getServer());
            // The registry entry is looked up on the root of an assembled terminal, or on this
            // terminal when none resolves. A terminal without an id has no entry to check.
            AccessTerminalEntity codeHolder = root != null ? root : terminal;
            AccessRegistry.Entry existing = codeHolder.terminalId == null
                    ? null : registry.find(codeHolder.terminalId);
            // An existing registration is only accepted if it already matches this owner,
            // position and dimension.
            boolean rebind = existing != null
                    && existing.owner.equals(owner)
                    && existing.position.equals(codeHolder.getBlockPos())
                    && existing.dimension.equals(level.dimension().location().toString());
            // An entry that differs in owner, position or dimension blocks the assignment. For
            // example, an entry registered in another dimension gives owner_conflict even when the
            // owner matches.
            if (existing != null && !rebind) {
                return assignmentFailure(source, "owner_conflict");
            }
            // The owner is written before assembly, so tryAssemble sees it; trying both pos and
            // pos.below() lets this block act as either half.
            terminal.creator = owner;
            terminal.sync();
            AccessTerminalBlock.tryAssemble(level, pos);
            AccessTerminalBlock.tryAssemble(level, pos.below());
            // Resolved again after assembly, so only a terminal that is now assembled is
            // registered.
            AccessTerminalEntity assembled = AccessTerminalEntity.resolve(level, pos);
            // Encoders and banks are not registered.
            if (assembled != null && !assembled.encoder && !assembled.bank) {
                registry.put(assembled);
            }
        }
        // Passing false keeps the success message from being broadcast to other operators.
        source.sendSuccess(() -> Component.translatable(MESSAGE + "owner_assigned",
                hit.getBlock().getName(), resolved.getName(), pos.toShortString()), false);
        return 1;
    }

    /**
     * Returns 0, so the command counts as failed.
     */
    private static int assignmentFailure(CommandSourceStack source, String key, Object... args) {
        source.sendFailure(Component.translatable(MESSAGE + key, args));
        return 0;
    }

    private FacilityProtection() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds /industrialfacilities bypass on|off and /industrialfacilities owner <player>,
        // each branch needing level 2. Suggestions list online names only, though cached offline
        // names also resolve.
        event.getDispatcher().register(Commands.literal("industrialfacilities")
                .then(Commands.literal("bypass").requires(s -> s.hasPermission(ADMIN_LEVEL))
                        .then(Commands.literal("on").executes(context -> {
                            return setBypass(context.getSource().getPlayerOrException(), true);
                        }))
                        .then(Commands.literal("off").executes(context -> {
                            return setBypass(context.getSource().getPlayerOrException(), false);
                        })))
                .then(Commands.literal("owner").requires(s -> s.hasPermission(ADMIN_LEVEL))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        context.getSource().getOnlinePlayerNames(), builder))
                                .executes(c -> assignOwner(c.getSource(),
                                        StringArgumentType.getString(c, "player"))))));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the bypass on logout, so it never carries over to a later session.
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBypass(player);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Only server-side breaks by a ServerPlayer of a protected block are checked, and
        // bypassing players skip the check.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)
                || !protectedBlock(event.getState().getBlock())
                || bypassing(player)) {
            return;
        }
        UUID owner = placer(level.getBlockEntity(event.getPos()));
        // getUUID().equals(null) is false, so an unowned block cannot be broken without the
        // bypass; it shows the "unowned" message instead.
        if (player.getUUID().equals(owner)) {
            return;
        }
        // Cancelling keeps the block in place; the true flag shows the message on the action bar.
        event.setCanceled(true);
        player.displayClientMessage(Component.translatable(MESSAGE
                + (owner == null ? "unowned" : "owner_only")), true);
    }

    @SubscribeEvent
    public static void detonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // hasChunkAt first so the check never reads blocks in unloaded chunks.
        event.getAffectedBlocks().removeIf(pos ->
                level.hasChunkAt(pos) && resistsExplosion(level, pos));
        // Entities shielded by a blast door are left out of the explosion.
        event.getAffectedEntities()
                .removeIf(entity -> BlastDoorShielding.protects(level, event.getExplosion(), entity));
    }

    /** Whether the block at the position is kept out of an explosion. */
    private static boolean resistsExplosion(ServerLevel level, BlockPos pos) {
        // Door blocks resist only in reinforced styles, and part blocks defer to their
        // controller's style. A part with no controller does not resist. Lift doors, terminals and
        // cameras always resist.
        Block block = level.getBlockState(pos).getBlock();
        // Only reinforced door styles resist.
        if (block instanceof IndustrialDoorBlock door) {
            return door.style.reinforced();
        }
        if (block instanceof IndustrialDoorPartBlock) {
            IndustrialDoorEntity controller = IndustrialDoorPartBlock.controller(level, pos);
            return controller != null && controller.style().reinforced();
        }
        return block instanceof IndustrialLiftDoorBlock
                || block instanceof AccessTerminalBlock
                || block instanceof SecurityCameraBlock;
    }
}
