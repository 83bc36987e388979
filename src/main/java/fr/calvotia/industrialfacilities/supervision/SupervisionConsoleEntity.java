/*
 * Runs a wall-mounted multiblock screen built from console or display blocks. Each block's entity
 * either stands alone or points at a root entity, which holds the footprint, the id, the selected
 * sector, the page and the network view. When a block is placed, assemble first tries to grow a
 * neighbouring screen and otherwise starts a new one from a complete starting rectangle.
 * applyFootprint then stamps the root and the model states onto every part. A staggered
 * once-per-second tick makes roots recheck their rectangle and makes orphaned parts reset
 * themselves. Console roots mirror their sectors into SupervisionData and the frequency network,
 * display roots follow a source console, and every change ends in sync.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.block.SupervisionDisplayBlock;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SupervisionConsoleEntity extends BlockEntity {
    /**
     * Owner of the block; unassemble keeps it, and complete requires every part of a screen to
     * share it.
     */
    UUID placedBy;
    /**
     * Set only on the root by assemble, with a fresh random id, and cleared by unassemble; it keys
     * the screen in SupervisionData and FrequencyNetwork.
     */
    UUID consoleId;
    /**
     * Position of the owning root, held by every part including the root itself; null while the
     * block stands alone.
     */
    BlockPos root;
    String sector = "";
    private List<String> sectors = List.of();
    int page;
    private NetworkView view = NetworkView.EMPTY;
    /**
     * Used only by display roots: the dimension whose SupervisionData holds this display's binding
     * record.
     */
    private ResourceLocation displayDimension;
    private String displayName = "";
    /**
     * Field initializers run after the BlockEntity constructor, so the block state is already
     * known when choosing the display or console default.
     */
    private Footprint footprint = initialFootprint();

    // Offsets of the multiblock relative to the root, along the facing's right and upwards.
    private record Footprint(int left, int bottom, GraphLayout.Canvas canvas) {
        private static final Footprint DEFAULT = new Footprint(-1, 0, GraphLayout.Canvas.DEFAULT);
        private static final Footprint DISPLAY = new Footprint(-1, 0, new GraphLayout.Canvas(3, 3, true));

        /**
         * Clamping keeps the root cell inside the rectangle, so offset (0,0) is always covered;
         * with 3 columns, left is held to -2..0, and left -1 spans columns -1, 0 and 1.
         */
        private Footprint {
            left = Math.clamp(left, 1 - canvas.columns(), 0);
            bottom = Math.clamp(bottom, 1 - canvas.rows(), 0);
        }

        int right() {
            return left + canvas.columns() - 1;
        }

        int top() {
            return bottom + canvas.rows() - 1;
        }
    }

    public SupervisionConsoleEntity(BlockPos pos, BlockState state) {
        super(SupervisionContent.TYPE, pos, state);
    }

    private Footprint initialFootprint() {
        return isDisplay() ? Footprint.DISPLAY : Footprint.DEFAULT;
    }

    /**
     * Parts receive a root but never an id, so only the root entity of a live screen passes.
     */
    public boolean assembled() {
        return consoleId != null && worldPosition.equals(root);
    }

    public boolean isDisplay() {
        return getBlockState().getBlock() instanceof SupervisionDisplayBlock;
    }

    public String sector() {
        return sector;
    }

    public List<String> sectors() {
        return sectors;
    }

    public int page() {
        return page;
    }

    public NetworkView view() {
        return view;
    }

    public GraphLayout.Canvas canvas() {
        return footprint.canvas();
    }

    public int firstColumn() {
        return footprint.left();
    }

    public int lastColumn() {
        return footprint.right();
    }

    public int bottomRow() {
        return footprint.bottom();
    }

    /**
     * Offsets run along the facing turned counter-clockwise; for a 3-by-3 footprint with left -1
     * and bottom 0, the box runs from one block one way at root height to one block the other way
     * two blocks up.
     */
    public AABB bounds() {
        var right = getBlockState().getValue(SupervisionConsoleBlock.FACING).getCounterClockWise();
        return AABB.encapsulatingFullBlocks(
                worldPosition.above(footprint.bottom()).relative(right, footprint.left()),
                worldPosition.above(footprint.top()).relative(right, footprint.right())
        );
    }

    public UUID frequencyId() {
        return consoleId;
    }

    public UUID frequencyOwner() {
        return placedBy;
    }

    /**
     * Maps any part position to its live root, or null when the part is loose, its root's chunk is
     * absent, the root is not assembled, or the root is a different block kind (a console part
     * pointing at a display root fails).
     */
    public static SupervisionConsoleEntity resolve(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SupervisionConsoleEntity part
                && part.root != null
                && level.hasChunkAt(part.root)
                && level.getBlockEntity(part.root) instanceof SupervisionConsoleEntity console
                && console.assembled()
                && part.getBlockState().is(console.getBlockState().getBlock()) ? console : null;
    }

    static SupervisionConsoleEntity assemble(ServerLevel level, BlockPos placed, UUID owner, Direction face) {
        var right = face.getCounterClockWise();
        var block = level.getBlockState(placed).getBlock();
        // First try to extend an adjacent assembled console of the same owner and orientation.
        for (var side : new Direction[]{right, right.getOpposite(), Direction.UP, Direction.DOWN}) {
            var nearby = placed.relative(side);
            if (!TerminalLinks.loaded(level, nearby)) continue;
            var console = resolve(level, nearby);
            if (console != null
                    && owner.equals(console.placedBy)
                    && console.getBlockState().is(block)
                    && console.getBlockState().getValue(SupervisionConsoleBlock.FACING) == face) {
                console.expand(level, face);
                if (resolve(level, placed) == console) return console;
            }
        }

        // Otherwise look for a complete initial footprint containing the placed block.
        for (int row = 0; row < 3; row++) {
            for (int column = -1; column <= 1; column++) {
                var origin = placed.below(row).relative(right, -column);
                var initial = block instanceof SupervisionDisplayBlock ? Footprint.DISPLAY : Footprint.DEFAULT;
                if (!complete(level, origin, owner, face, block, initial, true)) continue;
                // The cast holds because complete found a console entity at every cell, and the
                // clamped footprint always includes the origin itself.
                var console = (SupervisionConsoleEntity) level.getBlockEntity(origin);
                console.consoleId = UUID.randomUUID();
                console.applyFootprint(level, face, console.largestFootprint(level, face));
                return console;
            }
        }
        return null;
    }

    private void expand(ServerLevel level, Direction face) {
        var larger = largestFootprint(level, face);
        if (!larger.equals(footprint)) applyFootprint(level, face, larger);
    }

    /**
     * Repeats single-step growth until nothing changes; this ends because every step adds a column
     * or a row and both are capped at GraphLayout.MAX_SIZE.
     */
    private Footprint largestFootprint(ServerLevel level, Direction face) {
        var current = footprint;
        while (true) {
            var next = growOneSide(level, face, current);
            if (next.equals(current)) return current;
            current = next;
        }
    }

    /**
     * Tries in a fixed order: one column to the left, one column to the right, one row on top,
     * then one row below. The first complete candidate wins, so width grows before height; e.g.
     * left -1 with 3 columns becomes left -2 with 4 columns when that column is present.
     */
    private Footprint growOneSide(ServerLevel level, Direction face, Footprint current) {
        var canvas = current.canvas();
        var block = getBlockState().getBlock();
        if (canvas.columns() < GraphLayout.MAX_SIZE) {
            var wider = new GraphLayout.Canvas(canvas.columns() + 1, canvas.rows(), canvas.fullHeight());
            var left = new Footprint(current.left() - 1, current.bottom(), wider);
            if (complete(level, worldPosition, placedBy, face, block, left, true)) return left;
            var right = new Footprint(current.left(), current.bottom(), wider);
            if (complete(level, worldPosition, placedBy, face, block, right, true)) return right;
        }
        if (canvas.rows() < GraphLayout.MAX_SIZE) {
            var taller = new GraphLayout.Canvas(canvas.columns(), canvas.rows() + 1, canvas.fullHeight());
            var top = new Footprint(current.left(), current.bottom(), taller);
            if (complete(level, worldPosition, placedBy, face, block, top, true)) return top;
            var bottom = new Footprint(current.left(), current.bottom() - 1, taller);
            if (complete(level, worldPosition, placedBy, face, block, bottom, true)) return bottom;
        }
        return current;
    }

    /**
     * Callers must have checked the rectangle with complete first, because each cell's entity is
     * cast without a check; the footprint is stored before the loop so that update sees the new
     * canvas.
     */
    private void applyFootprint(ServerLevel level, Direction face, Footprint size) {
        footprint = size;
        var right = face.getCounterClockWise();
        // Middle column offset; with left -2 and 5 columns the centre is 0, so in a console's
        // bottom row offsets -1 and 1 get column state 3.
        int center = size.left() + size.canvas().columns() / 2;
        for (int y = size.bottom(); y <= size.top(); y++) {
            // Row and column states select the model piece for each part of the multiblock.
            int row = y == size.bottom() ? 1 : y == size.top() ? 3 : y == size.bottom() + 1 ? 2 : 4;
            for (int x = size.left(); x <= size.right(); x++) {
                // Edge columns get 0 and 2; only consoles mark non-centre bottom cells with 3,
                // while displays keep 1.
                int column = x == size.left() ? 0
                        : x == size.right() ? 2
                        : row == 1 && x != center && !isDisplay() ? 3 : 1;
                var pos = worldPosition.above(y).relative(right, x);
                var part = (SupervisionConsoleEntity) level.getBlockEntity(pos);
                // Every part, the root included, learns its root here, which lets resolve and tick
                // find it.
                part.root = worldPosition.immutable();
                level.setBlock(pos, part.getBlockState()
                        .setValue(SupervisionConsoleBlock.ROW, row)
                        .setValue(SupervisionConsoleBlock.COLUMN, column), Block.UPDATE_ALL);
                part.sync();
            }
        }
        // Registers or refreshes the screen only once every part carries its new state.
        update(level);
    }

    /**
     * True when every cell of the footprint around origin is loaded and holds a console entity
     * with the same owner, block and facing. A cell may already belong to origin; with
     * allowUnassembled it may also have no root, but a cell that belongs to another root always
     * fails.
     */
    private static boolean complete(ServerLevel level, BlockPos origin, UUID owner, Direction face,
                                    Block block, Footprint size, boolean allowUnassembled) {
        var right = face.getCounterClockWise();
        for (int row = size.bottom(); row <= size.top(); row++) {
            for (int col = size.left(); col <= size.right(); col++) {
                var pos = origin.above(row).relative(right, col);
                if (!TerminalLinks.loaded(level, pos)
                        || !(level.getBlockEntity(pos) instanceof SupervisionConsoleEntity part)
                        || !owner.equals(part.placedBy)
                        || !part.getBlockState().is(block)
                        || part.getBlockState().getValue(SupervisionConsoleBlock.FACING) != face
                        || !origin.equals(part.root) && (!allowUnassembled || part.root != null)) return false;
            }
        }
        return true;
    }

    void dismantle(ServerLevel level, BlockPos removed) {
        // A null removed means the tick found the rectangle broken, and the root's own position is
        // reported instead.
        FrequencyNetwork.remove(level, consoleId, removed == null ? worldPosition : removed);
        if (isDisplay()) {
            var source = displayLevel(level);
            if (source != null) SupervisionData.get(source).removeDisplay(consoleId);
        } else {
            SupervisionData.get(level).removeConsole(consoleId);
        }
        var face = getBlockState().getValue(SupervisionConsoleBlock.FACING);
        var right = face.getCounterClockWise();
        // Kept in a local because the root cell lies inside the loop, and unassembling it resets
        // the footprint field midway.
        var size = footprint;
        for (int row = size.bottom(); row <= size.top(); row++) {
            for (int col = size.left(); col <= size.right(); col++) {
                var pos = worldPosition.above(row).relative(right, col);
                // The block being removed is skipped, and unloaded cells stay linked until their
                // own tick finds the root gone.
                if (pos.equals(removed) || !TerminalLinks.loaded(level, pos)) continue;
                if (level.getBlockEntity(pos) instanceof SupervisionConsoleEntity part && worldPosition.equals(part.root)) {
                    part.unassemble(level);
                }
            }
        }
    }

    /**
     * Returns the block to its standalone state while keeping placedBy; row 0 with column 1 is the
     * model state of a loose block.
     */
    private void unassemble(ServerLevel level) {
        root = null;
        consoleId = null;
        sector = "";
        sectors = List.of();
        page = 0;
        view = NetworkView.EMPTY;
        footprint = initialFootprint();
        displayDimension = null;
        displayName = "";
        level.setBlock(worldPosition, getBlockState()
                .setValue(SupervisionConsoleBlock.ROW, 0)
                .setValue(SupervisionConsoleBlock.COLUMN, 1), Block.UPDATE_ALL);
        sync();
    }

    void tick(ServerLevel level) {
        // Checked once per second, staggered by position.
        if (root == null || (level.getGameTime() + worldPosition.asLong()) % 20 != 0) return;
        if (!assembled()) {
            // Non-root parts reset only when the root's chunk is present yet no longer resolves,
            // so an unloaded root is never taken for a broken one.
            if (TerminalLinks.loaded(level, root) && resolve(level, worldPosition) == null) unassemble(level);
            return;
        }
        // Waits while any column is unloaded; other rows of a column share its x and z, so only
        // the root's row is probed.
        for (int c = footprint.left(); c <= footprint.right(); c++) {
            if (!TerminalLinks.loaded(level, worldPosition.relative(
                    getBlockState().getValue(SupervisionConsoleBlock.FACING).getCounterClockWise(), c))) return;
        }
        // Strict check: with allowUnassembled off, every cell must still point at this root, so a
        // loose or reassigned cell dismantles the screen.
        if (placedBy == null || !complete(level, worldPosition, placedBy,
                getBlockState().getValue(SupervisionConsoleBlock.FACING), getBlockState().getBlock(), footprint, false)) {
            dismantle(level, null);
            return;
        }
        update(level);
    }

    SupervisionData.Console reference() {
        return new SupervisionData.Console(consoleId, worldPosition,
                new SupervisionData.Sector(placedBy, sector), sectors, canvas());
    }

    /**
     * For consoles, the stored SupervisionData record wins over local sector fields. A new record
     * is registered when the stored one is missing, was made at another position, or names another
     * owner, and a canvas change also re-registers.
     */
    void update(ServerLevel level) {
        if (isDisplay()) {
            updateDisplay(level);
            return;
        }
        var data = SupervisionData.get(level);
        var console = data.console(consoleId);
        boolean changed = false;
        if (console == null || !console.pos().equals(worldPosition) || !console.sector().owner().equals(placedBy)) {
            console = reference();
            data.register(console);
        } else {
            if (!sectors.equals(console.sectors()) || !sector.equals(console.sector().name())) {
                sectors = console.sectors();
                sector = console.sector().name();
                changed = true;
            }
            if (!canvas().equals(console.canvas())) {
                console = reference();
                data.register(console);
                changed = true;
            }
        }
        if (FrequencyNetwork.get(level).installed(consoleId)) {
            // Own sectors come first in their order, then frequency sectors not already present.
            // "RADIO" is the fallback only when both are empty.
            var available = new LinkedHashSet<>(sectors);
            available.addAll(data.frequencySectors(level, consoleId));
            if (available.isEmpty()) available.add("RADIO");
            var updated = List.copyOf(available);
            if (!sectors.equals(updated)) {
                sectors = updated;
                // A console with no selection picks the first available sector.
                if (sector.isEmpty()) sector = sectors.getFirst();
                console = reference();
                data.register(console);
                changed = true;
            }
        }
        // The view is recomputed on every call, but sync runs only when the view or the sectors
        // change, limiting block updates.
        var next = data.view(level, console);
        if (changed || !next.equals(view)) {
            view = next;
            sync();
        }
    }

    private ServerLevel displayLevel(ServerLevel local) {
        // Null when the display is unbound or the server has no level for the stored dimension.
        return displayDimension == null ? null
                : local.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, displayDimension));
    }

    void bindDisplay(ServerLevel level, PortableConsoleItem.Connection connection) {
        bindDisplay(level, connection, true);
    }

    void bindDisplay(ServerLevel level, PortableConsoleItem.Connection connection, boolean manual) {
        var oldLevel = displayLevel(level);
        var old = oldLevel == null ? null : SupervisionData.get(oldLevel).display(consoleId);
        if (oldLevel != null && oldLevel != connection.level()) SupervisionData.get(oldLevel).removeDisplay(consoleId);
        // The page resets unless the new source matches the previously bound one.
        if (old == null || !old.source().equals(connection.console().id())) page = 0;
        displayDimension = connection.level().dimension().location();
        SupervisionData.get(connection.level()).bindDisplay(
                consoleId, connection.console(), old == null ? "" : old.name(), location(level), manual);
        updateDisplay(level);
        sync();
    }

    private void updateDisplay(ServerLevel level) {
        var network = FrequencyNetwork.get(level);
        var boundLevel = displayLevel(level);
        // Bound displays read their record from the level that holds it, which may be another
        // dimension.
        var bound = boundLevel == null ? null : SupervisionData.get(boundLevel).display(consoleId);
        // Displays not bound by hand follow the first console visible on their frequency.
        if ((bound == null || !bound.manual()) && network.migrated(consoleId)) {
            var peer = network.visiblePeers(level, consoleId).stream()
                    .filter(candidate -> candidate.type() == FrequencyEndpoint.Type.CONSOLE)
                    .findFirst().orElse(null);
            var data = SupervisionData.get(level);
            var source = peer == null ? null : data.console(peer.id());
            if (source != null) {
                var previous = data.display(consoleId);
                // Rebinds when the record sits in another dimension or points at another source.
                // bindDisplay calls back into this method, and that second pass sees the same
                // source in this level, so the recursion stops.
                if (!displaysSourceIn(level)
                        || previous == null || !previous.source().equals(source.id())) {
                    bindDisplay(level, new PortableConsoleItem.Connection(level, source), false);
                    return;
                }
            }
        }
        var sourceLevel = displayLevel(level);
        displayName = "";
        String nextSector = "";
        List<String> nextSectors = List.of();
        var next = NetworkView.EMPTY.withCanvas(canvas());
        boolean lostLink = false;
        if (sourceLevel != null) {
            var data = SupervisionData.get(sourceLevel);
            var link = data.display(consoleId);
            // A missing record clears the binding; lostLink forces the sync below so the cleared
            // dimension is saved and sent.
            if (link == null) {
                displayDimension = null;
                lostLink = true;
            } else if (link.manual() || network.legacy(consoleId, link.source())
                    || sourceLevel == level && network.visible(level, consoleId, link.source())) {
                data.locateDisplay(consoleId, location(level));
                // Automatic links look the console up directly by id, while other links go through
                // resolveConsole with this block's owner.
                var console = !link.manual() && network.migrated(consoleId)
                        ? data.console(link.source())
                        : PortableConsoleItem.resolveConsole(sourceLevel, placedBy, link.source());
                if (console != null) {
                    displayName = link.name();
                    nextSectors = console.sectors();
                    // The display's own sector choice survives only while the source still lists
                    // it; otherwise the source's current sector is used and written back.
                    nextSector = nextSectors.contains(link.sector()) ? link.sector() : console.sector().name();
                    data.selectDisplaySector(consoleId, nextSector);
                    next = data.view(sourceLevel, console.showing(nextSector)).resized(canvas());
                }
            }
        }
        // The page resets when the shown sector changes, so it never points past the new sector's
        // pages.
        if (lostLink || !sector.equals(nextSector) || !sectors.equals(nextSectors) || !next.equals(view)) {
            if (!sector.equals(nextSector)) page = 0;
            sector = nextSector;
            sectors = nextSectors;
            view = next;
            sync();
        }
    }

    boolean displaysSourceIn(ServerLevel level) {
        // True when the binding record is stored in this block's own dimension.
        return level.dimension().location().equals(displayDimension);
    }

    String displayName() {
        return displayName;
    }

    private SupervisionData.DisplayLocation location(ServerLevel level) {
        return new SupervisionData.DisplayLocation(level.dimension().location(), worldPosition);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs only on the server for an assembled display root, refreshing where the source
        // level's record finds this display.
        if (isDisplay() && assembled() && level instanceof ServerLevel local) {
            var source = displayLevel(local);
            if (source != null) SupervisionData.get(source).locateDisplay(consoleId, location(local));
        }
    }

    void addSector(ServerLevel level, String name) {
        // Empty names are ignored; a duplicate is not appended again but still becomes the
        // selection.
        if (name.isEmpty()) return;
        if (!sectors.contains(name)) {
            var names = new ArrayList<>(sectors);
            names.add(name);
            sectors = List.copyOf(names);
        }
        changeSector(level, name);
    }

    void removeSector(ServerLevel level, String name) {
        int index = sectors.indexOf(name);
        if (index < 0) return;
        var names = new ArrayList<>(sectors);
        names.remove(index);
        sectors = List.copyOf(names);
        // When the current sector is removed, the one that moved into its index is chosen,
        // wrapping; [A, B, C] minus C gives index 2 mod 2 = 0, so A, and with no sectors left the
        // selection is empty.
        changeSector(level, name.equals(sector)
                ? sectors.isEmpty() ? "" : sectors.get(index % sectors.size())
                : sector);
    }

    boolean selectSector(ServerLevel level, String name) {
        // Displays store the choice in the source level's record and refresh only when that record
        // accepts it.
        if (isDisplay()) {
            var source = displayLevel(level);
            if (source != null && SupervisionData.get(source).selectDisplaySector(consoleId, name)) {
                updateDisplay(level);
                return true;
            }
            return false;
        }
        if (!sectors.contains(name)) return false;
        if (!sector.equals(name)) changeSector(level, name);
        return true;
    }

    void turnSector(ServerLevel level, int delta) {
        if (sectors.size() < 2) return;
        int index = sectors.indexOf(sector);
        // Only the sign of delta matters; with three sectors at index 2 a forward turn gives
        // floorMod(3, 3) = 0. An unknown current sector has index -1, so a forward turn lands on
        // the first sector.
        changeSector(level, sectors.get(Math.floorMod(index + Integer.signum(delta), sectors.size())));
    }

    private void changeSector(ServerLevel level, String name) {
        // The new sector is registered before update, since update copies the stored sector back
        // over this field and would otherwise undo the change.
        if (!sector.equals(name)) page = 0;
        sector = name;
        SupervisionData.get(level).register(reference());
        update(level);
        sync();
    }

    void turnPage(int delta) {
        // Wraps within the view's page count; at page 2 of 3, a forward turn returns to page 0.
        page = Math.floorMod(page + Integer.signum(delta), GraphLayout.pageCount(view));
        sync();
    }

    void sync() {
        // Marks the entity for saving, then asks the level to resend it to clients, which reach
        // getUpdatePacket and getUpdateTag.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (placedBy != null) tag.putUUID("Owner", placedBy);
        // Geometry and the display dimension are saved only for an assembled root; parts store
        // just owner, root, sector and page.
        if (consoleId != null) {
            tag.putUUID("Console", consoleId);
            canvas().write(tag);
            tag.putInt("LeftColumn", footprint.left());
            tag.putInt("BottomRow", footprint.bottom());
            if (displayDimension != null) tag.putString("DisplayDimension", displayDimension.toString());
        }
        if (root != null) tag.putLong("Root", root.asLong());
        tag.putString("Sector", sector);
        if (!sectors.isEmpty()) SupervisionData.writeSectorNames(tag, sectors);
        tag.putInt("Page", page);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        placedBy = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        consoleId = tag.hasUUID("Console") ? tag.getUUID("Console") : null;
        // BottomRow falls back to 0 and LeftColumn to -1, and the Footprint clamp keeps loaded
        // offsets inside the canvas; the full-height flag comes from the block kind, not from the
        // tag.
        root = tag.contains("Root") ? BlockPos.of(tag.getLong("Root")) : null;
        var savedSize = GraphLayout.Canvas.read(tag);
        footprint = consoleId == null ? initialFootprint() : new Footprint(
                tag.contains("LeftColumn") ? tag.getInt("LeftColumn") : -1,
                tag.getInt("BottomRow"),
                new GraphLayout.Canvas(savedSize.columns(), savedSize.rows(), isDisplay())
        );
        var sourceDimension = tag.getString("DisplayDimension");
        // Kept only for displays, and tryParse yields null for a malformed name, which leaves the
        // display unbound.
        displayDimension = isDisplay() && !sourceDimension.isEmpty()
                ? ResourceLocation.tryParse(sourceDimension)
                : null;
        sector = tag.getString("Sector");
        sectors = SupervisionData.readSectorNames(tag, sector);
        // As in update, an empty selection falls back to the first saved sector.
        if (sector.isEmpty() && !sectors.isEmpty()) sector = sectors.getFirst();
        page = tag.getInt("Page");
        // The view is read from the tag when present, which is only in client update tags;
        // saveAdditional never writes it.
        view = NetworkView.read(tag.getCompound("View"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        var tag = saveWithoutMetadata(provider);
        // Only the root sends its view; parts render from their block state alone.
        if (assembled()) tag.put("View", view.write(false));
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
