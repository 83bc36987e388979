// Stand-in for Brigadier's CommandExceptionType, written for this project from the way the mod calls it.
package com.mojang.brigadier.exceptions;

/** A kind of command error. */
public interface CommandExceptionType {
}
