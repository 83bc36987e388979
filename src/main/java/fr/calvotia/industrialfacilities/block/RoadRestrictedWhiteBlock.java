package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Variante blanche. */
public class RoadRestrictedWhiteBlock extends RoadTextMarkingBlock { }
