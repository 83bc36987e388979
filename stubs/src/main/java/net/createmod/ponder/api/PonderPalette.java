package net.createmod.ponder.api;

// Stand-in for Ponder's PonderPalette, written for this project from the way the mod calls it.

/** The colours of outlines and texts in a scene. */
public enum PonderPalette { GREEN, BLUE, INPUT, OUTPUT }
