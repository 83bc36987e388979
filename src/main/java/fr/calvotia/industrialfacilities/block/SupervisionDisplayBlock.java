package fr.calvotia.industrialfacilities.block;

/**
 * « Supervision » - IDENTIQUE a la « Console de supervision ».
 */
public final class SupervisionDisplayBlock extends fr.calvotia.industrialfacilities.supervision.SupervisionConsoleBlock { }
