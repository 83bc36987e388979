/*
 * Subclasses AccessBadgeItem without adding anything, as a distinct badge item type.
 */
package fr.calvotia.industrialfacilities.item;

import fr.calvotia.industrialfacilities.access.AccessBadgeItem;

public class AccessBadgeLimitedItem extends AccessBadgeItem {
}
