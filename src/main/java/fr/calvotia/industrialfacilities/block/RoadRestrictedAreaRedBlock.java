package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Variante rouge. */
public class RoadRestrictedAreaRedBlock extends RoadTextMarkingBlock { }
