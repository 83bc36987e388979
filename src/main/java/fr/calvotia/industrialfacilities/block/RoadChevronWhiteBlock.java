package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadRotatableMarkingBlock;

/** Variante blanche. */
public class RoadChevronWhiteBlock extends RoadRotatableMarkingBlock { }
