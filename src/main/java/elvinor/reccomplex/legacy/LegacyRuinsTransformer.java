/*
 * Before a legacy structure is placed, this code picks the planned blocks that decay away and the
 * ones that fall. After placement it lands the falling blocks, erodes or decorates the rest, and
 * clears attachments that can no longer survive. prepare reads ruins settings from the structure
 * JSON, builds a seeded DecayField sized to the block collection, marks SET_BLOCK operations whose
 * decay beats their directional stability, and can then run a gravity pass. The returned Prepared
 * should be consulted through skips while placing, and applyPostPlacement should then run with the
 * same plan and origin. Seeds come from the structure id, the origin and a level value, so the
 * same inputs rebuild the same ruin.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyRuinsTransformer {
    /**
     * A connected group of this many or more non-fill blocks never falls as a whole, so only
     * smaller detached groups drop.
     */
    private static final int MAX_FALLING_COMPONENT_SIZE = 200;
    /**
     * Holds all 26 offsets of the 3x3x3 cube around a block, so gravity connectivity counts edge
     * and corner contact as well as shared faces.
     */
    private static final List<BlockPos> NEIGHBORS = neighbors();

    private LegacyRuinsTransformer() {
    }

    /**
     * Disabled settings or RAW mode return an empty Prepared with disabled settings, so nothing is
     * skipped and applyPostPlacement later does nothing. The post seed hashes the id with a
     * ":post" suffix, which keeps post-placement rolls separate from the decay field's rolls.
     */
    public static Prepared prepare(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin, LegacyPlacementSettings placementSettings, LegacyConversionReport report) {
        Settings settings = Settings.parse(structure, report);
        if (!settings.enabled() || placementSettings.mode() == LegacyPlacementSettings.Mode.RAW) {
            return Prepared.empty(Settings.disabled());
        }

        Set<BlockPos> protectedPositions = Set.of();
        DecayField field = DecayField.create(settings, blockCollection.width(), blockCollection.height(), blockCollection.length(), randomizationSeed(structure.id(), target, origin));
        Set<BlockPos> decayedBlocks = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            // Only SET_BLOCK operations with a non-null state for which m_60795_ is false are
            // decay candidates; every other operation is placed as planned.
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK || operation.state() == null || operation.state().m_60795_() || protectedPositions.contains(operation.localPos())) {
                continue;
            }
            if (shouldSkip(operation.localPos(), operation.state(), field, settings, blockCollection)) {
                decayedBlocks.add(operation.localPos());
            }
        }

        // Gravity runs after decay because decayed cells are excluded from falling and act as gaps
        // that split connected groups.
        Set<BlockPos> fallingBlocks = settings.gravity()
                ? fallingBlocks(plan, decayedBlocks, protectedPositions, field, settings, blockCollection)
                : Set.of();

        return new Prepared(
                settings,
                Set.copyOf(decayedBlocks),
                Set.copyOf(fallingBlocks),
                protectedPositions,
                randomizationSeed(structure.id() + ":post", target, origin)
        );
    }

    /**
     * Works in two phases. First, each block that survived decay is tested on its own by
     * fallsFromDecay. Then a flood fill over the plan drops every small group that cannot reach a
     * NATURAL_FILL cell. Blocks marked in the first phase act as gaps during the second.
     */
    private static Set<BlockPos> fallingBlocks(LegacyPlacementPlan plan, Set<BlockPos> decayedBlocks, Set<BlockPos> protectedPositions, DecayField field, Settings settings, LegacyBlockCollection blockCollection) {
        Map<BlockPos, LegacyPlacementPlan.Operation> operationsByPosition = new HashMap<>();
        Set<BlockPos> fallingBlocks = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            // The map holds every operation kind, so the flood fill can find NATURAL_FILL cells
            // and treat them as ground.
            operationsByPosition.put(operation.localPos(), operation);
            if (!canFallAsBlock(operation, decayedBlocks, protectedPositions)) {
                continue;
            }
            double rawDecay = field.decay(operation.localPos());
            double stability = directionalStability(operation.localPos(), settings.decayDirection(), blockCollection.width(), blockCollection.height(), blockCollection.length());
            if (fallsFromDecay(stability, rawDecay, materialStability(operation.state()))) {
                fallingBlocks.add(operation.localPos());
            }
        }

        // Flood fill connected components; components without natural ground below them fall.
        Set<BlockPos> complete = new HashSet<>();
        // complete is shared across all starts, so each position is expanded at most once and the
        // groups found are disjoint.
        for (LegacyPlacementPlan.Operation start : plan.operations()) {
            BlockPos startPos = start.localPos();
            if (complete.contains(startPos)) {
                continue;
            }

            Set<BlockPos> connected = new HashSet<>();
            Queue<BlockPos> queue = new ArrayDeque<>();
            // A one-element array serves as a mutable flag for the current group.
            boolean[] hasFloor = new boolean[1];
            queue.add(startPos);
            while (!queue.isEmpty()) {
                BlockPos current = queue.remove();
                // A falling cell is marked complete but neither joins nor extends the group, so it
                // breaks connectivity.
                if (!complete.add(current) || fallingBlocks.contains(current)) {
                    continue;
                }

                LegacyPlacementPlan.Operation operation = operationsByPosition.get(current);
                // A position with no operation, or a decayed or protected one, ends the fill
                // there. Because complete.add already ran, such a position is never expanded later
                // either.
                if (!canConnectForGravity(operation, decayedBlocks, protectedPositions)) {
                    continue;
                }

                // A NATURAL_FILL cell counts as ground but is not collected to fall. The fill
                // still spreads through it, so blocks that touch the same fill region join one
                // grounded group.
                if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL) {
                    hasFloor[0] = true;
                } else {
                    connected.add(current);
                }

                for (BlockPos neighbor : NEIGHBORS) {
                    // Neighbours are queued even if already visited; the complete.add test
                    // discards them when they are dequeued. Offsets outside the plan find no
                    // operation and stop there.
                    queue.add(current.m_121955_(neighbor));
                }
            }

            // For example, a detached 5-block beam that reaches no fill falls, while a detached
            // 250-block wing stays, since 250 is not below 200.
            if (!hasFloor[0] && !connected.isEmpty() && connected.size() < MAX_FALLING_COMPONENT_SIZE) {
                fallingBlocks.addAll(connected);
            }
        }
        return fallingBlocks;
    }

    /**
     * Uses the same tests as the decay candidates in prepare, and also excludes blocks that
     * already decayed.
     */
    private static boolean canFallAsBlock(LegacyPlacementPlan.Operation operation, Set<BlockPos> decayedBlocks, Set<BlockPos> protectedPositions) {
        return operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                && operation.state() != null
                && !operation.state().m_60795_()
                && !decayedBlocks.contains(operation.localPos())
                && !protectedPositions.contains(operation.localPos());
    }

    /**
     * A null operation means the position is not in the plan, which ends the flood fill at that
     * cell.
     */
    private static boolean canConnectForGravity(LegacyPlacementPlan.Operation operation, Set<BlockPos> decayedBlocks, Set<BlockPos> protectedPositions) {
        if (operation == null || decayedBlocks.contains(operation.localPos()) || protectedPositions.contains(operation.localPos())) {
            return false;
        }
        if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL) {
            return true;
        }
        return operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                && operation.state() != null
                && !operation.state().m_60795_();
    }

    /**
     * Decay is rawDecay raised to the material exponent. An exponent below 1 pushes a fraction
     * toward 1 (0.5 to the 0.1 is about 0.93), and one above 1 pushes it down (0.5 squared is
     * 0.25). The block is skipped when that decay exceeds 1, or exceeds its directional stability,
     * which lies between 0 and 1. Gives the same answer as decaysAt.
     */
    private static boolean shouldSkip(BlockPos localPos, BlockState state, DecayField field, Settings settings, LegacyBlockCollection blockCollection) {
        double rawDecay = field.decay(localPos);
        if (rawDecay <= 1.0e-6D) {
            return false;
        }

        double decay = Math.pow(rawDecay, materialStability(state));
        // A NaN raw decay passes the first test, because comparisons with NaN are false, and is
        // caught here.
        if (Double.isNaN(decay) || decay <= 1.0e-6D) {
            return false;
        }

        if (decay > 1.0D) {
            return true;
        }

        double stability = directionalStability(localPos, settings.decayDirection(), blockCollection.width(), blockCollection.height(), blockCollection.length());
        return stability < decay;
    }

    /**
     * Each coordinate is normalized as (pos+1)/(size+1), which stays strictly between 0 and 1,
     * then weighted by the direction's m_122429_, m_122430_ and m_122431_ values. For example, if
     * the second weight is -1 and the others are 0, a block at 2 in a height of 9 gives -0.3,
     * which becomes 0.7.
     */
    static double directionalStability(BlockPos pos, Direction direction, int width, int height, int length) {
        double stability = direction.m_122429_() * ((double) (pos.m_123341_() + 1) / (width + 1))
                + direction.m_122430_() * ((double) (pos.m_123342_() + 1) / (height + 1))
                + direction.m_122431_() * ((double) (pos.m_123343_() + 1) / (length + 1));

        // Negative sums are lifted by one, so a negative weight mirrors the ramp instead of giving
        // stabilities below zero.
        return stability < 0.0D ? stability + 1.0D : stability;
    }

    /**
     * Same rule as shouldSkip, expressed on plain numbers so it can be called without a block
     * state or field.
     */
    static boolean decaysAt(double directionalStability, double rawDecay, double materialStability) {
        if (rawDecay <= 1.0e-6D) {
            return false;
        }
        double decay = Math.pow(rawDecay, materialStability);
        return !Double.isNaN(decay) && (decay > 1.0D || directionalStability < decay);
    }

    /**
     * Applies only to blocks that decay did not remove (stability at least decay). Such a block
     * falls when stability to the fourth power is below decay. With decay 0.5, stability 0.8 gives
     * 0.4096 and falls, while stability 0.9 gives 0.6561 and stays.
     */
    static boolean fallsFromDecay(double directionalStability, double rawDecay, double materialStability) {
        if (rawDecay <= 1.0e-6D) {
            return false;
        }

        double decay = Math.pow(rawDecay, materialStability);
        if (Double.isNaN(decay) || directionalStability < decay) {
            return false;
        }

        double stabilitySquared = directionalStability * directionalStability;
        return stabilitySquared * stabilitySquared < decay;
    }

    /**
     * Returns the exponent used on raw decay; a lower value makes a block decay more readily.
     * Checks run in order and the first match wins, so an id containing both "iron" and "glass"
     * gets 0.1. A block with no registry key gets an empty id, so only the state and tag checks
     * can match it. Unmatched blocks get 1.0.
     */
    private static double materialStability(BlockState state) {
        var block = state.m_60734_();
        String id = Optional.ofNullable(ForgeRegistries.BLOCKS.getKey(block))
                .map(Object::toString)
                .orElse("")
                .toLowerCase(Locale.ROOT);
        if (state.m_60713_(Blocks.f_49991_)) {
            return 2.0D;
        }
        if (id.contains("glass")) {
            return 0.1D;
        }
        if (id.contains("redstone") || id.contains("lever") || id.contains("button") || id.contains("rail") || id.contains("tripwire") || id.contains("pressure_plate")) {
            return 0.2D;
        }
        if (id.contains("iron")) {
            return 2.0D;
        }
        if (state.m_204336_(BlockTags.f_13089_) || state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13106_) || id.contains("wood") || id.contains("planks")) {
            return 0.3D;
        }
        return 1.0D;
    }

    /**
     * XORs in the level's m_7328_ value when a level is present, the hash of the normalized id and
     * the origin's m_121878_ value, then mixes the result. Normalizing makes case and surrounding
     * whitespace in the id irrelevant.
     */
    private static long randomizationSeed(String structureId, LegacyPlacementTarget target, BlockPos origin) {
        long seed = 3644247670107004363L;
        ServerLevel level = target.level();
        if (level != null) {
            seed ^= level.m_7328_();
        }
        // The int hash is widened to long before the multiply, so the product uses all 64 bits.
        seed ^= normalize(structureId).hashCode() * 0x9E3779B97F4A7C15L;
        seed ^= origin.m_121878_() * 0xBF58476D1CE4E5B9L;
        return mix64(seed);
    }

    /**
     * Alternating shift-XOR and multiply rounds spread each input bit across the output, so nearby
     * origins still give unrelated seeds.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * First, a roll at the full blockErosion rate may swap one of three specific blocks. Next,
     * each maybeErodeShape step may replace its source block with a stairs state. Finally, a
     * vineGrowth roll may swap one of four blocks. Each roll draws from the shared Random, so
     * reordering these steps changes results for the same seed.
     */
    private static BlockState erodeState(BlockState state, Random random, Settings settings) {
        BlockState newState = state;
        if (random.nextFloat() < settings.blockErosion()) {
            if (newState.m_60713_(Blocks.f_50222_)) {
                newState = Blocks.f_50224_.m_49966_();
            } else if (newState.m_60713_(Blocks.f_50063_) || newState.m_60713_(Blocks.f_50064_)) {
                newState = Blocks.f_50062_.m_49966_();
            }
        }

        newState = maybeErodeShape(random, newState, Blocks.f_50222_, Blocks.f_50194_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50705_, Blocks.f_50086_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50741_, Blocks.f_50269_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50742_, Blocks.f_50270_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50743_, Blocks.f_50271_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50744_, Blocks.f_50372_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50745_, Blocks.f_50373_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50062_, Blocks.f_50263_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50652_, Blocks.f_50157_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50333_, Blocks.f_50284_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50394_, Blocks.f_50397_, settings);
        newState = maybeErodeShape(random, newState, Blocks.f_50197_, Blocks.f_50199_, settings);

        if (random.nextFloat() < settings.vineGrowth()) {
            if (newState.m_60713_(Blocks.f_50222_) || newState.m_60713_(Blocks.f_50224_)) {
                newState = Blocks.f_50223_.m_49966_();
            } else if (newState.m_60713_(Blocks.f_50652_)) {
                newState = Blocks.f_50079_.m_49966_();
            } else if (newState.m_60713_(Blocks.f_50274_)) {
                newState = Blocks.f_50275_.m_49966_();
            }
        }

        return newState;
    }

    /**
     * The chance is one eighth of blockErosion; an erosion of 0.4, for example, gives 5%. When the
     * source check fails, no number is drawn. The result starts from the stairs block's default
     * state, so properties of the original state are dropped, and StairBlock.f_56841_ and f_56842_
     * are chosen at random.
     */
    private static BlockState maybeErodeShape(Random random, BlockState state, Block source, Block stairs, Settings settings) {
        if (!state.m_60713_(source) || random.nextFloat() >= settings.blockErosion() * 0.125F) {
            return state;
        }

        return stairs.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.Plane.HORIZONTAL.m_235690_(RandomSource.m_216335_(random.nextLong())))
                .m_61124_(StairBlock.f_56842_, random.nextBoolean() ? Half.BOTTOM : Half.TOP);
    }

    /**
     * Acts only on writable positions where m_60795_ is true. Each horizontal direction first
     * rolls for a vine. If that roll succeeds against a sturdy neighbour face, a vine column is
     * attempted and the method returns. If the vine roll succeeds on a non-sturdy side, the loop
     * moves to the next direction without trying a cobweb. Only a failed vine roll leads to the
     * cobweb roll, which also needs 3 of 6 sturdy neighbours.
     */
    private static boolean tryPlaceDecoration(LegacyPlacementTarget target, BlockPos pos, Random random, Settings settings) {
        if (!target.allowsWrite(pos) || !target.getBlockState(pos).m_60795_()) {
            return false;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (random.nextFloat() < settings.vineGrowth()) {
                BlockPos supportPos = pos.m_121945_(direction);
                BlockState support = target.getBlockState(supportPos);
                if (target.isFaceSturdy(support, supportPos, direction.m_122424_())) {
                    // The VineBlock.m_57883_ property for the support's direction is set true, so
                    // the vine attaches to that face.
                    BlockState vine = Blocks.f_50191_.m_49966_()
                            .m_61124_(VineBlock.m_57883_(direction), true);
                    // With vineGrowth 0.5 the bound is floor(8) = 8, so lengths run from 1 to 8.
                    // The max keeps the bound for nextInt positive when vineGrowth is negative.
                    int length = 1 + random.nextInt(Math.max(1, (int) Math.floor(settings.vineGrowth() * 10.0F + 3.0F)));
                    boolean placed = false;
                    for (int y = 0; y < length; y++) {
                        BlockPos down = pos.m_6625_(y);
                        // The column stops at the first cell that is not writable or not m_60795_,
                        // so placed vines stay contiguous from pos.
                        if (!target.allowsWrite(down) || !target.getBlockState(down).m_60795_()) {
                            break;
                        }
                        // placed becomes true if any setBlock in the column succeeds.
                        placed |= target.setBlock(down, vine);
                    }
                    return placed;
                }
            } else if (random.nextFloat() < settings.cobwebGrowth() && hasEnoughSolidNeighbors(target, pos, 3)) {
                return target.setBlock(pos, Blocks.f_50033_.m_49966_());
            }
        }
        return false;
    }

    /**
     * Asks, for all six Direction values, whether the neighbour is sturdy on its m_122424_ face,
     * then counts the results.
     */
    private static boolean hasEnoughSolidNeighbors(LegacyPlacementTarget target, BlockPos pos, int sides) {
        boolean[] solidNeighbors = new boolean[Direction.values().length];
        int index = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            BlockState neighbor = target.getBlockState(neighborPos);
            solidNeighbors[index++] = target.isFaceSturdy(neighbor, neighborPos, direction.m_122424_());
        }
        return hasEnoughSolidNeighbors(solidNeighbors, sides);
    }

    /**
     * Exits as soon as the answer is fixed. With six entries and sides 3, the third solid returns
     * true and the fourth non-solid returns false, since 4 > 6 - 3. An empty array returns false.
     */
    static boolean hasEnoughSolidNeighbors(boolean[] solidNeighbors, int sides) {
        int solid = 0;
        int nonSolid = 0;
        for (boolean solidNeighbor : solidNeighbors) {
            if (solidNeighbor) {
                solid++;
            } else {
                nonSolid++;
            }
            if (solid >= sides) {
                return true;
            }
            if (nonSolid > solidNeighbors.length - sides) {
                return false;
            }
        }
        return false;
    }

    /**
     * Null becomes an empty string, so hashing and type comparison never throw.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static List<BlockPos> neighbors() {
        List<BlockPos> neighbors = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || y != 0 || z != 0) {
                        neighbors.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        return List.copyOf(neighbors);
    }

    /**
     * All sets hold local plan positions. skippedBlocks are the decayed cells; postSeed seeds
     * applyPostPlacement.
     */
    public record Prepared(Settings settings, Set<BlockPos> skippedBlocks, Set<BlockPos> fallingBlocks, Set<BlockPos> protectedPositions, long postSeed) {
        private static Prepared empty(Settings settings) {
            return new Prepared(settings, Set.of(), Set.of(), Set.of(), 0L);
        }

        /**
         * Falling blocks count as skipped because applyPostPlacement places them at a landing spot
         * instead of their planned cell.
         */
        public boolean skips(BlockPos localPos) {
            return skippedBlocks.contains(localPos) || fallingBlocks.contains(localPos);
        }

        /**
         * Expects the plan to have been placed honouring skips, using the same origin. It lands
         * falling blocks, then erodes or decorates the remaining SET_BLOCK cells, then removes
         * unsupported attachments. A fresh Random from postSeed makes the rolls repeatable for the
         * same world state.
         */
        public Result applyPostPlacement(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin) {
            // Only disabled settings stop this. A Prepared from RAW mode carries disabled settings.
            if (!settings.enabled()) {
                return Result.empty();
            }

            Random random = new Random(postSeed);
            Map<BlockPos, LegacyPlacementPlan.Operation> operationsByPosition = new HashMap<>();
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                operationsByPosition.put(operation.localPos(), operation);
            }

            int fallen = 0;
            int fallSkipped = 0;
            int eroded = 0;
            int decorations = 0;
            Map<BlockPos, BlockPos> relocatedBlockEntityTargets = new HashMap<>();

            // Falling positions come from a HashSet, so they are sorted by three coordinate keys
            // to get a fixed order. The order matters because each landed block changes where
            // later ones can land.
            for (BlockPos falling : fallingBlocks.stream()
                    .sorted(Comparator.comparingInt(Vec3i::m_123342_)
                            .thenComparingInt(Vec3i::m_123341_)
                            .thenComparingInt(Vec3i::m_123343_))
                    .toList()) {
                LegacyPlacementPlan.Operation operation = operationsByPosition.get(falling);
                // A missing operation or a state that fails canLand is counted as skipped and not
                // placed anywhere.
                if (operation == null || !canLand(operation.state())) {
                    fallSkipped++;
                    continue;
                }

                // The search starts from the planned world position of the block.
                BlockPos landing = landingPos(target, operation.target(origin));
                if (landing == null || !target.allowsWrite(landing) || !target.setBlock(landing, operation.state())) {
                    fallSkipped++;
                    continue;
                }

                // Maps the local planned position to the world landing position; the map is
                // returned in Result.
                relocatedBlockEntityTargets.put(operation.localPos(), landing);
                fallen++;
            }

            // Reads what is in the world now, so cells overwritten or left empty during placement
            // are handled as they currently are.
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                        || skips(operation.localPos())
                        || protectedPositions.contains(operation.localPos())) {
                    continue;
                }

                BlockPos targetPos = operation.target(origin);
                if (!target.allowsWrite(targetPos)) {
                    continue;
                }

                BlockState current = target.getBlockState(targetPos);
                // A cell where m_60795_ holds gets a decoration attempt instead of erosion.
                if (current.m_60795_()) {
                    if (tryPlaceDecoration(target, targetPos, random, settings)) {
                        decorations++;
                    }
                    continue;
                }

                BlockState erodedState = erodeState(current, random, settings);
                // Counts only when the state actually changed and the write succeeded.
                if (!erodedState.equals(current) && target.setBlock(targetPos, erodedState)) {
                    eroded++;
                }
            }

            // Skipped and falling cells are excluded, since nothing was placed at their planned
            // positions.
            AttachmentCleanup unsupportedAttachments = cleanupUnsupportedAttachments(plan.operations(), target, origin, skippedOrFallingBlocks());
            return new Result(skippedBlocks.size(), fallingBlocks.size(), fallen, fallSkipped, eroded, decorations, unsupportedAttachments.removed(), unsupportedAttachments.localPositions(), Map.copyOf(relocatedBlockEntityTargets));
        }

        /**
         * Returns the other set directly when one is empty, avoiding a copy. Otherwise it builds a
         * new unmodifiable union.
         */
        public Set<BlockPos> skippedOrFallingBlocks() {
            if (fallingBlocks.isEmpty()) {
                return skippedBlocks;
            }
            if (skippedBlocks.isEmpty()) {
                return fallingBlocks;
            }

            Set<BlockPos> positions = new HashSet<>(skippedBlocks);
            positions.addAll(fallingBlocks);
            return Set.copyOf(positions);
        }
    }

    /**
     * The replacement is the default state of Blocks.f_50016_.
     */
    static AttachmentCleanup cleanupUnsupportedAttachments(List<LegacyPlacementPlan.Operation> operations, LegacyPlacementTarget target, BlockPos origin, Set<BlockPos> skippedOrFallingBlocks) {
        return cleanupUnsupportedAttachments(operations, target, origin, skippedOrFallingBlocks, Blocks.f_50016_.m_49966_());
    }

    /**
     * Checks writable SET_BLOCK and SET_INTERNAL_AIR cells. A null current state is replaced
     * outright. A state for which m_60795_ is false and canSurvive fails is also replaced. Several
     * operations with the same local position count once, because removed is a set.
     */
    static AttachmentCleanup cleanupUnsupportedAttachments(List<LegacyPlacementPlan.Operation> operations, LegacyPlacementTarget target, BlockPos origin, Set<BlockPos> skippedOrFallingBlocks, BlockState replacementState) {
        Set<BlockPos> removed = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : operations) {
            if ((operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                    && operation.kind() != LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR)
                    || skippedOrFallingBlocks.contains(operation.localPos())) {
                continue;
            }

            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos)) {
                continue;
            }

            BlockState current = target.getBlockState(targetPos);
            if (current == null) {
                if (target.setBlock(targetPos, replacementState)) {
                    removed.add(operation.localPos());
                }
                continue;
            }

            if (!current.m_60795_() && !target.canSurvive(current, targetPos)) {
                if (target.setBlock(targetPos, replacementState)) {
                    removed.add(operation.localPos());
                }
            }
        }

        return new AttachmentCleanup(removed.size(), Set.copyOf(removed));
    }

    /**
     * minY is -64 when the target has no level. The walk first tests start itself, so a start that
     * fails canFallThrough lands one step up from it. If start and the cell one step down pass and
     * the next does not, the walk stops on that solid cell and steps back up to the passable one.
     * The result is null only when start lies two or more steps below minY.
     */
    private static BlockPos landingPos(LegacyPlacementTarget target, BlockPos start) {
        int minY = target.level() != null ? target.level().m_141937_() : -64;
        BlockPos.MutableBlockPos landing = start.m_122032_();
        while (landing.m_123342_() > minY && canFallThrough(target.getBlockState(landing))) {
            landing.m_122173_(Direction.DOWN);
        }
        landing.m_122173_(Direction.UP);
        return landing.m_123342_() >= minY ? landing.m_7949_() : null;
    }

    /**
     * A null state, or one for which m_60795_ holds, never lands; m_60819_ and m_280296_ must also
     * pass.
     */
    private static boolean canLand(BlockState state) {
        return state != null
                && !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_280296_();
    }

    private static boolean canFallThrough(BlockState state) {
        return state.m_60795_() || state.m_247087_();
    }

    /**
     * The compact constructor copies the positions so the record cannot be changed through the
     * caller's set.
     */
    record AttachmentCleanup(int removed, Set<BlockPos> localPositions) {
        AttachmentCleanup {
            localPositions = Set.copyOf(localPositions);
        }
    }

    /**
     * Counts from applyPostPlacement. skippedBlocks and fallingBlocks are set sizes from prepare,
     * and fallenBlocks plus fallSkipped equals fallingBlocks.
     */
    public record Result(int skippedBlocks, int fallingBlocks, int fallenBlocks, int fallSkipped, int erodedBlocks, int decorationsPlaced, int unsupportedAttachmentsRemoved, Set<BlockPos> unsupportedAttachmentBlocks, Map<BlockPos, BlockPos> relocatedBlockEntityTargets) {
        public Result {
            unsupportedAttachmentBlocks = Set.copyOf(unsupportedAttachmentBlocks);
            relocatedBlockEntityTargets = Map.copyOf(relocatedBlockEntityTargets);
        }

        private static Result empty() {
            return new Result(0, 0, 0, 0, 0, 0, 0, Set.of(), Map.of());
        }
    }

    public record Settings(boolean enabled, Direction decayDirection, float minDecay, float maxDecay, float decayChaos, float decayValueDensity, boolean gravity, float blockErosion, float vineGrowth, float cobwebGrowth, int transformerCount) {
        /**
         * Takes the first ruins transformer found under the root's "transformer" object;
         * transformerCount records how many were found. Missing keys take defaults: decay 0 to
         * 0.9, chaos 0.3, density 0.04, gravity on, and no erosion, vines or cobwebs. Any
         * RuntimeException, such as malformed JSON, a non-object root or an unparsable number,
         * records a marker and disables ruins.
         */
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report) {
            try {
                JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
                List<JsonObject> transformers = new ArrayList<>();
                collectRuinsTransformers(getObject(root, "transformer"), transformers);
                if (transformers.isEmpty()) {
                    return disabled();
                }
                if (transformers.size() > 1) {
                    report.recordInternalMarker("ruins", 0, "multiple ruins transformers found; using first compatible transformer");
                }

                JsonObject transformer = transformers.get(0);
                // Unknown direction names fall back to DOWN.
                Direction decayDirection = direction(getString(transformer, "decayDirection", "DOWN"));
                float minDecay = getFloat(transformer, "minDecay", 0.0F);
                float maxDecay = getFloat(transformer, "maxDecay", 0.9F);
                float decayChaos = getFloat(transformer, "decayChaos", 0.3F);
                float decayValueDensity = getFloat(transformer, "decayValueDensity", 0.04F);
                boolean gravity = getBoolean(transformer, "gravity", true);
                float blockErosion = getFloat(transformer, "blockErosion", 0.0F);
                float vineGrowth = getFloat(transformer, "vineGrowth", 0.0F);
                float cobwebGrowth = getFloat(transformer, "cobwebGrowth", 0.0F);

                return new Settings(true, decayDirection, minDecay, maxDecay, decayChaos, decayValueDensity, gravity, blockErosion, vineGrowth, cobwebGrowth, transformers.size());
            } catch (RuntimeException e) {
                report.recordInternalMarker("ruins", 0, "could not parse ruins transformer; ruins disabled: " + e.getMessage());
                return disabled();
            }
        }

        private static Settings disabled() {
            return new Settings(false, Direction.DOWN, 0.0F, 0.0F, 0.0F, 0.0F, false, 0.0F, 0.0F, 0.0F, 0);
        }
    }

    /**
     * Decay at a position is the base value plus the values of a surface field and a volume field.
     * The sum is not clamped, so it can exceed 1 or go negative.
     */
    record DecayField(double baseDecay, DensityField surfaceField, DensityField volumeField) {
        private static DecayField empty() {
            return new DecayField(0.0D, DensityField.empty(), DensityField.empty());
        }

        /**
         * Random draws happen in a fixed order: chaos, base, the surface points, then the volume
         * points. This order keeps one seed mapped to one field. chaos lies in [0.5, 1) times
         * decayChaos, and base lies in [minDecay, maxDecay). With defaults on a 10x10x10
         * structure, the surface gets floor(100*0.04+0.5) = 4 points and the volume
         * floor(1000*0.04*0.25+0.5) = 10.
         */
        private static DecayField create(Settings settings, int width, int height, int length, long seed) {
            if (!settings.enabled() || (settings.minDecay() <= 0.0F && settings.maxDecay() <= 0.0F)) {
                return empty();
            }

            Random random = new Random(seed);
            double chaos = (random.nextDouble() * 0.5D + 0.5D) * settings.decayChaos();
            double baseDecay = random.nextDouble() * (settings.maxDecay() - settings.minDecay()) + settings.minDecay();

            // Each dimension is floored at 1 so an empty dimension does not zero the volume.
            int volume = Math.max(1, width) * Math.max(1, height) * Math.max(1, length);
            int surfaceValues = Math.max(0, (int) Math.floor(surfaceArea(settings.decayDirection(), width, height, length) * settings.decayValueDensity() + 0.5D));
            int volumeValues = Math.max(0, (int) Math.floor(volume * settings.decayValueDensity() * 0.25D + 0.5D));
            DensityField surface = DensityField.create(width, height, length, surfaceValues, chaos * 1.5D, random);
            DensityField volumeField = DensityField.create(width, height, length, volumeValues, chaos * 0.5D, random);
            return new DecayField(baseDecay, surface, volumeField);
        }

        private double decay(BlockPos pos) {
            return baseDecay + surfaceField.value(pos) + volumeField.value(pos);
        }

        private static int surfaceArea(Direction direction, int width, int height, int length) {
            // Gives the area of the face crossed by the decay axis; for Y, for example, this is
            // width times length.
            return switch (direction.m_122434_()) {
                case X -> Math.max(1, height) * Math.max(1, length);
                case Y -> Math.max(1, width) * Math.max(1, length);
                case Z -> Math.max(1, width) * Math.max(1, height);
            };
        }
    }

    private record DensityField(List<DensityValue> values) {
        private static DensityField empty() {
            return new DensityField(List.of());
        }

        /**
         * Draws up to count random cells. A repeat cell is dropped without drawing its value, so
         * the field may hold fewer points than count. Each value is the difference of two uniform
         * draws times scale, which is centred on 0 and lies within plus or minus scale.
         */
        private static DensityField create(int width, int height, int length, int count, double scale, Random random) {
            if (count <= 0 || scale <= 1.0e-6D) {
                return empty();
            }

            List<DensityValue> values = new ArrayList<>(count);
            Set<BlockPos> usedPositions = new HashSet<>();
            for (int i = 0; i < count; i++) {
                int x = random.nextInt(Math.max(1, width));
                int y = random.nextInt(Math.max(1, height));
                int z = random.nextInt(Math.max(1, length));
                BlockPos pos = new BlockPos(x, y, z);
                if (usedPositions.add(pos)) {
                    values.add(new DensityValue((random.nextDouble() - random.nextDouble()) * scale, x, y, z));
                }
            }
            return new DensityField(List.copyOf(values));
        }

        // Inverse distance weighting using the eighth power of the distance.
        private double value(BlockPos pos) {
            if (values.isEmpty()) {
                return 0.0D;
            }

            double totalWeight = 0.0D;
            double weightedValue = 0.0D;
            for (DensityValue value : values) {
                double dx = pos.m_123341_() - value.x();
                double dy = pos.m_123342_() - value.y();
                double dz = pos.m_123343_() - value.z();
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                // Squaring the squared distance twice gives the distance to the eighth power, so
                // the nearest point dominates sharply.
                distanceSquared *= distanceSquared;
                distanceSquared *= distanceSquared;
                // Integer positions make this true only when pos is the point itself, which avoids
                // dividing by zero. For example, values 0.2 at distance 1 and -0.2 at distance 2
                // get weights 1 and 1/256 and blend to 0.2*255/257, about 0.198.
                if (distanceSquared <= 1.0e-4D) {
                    return value.value();
                }
                double weight = 1.0D / distanceSquared;
                weightedValue += value.value() * weight;
                totalWeight += weight;
            }
            return totalWeight > 0.0D ? weightedValue / totalWeight : 0.0D;
        }
    }

    private record DensityValue(double value, int x, int y, int z) {
    }

    /**
     * Recurses depth first through nested data.transformers arrays, so results keep document
     * order. A wrapper whose trimmed, lower-cased type is "ruins" contributes its nested
     * "transformer" object, or itself when that is absent, and is not searched further.
     */
    private static void collectRuinsTransformers(JsonObject wrapper, List<JsonObject> result) {
        if (wrapper == null) {
            return;
        }
        String type = normalize(getString(wrapper, "type", ""));
        JsonObject transformer = getObject(wrapper, "transformer");
        if ("ruins".equals(type)) {
            result.add(transformer == null ? wrapper : transformer);
            return;
        }

        JsonObject searchRoot = transformer == null ? wrapper : transformer;
        JsonObject data = getObject(searchRoot, "data");
        JsonArray transformers = data == null ? null : getArray(data, "transformers");
        if (transformers == null) {
            return;
        }
        for (JsonElement element : transformers) {
            if (element.isJsonObject()) {
                collectRuinsTransformers(element.getAsJsonObject(), result);
            }
        }
    }

    /**
     * Trims and upper-cases the value; any name that is not a Direction constant falls back to
     * DOWN.
     */
    private static Direction direction(String value) {
        try {
            return Direction.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return Direction.DOWN;
        }
    }

    /**
     * Each getter returns null or the fallback when the object is null, the key is absent or the
     * element is of the wrong JSON kind. A primitive that cannot convert throws, which parse
     * catches.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsFloat() : fallback;
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }
}
