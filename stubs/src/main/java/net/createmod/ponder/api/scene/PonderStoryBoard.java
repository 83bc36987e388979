package net.createmod.ponder.api.scene;

// Stand-in for Ponder's PonderStoryBoard, written for this project from the way the mod calls it.

/** Writes one scene through its builder. */
@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder scene, SceneBuildingUtil util);
}
