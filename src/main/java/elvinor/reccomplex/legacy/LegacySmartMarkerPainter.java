/*
 * Paints marker blocks into a box-shaped selection: natural floor under and beside solid surfaces,
 * and negative space or natural air in open parts of each column. Every block state is first
 * reduced to a CellKind through a MarkerPalette-backed CellAreaAccess, and markers are written
 * back through AreaAccess.setBlock. paintSmart runs the floor pass before the space pass. Painted
 * floor markers then classify as NATURAL_FLOOR, so the space pass starts only one block above
 * them. Each pass returns Counts that include only the writes the area reported as successful.
 */
package elvinor.reccomplex.legacy;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacySmartMarkerPainter {
    /**
     * Defaults used by paintSmart: a floor radius of 1, a gap of 3 above a blocking cell, and the
     * closed-side count at which an air cell starts to block.
     */
    public static final int DEFAULT_FLOOR_EXPANSION = 1;
    public static final int DEFAULT_SPACE_DISTANCE_TO_FLOOR = 3;
    public static final int DEFAULT_SPACE_MAX_CLOSED_SIDES = 3;

    private LegacySmartMarkerPainter() {
    }

    public static Counts paintSmart(AreaAccess area, LegacySelection selection, MarkerPalette palette) {
        Counts floor = paintNaturalFloor(area, selection, palette, DEFAULT_FLOOR_EXPANSION);
        Counts space = paintNaturalSpace(area, selection, palette, DEFAULT_SPACE_DISTANCE_TO_FLOOR, DEFAULT_SPACE_MAX_CLOSED_SIDES);
        return floor.plus(space);
    }

    public static Counts paintNaturalFloor(AreaAccess area, LegacySelection selection, MarkerPalette palette, double floorExpansion) {
        return paintNaturalFloorCells(cellAccess(area, palette), selection, floorExpansion);
    }

    public static Counts paintNaturalSpace(AreaAccess area, LegacySelection selection, MarkerPalette palette, int distanceToFloor, int maxClosedSides) {
        return paintNaturalSpaceCells(cellAccess(area, palette), selection, distanceToFloor, maxClosedSides);
    }

    /**
     * Scans layers bottom-up. Each column stops at the first cell that is not air or space. When
     * that cell is OPAQUE, the cell below it and the air cells around it at its own height become
     * NATURAL_FLOOR.
     */
    public static Counts paintNaturalFloorCells(CellAreaAccess area, LegacySelection selection, double floorExpansion) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(selection, "selection");
        // Slightly widens the radius used by fillSurface's bounds and circle test; with the
        // default 1 the radius becomes 1.01.
        floorExpansion += 0.01;
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        int natural = 0;
        Set<Column> stopped = new HashSet<>();
        Set<Column> stopping = new HashSet<>();
        // Starts one layer above the bottom because the floor marker goes at pos below, which must
        // still lie inside the selection.
        for (int y = lower.m_123342_() + 1; y <= upper.m_123342_(); y++) {
            for (Column column : columns(selection)) {
                // Columns found this layer go into stopping and move to stopped only after the
                // layer ends, so a column that a neighbour's fillSurface stops is still visited in
                // the current layer.
                if (stopped.contains(column)) {
                    continue;
                }
                BlockPos pos = column.pos(y);
                CellKind cell = area.getCell(pos);
                if (!isAirOrSpace(cell)) {
                    stopping.add(column);
                    if (cell != CellKind.NATURAL_FLOOR && isOpaqueSurface(cell)) {
                        natural += setMarkerIfAirInSelection(area, selection, pos.m_7495_(), Marker.NATURAL_FLOOR);
                        natural += fillSurface(area, selection, floorExpansion, pos, stopping);
                    }
                }
            }
            stopped.addAll(stopping);
            stopping.clear();
        }
        return new Counts(natural, 0, 0);
    }

    /**
     * For each column, marks the open run above the first blocking cell found from the top, and
     * the open run below the first blocking cell found from the bottom. The cells in between are
     * left unmarked.
     */
    public static Counts paintNaturalSpaceCells(CellAreaAccess area, LegacySelection selection, int distanceToFloor, int maxClosedSides) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(selection, "selection");
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        Set<BlockPos> spacePositions = new HashSet<>();
        for (Column column : columns(selection)) {
            int min = lower.m_123342_();
            // An air or space cell counts as blocking when at least maxClosedSides of its four
            // horizontal sides are closed, so enclosed air is treated like a floor.
            for (int y = upper.m_123342_(); y >= lower.m_123342_(); y--) {
                BlockPos pos = column.pos(y);
                CellKind cell = area.getCell(pos);
                if (isAirOrSpace(cell) && sidesClosed(area, selection, pos) < maxClosedSides) {
                    continue;
                }
                // Example: with the selection's y from 0 to 10, the first blocking cell found from
                // the top at y=4, and distanceToFloor 3, min becomes 7 and y 7 to 10 are queued. A
                // NATURAL_FLOOR cell at y=4 would give min 5. If no blocking cell is found, min
                // stays at the bottom and the whole column is queued.
                min = y + (cell == CellKind.NATURAL_FLOOR ? 1 : distanceToFloor);
                break;
            }
            for (int y = min; y <= upper.m_123342_(); y++) {
                spacePositions.add(column.pos(y));
            }
            // Continuing the example, the bottom-up scan also finds the blocking cell at y=4, sets
            // min to 3 and queues y 0 to 3. If the bottom layer itself blocks, min is below the
            // selection and nothing is added.
            if (min > lower.m_123342_()) {
                for (int y = lower.m_123342_(); y <= upper.m_123342_(); y++) {
                    BlockPos pos = column.pos(y);
                    CellKind cell = area.getCell(pos);
                    if (isAirOrSpace(cell) && sidesClosed(area, selection, pos) < maxClosedSides) {
                        continue;
                    }
                    min = y - 1;
                    break;
                }
            }
            for (int y = lower.m_123342_(); y <= min; y++) {
                spacePositions.add(column.pos(y));
            }
        }

        int negativeSpace = 0;
        int naturalAir = 0;
        // Markers are written while this loop runs. Written space markers classify as
        // GENERIC_SPACE, which counts as replaceable, so the pocket test gives the same result
        // whatever order the hash set iterates in.
        for (BlockPos pos : spacePositions) {
            boolean natural = isNaturalAirPocket(area, selection, spacePositions, pos);
            Marker marker = natural ? Marker.NATURAL_AIR : Marker.NEGATIVE_SPACE;
            if (area.setMarker(pos, marker)) {
                if (natural) {
                    naturalAir++;
                } else {
                    negativeSpace++;
                }
            }
        }
        return new Counts(0, negativeSpace, naturalAir);
    }

    /**
     * Returns 0 to 4. Each side checks the cells between the selection face and pos, with pos
     * excluded. Example: with pos.x two blocks above lower.x, the low-x side checks lower.x and
     * lower.x+1; a cell on the face checks nothing on that side and counts as open.
     */
    static int sidesClosed(CellAreaAccess area, LegacySelection selection, BlockPos pos) {
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        int closed = 0;
        if (sideClosed(area, new BlockPos(lower.m_123341_(), pos.m_123342_(), pos.m_123343_()), pos.m_123341_() - lower.m_123341_(), 1, 0, 0)) {
            closed++;
        }
        if (sideClosed(area, new BlockPos(upper.m_123341_(), pos.m_123342_(), pos.m_123343_()), upper.m_123341_() - pos.m_123341_(), -1, 0, 0)) {
            closed++;
        }
        if (sideClosed(area, new BlockPos(pos.m_123341_(), pos.m_123342_(), lower.m_123343_()), pos.m_123343_() - lower.m_123343_(), 0, 0, 1)) {
            closed++;
        }
        if (sideClosed(area, new BlockPos(pos.m_123341_(), pos.m_123342_(), upper.m_123343_()), upper.m_123343_() - pos.m_123343_(), 0, 0, -1)) {
            closed++;
        }
        return closed;
    }

    /**
     * The side is closed as soon as one of the first max cells from pos, stepping by the offsets,
     * is not replaceable-like.
     */
    private static boolean sideClosed(CellAreaAccess area, BlockPos pos, int max, int xOffset, int yOffset, int zOffset) {
        for (int i = 0; i < max; i++) {
            BlockPos test = pos.m_7918_(xOffset * i, yOffset * i, zOffset * i);
            if (!isReplaceableLike(area.getCell(test))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offsets whose squared distance is within the squared radius are marked. Example: with radius
     * 1.01, x and z run from -1 to 1, and 1 + 1 = 2 > 1.0201 excludes the corners, which leaves a
     * five-cell cross.
     */
    private static int fillSurface(CellAreaAccess area, LegacySelection selection, double floorExpansion, BlockPos pos, Set<Column> stopping) {
        int changed = 0;
        int extend = Mth.m_14165_(-floorExpansion);
        for (int x = extend; x <= floorExpansion; x++) {
            for (int z = extend; z <= floorExpansion; z++) {
                if (x * x + z * z <= floorExpansion * floorExpansion) {
                    BlockPos offset = pos.m_7918_(x, 0, z);
                    changed += setMarkerIfAirInSelection(area, selection, offset, Marker.NATURAL_FLOOR);
                    // Neighbour columns are stopped as well, so the pass does not paint floor
                    // again lower down in them.
                    stopping.add(new Column(offset.m_123341_(), offset.m_123343_()));
                }
            }
        }
        return changed;
    }

    /**
     * Returns 1 only when pos is inside the selection, is air or space, and the write reports
     * success, so repeated calls on the same cell count only real changes.
     */
    private static int setMarkerIfAirInSelection(CellAreaAccess area, LegacySelection selection, BlockPos pos, Marker marker) {
        if (!contains(selection, pos) || !isAirOrSpace(area.getCell(pos))) {
            return 0;
        }
        return area.setMarker(pos, marker) ? 1 : 0;
    }

    /**
     * A queued cell is natural air only when the cell below is not queued, the two cells beneath
     * are replaceable-like, and the whole 5x5 horizontal square around it at the same height is
     * queued. In the example above, y=7 qualifies when y 5 and 6 are open and its 5x5 square is
     * queued.
     */
    private static boolean isNaturalAirPocket(CellAreaAccess area, LegacySelection selection, Set<BlockPos> queued, BlockPos pos) {
        BlockPos lower = selection.lower();
        if (pos.m_123342_() <= lower.m_123342_()) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        BlockPos deep = below.m_7495_();
        if (queued.contains(below)) {
            return false;
        }
        if (!isReplaceableLike(area.getCell(below)) || !isReplaceableLike(area.getCell(deep))) {
            return false;
        }
        BlockPos min = pos.m_7918_(-2, 0, -2);
        BlockPos max = pos.m_7918_(2, 0, 2);
        for (BlockPos needed : BlockPos.m_121940_(min, max)) {
            if (!queued.contains(needed.m_7949_())) {
                return false;
            }
        }
        return true;
    }

    private static CellAreaAccess cellAccess(AreaAccess area, MarkerPalette palette) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(palette, "palette");
        // The order of the checks matters: the floor marker is tested first and the space markers
        // before the replaceable and opaque tests, so painted markers classify as NATURAL_FLOOR or
        // GENERIC_SPACE.
        return new CellAreaAccess() {
            @Override
            public CellKind getCell(BlockPos pos) {
                BlockState state = area.getBlockState(pos);
                if (palette.isNaturalFloor(state)) {
                    return CellKind.NATURAL_FLOOR;
                }
                if (state.m_60795_()) {
                    return CellKind.AIR;
                }
                if (palette.isGenericSpace(state)) {
                    return CellKind.GENERIC_SPACE;
                }
                if (state.m_247087_()) {
                    return CellKind.REPLACEABLE;
                }
                if (state.m_60815_()) {
                    return CellKind.OPAQUE;
                }
                return CellKind.OTHER_SOLID;
            }

            @Override
            public boolean setMarker(BlockPos pos, Marker marker) {
                // Returns whatever setBlock reports; the paint methods count only writes that
                // return true.
                return area.setBlock(pos, switch (marker) {
                    case NATURAL_FLOOR -> palette.naturalFloor();
                    case NEGATIVE_SPACE -> palette.negativeSpace();
                    case NATURAL_AIR -> palette.naturalAir();
                });
            }
        };
    }

    /**
     * A new set is built on each call, and the floor pass calls it once per layer.
     */
    private static Set<Column> columns(LegacySelection selection) {
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        Set<Column> columns = new HashSet<>();
        for (int x = lower.m_123341_(); x <= upper.m_123341_(); x++) {
            for (int z = lower.m_123343_(); z <= upper.m_123343_(); z++) {
                columns.add(new Column(x, z));
            }
        }
        return columns;
    }

    private static boolean contains(LegacySelection selection, BlockPos pos) {
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        return pos.m_123341_() >= lower.m_123341_() && pos.m_123341_() <= upper.m_123341_()
                && pos.m_123342_() >= lower.m_123342_() && pos.m_123342_() <= upper.m_123342_()
                && pos.m_123343_() >= lower.m_123343_() && pos.m_123343_() <= upper.m_123343_();
    }

    private static boolean isAirOrSpace(CellKind cell) {
        return cell == CellKind.AIR || cell == CellKind.GENERIC_SPACE;
    }

    private static boolean isReplaceableLike(CellKind cell) {
        return cell == CellKind.AIR || cell == CellKind.GENERIC_SPACE || cell == CellKind.REPLACEABLE;
    }

    private static boolean isOpaqueSurface(CellKind cell) {
        return cell == CellKind.OPAQUE;
    }

    public enum Marker {
        NEGATIVE_SPACE,
        NATURAL_AIR,
        NATURAL_FLOOR
    }

    public enum CellKind {
        AIR,
        REPLACEABLE,
        GENERIC_SPACE,
        NATURAL_FLOOR,
        OPAQUE,
        OTHER_SOLID
    }

    /**
     * isNaturalFloor needs full state equality with the floor marker, while isGenericSpace tests
     * the state against a value derived from each space marker.
     */
    public record MarkerPalette(BlockState negativeSpace, BlockState naturalAir, BlockState naturalFloor) {
        public MarkerPalette {
            Objects.requireNonNull(negativeSpace, "negativeSpace");
            Objects.requireNonNull(naturalAir, "naturalAir");
            Objects.requireNonNull(naturalFloor, "naturalFloor");
        }

        public boolean isGenericSpace(BlockState state) {
            return state.m_60713_(negativeSpace.m_60734_()) || state.m_60713_(naturalAir.m_60734_());
        }

        public boolean isNaturalFloor(BlockState state) {
            return state.equals(naturalFloor);
        }
    }

    public interface AreaAccess {
        BlockState getBlockState(BlockPos pos);

        boolean setBlock(BlockPos pos, BlockState state);
    }

    public interface CellAreaAccess {
        CellKind getCell(BlockPos pos);

        boolean setMarker(BlockPos pos, Marker marker);
    }

    /**
     * Adds field by field; paintSmart merges the floor counts with the space counts this way.
     */
    public record Counts(int naturalFloor, int negativeSpace, int naturalAir) {
        public Counts plus(Counts other) {
            return new Counts(this.naturalFloor + other.naturalFloor,
                    this.negativeSpace + other.negativeSpace,
                    this.naturalAir + other.naturalAir);
        }

        public int total() {
            return naturalFloor + negativeSpace + naturalAir;
        }
    }

    /**
     * Used as a key in hash sets, with equality on x and z only.
     */
    private record Column(int x, int z) {
        BlockPos pos(int y) {
            return new BlockPos(x, y, z);
        }
    }
}
