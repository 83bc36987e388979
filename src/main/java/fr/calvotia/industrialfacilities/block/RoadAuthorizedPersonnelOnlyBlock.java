package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

/** Bloc routier « Personnel autorisé uniquement » (texte). Cf. {@link RoadTextMarkingBlock}. */
public class RoadAuthorizedPersonnelOnlyBlock extends RoadTextMarkingBlock { }
