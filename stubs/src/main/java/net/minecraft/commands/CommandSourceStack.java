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
 * and is also kept, in order, so it can be read back (feedback()).
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    @Nullable private final Entity entity;
    private final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<>());

    /** A message sent to the source: success or failure. */
    public record Feedback(Component message, boolean success) {
    }

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    /** The server console: permission level 4 at the level's origin, feedback printed by the server. */
    public static CommandSourceStack console(MinecraftServer server, ServerLevel level) {
        // Sits at Vec3.ZERO, while Minecraft's server command source sits at the level's shared
        // spawn position.
        return new CommandSourceStack(server::sendSystemMessage, Vec3.ZERO, level, 4, "Server", server, null);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Vec3 getPosition() { return position; }
    /** NeoForge: the level without the server type. */
    public Level getUnsidedLevel() { return level; }
    @Nullable public Entity getEntity() { return entity; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    /** Kept and sent to the source. Broadcasting to other operators is not done. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // The supplier is always called, even when the source refuses success messages; Minecraft
        // calls it only when the message is actually sent, and also skips silent sources, which
        // this stub has no flag for.
        Component text = message.get();
        feedback.add(new Feedback(text, true));
        if (source.acceptsSuccess()) source.sendSystemMessage(text);
    }

    /** Kept and sent to the source in red. */
    public void sendFailure(Component message) {
        feedback.add(new Feedback(message, false));
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    @Override public String toString() { return "CommandSourceStack[" + textName + "]"; }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
    }
}
