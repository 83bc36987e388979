/*
 * Final ControlTerminalBlock subclass that differs from the button terminal only by passing true.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.ControlTerminalBlock;

/**
 * « Terminal de confinement général » (finale).
 */
public final class TerminalLockdownBlock extends ControlTerminalBlock {
    public TerminalLockdownBlock() {
        super(true);
    }

}
