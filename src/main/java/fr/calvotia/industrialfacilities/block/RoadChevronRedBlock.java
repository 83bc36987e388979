package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadRotatableMarkingBlock;

/** Variante rouge. */
public class RoadChevronRedBlock extends RoadRotatableMarkingBlock { }
