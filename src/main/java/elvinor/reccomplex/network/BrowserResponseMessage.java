/*
 * Packages one page of a browser listing for the network: tab, filter, page position, total, rows,
 * an optional detail block (with optional generation settings), optional authoring data, a success
 * flag and status text. Every record normalizes in its compact constructor. Null strings become
 * empty, strings are trimmed, null Optionals become empty, lists become immutable copies and
 * counts are clamped, so built and decoded messages obey the same rules. encode and decode walk
 * the fields in one fixed order through paired write and read helpers, with a presence boolean
 * before each optional part, so any field change on one side must be mirrored on the other.
 */
package elvinor.reccomplex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record BrowserResponseMessage(
        BrowserRequestMessage.Tab tab,
        String filter,
        int page,
        int pageCount,
        int total,
        List<Row> rows,
        Optional<Detail> detail,
        Optional<Authoring> authoring,
        boolean success,
        String status)
{
    /**
     * Builds a message with no authoring block; it delegates to the canonical constructor, so the
     * same normalization applies.
     */
    public BrowserResponseMessage(
            BrowserRequestMessage.Tab tab,
            String filter,
            int page,
            int pageCount,
            int total,
            List<Row> rows,
            Optional<Detail> detail,
            boolean success,
            String status)
    {
        this(tab, filter, page, pageCount, total, rows, detail, Optional.empty(), success, status);
    }

    /**
     * Normalizes before the fields are set: a null tab falls back to STRUCTURES, page and
     * pageCount are at least 1 and total at least 0, so page 0, pageCount 0 and total -2 become
     * page 1 of 1 with total 0. The page is not capped at pageCount, and success is stored as
     * given.
     */
    public BrowserResponseMessage
    {
        if (tab == null)
            tab = BrowserRequestMessage.Tab.STRUCTURES;
        filter = clean(filter);
        page = Math.max(1, page);
        pageCount = Math.max(1, pageCount);
        total = Math.max(0, total);
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // reach the message; it throws NullPointerException if any row is null.
        rows = rows == null ? List.of() : List.copyOf(rows);
        // Null Optionals are turned into empty ones so encode can call isPresent without a null
        // check.
        detail = detail == null ? Optional.empty() : detail;
        authoring = authoring == null ? Optional.empty() : authoring;
        status = clean(status);
    }

    /**
     * Writes fields in the exact order decode reads them: tab, filter, the three counters, the row
     * list, each optional block behind its own presence flag, and finally success and status.
     */
    static void encode(BrowserResponseMessage message, FriendlyByteBuf buffer)
    {
        buffer.m_130068_(message.tab());
        buffer.m_130070_(message.filter());
        buffer.m_130130_(message.page());
        buffer.m_130130_(message.pageCount());
        buffer.m_130130_(message.total());
        // Each row is written by writeRow as two strings; decode uses the matching list read with
        // readRow for every element.
        buffer.m_236828_(message.rows(), BrowserResponseMessage::writeRow);
        // The presence flag must come before the body: decode reads this boolean to decide whether
        // a Detail follows, so dropping it would shift every later field.
        buffer.writeBoolean(message.detail().isPresent());
        message.detail().ifPresent(detail -> writeDetail(buffer, detail));
        buffer.writeBoolean(message.authoring().isPresent());
        message.authoring().ifPresent(authoring -> writeAuthoring(buffer, authoring));
        buffer.writeBoolean(message.success());
        buffer.m_130070_(message.status());
    }

    /**
     * Reads in encode's order and rebuilds through the canonical constructor, so decoded values
     * pass the same normalization; a page value below 1 read off the wire still comes out as 1.
     */
    static BrowserResponseMessage decode(FriendlyByteBuf buffer)
    {
        BrowserRequestMessage.Tab tab = buffer.m_130066_(BrowserRequestMessage.Tab.class);
        String filter = buffer.m_130277_();
        int page = buffer.m_130242_();
        int pageCount = buffer.m_130242_();
        int total = buffer.m_130242_();
        List<Row> rows = buffer.m_236845_(BrowserResponseMessage::readRow);
        // Each ternary reads the flag first and only then the block, matching the flag-then-body
        // layout written by encode.
        Optional<Detail> detail = buffer.readBoolean() ? Optional.of(readDetail(buffer)) : Optional.empty();
        Optional<Authoring> authoring = buffer.readBoolean() ? Optional.of(readAuthoring(buffer)) : Optional.empty();
        boolean success = buffer.readBoolean();
        String status = buffer.m_130277_();
        return new BrowserResponseMessage(tab, filter, page, pageCount, total, rows, detail, authoring, success, status);
    }

    /**
     * Writes id before subtitle; readRow depends on that order.
     */
    private static void writeRow(FriendlyByteBuf buffer, Row row)
    {
        buffer.m_130070_(row.id());
        buffer.m_130070_(row.subtitle());
    }

    /**
     * Java evaluates constructor arguments left to right, so the first string read becomes id and
     * the second subtitle, matching writeRow.
     */
    private static Row readRow(FriendlyByteBuf buffer)
    {
        return new Row(buffer.m_130277_(), buffer.m_130277_());
    }

    /**
     * Layout: id, title, the line list, the two flags, then a presence flag and, if set, the
     * generation block.
     */
    private static void writeDetail(FriendlyByteBuf buffer, Detail detail)
    {
        buffer.m_130070_(detail.id());
        buffer.m_130070_(detail.title());
        buffer.m_236828_(detail.lines(), FriendlyByteBuf::m_130070_);
        buffer.writeBoolean(detail.previewable());
        buffer.writeBoolean(detail.convertible());
        buffer.writeBoolean(detail.generation().isPresent());
        detail.generation().ifPresent(generation -> writeGeneration(buffer, generation));
    }

    private static Detail readDetail(FriendlyByteBuf buffer)
    {
        String id = buffer.m_130277_();
        String title = buffer.m_130277_();
        // The decoded list is wrapped in an ArrayList here, and the Detail constructor then takes
        // its own immutable copy.
        List<String> lines = new ArrayList<>(buffer.m_236845_(FriendlyByteBuf::m_130277_));
        boolean previewable = buffer.readBoolean();
        boolean convertible = buffer.readBoolean();
        Optional<Generation> generation = buffer.readBoolean() ? Optional.of(readGeneration(buffer)) : Optional.empty();
        return new Detail(id, title, lines, previewable, convertible, generation);
    }

    /**
     * Writes all 18 Generation components in declaration order, with the nested edit state between
     * validationSummary and warnings; readGeneration reads them by position, so this order is the
     * wire format.
     */
    private static void writeGeneration(FriendlyByteBuf buffer, Generation generation)
    {
        buffer.writeBoolean(generation.editable());
        buffer.m_130070_(generation.sourceKind());
        buffer.m_130070_(generation.authors());
        buffer.m_130070_(generation.comment());
        buffer.m_130070_(generation.weblink());
        buffer.m_130130_(generation.generationInfoCount());
        buffer.m_130070_(generation.generationTypes());
        buffer.m_130070_(generation.naturalSummary());
        buffer.m_130070_(generation.saplingSummary());
        buffer.m_130070_(generation.decorationSummary());
        buffer.m_130070_(generation.villageSummary());
        buffer.m_130070_(generation.transformerSummary());
        buffer.writeBoolean(generation.rotatable());
        buffer.writeBoolean(generation.mirrorable());
        buffer.writeBoolean(generation.blocking());
        buffer.m_130070_(generation.validationSummary());
        // Unlike the optional blocks, the edit state has no presence flag and is always written in
        // full.
        writeGenerationEditState(buffer, generation.editState());
        buffer.m_236828_(generation.warnings(), FriendlyByteBuf::m_130070_);
    }

    private static Generation readGeneration(FriendlyByteBuf buffer)
    {
        // Relies on left-to-right argument evaluation: each read lands in the constructor
        // parameter at the same position as its write in writeGeneration, and
        // readGenerationEditState runs at the seventeenth slot.
        return new Generation(
                buffer.readBoolean(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130277_(),
                readGenerationEditState(buffer),
                new ArrayList<>(buffer.m_236845_(FriendlyByteBuf::m_130277_)));
    }

    /**
     * A null edit state is swapped for empty() so the reader always finds all 34 values, laid out
     * as 22 strings, 4 booleans, then 8 strings.
     */
    private static void writeGenerationEditState(FriendlyByteBuf buffer, GenerationEditState editState)
    {
        GenerationEditState state = editState == null ? GenerationEditState.empty() : editState;
        buffer.m_130070_(state.naturalCategory());
        buffer.m_130070_(state.naturalWeight());
        buffer.m_130070_(state.naturalBaseline());
        buffer.m_130070_(state.naturalDimension());
        buffer.m_130070_(state.saplingWeight());
        buffer.m_130070_(state.saplingType());
        buffer.m_130070_(state.saplingPattern());
        buffer.m_130070_(state.saplingShiftX());
        buffer.m_130070_(state.saplingShiftY());
        buffer.m_130070_(state.saplingShiftZ());
        buffer.m_130070_(state.decorationWeight());
        buffer.m_130070_(state.decorationType());
        buffer.m_130070_(state.decorationShiftX());
        buffer.m_130070_(state.decorationShiftY());
        buffer.m_130070_(state.decorationShiftZ());
        buffer.m_130070_(state.villageBiome());
        buffer.m_130070_(state.villageFront());
        buffer.m_130070_(state.villageWeight());
        buffer.m_130070_(state.villageCap());
        buffer.m_130070_(state.villageShiftX());
        buffer.m_130070_(state.villageShiftY());
        buffer.m_130070_(state.villageShiftZ());
        // The four transform flags sit between the village strings and the trailing summaries;
        // readGenerationEditState reads booleans at exactly these positions.
        buffer.writeBoolean(state.transformBlend());
        buffer.writeBoolean(state.transformNaturalAir());
        buffer.writeBoolean(state.transformPreserveAir());
        buffer.writeBoolean(state.transformRuins());
        buffer.m_130070_(state.transformRuinsSummary());
        buffer.m_130070_(state.dependencyExpression());
        buffer.m_130070_(state.dependencySummary());
        buffer.m_130070_(state.naturalBiomeSummary());
        buffer.m_130070_(state.naturalDimensionSummary());
        buffer.m_130070_(state.decorationBiomeSummary());
        buffer.m_130070_(state.decorationDimensionSummary());
        buffer.m_130070_(state.villageBiomeExpression());
    }

    /**
     * Reads the 34 values by position in the same 22-string, 4-boolean, 8-string layout that
     * writeGenerationEditState produces.
     */
    private static GenerationEditState readGenerationEditState(FriendlyByteBuf buffer)
    {
        return new GenerationEditState(
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_());
    }

    /**
     * Writes the 21 Authoring components in declaration order; the three positions each go through
     * writeOptionalBlockPos, and the two volumes, being long, use a different write call than the
     * int dimensions.
     */
    private static void writeAuthoring(FriendlyByteBuf buffer, Authoring authoring)
    {
        writeOptionalBlockPos(buffer, authoring.pos1());
        writeOptionalBlockPos(buffer, authoring.pos2());
        buffer.writeBoolean(authoring.complete());
        buffer.m_130070_(authoring.selectionDescription());
        buffer.m_130130_(authoring.selectionWidth());
        buffer.m_130130_(authoring.selectionHeight());
        buffer.m_130130_(authoring.selectionLength());
        // readAuthoring reads this slot with m_130258_, so both sides must keep the same call
        // pairing for the long volumes.
        buffer.m_130103_(authoring.selectionVolume());
        buffer.writeBoolean(authoring.selectionWithinLimit());
        buffer.writeBoolean(authoring.clipboardPresent());
        buffer.m_130070_(authoring.clipboardDescription());
        buffer.m_130130_(authoring.clipboardWidth());
        buffer.m_130130_(authoring.clipboardHeight());
        buffer.m_130130_(authoring.clipboardLength());
        buffer.m_130103_(authoring.clipboardVolume());
        buffer.m_130130_(authoring.maxVolume());
        writeOptionalBlockPos(buffer, authoring.scriptTarget());
        buffer.m_130070_(authoring.scriptSummary());
        buffer.writeBoolean(authoring.scriptMarkerPresent());
        buffer.writeBoolean(authoring.scriptSpawnTriggerable());
        buffer.writeBoolean(authoring.scriptRedstoneTriggerable());
    }

    /**
     * Reads the components by position; the calls at the selection and clipboard volume slots pair
     * with the long writes in writeAuthoring.
     */
    private static Authoring readAuthoring(FriendlyByteBuf buffer)
    {
        return new Authoring(
                readOptionalBlockPos(buffer),
                readOptionalBlockPos(buffer),
                buffer.readBoolean(),
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130258_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130258_(),
                buffer.m_130242_(),
                readOptionalBlockPos(buffer),
                buffer.m_130277_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    /**
     * A null Optional is encoded like an empty one: a false flag and no position. Otherwise a true
     * flag is followed by the position.
     */
    private static void writeOptionalBlockPos(FriendlyByteBuf buffer, Optional<BlockPos> pos)
    {
        buffer.writeBoolean(pos != null && pos.isPresent());
        if (pos != null && pos.isPresent())
            buffer.m_130064_(pos.get());
    }

    /**
     * Reads the flag first and a position only when it is true, so an empty position costs only
     * the flag.
     */
    private static Optional<BlockPos> readOptionalBlockPos(FriendlyByteBuf buffer)
    {
        return buffer.readBoolean() ? Optional.of(buffer.m_130135_()) : Optional.empty();
    }

    /**
     * Shared by every record's constructor so string components are never null after construction;
     * for example null becomes the empty string and "  oak " becomes "oak".
     */
    private static String clean(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * One list entry, holding two trimmed, non-null strings.
     */
    public record Row(String id, String subtitle)
    {
        public Row
        {
            id = clean(id);
            subtitle = clean(subtitle);
        }
    }

    /**
     * Data for one selected entry; lines is stored as an immutable copy and generation is never
     * null.
     */
    public record Detail(String id, String title, List<String> lines, boolean previewable, boolean convertible,
                         Optional<Generation> generation)
    {
        /**
         * Builds a detail with no generation block.
         */
        public Detail(String id, String title, List<String> lines, boolean previewable, boolean convertible)
        {
            this(id, title, lines, previewable, convertible, Optional.empty());
        }

        public Detail
        {
            id = clean(id);
            title = clean(title);
            // List.copyOf rejects null elements with NullPointerException, so every line must be
            // non-null.
            lines = lines == null ? List.of() : List.copyOf(lines);
            generation = generation == null ? Optional.empty() : generation;
        }
    }

    public record Generation(
            boolean editable,
            String sourceKind,
            String authors,
            String comment,
            String weblink,
            int generationInfoCount,
            String generationTypes,
            String naturalSummary,
            String saplingSummary,
            String decorationSummary,
            String villageSummary,
            String transformerSummary,
            boolean rotatable,
            boolean mirrorable,
            boolean blocking,
            String validationSummary,
            GenerationEditState editState,
            List<String> warnings)
    {
        /**
         * Builds a generation block with the default edit state from GenerationEditState.empty().
         */
        public Generation(
                boolean editable,
                String sourceKind,
                String authors,
                String comment,
                String weblink,
                int generationInfoCount,
                String generationTypes,
                String naturalSummary,
                String saplingSummary,
                String decorationSummary,
                String villageSummary,
                String transformerSummary,
                boolean rotatable,
                boolean mirrorable,
                boolean blocking,
                String validationSummary,
                List<String> warnings)
        {
            this(editable, sourceKind, authors, comment, weblink, generationInfoCount, generationTypes,
                    naturalSummary, saplingSummary, decorationSummary, villageSummary, transformerSummary,
                    rotatable, mirrorable, blocking, validationSummary, GenerationEditState.empty(), warnings);
        }

        /**
         * Cleans each string, clamps generationInfoCount so -3 becomes 0, replaces a null edit
         * state with the defaults and copies warnings into an immutable list; the boolean flags
         * are stored unchanged.
         */
        public Generation
        {
            sourceKind = clean(sourceKind);
            authors = clean(authors);
            comment = clean(comment);
            weblink = clean(weblink);
            generationInfoCount = Math.max(0, generationInfoCount);
            generationTypes = clean(generationTypes);
            naturalSummary = clean(naturalSummary);
            saplingSummary = clean(saplingSummary);
            decorationSummary = clean(decorationSummary);
            villageSummary = clean(villageSummary);
            transformerSummary = clean(transformerSummary);
            validationSummary = clean(validationSummary);
            editState = editState == null ? GenerationEditState.empty() : editState;
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }
    }

    /**
     * Values such as weights and shift coordinates are carried as strings, so they are sent and
     * stored exactly as text; only the four transform flags are booleans.
     */
    public record GenerationEditState(
            String naturalCategory,
            String naturalWeight,
            String naturalBaseline,
            String naturalDimension,
            String saplingWeight,
            String saplingType,
            String saplingPattern,
            String saplingShiftX,
            String saplingShiftY,
            String saplingShiftZ,
            String decorationWeight,
            String decorationType,
            String decorationShiftX,
            String decorationShiftY,
            String decorationShiftZ,
            String villageBiome,
            String villageFront,
            String villageWeight,
            String villageCap,
            String villageShiftX,
            String villageShiftY,
            String villageShiftZ,
            boolean transformBlend,
            boolean transformNaturalAir,
            boolean transformPreserveAir,
            boolean transformRuins,
            String transformRuinsSummary,
            String dependencyExpression,
            String dependencySummary,
            String naturalBiomeSummary,
            String naturalDimensionSummary,
            String decorationBiomeSummary,
            String decorationDimensionSummary,
            String villageBiomeExpression)
    {
        /**
         * Every string component is trimmed and null-free after this; the booleans need no
         * normalization.
         */
        public GenerationEditState
        {
            naturalCategory = clean(naturalCategory);
            naturalWeight = clean(naturalWeight);
            naturalBaseline = clean(naturalBaseline);
            naturalDimension = clean(naturalDimension);
            saplingWeight = clean(saplingWeight);
            saplingType = clean(saplingType);
            saplingPattern = clean(saplingPattern);
            saplingShiftX = clean(saplingShiftX);
            saplingShiftY = clean(saplingShiftY);
            saplingShiftZ = clean(saplingShiftZ);
            decorationWeight = clean(decorationWeight);
            decorationType = clean(decorationType);
            decorationShiftX = clean(decorationShiftX);
            decorationShiftY = clean(decorationShiftY);
            decorationShiftZ = clean(decorationShiftZ);
            villageBiome = clean(villageBiome);
            villageFront = clean(villageFront);
            villageWeight = clean(villageWeight);
            villageCap = clean(villageCap);
            villageShiftX = clean(villageShiftX);
            villageShiftY = clean(villageShiftY);
            villageShiftZ = clean(villageShiftZ);
            transformRuinsSummary = clean(transformRuinsSummary);
            dependencyExpression = clean(dependencyExpression);
            dependencySummary = clean(dependencySummary);
            naturalBiomeSummary = clean(naturalBiomeSummary);
            naturalDimensionSummary = clean(naturalDimensionSummary);
            decorationBiomeSummary = clean(decorationBiomeSummary);
            decorationDimensionSummary = clean(decorationDimensionSummary);
            villageBiomeExpression = clean(villageBiomeExpression);
        }

        /**
         * Default edit state used wherever none is supplied: category "decoration", dimension
         * "overworld", weights "1", shifts "0", all four transform flags false, and empty
         * dependency and village biome expressions. It goes through the compact constructor like
         * any other instance.
         */
        public static GenerationEditState empty()
        {
            return new GenerationEditState("decoration", "1", "0", "overworld",
                    "1", "oak", "single", "0", "0", "0",
                    "1", "tree", "0", "0", "0",
                    "any", "north", "1", "1", "0", "0", "0",
                    false, false, false, false, "none",
                    "", "dependency: none (matches)", "default/all", "preset=overworld, default",
                    "default/all", "preset=overworld, default", "");
        }
    }

    /**
     * Authoring data sent with a browser page: two optional positions, selection and clipboard
     * dimensions and volumes, a volume limit and script-target data.
     */
    public record Authoring(
            Optional<BlockPos> pos1,
            Optional<BlockPos> pos2,
            boolean complete,
            String selectionDescription,
            int selectionWidth,
            int selectionHeight,
            int selectionLength,
            long selectionVolume,
            boolean selectionWithinLimit,
            boolean clipboardPresent,
            String clipboardDescription,
            int clipboardWidth,
            int clipboardHeight,
            int clipboardLength,
            long clipboardVolume,
            int maxVolume,
            Optional<BlockPos> scriptTarget,
            String scriptSummary,
            boolean scriptMarkerPresent,
            boolean scriptSpawnTriggerable,
            boolean scriptRedstoneTriggerable)
    {
        /**
         * Builds authoring data without script information: no target, empty summary, marker
         * absent, spawn-triggerable true and redstone-triggerable false.
         */
        public Authoring(
                Optional<BlockPos> pos1,
                Optional<BlockPos> pos2,
                boolean complete,
                String selectionDescription,
                int selectionWidth,
                int selectionHeight,
                int selectionLength,
                long selectionVolume,
                boolean selectionWithinLimit,
                boolean clipboardPresent,
                String clipboardDescription,
                int clipboardWidth,
                int clipboardHeight,
                int clipboardLength,
                long clipboardVolume,
                int maxVolume)
        {
            this(pos1, pos2, complete, selectionDescription, selectionWidth, selectionHeight, selectionLength,
                    selectionVolume, selectionWithinLimit, clipboardPresent, clipboardDescription, clipboardWidth,
                    clipboardHeight, clipboardLength, clipboardVolume, maxVolume, Optional.empty(), "", false, true, false);
        }

        /**
         * Clamps every dimension, volume and maxVolume at 0 and replaces null Optionals with empty
         * ones. Flags and volumes are stored as given, not recomputed from the dimensions, so a
         * width of -4 becomes 0 while selectionVolume keeps whatever nonnegative value was passed.
         */
        public Authoring
        {
            pos1 = pos1 == null ? Optional.empty() : pos1;
            pos2 = pos2 == null ? Optional.empty() : pos2;
            selectionDescription = clean(selectionDescription);
            selectionWidth = Math.max(0, selectionWidth);
            selectionHeight = Math.max(0, selectionHeight);
            selectionLength = Math.max(0, selectionLength);
            selectionVolume = Math.max(0L, selectionVolume);
            clipboardDescription = clean(clipboardDescription);
            clipboardWidth = Math.max(0, clipboardWidth);
            clipboardHeight = Math.max(0, clipboardHeight);
            clipboardLength = Math.max(0, clipboardLength);
            clipboardVolume = Math.max(0L, clipboardVolume);
            maxVolume = Math.max(0, maxVolume);
            scriptTarget = scriptTarget == null ? Optional.empty() : scriptTarget;
            scriptSummary = clean(scriptSummary);
        }
    }
}
