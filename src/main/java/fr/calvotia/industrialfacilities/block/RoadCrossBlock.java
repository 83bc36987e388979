/*
 * Empty subclass, so every behaviour comes unchanged from RoadMarkingBlock.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.road.RoadMarkingBlock;

public class RoadCrossBlock extends RoadMarkingBlock { }
