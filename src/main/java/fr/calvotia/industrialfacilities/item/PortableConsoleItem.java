package fr.calvotia.industrialfacilities.item;

/** Portable supervision console; the shared behaviour lives in the supervision package. */
public final class PortableConsoleItem extends fr.calvotia.industrialfacilities.supervision.PortableConsoleItem {
}
