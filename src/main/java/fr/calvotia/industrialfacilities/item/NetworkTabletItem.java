/*
 * Plain single-stack item with no behaviour of its own; its class alone marks it as a tablet.
 */
package fr.calvotia.industrialfacilities.item;

import net.minecraft.world.item.Item;

/**
 * Holding the tablet in either hand shows the terminal link overlay; callers only test for this
 * class.
 */
public class NetworkTabletItem extends Item {
    public NetworkTabletItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
