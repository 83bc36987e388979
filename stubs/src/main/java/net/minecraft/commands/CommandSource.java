// Stand-in for Minecraft's CommandSource, written for this project from the way the mod calls it.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who receives a command's feedback (a player, the console...). */
@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);

    /**
     * Both default to true here; Minecraft's CommandSource leaves them abstract.
     */
    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
}
