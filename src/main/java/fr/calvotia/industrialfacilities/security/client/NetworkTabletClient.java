/*
 * Keeps and draws the tablet's link view on the client while the local player holds the tablet.
 * Incoming link snapshots arrive through the callback installed at client setup, are checked, and
 * are cached with their sequence number and the client tick they arrived on. The cache is cleared
 * on logout, on a level change, when the tablet is not held, or once TTL_TICKS ticks pass without
 * a newer snapshot. Each AFTER_LEVEL pass filters the cache to links whose endpoints are loaded
 * and present, then draws see-through beams and silhouettes and projects label anchors into the
 * static labels list. The GUI pass that follows reads that list to draw the heading, legend,
 * truncation notice and labels.
 */
package fr.calvotia.industrialfacilities.security.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.access.ui.TabletLinksMessages;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Holographie x-ray du tablet : faisceaux des liens actifs, silhouettes a travers les murs
 * et labels projetes. Quand on pose le tablet, rien ne reste affiche.
 */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class NetworkTabletClient {
    /**
     * A snapshot counts as fresh for 40 client ticks after it is accepted; refreshContext clears
     * the cache once that window passes.
     */
    public static final int TTL_TICKS = 40;
    /**
     * Snapshots with more links than this are rejected whole, and the cache is cleared instead of
     * keeping a partial list.
     */
    private static final int MAX_EDGES = 512;
    private static final int KEYPASS_COLOR = 0xFF9C38;
    private static final double TERMINAL_HEIGHT_OFFSET = 0.75;
    /**
     * Squared length threshold of 1e-8, which is a length of 1e-4; it is used both to skip
     * zero-length beams and to spot cross products that vanish because two vectors are parallel.
     */
    private static final double MIN_BEAM_LENGTH_SQUARED = 0.00000001D;
    /**
     * Points whose clip-space w is at or below this lie behind or right at the camera; dividing by
     * such a w would flip or blow up screen coordinates, so those points are skipped.
     */
    private static final float MIN_CLIP_W = 0.001f;
    private static final String HUD_KEY_PREFIX = "gui.industrial_facilities.tablet.";
    /**
     * Coloured quads drawn with the lightning shader and its blending, writing colour only and not
     * depth, and using the custom depth shard below so beams stay visible through walls.
     */
    private static final RenderType LINK_RENDER_TYPE = RenderType.create("industrial_tablet_lightning_xray",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setDepthTestState(seeThroughDepth())
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Pairs a translation key suffix with a representative source and target kind, which is passed
     * to colorFor so each legend swatch matches its beam colour.
     */
    private record LegendEntry(String translation, String sourceKind, String targetKind) {}

    private static final List<LegendEntry> LEGEND = List.of(
            new LegendEntry("access", "reader", "door"),
            new LegendEntry("camera", "automation", "camera"),
            new LegendEntry("door", "automation", "door"),
            new LegendEntry("alarm", "automation", "alarm"),
            new LegendEntry("emitter", "automation", "emitter"),
            new LegendEntry("panel", "automation", "panel"),
            new LegendEntry("keypass", "automation", "keypass_reader"),
            new LegendEntry("relay", "relay", "relay"));

    /**
     * The level the cache belongs to; refreshContext compares it by reference to detect a new
     * level object.
     */
    private static ClientLevel world;
    private static ResourceLocation dimension;
    /**
     * x and top are screen fractions in 0..1, with 0 at the left and top; distance is the squared
     * eye-to-centre distance and is used only for sorting.
     */
    private record Label(String name, float x, float top, double distance, int color) {}

    private record LabelBox(int left, int top, int right, int bottom) {
        boolean overlaps(LabelBox other) {
            // The comparisons are strict, so two boxes that only share an edge do not count as
            // overlapping.
            return left < other.right && right > other.left && top < other.bottom && bottom > other.top;
        }
    }

    private static List<TerminalLinks.Link> cached = List.of();
    private static long tick;
    /**
     * Starting at -TTL_TICKS makes the cache stale from the outset: at tick 0, 0 - (-40) = 40,
     * which is not below TTL_TICKS.
     */
    private static long receivedAt = -TTL_TICKS;
    /**
     * Any non-negative sequence beats this start value. clearCache leaves it alone, so an expired
     * cache still rejects snapshots that are older or equal; it is only reset on logout or a level
     * change.
     */
    private static long sequence = Long.MIN_VALUE;
    private static boolean truncated;
    private static List<Label> labels = List.of();
    /**
     * Per-frame counters, exposed through the accessors below.
     */
    private static int rendered;
    private static int renderedOutlines;
    private static int renderedLabels;

    // Test de profondeur desactive pendant le rendu, puis remis dans son etat precedent.
    private static RenderStateShard.DepthTestStateShard seeThroughDepth() {
        // The GL_ALWAYS function is handed to the shard, but setupRenderState switches the depth
        // test off entirely.
        return new RenderStateShard.DepthTestStateShard("industrial_tablet_xray", GL11.GL_ALWAYS) {
            private boolean previousDepth;
            @Override
            public void setupRenderState() {
                // Records whether depth testing was on, so clearRenderState restores that state
                // instead of always turning it back on.
                previousDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
                RenderSystem.disableDepthTest();
            }

            @Override
            public void clearRenderState() {
                if (previousDepth) {
                    RenderSystem.enableDepthTest();
                } else {
                    RenderSystem.disableDepthTest();
                }
            }
        };
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Routes incoming tablet link states to receive.
        TabletLinksMessages.receiver = NetworkTabletClient::receive;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forgets the level and the sequence, so the next session accepts snapshots from any
        // starting number.
        world = null;
        dimension = null;
        sequence = Long.MIN_VALUE;
        clearCache();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // This counter is the clock for TTL_TICKS; it advances once per client tick, after the
        // tick.
        tick++;
        refreshContext();
    }

    private static boolean held() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isAlive() && TerminalLinks.holdingTablet(player);
    }

    /**
     * Leaves sequence untouched on purpose, so stale snapshots stay rejected after the cache
     * expires.
     */
    private static void clearCache() { cached = List.of(); labels = List.of(); truncated = false; receivedAt = -TTL_TICKS; rendered = 0; renderedOutlines = 0; renderedLabels = 0; }

    private static void refreshContext() {
        ClientLevel level = Minecraft.getInstance().level;
        // A new level object, from a dimension switch or a reconnect, resets the sequence so that
        // numbering from the new source is accepted.
        if (level != world) {
            world = level;
            dimension = level == null ? null : level.dimension().location();
            sequence = Long.MIN_VALUE;
            clearCache();
        }
        // Expiry example: a snapshot received at tick 100 is cleared at tick 140, since 140 - 100
        // = 40.
        if (level == null || !held() || tick - receivedAt >= TTL_TICKS) {
            clearCache();
        }
    }

    public static void receive(TabletLinksMessages.State state) {
        // Refreshes first, so the dimension check below is made against the current level.
        refreshContext();
        // A snapshot for another dimension, or one arriving while the tablet is not held, also
        // wipes whatever was cached.
        if (world == null || !held() || !Objects.equals(dimension, state.dimension())) {
            clearCache();
            return;
        }
        // Duplicate or older snapshots are ignored without touching the cache; sequence 7 arriving
        // after 7 changes nothing.
        if (state.sequence() <= sequence) {
            return;
        }
        List<TerminalLinks.Link> links = state.links();
        // One bad link rejects the whole snapshot. sequence is not advanced then, so a later valid
        // snapshot with the same number is still accepted.
        if (state.sequence() < 0L || links.size() > MAX_EDGES || !links.stream().allMatch(NetworkTabletClient::isValidLink)) {
            clearCache();
            return;
        }
        sequence = state.sequence();
        receivedAt = tick;
        cached = List.copyOf(links);
        truncated = state.truncated();
    }

    private static boolean isValidLink(TerminalLinks.Link link) {
        // The null checks run first, so the kind, name and range checks that follow never see null
        // fields.
        return link != null && link.sourceRoot() != null && link.targetRoot() != null
                && link.sourceId() != null && link.targetId() != null
                && link.sourceKind() != null && link.targetKind() != null
                && TerminalLinks.validKinds(link.sourceKind(), link.targetKind()) && link.validNames()
                && TerminalLinks.inRange(link.sourceRoot(), link.targetRoot());
    }

    public static List<TerminalLinks.Link> currentLinks() {
        refreshContext();
        // The filter runs on every call and is not cached; world is checked first because
        // canRenderLink dereferences it.
        return world == null || cached.isEmpty() ? List.of() : cached.stream().filter(NetworkTabletClient::canRenderLink).toList();
    }

    private static boolean canRenderLink(TerminalLinks.Link link) {
        // Both endpoint chunks must be loaded before any block entity is looked up.
        if (!world.hasChunkAt(link.sourceRoot()) || !world.hasChunkAt(link.targetRoot())) {
            return false;
        }
        // A relay link needs a matching terminal at its source; the target is checked only when it
        // is itself a relay.
        if (link.sourceKind().equals("relay") || link.targetKind().equals("relay")) {
            return NetworkTabletOutlines.terminalAt(world, link.sourceRoot(), link.sourceId(), link.sourceKind()) != null
                    && (!link.targetKind().equals("relay") || NetworkTabletOutlines.terminalAt(world, link.targetRoot(), link.targetId(), link.targetKind()) != null);
        }
        // For button and lockdown sources, a door target must be a sized door whose instance id
        // matches, a terminal target must resolve, and any other target only needs a signal
        // emitter block entity.
        if (link.sourceKind().equals("button") || link.sourceKind().equals("lockdown")) {
            if (NetworkTabletOutlines.terminalAt(world, link.sourceRoot(), link.sourceId(), link.sourceKind()) == null) return false;
            return switch (link.targetKind()) {
            case "door" -> world.getBlockEntity(link.targetRoot()) instanceof IndustrialDoorEntity door
                    && door.size > 0 && link.targetId().equals(door.doorInstanceId);
            case "terminal" -> NetworkTabletOutlines.terminalAt(world, link.targetRoot(), link.targetId(), link.targetKind()) != null;
            default -> world.getBlockEntity(link.targetRoot()) instanceof SignalEmitterEntity;
            };
        }
        // Links from a keypass manager require both ends to resolve as terminals.
        if (link.sourceKind().equals("keypass_manager")) {
            return NetworkTabletOutlines.terminalAt(world, link.sourceRoot(), link.sourceId(), link.sourceKind()) != null
                    && NetworkTabletOutlines.terminalAt(world, link.targetRoot(), link.targetId(), link.targetKind()) != null;
        }
        // Other source kinds, such as reader or automation, are drawn as soon as both chunks are
        // loaded.
        return true;
    }

    /**
     * Fresh means a level exists, the tablet is held, and the last accepted snapshot is under
     * TTL_TICKS old.
     */
    public static boolean fresh() { refreshContext(); return world != null && held() && tick - receivedAt < TTL_TICKS; }
    public static long lastSequence() { return sequence; }
    public static int renderedLinkCount() { return rendered; }
    public static int renderedOutlineCount() { return renderedOutlines; }
    public static int renderedLabelCount() { return renderedLabels; }
    /**
     * Runs the same filter as rendering, so outline queries agree with what is drawn.
     */
    public static List<NetworkTabletOutlines.Outline> currentOutlines() { List<TerminalLinks.Link> links = currentLinks(); return NetworkTabletOutlines.collect(world, links); }

    /** Couleur stable selon les types de terminal source et cible. */
    public static int colorFor(String source, String target) {
        // The checks run in priority order: relay on either end wins, then button or lockdown
        // sources, then keypass, then reader, and finally the target kind. For example, ("button",
        // "relay") returns the relay colour.
        if (source.equals("relay") || target.equals("relay")) return 0x8BE9E3;
        if (source.equals("button")) return 0x60C8F6;
        if (source.equals("lockdown")) return 0xF47360;
        if (source.equals("keypass_manager") || target.equals("keypass_reader")) return KEYPASS_COLOR;
        if (source.equals("reader")) return 0x62DDE7;
        return switch (target) {
            case "door" -> 0x81D6A3;
            case "alarm" -> 0xF0B064;
            case "emitter" -> 0xEE777D;
            case "panel" -> 0xF5DB8D;
            default -> 0xBE94F0;
        };
    }

    static int sourceColor(String source) {
        // Uses "camera" as a neutral target, so a source with no special rule gets the default:
        // "automation" gives 0xBE94F0, while "reader" gives 0x62DDE7.
        return colorFor(source, "camera");
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Counters and labels are reset on every pass, so the HUD shows no leftover labels when
        // nothing is drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        rendered = 0;
        renderedOutlines = 0;
        labels = List.of();
        List<TerminalLinks.Link> links = currentLinks();
        if (links.isEmpty()) return;
        Vec3 eye = event.getCamera().getPosition();
        renderLinks(event, eye, links);
        List<NetworkTabletOutlines.Outline> outlines = NetworkTabletOutlines.collect(world, links);
        // Labels are projected only when at least one silhouette was rendered.
        renderedOutlines = NetworkTabletSilhouettes.render(event, outlines);
        if (renderedOutlines > 0) labels = projectLabels(event, eye, links, outlines);
    }

    private static void renderLinks(RenderLevelStageEvent event, Vec3 eye, List<TerminalLinks.Link> links) {
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Applies the view matrix and subtracts the camera position, so beam vertices can be given
        // in world coordinates.
        pose.mulPose(event.getModelViewMatrix());
        pose.translate(-eye.x, -eye.y, -eye.z);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(LINK_RENDER_TYPE);
        // Each endpoint id gets one cap per frame even when several links share it; sources and
        // targets are tracked separately because their caps sit at different heights.
        Set<UUID> drawnSources = new HashSet<>();
        Set<UUID> drawnTargets = new HashSet<>();
        for (TerminalLinks.Link link : links) {
            // Sources are raised 0.75 above the block centre. Targets are raised only for keypass
            // readers and relays; doors and other targets use the block centre.
            Vec3 from = link.sourceRoot().getCenter().add(0, TERMINAL_HEIGHT_OFFSET, 0);
            Vec3 to = link.targetRoot().getCenter();
            if (link.targetKind().equals("keypass_reader") || link.targetKind().equals("relay")) {
                to = to.add(0, TERMINAL_HEIGHT_OFFSET, 0);
            }
            // Links culled by the frustum add nothing to the count and draw no caps.
            if (!event.getFrustum().isVisible(new AABB(from, to).inflate(0.1D))) continue;
            beam(pose, out, from, to, eye, colorFor(link.sourceKind(), link.targetKind()));
            rendered++;
            if (drawnSources.add(link.sourceId())) {
                cap(pose, out, from, eye, sourceColor(link.sourceKind()));
            }
            if (drawnTargets.add(link.targetId())) {
                // The target cap is coloured as if the source were automation, so it shows the
                // target-type colour; relay targets still get the relay colour.
                cap(pose, out, to, eye, colorFor("automation", link.targetKind()));
            }
        }
        // Flushes now, while the see-through depth state applies, and before the pose is popped.
        buffers.endBatch(LINK_RENDER_TYPE);
        pose.popPose();
    }

    private static List<Label> projectLabels(RenderLevelStageEvent event, Vec3 eye, List<TerminalLinks.Link> links, List<NetworkTabletOutlines.Outline> outlines) {
        // Empty names are skipped; when one id appears in several links, the last non-empty name
        // wins.
        Map<UUID, String> names = new HashMap<>();
        for (TerminalLinks.Link link : links) {
            if (!link.sourceName().isEmpty()) names.put(link.sourceId(), link.sourceName());
            if (!link.targetName().isEmpty()) names.put(link.targetId(), link.targetName());
        }
        if (names.isEmpty()) return List.of();
        List<Label> projected = new ArrayList<>();
        for (NetworkTabletOutlines.Outline outline : outlines) {
            String name = names.get(outline.instance());
            // Only outlines that have a name and resolve as a keypass_reader terminal get a label.
            if (name == null || NetworkTabletOutlines.terminalAt(world, outline.root(), outline.instance(), "keypass_reader") == null) continue;
            AABB box = outline.bounds().inflate(0.06D);
            if (!event.getFrustum().isVisible(box)) continue;
            Vec3 center = box.getCenter();
            // The anchor is the top centre of the slightly enlarged box.
            Vector4f anchor = project(event, eye, center.x, box.maxY, center.z);
            if (anchor.w <= MIN_CLIP_W) continue;
            // Maps normalised device x from -1..1 to 0..1, so -1 becomes 0 and 1 becomes 1.
            float x = anchor.x / anchor.w * 0.5f + 0.5f;
            if (x < 0f || x > 1f) continue;
            float top = projectedTop(event, eye, box);
            // The negated form also rejects NaN and the -1 that projectedTop returns when a corner
            // is behind the camera.
            if (!(top >= 0f && top < 1f)) continue;
            projected.add(new Label(name, x, top, eye.distanceToSqr(center), outline.color()));
        }
        // Nearest labels come first, so drawLabels places them first and farther labels are the
        // ones pushed upward.
        projected.sort(Comparator.comparingDouble(Label::distance));
        return List.copyOf(projected);
    }

    /** Haut de la boite projete a l'ecran (0 = haut) sur les 8 coins ;
     *  -1 si un coin n'est pas devant la camera. */
    private static float projectedTop(RenderLevelStageEvent event, Vec3 eye, AABB box) {
        // Starts at the bottom of the screen and keeps the smallest value; y is flipped because
        // device y points up, so device y of 1 maps to 0.
        float top = 1f;
        for (int xi = 0; xi < 2; xi++) {
            double x = xi == 0 ? box.minX : box.maxX;
            for (int yi = 0; yi < 2; yi++) {
                double y = yi == 0 ? box.minY : box.maxY;
                for (int zi = 0; zi < 2; zi++) {
                    double z = zi == 0 ? box.minZ : box.maxZ;
                    Vector4f point = project(event, eye, x, y, z);
                    if (point.w <= MIN_CLIP_W) return -1f;
                    top = Math.min(top, 0.5f - point.y / point.w * 0.5f);
                }
            }
        }
        return top;
    }

    private static Vector4f project(RenderLevelStageEvent event, Vec3 eye, double x, double y, double z) {
        // Coordinates are made camera-relative before the float cast, matching the translation
        // used in renderLinks.
        Vector4f point = new Vector4f(
                (float) (x - eye.x),
                (float) (y - eye.y),
                (float) (z - eye.z),
                1f);
        // Transforms in place: the view matrix first, then the projection, giving clip coordinates
        // whose w is checked by the callers.
        event.getModelViewMatrix().transform(point);
        return event.getProjectionMatrix().transform(point);
    }

    /** Faisceau : deux rubans croises (plan face a la camera et plan perpendiculaire),
     *  chacun rendu en trois couches -- deux halos colores, puis un coeur plus etroit
     *  et eclairci. */
    private static void beam(PoseStack pose, VertexConsumer out, Vec3 from, Vec3 to, Vec3 eye, int color) {
        Vec3 axis = to.subtract(from);
        if (axis.lengthSqr() < MIN_BEAM_LENGTH_SQUARED) return;
        axis = axis.normalize();
        // Crossing the axis with the direction from the beam midpoint to the eye gives a ribbon
        // facing the camera; the two fallbacks cover an eye lying on the beam's line.
        Vec3 side = axis.cross(eye.subtract(from.add(to).scale(0.5D)));
        if (side.lengthSqr() < MIN_BEAM_LENGTH_SQUARED) side = axis.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < MIN_BEAM_LENGTH_SQUARED) side = axis.cross(new Vec3(1, 0, 0));
        side = side.normalize();
        // A second ribbon at right angles keeps the beam visible from any side.
        Vec3 across = axis.cross(side).normalize();
        int coreColor = lighten(color);
        for (Vec3 normal : List.of(side, across)) {
            // Half-widths 0.034, 0.020 and 0.0065 with alphas 20, 42 and 220 layer two faint halos
            // under a bright core.
            ribbon(pose, out, from, to, normal.scale(0.034D), color, 20);
            ribbon(pose, out, from, to, normal.scale(0.020D), color, 42);
            ribbon(pose, out, from, to, normal.scale(0.0065D), coreColor, 220);
        }
    }

    /** Teinte eclaircie du faisceau vers le blanc, pour le coeur brillant. */
    private static int lighten(int color) {
        // Averages each channel with 255. For example, 0x81D6A3 becomes 0xC0EAD1, because
        // (129+255)/2 = 192, (214+255)/2 = 234 and (163+255)/2 = 209.
        int red = ((color >> 16 & 255) + 255) / 2;
        int green = ((color >> 8 & 255) + 255) / 2;
        int blue = ((color & 255) + 255) / 2;
        return red << 16 | green << 8 | blue;
    }

    /** Ruban quad double face : face avant puis face arriere. */
    private static void ribbon(PoseStack pose, VertexConsumer out, Vec3 from, Vec3 to, Vec3 side, int color, int alpha) {
        // The second quad repeats the corners in reverse winding, so the ribbon shows from both
        // sides.
        Vec3 fromLeft = from.subtract(side);
        Vec3 toLeft = to.subtract(side);
        Vec3 toRight = to.add(side);
        Vec3 fromRight = from.add(side);
        vertex(pose, out, fromLeft, color, alpha);
        vertex(pose, out, toLeft, color, alpha);
        vertex(pose, out, toRight, color, alpha);
        vertex(pose, out, fromRight, color, alpha);
        vertex(pose, out, fromRight, color, alpha);
        vertex(pose, out, toRight, color, alpha);
        vertex(pose, out, toLeft, color, alpha);
        vertex(pose, out, fromLeft, color, alpha);
    }

    private static void vertex(PoseStack pose, VertexConsumer out, Vec3 point, int color, int alpha) {
        // Colour ints carry RGB only; alpha is passed separately per layer.
        out.addVertex(pose.last(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
    }

    private static void cap(PoseStack pose, VertexConsumer out, Vec3 center, Vec3 eye, int color) {
        // Three beams 0.09 long along x, y and z form a small star at each endpoint, each with the
        // full three-layer look.
        for (Vec3 axis : List.of(new Vec3(0.045D, 0, 0), new Vec3(0, 0.045D, 0), new Vec3(0, 0, 0.045D))) {
            beam(pose, out, center.subtract(axis), center.add(axis), eye, color);
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        // Reset before any early return, so the count is zero on frames where the HUD is skipped.
        renderedLabels = 0;
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the GUI is hidden, a screen is open, there is no level, or the
        // tablet is not held.
        if (mc.options.hideGui || mc.screen != null || mc.level == null || !held()) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        List<TerminalLinks.Link> links = currentLinks();
        // The count shows only the filtered links that can currently be drawn.
        Component heading = fresh()
                ? Component.translatable(HUD_KEY_PREFIX + "links", links.size())
                : Component.translatable(HUD_KEY_PREFIX + "waiting");
        graphics.drawString(mc.font, heading, 8, 8, 0xDCC7F1, true);
        int lastLegendY = drawLegend(graphics, mc.font);
        if (truncated) {
            graphics.drawString(mc.font, Component.translatable(HUD_KEY_PREFIX + "partial"), 8, lastLegendY + 12, 0xE9BD85, true);
        }
        // Labels may not rise above the legend, or above the truncation notice when it is shown.
        drawLabels(graphics, mc.font, lastLegendY + (truncated ? 24 : 12));
    }

    /** Legende renvoyee a la ligne selon la largeur de la fenetre ; renvoie le y de la derniere ligne. */
    private static int drawLegend(GuiGraphics graphics, Font font) {
        int x = 8;
        int y = 20;
        for (LegendEntry entry : LEGEND) {
            int color = colorFor(entry.sourceKind(), entry.targetKind());
            String label = Component.translatable(HUD_KEY_PREFIX + entry.translation()).getString();
            int width = font.width(label);
            // Wraps only when the entry is not already first on its row, so one very wide entry
            // still draws instead of looping onto new rows.
            if (x > 8 && x + width + 6 > graphics.guiWidth() - 8) {
                x = 8;
                y += 11;
            }
            // A 3 by 3 pixel swatch, with alpha forced fully opaque.
            graphics.fill(x, y + 3, x + 3, y + 6, 0xFF000000 | color);
            graphics.drawString(font, label, x + 6, y, 0xD6D1DC, true);
            // Advances by the text width plus 14: the 6-pixel swatch offset and an 8-pixel gap.
            x += width + 14;
        }
        return y;
    }

    /** Labels au-dessus des silhouettes des terminaux, les plus proches places en premier.
     *  Un label qui chevauche un label deja place monte d'une ligne (3 essais au plus). */
    private static void drawLabels(GuiGraphics graphics, Font font, int minimumY) {
        List<LabelBox> drawn = new ArrayList<>();
        for (Label label : labels) {
            // Long names are cut to the GUI width minus the 16 pixels of margin.
            String name = font.plainSubstrByWidth(label.name(), graphics.guiWidth() - 16);
            int width = font.width(name);
            if (width == 0) continue;
            // Centres the label on the anchor, then clamps it inside the 8-pixel margins.
            int x = Math.clamp(Math.round(label.x() * graphics.guiWidth()) - width / 2,
                    8, graphics.guiWidth() - width - 8);
            // The background box ends at y + lineHeight + 2, which puts it 4 pixels above the
            // silhouette's projected top.
            int y = Math.round(label.top() * graphics.guiHeight()) - font.lineHeight - 6;
            // Up to three positions are tried; a label is dropped if they all collide or if moving
            // it up would cross minimumY.
            for (int attempt = 0; attempt < 3 && y >= minimumY; attempt++) {
                LabelBox box = new LabelBox(x - 4, y - 2, x + width + 4, y + font.lineHeight + 2);
                if (drawn.stream().anyMatch(box::overlaps)) {
                    // Moves up by lineHeight + 6, which is the box height plus 2 pixels.
                    y -= font.lineHeight + 6;
                    continue;
                }
                graphics.fill(box.left(), box.top(), box.right(), box.bottom(), 0xE61D1712);
                // A one-pixel underline in the outline's colour ties the label to its silhouette.
                graphics.fill(box.left(), box.bottom() - 1, box.right(), box.bottom(),
                        0xFF000000 | label.color());
                graphics.drawString(font, name, x, y, 0xFFF1DD, false);
                drawn.add(box);
                renderedLabels++;
                break;
            }
        }
    }

    private NetworkTabletClient() {}
}
