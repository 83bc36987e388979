package fr.calvotia.industrialfacilities.block;

/**
 * « Émetteur de signal » – IDENTIQUE au {@code signal_emitter}.
 */
public class SignalEmitterBlock extends fr.calvotia.industrialfacilities.security.SignalEmitterBlock { }
