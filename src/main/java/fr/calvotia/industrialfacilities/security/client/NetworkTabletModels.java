/*
 * Draws the live models of the blocks behind one network tablet outline, taken from the loaded
 * client world. render first checks that the level, the root chunk and the block entity at the
 * outline's root still fit the endpoint. It then picks a door, terminal, camera, panel or
 * plain-model helper by the endpoint's kind. Each helper returns whether anything matching was
 * drawn. Drawing goes through two primitives: staticModel tesselates the baked block model, and
 * blockEntity runs the registered block entity renderer. Both translate by absolute block
 * coordinates, so the supplied pose must map world coordinates, and both leave the caller's pose
 * stack as they found it.
 */
package fr.calvotia.industrialfacilities.security.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;
import fr.calvotia.industrialfacilities.door.IndustrialDoorPlane;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelStructure;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Shared loaded-world model rendering for the network tablet.
 */
public final class NetworkTabletModels {
    /**
     * Returns false when there is no level, no endpoint, a non-finite partial tick or an unloaded
     * root chunk. It also returns false when the block entity is gone, belongs to another level or
     * sits somewhere other than the root. Doors and cameras must also carry the endpoint's
     * instance id, so a replaced block with a new id is not drawn.
     */
    public static boolean render(
            NetworkTabletOutlines.Outline endpoint,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers
    ) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || endpoint == null || !Float.isFinite(partial) || !level.hasChunkAt(endpoint.root())) return false;
        BlockEntity at = level.getBlockEntity(endpoint.root());
        if (at == null || at.isRemoved() || at.getLevel() != level || !at.getBlockPos().equals(endpoint.root())) {
            return false;
        }
        return switch (endpoint.kind()) {
            case "door" -> at instanceof IndustrialDoorEntity door
                    && endpoint.instance().equals(door.doorInstanceId)
                    && door(level, door, partial, pose, buffers);
            // Every access terminal kind takes the same path; terminalAt decides whether the
            // terminal's subtype and mode fit the kind.
            case "reader", "automation", "keypass_manager",
                 "keypass_reader", "terminal", "button", "lockdown",
                 "relay" -> terminal(level, at, endpoint, partial, pose, buffers);
            // Emitters and alarms are matched by entity type alone, then drawn as their baked
            // block model.
            case "emitter" -> at instanceof SignalEmitterEntity
                    && staticModel(level, at.getBlockPos(), pose, buffers);
            case "alarm" -> at instanceof AlarmBlockEntity
                    && staticModel(level, at.getBlockPos(), pose, buffers);
            case "camera" -> at instanceof SecurityCameraEntity camera
                    && endpoint.instance().equals(camera.instanceId)
                    && camera(level, camera, partial, pose, buffers);
            case "panel" -> panel(level, at, partial, pose, buffers);
            default -> false;
        };
    }

    /**
     * Draws every block of the panel structure found from this position, as both baked model and
     * block entity. It returns true once the structure is valid, even if single members draw
     * nothing.
     */
    private static boolean panel(
            ClientLevel level, BlockEntity at, float partial, PoseStack pose, MultiBufferSource buffers
    ) {
        if (!(at instanceof PanelBlockEntity)) return false;
        PanelStructure group = PanelStructure.find(level, at.getBlockPos());
        if (!group.valid()) return false;
        for (BlockPos member : group.blocks()) {
            staticModel(level, member, pose, buffers);
            BlockEntity segment = level.getBlockEntity(member);
            if (segment != null) blockEntity(segment, partial, pose, buffers);
        }
        return true;
    }

    private static boolean terminal(
            ClientLevel level,
            BlockEntity at,
            NetworkTabletOutlines.Outline endpoint,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers
    ) {
        // The terminal resolved by terminalAt must be this very object, so a block whose
        // resolution points at another entity is rejected.
        return at instanceof AccessTerminalEntity terminal
                && NetworkTabletOutlines.terminalAt(
                level, endpoint.root(), endpoint.instance(), endpoint.kind()) == terminal
                && blockEntity(terminal, partial, pose, buffers);
    }

    /**
     * Needs a camera renderer before anything is drawn. The mount is the block model and the head
     * is the block entity render. Both are evaluated into separate locals, so the head is drawn
     * even when the mount yields nothing.
     */
    private static boolean camera(
            ClientLevel level, SecurityCameraEntity camera, float partial, PoseStack pose, MultiBufferSource buffers
    ) {
        if (renderer(camera) == null) return false;
        boolean mount = staticModel(level, camera.getBlockPos(), pose, buffers);
        boolean head = blockEntity(camera, partial, pose, buffers);
        return mount || head;
    }

    private static boolean door(
            ClientLevel level, IndustrialDoorEntity root, float partial, PoseStack pose, MultiBufferSource buffers
    ) {
        // Only the door root carries a nonzero size; other frame blocks must have size 0, as
        // checked further down.
        if (root.size == 0 || !(root.getBlockState().getBlock() instanceof IndustrialDoorBlock)) return false;
        BlockPos origin = root.doorOrigin();
        IndustrialDoorPlane plane = root.plane();
        // Every cell of the size by height grid must be in a loaded chunk, otherwise the door is
        // skipped whole rather than drawn in part.
        for (int x = 0; x < root.size; x++) for (int y = 0; y < root.height(); y++) {
            if (!level.hasChunkAt(plane.at(origin, x, y))) return false;
        }
        List<IndustrialDoorEntity> frames = new ArrayList<>();
        boolean hasRoot = false;
        for (int x = 0; x < root.size; x++) for (int y = 0; y < root.height(); y++) {
            // Only edge cells are frame blocks; interior cells are skipped.
            if (!IndustrialDoorManager.edge(x, y, root.size, root.height())) continue;
            BlockPos pos = plane.at(origin, x, y);
            BlockState state = level.getBlockState(pos);
            // Each edge cell must hold a live door block owned by this root and having a renderer.
            // Frames are only collected here and drawn after the full ring passes, so one failure
            // means nothing is drawn.
            if (!(state.getBlock() instanceof IndustrialDoorBlock)
                    || !(level.getBlockEntity(pos) instanceof IndustrialDoorEntity frame)
                    || frame.isRemoved()
                    || !frame.getBlockPos().equals(pos)
                    || !Objects.equals(frame.owner, root.getBlockPos())
                    || renderer(frame) == null) return false;
            // The root itself must lie on the ring, and any other frame with a nonzero size would
            // be a second root, so the door is rejected.
            if (frame == root) hasRoot = true;
            else if (frame.size != 0) return false;
            frames.add(frame);
        }
        if (!hasRoot) return false;
        for (IndustrialDoorEntity frame : frames) blockEntity(frame, partial, pose, buffers);
        return true;
    }

    /**
     * Returns null when the entity has no level or its type does not accept its current block
     * state.
     */
    private static <T extends BlockEntity> BlockEntityRenderer<T> renderer(T entity) {
        // Callers treat any null from here, including a type with no registered renderer, as
        // nothing to draw.
        return entity.hasLevel() && entity.getType().isValid(entity.getBlockState())
                ? Minecraft.getInstance()
                .getBlockEntityRenderDispatcher().getRenderer(entity)
                : null;
    }

    /**
     * Renders at the entity's block position with full-bright light and no overlay, so the tablet
     * view ignores world lighting. Returns false only when no renderer exists.
     */
    private static <T extends BlockEntity> boolean blockEntity(
            T entity, float partial, PoseStack pose, MultiBufferSource buffers
    ) {
        BlockEntityRenderer<T> renderer = renderer(entity);
        if (renderer == null) return false;
        BlockPos pos = entity.getBlockPos();
        // Popping in finally keeps the caller's pose stack balanced even if the renderer throws.
        pose.pushPose();
        try {
            pose.translate(pos.getX(), pos.getY(), pos.getZ());
            renderer.render(entity, partial, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } finally {
            pose.popPose();
        }
        return true;
    }

    /**
     * Only blocks whose render shape is a baked model are drawn. Returns true only when at least
     * one render layer produced output.
     */
    private static boolean staticModel(
            ClientLevel level, BlockPos pos, PoseStack pose, MultiBufferSource buffers
    ) {
        if (!level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.getRenderShape() != RenderShape.MODEL) return false;
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = dispatcher.getBlockModel(state);
        ModelData data = model.getModelData(level, pos, state, level.getModelData(pos));
        // The position seed lets random model variants match the placed block.
        long seed = state.getSeed(pos);
        boolean rendered = false;
        pose.pushPose();
        try {
            pose.translate(pos.getX(), pos.getY(), pos.getZ());
            // A fresh RandomSource from the same seed is used for layer selection and again for
            // each layer's tesselation, so each call sees the same random sequence.
            for (RenderType layer : model.getRenderTypes(
                    state, RandomSource.create(seed), data)) {
                // Chunk layers are mapped to their entity render types because output goes to a
                // MultiBufferSource.
                VertexConsumer out = buffers.getBuffer(
                        RenderTypeHelper.getEntityRenderType(layer, false));
                // The false argument turns off neighbour face culling, so faces touching adjacent
                // blocks are still emitted.
                dispatcher.getModelRenderer().tesselateBlock(
                        level, model, state, pos, pose, out, false,
                        RandomSource.create(seed), seed,
                        OverlayTexture.NO_OVERLAY, data, layer);
                rendered = true;
            }
        } finally {
            pose.popPose();
        }
        return rendered;
    }

    private NetworkTabletModels() {}
}
