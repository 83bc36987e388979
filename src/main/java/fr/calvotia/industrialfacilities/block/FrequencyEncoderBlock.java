/*
 * Adds no behaviour of its own: it calls TerminalEncoderBlock's constructor and inherits all of
 * its chip and badge handling.
 */
package fr.calvotia.industrialfacilities.block;

/**
 * « Encodeur de fréquence » – même terminal que {@code terminal_encoder} (badges et puces), sous
 * son propre identifiant : deux blocs ne s'assemblent qu'avec un bloc identique.
 */
public class FrequencyEncoderBlock extends TerminalEncoderBlock {
    public FrequencyEncoderBlock() {
        super();
    }
}
