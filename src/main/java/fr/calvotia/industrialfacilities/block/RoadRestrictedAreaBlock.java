package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Bloc routier « Zone réglementée » (texte). Cf. {@link RoadTextMarkingBlock}. */
public class RoadRestrictedAreaBlock extends RoadTextMarkingBlock { }
