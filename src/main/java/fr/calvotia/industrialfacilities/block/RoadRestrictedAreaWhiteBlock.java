package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Variante blanche. */
public class RoadRestrictedAreaWhiteBlock extends RoadTextMarkingBlock { }
