/*
 * Final ControlTerminalBlock subclass whose only choice is passing false to the parent
 * constructor.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.ControlTerminalBlock;

/**
 * « Terminal bouton » (finale).
 */
public final class TerminalButtonBlock extends ControlTerminalBlock {
    public TerminalButtonBlock() {
        super(false);
    }

}
