// Stand-in for Minecraft's RegistryFriendlyByteBuf, written for this project from the way the mod calls it.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A FriendlyByteBuf that also carries the registries of its side. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        // The registries are dropped, while Minecraft keeps them for registryAccess().
        super(source);
    }
}
