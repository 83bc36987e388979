package fr.calvotia.industrialfacilities.block;

/**
 * « Console de supervision » (finale) – IDENTIQUE au {@code supervision_console}.
 */
public final class SupervisionConsoleBlock extends fr.calvotia.industrialfacilities.supervision.SupervisionConsoleBlock { }
