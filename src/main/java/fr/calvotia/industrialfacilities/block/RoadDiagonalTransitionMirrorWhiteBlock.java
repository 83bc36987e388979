/*
 * Declares no members, so RoadMarkingBlock provides its whole behaviour.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadMarkingBlock;

public class RoadDiagonalTransitionMirrorWhiteBlock extends RoadMarkingBlock { }
