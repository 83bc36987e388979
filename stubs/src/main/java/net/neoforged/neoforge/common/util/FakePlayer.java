// Stand-in for NeoForge's FakePlayer, written for this project from the way the mod calls it.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client, not in the player list nor in its level. */
public class FakePlayer extends ServerPlayer {
    /**
     * Unlike NeoForge's FakePlayer, this one sets no placeholder connection and overrides none of
     * the player's behaviour, such as ticking, taking damage or receiving chat messages.
     */
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }
}
