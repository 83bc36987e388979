package net.createmod.ponder.foundation;

// Stand-in for Ponder's PonderIndex, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.resources.ResourceLocation;

/**
 * The Ponder plugins, and the scenes they register: each storyboard is written out at once, so
 * its steps can be read.
 */
public final class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final List<Scene> SCENES = new ArrayList<>();

    /** One storyboard as registered and written. */
    public record Scene(String modId, List<ResourceLocation> components, String schematic, String id, String title, List<String> steps) {}

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
        plugin.registerScenes(new PonderSceneRegistrationHelper<ResourceLocation>((components, board) -> {
            SceneBuilder scene = new SceneBuilder();
            board.storyBoard().program(scene, new SceneBuildingUtil());
            SCENES.add(new Scene(plugin.getModId(), components, board.schematic(), scene.id(), scene.title(), List.copyOf(scene.steps())));
        }));
    }

    public static List<Scene> scenes() { return SCENES; }
}
