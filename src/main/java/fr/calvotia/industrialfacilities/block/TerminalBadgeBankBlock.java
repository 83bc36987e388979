package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;

/**
 * Terminal « Lecteur à hauteur » (variante des terminaux d'accès).
 *
 * <p>La logique est partagée avec le lecteur de sol via
 * {@link fr.calvotia.industrialfacilities.access.AccessTerminalBlock}.
 */
public class TerminalBadgeBankBlock extends AccessTerminalBlock {
    public TerminalBadgeBankBlock() {
        // Uses the two-flag constructor; TerminalReaderBlock passes only the first flag, also
        // false.
        super(false, true);
    }

}
