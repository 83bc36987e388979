// Stand-in for Brigadier's Message, written for this project from the way the mod calls it.
package com.mojang.brigadier;

/** A message of a command error or suggestion tooltip. */
public interface Message {
    String getString();
}
