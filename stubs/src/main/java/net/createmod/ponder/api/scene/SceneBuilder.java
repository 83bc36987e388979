/*
 * Records each instruction a storyboard issues as one line of text in steps, where Ponder's
 * SceneBuilder would queue instructions that play and draw the scene; nothing here renders
 * anything or changes a world.
 */
package net.createmod.ponder.api.scene;

// Stand-in for Ponder's SceneBuilder, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Keeps a scene's id, title and each step a storyboard asks for, as a line of text. */
public final class SceneBuilder {
    private final List<String> steps = new ArrayList<>();
    private final WorldInstructions world = new WorldInstructions();
    private final OverlayInstructions overlay = new OverlayInstructions();
    private String id = "";
    private String title = "";

    public String id() { return id; }
    public String title() { return title; }
    public List<String> steps() { return steps; }

    private void step(String line) { steps.add(line); }

    private static String at(Vec3 point) { return "(" + point.x + ", " + point.y + ", " + point.z + ")"; }

    public WorldInstructions world() { return world; }
    public OverlayInstructions overlay() { return overlay; }

    public void title(String sceneId, String title) {
        this.id = sceneId;
        this.title = title;
    }

    public void configureBasePlate(int xOffset, int zOffset, int size) { step("base plate " + xOffset + " " + zOffset + " size " + size); }
    public void scaleSceneView(float factor) { step("scale " + factor); }
    public void setSceneOffsetY(float offset) { step("offset y " + offset); }
    public void showBasePlate() { step("show base plate"); }
    public void idle(int ticks) { step("idle " + ticks); }
    public void rotateCameraY(float degrees) { step("rotate camera " + degrees); }
    public void addKeyframe() { step("keyframe"); }
    public void markAsFinished() { step("finished"); }

    public final class WorldInstructions {
        public void showSection(Selection selection, Direction fadeFrom) { step("show " + selection + " from " + fadeFrom); }

        /**
         * The change operator and the particles flag are ignored and only the position is
         * recorded, whereas Ponder applies the operator to the block state at pos when the scene
         * plays.
         */
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> change, boolean particles) {
            step("modify " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
        }
    }

    public final class OverlayInstructions {
        public void showOutline(PonderPalette color, Object slot, Selection selection, int ticks) {
            step("outline " + color + " " + slot + " " + selection + " for " + ticks);
        }

        public InputElementBuilder showControls(Vec3 point, Pointing direction, int ticks) {
            step("controls at " + at(point) + " " + direction + " for " + ticks);
            return new InputElementBuilder();
        }

        public TextElementBuilder showText(int ticks) { return new TextElementBuilder(ticks); }
    }

    public final class InputElementBuilder {
        public InputElementBuilder rightClick() {
            step("right click");
            return this;
        }
    }

    public final class TextElementBuilder {
        private final int ticks;

        TextElementBuilder(int ticks) { this.ticks = ticks; }

        public TextElementBuilder text(String text) {
            step("text for " + ticks + ": " + text);
            return this;
        }

        public TextElementBuilder pointAt(Vec3 point) {
            step("pointing at " + at(point));
            return this;
        }

        public TextElementBuilder attachKeyFrame() {
            step("keyframe");
            return this;
        }
    }
}
