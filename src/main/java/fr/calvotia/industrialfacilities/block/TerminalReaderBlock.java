package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;

/**
 * « Terminal lecteur à badge » (variante finale des terminaux d'accès).
 *
 * <p>La logique est partagée via
 * {@link fr.calvotia.industrialfacilities.access.AccessTerminalBlock}.
 */
public class TerminalReaderBlock extends AccessTerminalBlock {
    public TerminalReaderBlock() {
        // Single-flag constructor, unlike TerminalBadgeBankBlock, which also passes a second flag,
        // true.
        super(false);
    }

}
