/*
 * Places a legacy structure through a base placer and then runs the world scripts stored in it.
 * Holder scripts stamp stored block data, structure-generator scripts pick one child structure,
 * maze-generator scripts fill a grid of rooms with fitting components, and command scripts run
 * last. In the recursive path (place, runScriptsOnly), children are placed at once, down to a
 * fixed depth, and one Budget object passed by reference caps the total number of children.
 * placeRootAndPlanChildren and planChildrenAfterPlacedRoot instead return the chosen children as
 * PlannedChild values for a caller to place later. All random choices come from a seed built from
 * the level, the structure id and the origin, so the same structure at the same spot repeats its
 * choices.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * Wraps another LegacyStructurePlacer: the wrapped one writes the structure's blocks, and this
 * class adds holder, child and command script handling around each placement.
 */
public final class LegacyScriptedStructurePlacer implements LegacyStructurePlacer {
    /**
     * Depth limit for recursion. The root runs at depth 0 and each child at its parent's depth
     * plus one, so children exist at depths 1 to 3. At depth 3, holders and commands still run but
     * no further children are chosen.
     */
    private static final int MAX_SCRIPT_DEPTH = 3;
    /**
     * Size of each fresh Budget. Every accepted child uses one unit via tryUse, counted across all
     * depths of one placement.
     */
    private static final int MAX_CHILD_STRUCTURES_PER_ROOT = 256;

    private final LegacyStructurePlacer basePlacer;
    private final LegacyStructureLibrary library;
    /**
     * Built from the same library this placer loads children from. It supplies weighted
     * structure-list entries and maze components by id.
     */
    private final LegacyGeneratorStructureIndex generatorIndex;

    /**
     * Uses a SimpleLegacyStructurePlacer over the given resolver as the base placer.
     */
    public LegacyScriptedStructurePlacer(LegacyBlockStateResolver blockStateResolver, LegacyStructureLibrary library) {
        this(new SimpleLegacyStructurePlacer(blockStateResolver), library);
    }

    public LegacyScriptedStructurePlacer(LegacyStructurePlacer basePlacer, LegacyStructureLibrary library) {
        this.basePlacer = basePlacer;
        this.library = library;
        this.generatorIndex = new LegacyGeneratorStructureIndex(library);
    }

    @Override
    public PlacementResult place(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                 LegacyPlacementSettings settings, LegacyConversionReport report) {
        // The root starts at depth 0 with a full budget and no variables. Its seed comes from
        // stableSeed, so placing the same id at the same origin in the same level repeats every
        // random choice.
        return placeRecursive(structure, target, origin, settings, report, stableSeed(target, structure.id(), origin), 0, new Budget(MAX_CHILD_STRUCTURES_PER_ROOT), Set.of());
    }

    public DeferredExpansion placeRootAndPlanChildren(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                                      LegacyPlacementSettings settings, LegacyConversionReport report, long seed,
                                                      int depth, Set<String> variables) {
        // The root's own blocks are written immediately, then children are only planned. The
        // returned result sums the root placement with the holder-script results from planning.
        PlacementResult result = basePlacer.place(structure, target, origin, settings, report);
        DeferredExpansion expansion = planChildrenAfterPlacedRoot(structure, target, origin, settings, report, seed, depth, variables);
        return new DeferredExpansion(result.plus(expansion.rootResult()), expansion.children());
    }

    public DeferredExpansion planChildrenAfterPlacedRoot(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                                         LegacyPlacementSettings settings, LegacyConversionReport report, long seed,
                                                         int depth, Set<String> variables) {
        // Null variables become an empty set. Otherwise an immutable copy is used, so later
        // changes to the caller's set cannot affect the scripts.
        Set<String> safeVariables = variables == null ? Set.of() : Set.copyOf(variables);
        // The structure's transform is moved onto the target and cleared from the settings.
        // Scripts then see the structure's own frame, and their blocks are not transformed twice.
        target = scriptTarget(structure, target, origin, settings, report);
        settings = settings.withTransform(LegacyPlacementTransform.NONE);
        PlacementResult result = applyHolderScripts(structure, target, origin, settings, report, safeVariables, TriggerMode.SPAWN);
        List<PlannedChild> children = List.of();
        // Same depth rule as runScriptsRecursive: at MAX_SCRIPT_DEPTH nothing is planned, but
        // holders and commands still run.
        if (depth < MAX_SCRIPT_DEPTH) {
            // The budget here is new on every call, so each deferred expansion may propose up to
            // MAX_CHILD_STRUCTURES_PER_ROOT children, independent of earlier expansions.
            children = childPlacements(structure, target, origin, report, RandomSource.m_216335_(seed), new Budget(MAX_CHILD_STRUCTURES_PER_ROOT), TriggerMode.SPAWN)
                    .stream()
                    .map(ChildPlacement::planned)
                    .toList();
        }
        // Commands use the seed XORed with a fixed constant. Their random stream therefore differs
        // from the child-selection stream yet still follows from the same seed. The false flag
        // matches the spawn trigger, as in runScriptsRecursive.
        LegacyCommandScriptRunner.apply(structure, target, origin, report, RandomSource.m_216335_(seed ^ 0xC04D_5C11_A11C_E5L), safeVariables, false);
        return new DeferredExpansion(result, children);
    }

    public static long stablePlacementSeed(LegacyPlacementTarget target, String structureId, BlockPos origin) {
        // Lets callers derive the same root seed that place uses, for example to pass into
        // placeRootAndPlanChildren.
        return stableSeed(target, structureId, origin);
    }

    private PlacementResult placeRecursive(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                           LegacyPlacementSettings settings, LegacyConversionReport report,
                                           long seed, int depth, Budget budget, Set<String> variables) {
        // Base blocks go first, so holder data, children and commands written by the scripts land
        // on top of them.
        PlacementResult result = basePlacer.place(structure, target, origin, settings, report);
        // Scripts get the transformed target but settings with NONE, so each script block passes
        // through the structure's transform exactly once.
        result = result.plus(runScriptsRecursive(structure, scriptTarget(structure, target, origin, settings, report), origin,
                settings.withTransform(LegacyPlacementTransform.NONE), report, seed, depth, budget, variables, TriggerMode.SPAWN));
        return result;
    }

    /**
     * Scripts work in the structure's own frame: its transform moves from the settings onto the
     * target, so holders, children and commands land where the transformed structure put them.
     */
    private static LegacyPlacementTarget scriptTarget(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                                      LegacyPlacementSettings settings, LegacyConversionReport report) {
        // With an identity transform no wrapping is needed and the original target is returned.
        if (settings.transform().isIdentity()) {
            return target;
        }
        // If the structure's size cannot be read, scripts fall back to the untransformed target.
        // structureSize has already recorded that failure in the report.
        return structureSize(structure, report)
                .<LegacyPlacementTarget>map(size -> new LegacyTransformedPlacementTarget(target, origin, size.width(), size.length(), settings.transform()))
                .orElse(target);
    }

    public PlacementResult runScriptsOnly(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                          LegacyPlacementSettings settings, LegacyConversionReport report,
                                          long seed, boolean redstoneTrigger) {
        // Runs scripts without placing the base blocks. It does not call scriptTarget and uses the
        // settings as given. REDSTONE mode makes every script eligible, not only spawn-triggerable
        // ones.
        return runScriptsRecursive(structure, target, origin, settings, report, seed, 0, new Budget(MAX_CHILD_STRUCTURES_PER_ROOT), Set.of(),
                redstoneTrigger ? TriggerMode.REDSTONE : TriggerMode.SPAWN);
    }

    private PlacementResult runScriptsRecursive(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                                LegacyPlacementSettings settings, LegacyConversionReport report,
                                                long seed, int depth, Budget budget, Set<String> variables, TriggerMode triggerMode) {
        // Holders always run, even when depth or budget stops child placement below.
        PlacementResult result = applyHolderScripts(structure, target, origin, settings, report, variables, triggerMode);
        // When depth is at the limit or the budget is spent, children are skipped entirely but
        // commands still run before returning.
        if (depth >= MAX_SCRIPT_DEPTH || budget.exhausted()) {
            LegacyCommandScriptRunner.apply(structure, target, origin, report, RandomSource.m_216335_(seed ^ 0xC04D_5C11_A11C_E5L), variables, triggerMode == TriggerMode.REDSTONE);
            return result;
        }

        // Child choices use a stream seeded from this structure's seed. Each chosen child carries
        // its own seed drawn from that stream, so its subtree has a separate, repeatable stream.
        for (ChildPlacement child : childPlacements(structure, target, origin, report, RandomSource.m_216335_(seed), budget, triggerMode)) {
            // A child with a non-identity transform gets a wrapping target pivoting on its origin
            // with its untransformed width and length. An identity child writes straight into the
            // parent's target.
            LegacyPlacementTarget childTarget = child.transform().isIdentity()
                    ? target
                    : new LegacyTransformedPlacementTarget(target, child.origin(), child.width(), child.length(), child.transform());
            // Children recurse through placeRecursive, which always uses SPAWN mode. A redstone
            // trigger therefore only widens which scripts run at the top level. The shared budget
            // keeps shrinking across siblings and descendants.
            PlacementResult childResult = placeRecursive(child.structure(), childTarget, child.origin(), settings, report,
                    child.seed(), depth + 1, budget, child.variables());
            result = result.plus(childResult);
        }

        // Commands run after every child has been placed, so they act on the finished subtree.
        LegacyCommandScriptRunner.apply(structure, target, origin, report, RandomSource.m_216335_(seed ^ 0xC04D_5C11_A11C_E5L), variables, triggerMode == TriggerMode.REDSTONE);
        return result;
    }

    private PlacementResult applyHolderScripts(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                               LegacyPlacementSettings settings, LegacyConversionReport report,
                                               Set<String> variables, TriggerMode triggerMode) {
        // Starts from notImplemented and adds each holder placement's result, so a structure
        // without holders returns that initial value.
        PlacementResult result = PlacementResult.notImplemented();
        for (LegacyWorldScriptParser.Script script : LegacyWorldScriptParser.parse(structure)) {
            // A holder runs only if its trigger allows it, its environment matcher accepts the
            // current variables, and the final check on its world data passes.
            if (script instanceof LegacyWorldScriptParser.HolderScript holder
                    && shouldRun(script, triggerMode)
                    && LegacyWorldScriptEnvironment.matches(holder.environmentMatcher(), variables)
                    && !holder.worldData().m_128456_()) {
                // Wraps the holder's data as a temporary structure with a "#holder" suffix on the
                // id and "{}" as its JSON, so the base placer can place it like any other
                // structure.
                LegacyStructure holderStructure = new LegacyStructure(structure.source(), structure.id() + "#holder", "{}", holder.worldData());
                // Holder data goes at the structure origin plus the holder block's local position
                // plus the holder's own origin offset.
                BlockPos holderOrigin = origin.m_121955_(holder.localPos()).m_121955_(holder.origin());
                result = result.plus(basePlacer.place(holderStructure, target, holderOrigin, settings, report));
                // The self block is written after the holder data, so if that data covers the
                // holder block's position, the self block replaces it.
                placeHolderSelfBlock(holder, target, origin, report);
            }
        }
        return result;
    }

    private void placeHolderSelfBlock(LegacyWorldScriptParser.HolderScript holder, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report) {
        // A blank self block id means the holder leaves its own position as the data left it.
        if (holder.selfBlockId().isBlank()) {
            return;
        }
        // Resolution always goes through a new VanillaLegacyBlockStateResolver, independent of the
        // resolver given to the constructor, and no block-entity data is passed.
        LegacyBlockStateResolver.ResolvedBlockState resolved = new VanillaLegacyBlockStateResolver()
                .resolve(holder.selfBlockId(), holder.selfMetadata(), Optional.empty(), report);
        target.setBlock(origin.m_121955_(holder.localPos()), resolved.state());
    }

    private List<ChildPlacement> childPlacements(LegacyStructure structure, LegacyPlacementTarget target,
                                                 BlockPos origin, LegacyConversionReport report, RandomSource random,
                                                 Budget budget, TriggerMode triggerMode) {
        List<ChildPlacement> children = new ArrayList<>();
        // Scripts are parsed again here, and all of them share one random stream in parse order.
        // Reordering scripts therefore changes every later random choice.
        for (LegacyWorldScriptParser.Script script : LegacyWorldScriptParser.parse(structure)) {
            if (!shouldRun(script, triggerMode)) {
                continue;
            }
            if (script instanceof LegacyWorldScriptParser.StructureScript structureScript) {
                addStructureScriptChild(structureScript, target, origin, report, random, budget, children);
            } else if (script instanceof LegacyWorldScriptParser.MazeScript mazeScript) {
                addMazeScriptChildren(mazeScript, target, origin, report, random, budget, children);
            }
        }
        return children;
    }

    private static boolean shouldRun(LegacyWorldScriptParser.Script script, TriggerMode triggerMode) {
        // REDSTONE runs every script. SPAWN runs only scripts marked spawn-triggerable.
        return triggerMode == TriggerMode.REDSTONE || script.spawnTriggerable();
    }

    private void addStructureScriptChild(LegacyWorldScriptParser.StructureScript script, LegacyPlacementTarget target,
                                         BlockPos origin, LegacyConversionReport report, RandomSource random,
                                         Budget budget, List<ChildPlacement> children) {
        // Returns before any random draw once the budget is spent. The unit itself is taken only
        // after the child loads and its size is read, so a failed child costs nothing.
        if (budget.exhausted()) {
            return;
        }
        BlockPos extraShift = BlockPos.f_121853_;
        String generationInfoId = "";
        LegacyGeneratorStructureIndex.StructureListEntry selectedEntry = null;
        String childId;
        if (script.simpleMode()) {
            // Simple mode picks uniformly from its own name list. An empty list is recorded as
            // unresolved and adds no child.
            if (script.structureNames().isEmpty()) {
                report.recordUnresolvedNbt(script.blockEntityId(), "legacy strucGen simple mode has no child structures");
                return;
            }
            childId = script.structureNames().get(random.m_188503_(script.structureNames().size()));
        } else {
            // List mode asks the index for entries of the named list filtered by the script's
            // front. It then draws a weighted entry, which also supplies an extra shift and a
            // generation-info id.
            List<LegacyGeneratorStructureIndex.StructureListEntry> entries =
                    generatorIndex.structureListEntries(script.structureListId(), script.front());
            if (entries.isEmpty()) {
                report.recordUnresolvedNbt(script.blockEntityId(), "legacy strucGen list '" + script.structureListId() + "' has no supported child structures");
                return;
            }
            LegacyGeneratorStructureIndex.StructureListEntry entry =
                    selectWeightedStructureList(entries, random);
            selectedEntry = entry;
            childId = entry.structureId();
            extraShift = new BlockPos(entry.shiftX(), entry.shiftY(), entry.shiftZ());
            generationInfoId = entry.generationInfoId();
        }

        // Effectively final copies, so the lambda below can capture the chosen values.
        BlockPos selectedShift = extraShift;
        String selectedGenerationInfoId = generationInfoId;
        LegacyGeneratorStructureIndex.StructureListEntry entry = selectedEntry;
        // loadChild records a missing or failing child, and in that case the lambda never runs.
        loadChild(childId, report).ifPresent(child -> {
            BlockPos scriptPos = origin.m_121955_(script.localPos());
            // Example: origin (10,64,10), local position (1,0,2), script shift (0,1,0) and entry
            // shift (3,0,0) give a child origin of (14,65,12).
            BlockPos childOrigin = scriptPos.m_121955_(script.structureShift()).m_121955_(selectedShift);
            Optional<StructureSize> size = structureSize(child, report);
            LegacyStructureTraits traits = LegacyStructureTraits.parse(child);
            // The transform is drawn before the size and budget checks, so random values are
            // consumed even when the child is then dropped.
            LegacyPlacementTransform transform = structureScriptTransform(script, entry, traits, random);
            // Without a readable size the child cannot be wrapped in a transformed target, so it
            // is dropped. The read failure is already in the report.
            if (size.isPresent() && budget.tryUse()) {
                children.add(new ChildPlacement(child, childOrigin, random.m_188505_(), selectedGenerationInfoId, Set.of(), transform,
                        size.get().width(), size.get().height(), size.get().length(), size.get().blocks()));
            }
        });
    }

    private void addMazeScriptChildren(LegacyWorldScriptParser.MazeScript script, LegacyPlacementTarget target,
                                       BlockPos origin, LegacyConversionReport report, RandomSource random,
                                       Budget budget, List<ChildPlacement> children) {
        // Each component appears once per orientation allowed by its rotatable and mirrorable
        // flags, each with a share of its weight.
        List<OrientedMazeComponent> components = orientedComponents(generatorIndex.mazeComponents(script.mazeId()));
        if (components.isEmpty()) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy mazeGen '" + script.mazeId() + "' has no supported maze component structures");
            return;
        }

        // Rooms are grid cells built from the script's additive and subtractive areas.
        Set<LegacyGeneratorStructureIndex.Room> rooms = compileRooms(script.roomAreas());
        if (rooms.isEmpty()) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy mazeGen '" + script.mazeId() + "' has no rooms to populate");
            return;
        }

        List<LegacyGeneratorStructureIndex.Room> anchors = new ArrayList<>(rooms);
        // Anchors are visited in shuffled order. The java.util.Random is seeded from the script
        // stream so Collections.shuffle stays repeatable.
        Collections.shuffle(anchors, new Random(random.m_188505_()));
        // Chooses which neighboring rooms are connected. Components are later matched so their
        // open sides follow these edges.
        Set<MazeEdge> openEdges = spanningTree(rooms, random);
        Set<LegacyGeneratorStructureIndex.Room> occupied = new LinkedHashSet<>();
        // Grid cell (0,0,0) starts at this block position. Cell (x,y,z) starts at x, y and z times
        // the room size along each axis.
        BlockPos scriptPos = origin.m_121955_(script.localPos()).m_121955_(script.structureShift());

        for (LegacyGeneratorStructureIndex.Room anchor : anchors) {
            if (budget.exhausted()) {
                return;
            }
            // A cell already covered by an earlier multi-cell component is not used as a new
            // anchor.
            if (occupied.contains(anchor)) {
                continue;
            }
            // A candidate must fit entirely into free rooms, and every side must agree with the
            // planned openness from the spanning tree.
            List<OrientedMazeComponent> fitting = components.stream()
                    .filter(candidate -> fits(candidate, anchor, rooms, occupied))
                    .filter(candidate -> satisfiesPlannedSides(candidate, anchor, rooms, openEdges))
                    .toList();
            if (fitting.isEmpty()) {
                // If nothing matches the plan, any component that merely fits is accepted, so the
                // cell is still filled even though its openings may differ from the tree.
                fitting = components.stream()
                        .filter(candidate -> fits(candidate, anchor, rooms, occupied))
                        .toList();
                if (fitting.isEmpty()) {
                    // When nothing fits at all, the cell stays empty and may later be covered by
                    // another anchor's component.
                    continue;
                }
            }
            // Because an orientation's weight is the component's weight divided by its orientation
            // count, a component with weight 8 and four orientations is chosen as often as a fixed
            // component with weight 8.
            OrientedMazeComponent component = selectWeightedMazeComponent(fitting, random);
            Optional<LegacyStructure> child = loadChild(component.component().structureId(), report);
            // A child that fails to load or size skips this anchor without marking cells or using
            // budget.
            if (child.isEmpty()) {
                continue;
            }
            BlockPos childOrigin = mazeChildOrigin(scriptPos, anchor, component, child.get(), script, report);
            Set<String> variables = sideVariables(component, child.get(), anchor, rooms, openEdges, random);
            Optional<StructureSize> childSize = structureSize(child.get(), report);
            if (childSize.isEmpty()) {
                continue;
            }
            // Once the budget runs out, all remaining anchors are abandoned.
            if (!budget.tryUse()) {
                return;
            }
            // Marks every cell of the oriented component, offset by the anchor, as occupied so
            // later anchors and fits checks avoid it.
            component.rooms().forEach(room -> occupied.add(new LegacyGeneratorStructureIndex.Room(
                    anchor.x() + room.x(), anchor.y() + room.y(), anchor.z() + room.z())));
            children.add(new ChildPlacement(child.get(), childOrigin, random.m_188505_(), component.component().generationInfoId(), variables, component.transform(),
                    childSize.get().width(), childSize.get().height(), childSize.get().length(), childSize.get().blocks()));
        }
    }

    private static List<OrientedMazeComponent> orientedComponents(List<LegacyGeneratorStructureIndex.MazeComponent> components) {
        List<OrientedMazeComponent> oriented = new ArrayList<>();
        for (LegacyGeneratorStructureIndex.MazeComponent component : components) {
            LegacyPlacementTransform[] transforms = LegacyPlacementTransform.candidates(component.rotatable(), component.mirrorable());
            for (LegacyPlacementTransform transform : transforms) {
                // Math.max keeps the weight split from dividing by zero.
                oriented.add(OrientedMazeComponent.create(component, transform, Math.max(1, transforms.length)));
            }
        }
        return oriented;
    }

    private static LegacyPlacementTransform structureScriptTransform(LegacyWorldScriptParser.StructureScript script,
                                                                     LegacyGeneratorStructureIndex.StructureListEntry entry,
                                                                     LegacyStructureTraits traits,
                                                                     RandomSource random) {
        // Simple-mode scripts use their own rotation and mirror fields. List-mode scripts align
        // the entry's front with the requested front.
        if (script.simpleMode()) {
            return simpleStructureTransform(script, traits, random);
        }
        return listStructureTransform(script, entry, traits, random);
    }

    private static LegacyPlacementTransform simpleStructureTransform(LegacyWorldScriptParser.StructureScript script,
                                                                     LegacyStructureTraits traits,
                                                                     RandomSource random) {
        // A non-rotatable child always gets rotation 0, even if the script names one. Otherwise
        // the script's rotation is used, or a random one when the script gives none.
        int rotation = traits.rotatable()
                ? (script.structureRotation() != null ? script.structureRotation() : random.m_188503_(4))
                : 0;
        // A non-mirrorable child is never mirrored, even when the script asks for it. Otherwise
        // the script's flag is used, or a random one when unset.
        boolean mirror = traits.mirrorable()
                && (script.structureMirror() != null ? script.structureMirror() : random.m_188499_());
        return LegacyPlacementTransform.from(rotation, mirror);
    }

    private static LegacyPlacementTransform listStructureTransform(LegacyWorldScriptParser.StructureScript script,
                                                                   LegacyGeneratorStructureIndex.StructureListEntry entry,
                                                                   LegacyStructureTraits traits,
                                                                   RandomSource random) {
        Optional<Direction> requestedFront = horizontalDirection(script.front());
        // Alignment needs both a requested front and a chosen entry. Otherwise the code below
        // picks a fully random orientation within the trait limits.
        if (requestedFront.isPresent() && entry != null) {
            // Rotate the entry's front onto the requested front, accounting for a random mirror.
            boolean mirror = traits.rotatable() && traits.mirrorable() && random.m_188499_();
            Optional<Direction> entryFront = horizontalDirection(entry.front());
            // If the entry's front is missing or unparsable, rotation stays 0 while the mirror
            // choice still applies.
            int rotation = traits.rotatable() && entryFront.isPresent()
                    ? neededClockwiseRotations(entryFront.get(), requestedFront.get(), mirror).orElse(0)
                    : 0;
            return LegacyPlacementTransform.from(rotation, mirror);
        }

        // Fallback: the mirror draw comes before the rotation draw. Swapping them would change the
        // orientations produced for existing seeds.
        boolean mirror = traits.mirrorable() && random.m_188499_();
        int rotation = traits.rotatable() ? random.m_188503_(4) : 0;
        return LegacyPlacementTransform.from(rotation, mirror);
    }

    /**
     * Counts quarter turns clockwise that carry source onto destination, using NORTH 0, EAST 1,
     * SOUTH 2, WEST 3. Example: EAST to SOUTH gives (2-1) mod 4 = 1, and WEST to NORTH gives
     * floorMod(-3,4) = 1. A mirror across X reverses an east or west source, so 2 is added. EAST
     * to SOUTH mirrored becomes 3. Vertical directions give empty.
     */
    static Optional<Integer> neededClockwiseRotations(Direction source, Direction destination, boolean mirrorX) {
        if (source.m_122434_() == Direction.Axis.Y || destination.m_122434_() == Direction.Axis.Y) {
            return Optional.empty();
        }
        if (source == destination) {
            // Equal directions need no turn, unless an east or west source is mirrored, which
            // flips it and needs a half turn.
            return Optional.of(mirrorX && source.m_122434_() == Direction.Axis.X ? 2 : 0);
        }
        int sourceIndex = horizontalIndex(source);
        int destinationIndex = horizontalIndex(destination);
        // Defensive check: vertical directions were already rejected above, so indexes here are 0
        // to 3.
        if (sourceIndex < 0 || destinationIndex < 0) {
            return Optional.empty();
        }
        int mirrorRotations = mirrorX && source.m_122434_() == Direction.Axis.X ? 2 : 0;
        return Optional.of(Math.floorMod(destinationIndex - sourceIndex + mirrorRotations, 4));
    }

    private static int horizontalIndex(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // UP and DOWN have no horizontal index and map to -1.
            default -> -1;
        };
    }

    private static Optional<Direction> horizontalDirection(String value) {
        // Matching ignores case and surrounding spaces. Null, blank or vertical names give empty,
        // which means no front was requested.
        return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
            case "north" -> Optional.of(Direction.NORTH);
            case "east" -> Optional.of(Direction.EAST);
            case "south" -> Optional.of(Direction.SOUTH);
            case "west" -> Optional.of(Direction.WEST);
            default -> Optional.empty();
        };
    }

    /**
     * Areas apply in order with inclusive bounds. Additive areas add cells and subtractive ones
     * remove them, so later areas override earlier ones. Example: add x 0..2, then subtract x 1,
     * leaves x 0 and 2. An area whose minimum exceeds its maximum contributes nothing. Insertion
     * order is kept, so iteration stays repeatable.
     */
    static Set<LegacyGeneratorStructureIndex.Room> compileRooms(List<LegacyWorldScriptParser.RoomArea> areas) {
        Set<LegacyGeneratorStructureIndex.Room> rooms = new LinkedHashSet<>();
        for (LegacyWorldScriptParser.RoomArea area : areas) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    for (int x = area.minX(); x <= area.maxX(); x++) {
                        LegacyGeneratorStructureIndex.Room room = new LegacyGeneratorStructureIndex.Room(x, y, z);
                        if (area.additive()) {
                            rooms.add(room);
                        } else {
                            rooms.remove(room);
                        }
                    }
                }
            }
        }
        return rooms;
    }

    /**
     * True only if every cell of the oriented component, offset by the anchor, is a room and not
     * yet occupied.
     */
    private static boolean fits(OrientedMazeComponent component, LegacyGeneratorStructureIndex.Room anchor,
                                Set<LegacyGeneratorStructureIndex.Room> rooms,
                                Set<LegacyGeneratorStructureIndex.Room> occupied) {
        for (LegacyGeneratorStructureIndex.Room room : component.rooms()) {
            LegacyGeneratorStructureIndex.Room target = new LegacyGeneratorStructureIndex.Room(
                    anchor.x() + room.x(), anchor.y() + room.y(), anchor.z() + room.z());
            if (!rooms.contains(target) || occupied.contains(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grows a tree over each connected group of rooms. A popped room claims all its
     * still-unvisited neighbors in shuffled order, and each claimed room gets one edge back to it.
     * Each group therefore gets a tree without cycles, and separate groups stay unconnected.
     * Neighbors are taken only within the same y, so rooms on different levels are never joined.
     */
    private static Set<MazeEdge> spanningTree(Set<LegacyGeneratorStructureIndex.Room> rooms, RandomSource random) {
        Set<MazeEdge> edges = new LinkedHashSet<>();
        Set<LegacyGeneratorStructureIndex.Room> remaining = new LinkedHashSet<>(rooms);
        while (!remaining.isEmpty()) {
            // Each pass of the outer loop starts a new group at the first room not yet reached, in
            // the rooms' insertion order.
            LegacyGeneratorStructureIndex.Room start = remaining.iterator().next();
            remaining.remove(start);
            List<LegacyGeneratorStructureIndex.Room> stack = new ArrayList<>();
            stack.add(start);
            while (!stack.isEmpty()) {
                LegacyGeneratorStructureIndex.Room room = stack.remove(stack.size() - 1);
                List<LegacyGeneratorStructureIndex.Room> neighbors = horizontalNeighbors(room).stream()
                        .filter(rooms::contains)
                        .filter(remaining::contains)
                        .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
                Collections.shuffle(neighbors, new Random(random.m_188505_()));
                for (LegacyGeneratorStructureIndex.Room neighbor : neighbors) {
                    // A neighbor already claimed in this pass is skipped, so no room gets two
                    // edges.
                    if (!remaining.remove(neighbor)) {
                        continue;
                    }
                    edges.add(MazeEdge.between(room, neighbor));
                    stack.add(neighbor);
                }
            }
        }
        return edges;
    }

    /**
     * Gives one neighbor per MazeSide value, all at the same y as the room.
     */
    private static List<LegacyGeneratorStructureIndex.Room> horizontalNeighbors(LegacyGeneratorStructureIndex.Room room) {
        List<LegacyGeneratorStructureIndex.Room> neighbors = new ArrayList<>(4);
        for (LegacyGeneratorStructureIndex.MazeSide side : LegacyGeneratorStructureIndex.MazeSide.values()) {
            neighbors.add(new LegacyGeneratorStructureIndex.Room(room.x() + side.dx(), room.y(), room.z() + side.dz()));
        }
        return neighbors;
    }

    private static boolean satisfiesPlannedSides(OrientedMazeComponent component,
                                                 LegacyGeneratorStructureIndex.Room anchor,
                                                 Set<LegacyGeneratorStructureIndex.Room> rooms,
                                                 Set<MazeEdge> openEdges) {
        // Each side is checked in the world frame. canSatisfy maps it back to the component's own
        // side.
        for (LegacyGeneratorStructureIndex.MazeSide side : LegacyGeneratorStructureIndex.MazeSide.values()) {
            boolean plannedOpen = plannedOpen(component, anchor, rooms, openEdges, side);
            if (!canSatisfy(component, side, plannedOpen)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each world side, inverseSide finds the component's own side. Only variable sides create
     * constraints: a side planned open requires its variable false, and a side planned closed
     * requires it true. The child's variable domain then picks an assignment meeting both sets,
     * drawing on the random stream.
     */
    private static Set<String> sideVariables(OrientedMazeComponent component, LegacyStructure child,
                                             LegacyGeneratorStructureIndex.Room anchor,
                                             Set<LegacyGeneratorStructureIndex.Room> rooms,
                                             Set<MazeEdge> openEdges, RandomSource random) {
        Set<String> requiredTrue = new HashSet<>();
        Set<String> requiredFalse = new HashSet<>();
        for (LegacyGeneratorStructureIndex.MazeSide side : LegacyGeneratorStructureIndex.MazeSide.values()) {
            LegacyGeneratorStructureIndex.MazeSide sourceSide = component.transform().inverseSide(side);
            if (component.component().variableClosedSides().contains(sourceSide)) {
                if (plannedOpen(component, anchor, rooms, openEdges, side)) {
                    requiredFalse.add(sourceSide.variableName());
                } else {
                    requiredTrue.add(sourceSide.variableName());
                }
            }
        }
        return LegacyVariableDomain.parse(child.structureJson()).choose(requiredTrue, requiredFalse, random);
    }

    private static boolean canSatisfy(OrientedMazeComponent component, LegacyGeneratorStructureIndex.MazeSide side, boolean open) {
        LegacyGeneratorStructureIndex.MazeSide sourceSide = component.transform().inverseSide(side);
        // A variable side can be set open or closed, so it matches either plan.
        if (component.component().variableClosedSides().contains(sourceSide)) {
            return true;
        }
        // An always-open side matches only a planned opening. Any other side counts as closed and
        // matches only a planned wall.
        if (component.component().alwaysOpenSides().contains(sourceSide)) {
            return open;
        }
        return !open;
    }

    /**
     * A side counts as open if any cell of the component has, on that side, a grid room outside
     * the component that the spanning tree connects to it. Faces toward the component's own cells
     * or toward non-room space are ignored.
     */
    private static boolean plannedOpen(OrientedMazeComponent component,
                                       LegacyGeneratorStructureIndex.Room anchor,
                                       Set<LegacyGeneratorStructureIndex.Room> rooms,
                                       Set<MazeEdge> openEdges,
                                       LegacyGeneratorStructureIndex.MazeSide side) {
        for (LegacyGeneratorStructureIndex.Room local : component.rooms()) {
            LegacyGeneratorStructureIndex.Room room = new LegacyGeneratorStructureIndex.Room(
                    anchor.x() + local.x(), anchor.y() + local.y(), anchor.z() + local.z());
            LegacyGeneratorStructureIndex.Room neighbor = new LegacyGeneratorStructureIndex.Room(
                    room.x() + side.dx(), room.y(), room.z() + side.dz());
            LegacyGeneratorStructureIndex.Room localNeighbor = new LegacyGeneratorStructureIndex.Room(
                    local.x() + side.dx(), local.y(), local.z() + side.dz());
            // The neighbor is tested in component-local coordinates to find inner faces between
            // two cells of the same component.
            if (component.rooms().contains(localNeighbor)) {
                continue;
            }
            if (!rooms.contains(neighbor)) {
                continue;
            }
            if (openEdges.contains(MazeEdge.between(room, neighbor))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centers the child inside the block space reserved for its cells. Example: span 2 with room
     * size 8 reserves 16 blocks. A transformed child width of 12 gives an offset of (16-12)/2 = 2,
     * so anchor x 3 lands at 24 + 2 = 26 from scriptPos. Integer division rounds toward zero, also
     * when the child is larger than its space.
     */
    private static BlockPos mazeChildOrigin(BlockPos scriptPos, LegacyGeneratorStructureIndex.Room anchor,
                                            OrientedMazeComponent component, LegacyStructure child,
                                            LegacyWorldScriptParser.MazeScript script, LegacyConversionReport report) {
        try {
            LegacyBlockCollection childBlocks = LegacyBlockCollectionReader.read(child.worldData());
            int expectedX = component.spanX() * script.roomSizeX();
            int expectedY = component.spanY() * script.roomSizeY();
            int expectedZ = component.spanZ() * script.roomSizeZ();
            int childWidth = component.transform().outputWidth(childBlocks.width(), childBlocks.length());
            int childLength = component.transform().outputLength(childBlocks.width(), childBlocks.length());
            return scriptPos.m_7918_(
                    anchor.x() * script.roomSizeX() + (expectedX - childWidth) / 2,
                    anchor.y() * script.roomSizeY() + (expectedY - childBlocks.height()) / 2,
                    anchor.z() * script.roomSizeZ() + (expectedZ - childLength) / 2);
        } catch (LegacyStructureLoadException e) {
            // If the child's blocks cannot be read, the failure is recorded and the child is
            // placed at its anchor cell's corner without centering.
            report.recordUnresolvedNbt(child.id(), "could not read child maze structure size for centering: " + e.getMessage());
            return scriptPos.m_7918_(
                    anchor.x() * script.roomSizeX(),
                    anchor.y() * script.roomSizeY(),
                    anchor.z() * script.roomSizeZ());
        }
    }

    /**
     * Both a missing child and any exception thrown by the library are recorded against the child
     * id and turn into an empty result, so one bad child never aborts the rest.
     */
    private Optional<LegacyStructure> loadChild(String childId, LegacyConversionReport report) {
        try {
            Optional<LegacyStructure> child = library.load(childId, report);
            if (child.isEmpty()) {
                report.recordUnresolvedNbt(childId, "legacy generator child structure was not found");
            }
            return child;
        } catch (Exception e) {
            report.recordUnresolvedNbt(childId, "failed to load legacy generator child structure: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Reads the child's block data for its dimensions and block count. A read failure is recorded
     * under the structure's id and yields empty.
     */
    private static Optional<StructureSize> structureSize(LegacyStructure structure, LegacyConversionReport report) {
        try {
            LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(structure.worldData());
            return Optional.of(new StructureSize(blocks.width(), blocks.height(), blocks.length(), blocks.size()));
        } catch (LegacyStructureLoadException e) {
            report.recordUnresolvedNbt(structure.id(), "could not read child structure size for transform: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Callers pass only non-empty lists. Negative weights count as zero, and if every weight is
     * zero the pick is uniform. Otherwise a cursor in [0, total) is reduced by each weight in
     * turn. Example: weights 1 and 3, fraction 0.5, cursor 2, minus 1 gives 1, minus 3 gives -2,
     * so the second entry is chosen.
     */
    private static <T extends Weighted> T selectWeightedEntry(List<T> entries, RandomSource random) {
        double totalWeight = entries.stream().mapToDouble(weightedEntry -> Math.max(0, weightedEntry.weight())).sum();
        if (totalWeight <= 0) {
            return entries.get(random.m_188503_(entries.size()));
        }
        double cursor = random.m_188500_() * totalWeight;
        for (T entry : entries) {
            cursor -= Math.max(0, entry.weight());
            if (cursor <= 0) {
                return entry;
            }
        }
        // Reached only if floating-point rounding leaves the cursor just above zero. The last
        // entry is returned then.
        return entries.get(entries.size() - 1);
    }

    private static LegacyGeneratorStructureIndex.StructureListEntry selectWeightedStructureList(
            List<LegacyGeneratorStructureIndex.StructureListEntry> entries,
            RandomSource random) {
        // Wraps the entries so the shared weighted routine can be used, then unwraps the chosen
        // entry.
        return selectWeightedEntry(entries.stream().map(WeightedStructureListEntry::new).toList(), random).entry();
    }

    private static OrientedMazeComponent selectWeightedMazeComponent(
            List<OrientedMazeComponent> entries,
            RandomSource random) {
        // Same adapter pattern for oriented maze components, using their already split weights.
        return selectWeightedEntry(entries.stream().map(WeightedMazeComponent::new).toList(), random).component();
    }

    private static long stableSeed(LegacyPlacementTarget target, String structureId, BlockPos origin) {
        // Combines a value from the level, the id's hash and a value from the origin, each
        // multiplied by a fixed constant, with XOR. Equal inputs always give an equal seed.
        long seed = target.level().m_7328_();
        seed ^= structureId.hashCode() * -7046029254386353131L;
        seed ^= origin.m_121878_() * -4658895280553007687L;
        return seed;
    }

    /**
     * Lets one weighted selection routine serve both structure-list entries and maze components.
     */
    private interface Weighted {
        double weight();
    }

    private record WeightedStructureListEntry(LegacyGeneratorStructureIndex.StructureListEntry entry) implements Weighted {
        @Override
        public double weight() {
            return entry.weight();
        }
    }

    private record WeightedMazeComponent(OrientedMazeComponent component) implements Weighted {
        @Override
        public double weight() {
            return component.weight();
        }
    }

    /**
     * Root placement result plus the children a caller still has to place, held as an immutable
     * copy of the list.
     */
    public record DeferredExpansion(PlacementResult rootResult, List<PlannedChild> children) {
        public DeferredExpansion {
            children = List.copyOf(children);
        }
    }

    /**
     * Public form of a chosen child. A null generation-info id becomes empty, a null transform
     * becomes NONE and a negative block estimate becomes 0. The variables set must be non-null,
     * since it is copied with Set.copyOf.
     */
    public record PlannedChild(LegacyStructure structure, BlockPos origin, long seed, String generationInfoId,
                               Set<String> variables, LegacyPlacementTransform transform,
                               int width, int height, int length, int estimatedBlocks) {
        public PlannedChild {
            generationInfoId = generationInfoId == null ? "" : generationInfoId;
            variables = Set.copyOf(variables);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            estimatedBlocks = Math.max(0, estimatedBlocks);
        }
    }

    /**
     * Internal form of a chosen child. Its generation-info id is left as given here, and
     * PlannedChild normalizes it when converted.
     */
    private record ChildPlacement(LegacyStructure structure, BlockPos origin, long seed, String generationInfoId,
                                  Set<String> variables, LegacyPlacementTransform transform,
                                  int width, int height, int length, int estimatedBlocks) {
        private ChildPlacement {
            variables = Set.copyOf(variables);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            estimatedBlocks = Math.max(0, estimatedBlocks);
        }

        private PlannedChild planned() {
            return new PlannedChild(structure, origin, seed, generationInfoId, variables, transform, width, height, length, estimatedBlocks);
        }
    }

    /**
     * A maze component in one orientation: its cells moved into the transformed frame, its X and Z
     * spans as the transform reports them, and its weight divided among all orientations.
     */
    private record OrientedMazeComponent(LegacyGeneratorStructureIndex.MazeComponent component, LegacyPlacementTransform transform,
                                         Set<LegacyGeneratorStructureIndex.Room> rooms, int spanX, int spanY, int spanZ, double weight) {
        private OrientedMazeComponent {
            rooms = Set.copyOf(rooms);
        }

        private static OrientedMazeComponent create(LegacyGeneratorStructureIndex.MazeComponent component,
                                                    LegacyPlacementTransform transform,
                                                    int split) {
            Set<LegacyGeneratorStructureIndex.Room> rooms = new LinkedHashSet<>();
            for (LegacyGeneratorStructureIndex.Room room : component.rooms()) {
                // Each cell is moved within the component's spanX by spanZ footprint, so the
                // transformed cells keep their positions relative to each other.
                BlockPos transformed = transform.local(new BlockPos(room.x(), room.y(), room.z()), component.spanX(), component.spanZ());
                rooms.add(new LegacyGeneratorStructureIndex.Room(
                        transformed.m_123341_(), transformed.m_123342_(), transformed.m_123343_()));
            }
            return new OrientedMazeComponent(
                    component,
                    transform,
                    rooms,
                    transform.outputWidth(component.spanX(), component.spanZ()),
                    component.spanY(),
                    transform.outputLength(component.spanX(), component.spanZ()),
                    component.weight() / split);
        }
    }

    /**
     * Dimensions and block count read from a structure's world data, used to build transformed
     * targets and child estimates.
     */
    private record StructureSize(int width, int height, int length, int blocks) {
    }

    /**
     * Undirected edge between two rooms, stored with the smaller room first by x, then y, then z.
     * between(a, b) therefore equals between(b, a) in set lookups. Example: (2,0,1) and (1,0,1)
     * become first (1,0,1), second (2,0,1).
     */
    private record MazeEdge(LegacyGeneratorStructureIndex.Room first, LegacyGeneratorStructureIndex.Room second) {
        private static MazeEdge between(LegacyGeneratorStructureIndex.Room first, LegacyGeneratorStructureIndex.Room second) {
            if (compare(first, second) <= 0) {
                return new MazeEdge(first, second);
            }
            return new MazeEdge(second, first);
        }

        private static int compare(LegacyGeneratorStructureIndex.Room left, LegacyGeneratorStructureIndex.Room right) {
            int x = Integer.compare(left.x(), right.x());
            if (x != 0) {
                return x;
            }
            int y = Integer.compare(left.y(), right.y());
            if (y != 0) {
                return y;
            }
            return Integer.compare(left.z(), right.z());
        }
    }

    /**
     * SPAWN runs only spawn-triggerable scripts. REDSTONE runs all of them at the top level.
     */
    private enum TriggerMode {
        SPAWN,
        REDSTONE
    }

    /**
     * Mutable counter passed by reference through recursion, so children at every depth draw from
     * one pool.
     */
    private static final class Budget {
        private int remaining;

        private Budget(int remaining) {
            this.remaining = remaining;
        }

        private boolean exhausted() {
            return remaining <= 0;
        }

        /**
         * Takes a unit and returns true, or returns false without change when none remain. The
         * count never drops below zero.
         */
        private boolean tryUse() {
            if (remaining <= 0) {
                return false;
            }
            remaining--;
            return true;
        }
    }
}
