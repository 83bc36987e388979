package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Bloc routier « Gardez libre » (texte). Cf. {@link RoadTextMarkingBlock}. */
public class RoadKeepClearBlock extends RoadTextMarkingBlock { }
