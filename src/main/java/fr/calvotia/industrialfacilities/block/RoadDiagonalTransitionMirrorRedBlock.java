/*
 * Empty subclass; RoadMarkingBlock supplies all behaviour without any override.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadMarkingBlock;

public class RoadDiagonalTransitionMirrorRedBlock extends RoadMarkingBlock { }
