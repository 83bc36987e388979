/*
 * Keypass terminal built with its constructor flag set to false.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.KeypassTerminalBlock;

public class KeypassReaderBlock extends KeypassTerminalBlock {
    public KeypassReaderBlock() {
        super(false);
    }
}
