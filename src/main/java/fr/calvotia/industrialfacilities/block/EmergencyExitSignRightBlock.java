package fr.calvotia.industrialfacilities.block;

/** Cf. {@link EmptySignBlock}; only the model differs. */
public class EmergencyExitSignRightBlock extends EmptySignBlock { }
