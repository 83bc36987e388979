package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadRotatableMarkingBlock;

/** Bloc routier « Chevron ». Cf. {@link RoadRotatableMarkingBlock}. */
public class RoadChevronBlock extends RoadRotatableMarkingBlock { }
