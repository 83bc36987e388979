/*
 * Registers Ponder storyboards that teach how to build the two multiblock stations, the arc
 * furnace and the road mixer, from one shared script. register adds this plugin to the Ponder
 * index. registerScenes ties each storyboard to the controller, casing, hatch and FE-input items.
 * assemble then plays the build step by step, choosing text, zoom and camera by whether the
 * station is ARC. The scene positions are fixed grid cells that follow the layout Shell.inspect
 * checks, with the controller at the front centre of a 3 × 3 footprint.
 */
package fr.calvotia.industrialfacilities.production;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

final class ProductionPonderScenes implements PonderPlugin {
    /**
     * Number of ticks each caption stays on screen. caption waits 8 ticks longer than this, so one
     * text fades before the next one appears.
     */
    private static final int CAPTION = 80;
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 1);
    private static final BlockPos INPUT = CONTROLLER.west();
    private static final BlockPos OUTPUT = CONTROLLER.east();
    /**
     * Two blocks south of the controller, at (2, 1, 3). This is the centre of the back edge, where
     * the first FE input goes.
     */
    private static final BlockPos ENERGY = CONTROLLER.south(2);

    static void register() {
        PonderIndex.addPlugin(new ProductionPonderScenes());
    }

    @Override
    public String getModId() {
        return "industrial_facilities";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        registerShell(helper, Station.ARC, "arc_furnace");
        registerShell(helper, Station.MIXER, "road_mixer");
    }

    private static void registerShell(PonderSceneRegistrationHelper<ResourceLocation> helper,
            Station station, String name) {
        // Any of these four items opens the storyboard, and name serves as both the storyboard key
        // and the title key.
        helper.forComponents(
                        ProductionContent.id(station.id), ProductionContent.id("steel_machine_casing"),
                        ProductionContent.id("machine_hatch"), ProductionContent.id("machine_energy_input"))
                .addStoryBoard(name, (scene, util) -> assemble(scene, util, station, name));
    }

    private static void assemble(
            SceneBuilder scene, SceneBuildingUtil util, Station station, String name) {
        boolean furnace = station == Station.ARC;
        int height = station.height;
        var select = util.select();
        var world = scene.world();
        scene.title(name, furnace ? "Building the electric arc furnace" : "Building the road mixer");
        // A 5 × 5 plate from (0, 0), so the 3 × 3 machine at x and z 1 to 3 sits in its middle.
        scene.configureBasePlate(0, 0, 5);
        // The seven-high furnace needs a smaller zoom and a lower offset than the three-high mixer
        // to fit in view.
        scene.scaleSceneView(furnace ? 0.72f : 0.95f);
        if (furnace) scene.setSceneOffsetY(-1.4f);
        scene.showBasePlate();
        scene.idle(10);

        world.showSection(select.position(CONTROLLER), Direction.DOWN);
        caption(
                scene,
                util,
                CONTROLLER,
                "Place the controller in the middle of the front edge, facing out.");
        world.showSection(select.position(INPUT), Direction.DOWN);
        world.showSection(select.position(OUTPUT), Direction.DOWN);
        // The output hatch starts set to input, so the right-click below can show it flipping.
        world.modifyBlock(OUTPUT, state -> state.setValue(MachineBlock.OUTPUT, false), false);
        scene.overlay().showOutline(PonderPalette.INPUT, "input", select.position(INPUT), CAPTION);
        caption(
                scene,
                util,
                INPUT,
                "Place one hatch at each front corner. Leave one set to input.");
        // The click hint lasts CAPTION - 44 = 36 ticks, long enough to cover the flip that happens
        // 18 ticks in.
        scene.overlay()
                .showControls(util.vector().topOf(OUTPUT), Pointing.DOWN, CAPTION - 44)
                .rightClick();
        scene.overlay()
                .showOutline(PonderPalette.OUTPUT, "output", select.position(OUTPUT), CAPTION);
        scene.addKeyframe();
        scene.overlay()
                .showText(CAPTION)
                .text("Right-click the other hatch to switch it to output.")
                .pointAt(util.vector().centerOf(OUTPUT));
        // 18 + (CAPTION - 10) = 88 ticks, the same pause caption uses, so this step keeps the same
        // pace as the others.
        scene.idle(18);
        world.modifyBlock(OUTPUT, state -> state.setValue(MachineBlock.OUTPUT, true), false);
        scene.idle(CAPTION - 10);

        // Turns the camera to the back so the rear rows and the FE input face the viewer. The
        // camera turns back before the roof caption.
        scene.rotateCameraY(180);
        // Back two rows of the floor, x 1 to 3 and z 2 to 3, without the FE input. The FE input
        // drops in on its own 25 ticks later.
        world.showSection(
                select.fromTo(1, 1, 2, 3, 1, 3).substract(select.position(ENERGY)), Direction.DOWN);
        scene.idle(25);
        world.showSection(select.position(ENERGY), Direction.DOWN);
        caption(
                scene,
                util,
                ENERGY,
                "Fill the 3 \u00d7 3 base. Put an FE input in the centre of the back edge.");
        world.showSection(select.layer(2), Direction.DOWN);
        scene.idle(10);
        scene.overlay()
                .showOutline(PonderPalette.GREEN, "air", select.position(2, 2, 2), CAPTION);
        caption(
                scene,
                util,
                new BlockPos(2, 2, 2),
                furnace
                        ? "Build five rings of steel casing. Leave the middle of every ring empty."
                        : "Build one ring of eight steel casings. Leave the middle empty.");

        // Middle layers from 3 up to height - 1. The furnace gets four of them (3 to 6). The mixer
        // gets none, because its only middle layer, 2, is already shown.
        for (int y = 3; y < height; y++) {
            world.showSection(select.layer(y), Direction.DOWN);
            scene.idle(8);
        }
        // The furnace outlines the whole rear wall, x 1 to 3, and the mixer only the x = 2 column,
        // matching where Shell.inspect accepts FE inputs for each.
        scene.overlay()
                .showOutline(
                        PonderPalette.BLUE,
                        "energy_column",
                        select.fromTo(furnace ? 1 : 2, 1, 3, furnace ? 3 : 2, height - 1, 3),
                        CAPTION);
        caption(
                scene,
                util,
                ENERGY,
                furnace
                        ? "Place one or more FE inputs anywhere on the rear wall. They feed the same furnace."
                        : "At least one FE input is required. Any casing on the rear centre column can hold one.");

        world.showSection(select.layer(height), Direction.DOWN);
        scene.rotateCameraY(-180);
        scene.idle(25);
        // The furnace's 3 × 3 × 7 = 63 cells, less the controller, two hatches, one FE input and
        // five empty core cells, leave 54 casings. The mixer's 27 cells, less those four parts and
        // one core cell, leave 22.
        caption(
                scene,
                util,
                new BlockPos(2, height, 2),
                furnace
                        ? "Close the roof. This 3 \u00d7 3 \u00d7 7 furnace uses 54 casings with one FE input."
                        : "Close the roof. This 3 \u00d7 3 \u00d7 3 mixer uses 22 casings with one FE input.");
        caption(
                scene,
                util,
                CONTROLLER,
                furnace
                        ? "Feed wolframite into the input hatch. At 5 MFE/t, the output supplies one tungsten ingot in 10 seconds."
                        : "Select a road block at the controller. One grey concrete powder, one gravel and one black dye give four blocks in 3 seconds at 5 kFE/t.");
        scene.markAsFinished();
    }

    /**
     * Shows the text for CAPTION ticks, pointing at the block centre, and marks a keyframe the
     * viewer can jump to. It then waits CAPTION + 8 ticks, so the next step starts after the text
     * has gone.
     */
    private static void caption(
            SceneBuilder scene, SceneBuildingUtil util, BlockPos target, String fallback) {
        scene.overlay()
                .showText(CAPTION)
                .text(fallback)
                .pointAt(util.vector().centerOf(target))
                .attachKeyFrame();
        scene.idle(CAPTION + 8);
    }
}
