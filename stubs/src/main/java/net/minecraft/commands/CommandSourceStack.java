// Stand-in for Minecraft's CommandSourceStack, written for this project from the way the mod calls it.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with which permission level. Feedback goes to the CommandSource
 * and is also kept, in order, in a list shared by every stack derived from this one (feedback()).
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private static final SimpleCommandExceptionType NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable private final Entity entity;
    private final boolean silent;
    private final List<Feedback> feedback;

    /** A message sent to the source: success or failure. */
    public record Feedback(Component message, boolean success) {
    }

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, position, level, permissionLevel, textName, displayName, server, entity, false, Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                               Component displayName, MinecraftServer server, @Nullable Entity entity, boolean silent, List<Feedback> feedback) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.feedback = feedback;
    }

    /** The server console: permission level 4 at the level's origin, feedback printed by the server. */
    public static CommandSourceStack console(MinecraftServer server, ServerLevel level) {
        return new CommandSourceStack(server::sendSystemMessage, Vec3.ZERO, level, 4, "Server", Component.literal("Server"), server, null);
    }

    public CommandSourceStack withPermission(int level) { return copy(source, position, this.level, level, entity, silent); }
    public CommandSourceStack withEntity(Entity newEntity) { return copy(source, position, level, permissionLevel, newEntity, silent); }
    public CommandSourceStack withPosition(Vec3 newPosition) { return copy(source, newPosition, level, permissionLevel, entity, silent); }
    public CommandSourceStack withLevel(ServerLevel newLevel) { return copy(source, position, newLevel, permissionLevel, entity, silent); }
    public CommandSourceStack withSource(CommandSource newSource) { return copy(newSource, position, level, permissionLevel, entity, silent); }
    public CommandSourceStack withSuppressedOutput() { return copy(source, position, level, permissionLevel, entity, true); }

    private CommandSourceStack copy(CommandSource s, Vec3 p, ServerLevel l, int perm, @Nullable Entity e, boolean quiet) {
        return new CommandSourceStack(s, p, l, perm, textName, displayName, server, e, quiet, feedback);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    /** NeoForge: the level without the server type. */
    public Level getUnsidedLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    @Nullable public Entity getEntity() { return entity; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    @Nullable public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    /** Kept and sent to the source (the supplier is not called when output is suppressed). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) return;
        Component text = message.get();
        feedback.add(new Feedback(text, true));
        if (source.acceptsSuccess()) source.sendSystemMessage(text);
    }

    /** Kept and sent to the source in red. */
    public void sendFailure(Component message) {
        feedback.add(new Feedback(message, false));
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (silent) return;
        feedback.add(new Feedback(message, true));
        source.sendSystemMessage(message);
    }

    /** Everything sent so far through this stack and the stacks derived from it, in order. */
    public List<Feedback> feedback() { return List.copyOf(feedback); }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
    }
}
