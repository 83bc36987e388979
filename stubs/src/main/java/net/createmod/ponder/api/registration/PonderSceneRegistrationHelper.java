package net.createmod.ponder.api.registration;

// Stand-in for Ponder's PonderSceneRegistrationHelper, written for this project from the way the mod calls it.

import java.util.List;
import java.util.function.BiConsumer;

import net.createmod.ponder.api.scene.PonderStoryBoard;

/** Binds storyboards to the components (items, blocks) whose scenes they are. */
public final class PonderSceneRegistrationHelper<T> {
    private final BiConsumer<List<T>, NamedStoryBoard> sink;

    public PonderSceneRegistrationHelper(BiConsumer<List<T>, NamedStoryBoard> sink) { this.sink = sink; }

    @SafeVarargs
    public final MultiSceneBuilder forComponents(T... components) { return new MultiSceneBuilder(List.of(components)); }

    /** A storyboard and the schematic its scene starts from. */
    public record NamedStoryBoard(String schematic, PonderStoryBoard storyBoard) {}

    public final class MultiSceneBuilder {
        private final List<T> components;

        MultiSceneBuilder(List<T> components) { this.components = components; }

        public MultiSceneBuilder addStoryBoard(String schematic, PonderStoryBoard storyBoard) {
            sink.accept(components, new NamedStoryBoard(schematic, storyBoard));
            return this;
        }
    }
}
