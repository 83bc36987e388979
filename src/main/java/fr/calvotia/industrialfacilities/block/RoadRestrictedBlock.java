package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Bloc routier « Accès restreint » (texte). Cf. {@link RoadTextMarkingBlock}. */
public class RoadRestrictedBlock extends RoadTextMarkingBlock { }
