package net.createmod.catnip.math;

// Stand-in for Ponder's Pointing, written for this project from the way the mod calls it.

/** Which way an on-screen hint points. */
public enum Pointing { DOWN }
