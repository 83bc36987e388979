/*
 * Keypass terminal built with its constructor flag set to true.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.KeypassTerminalBlock;

public class KeypassManagerBlock extends KeypassTerminalBlock {
    public KeypassManagerBlock() {
        super(true);
    }
}
