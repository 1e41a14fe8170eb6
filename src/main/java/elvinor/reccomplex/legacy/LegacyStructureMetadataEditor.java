/*
 * Edits the structure.json inside an exported legacy structure file and writes the file back.
 * editable() resolves and checks the export path. edit() loads the structure through the loader,
 * parses structure.json into a Gson tree and applies a caller-supplied operator, such as a chain
 * of the static setters here. It then pretty-prints the result and replaces the file through a
 * temp file and a move. The static setters change the given root in place and return that same
 * root, so they can be chained. They share lookups of generationInfos entries by type and a
 * transformer tree that they rewrite into a "multi" wrapper before changing it. Summary and
 * TransformerSummary read the same tree back into flat records for display.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

public final class LegacyStructureMetadataEditor
{
    /**
     * HTML escaping is disabled so that expression text such as "reccomplex:naturalFloor & #0" is
     * written with a literal '&' rather than a unicode escape. Pretty printing keeps the rewritten
     * structure.json readable.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    /**
     * Reads the whole structure (JSON and world data) from the file that edit() rewrites.
     */
    private final ZipLegacyStructureLoader loader;
    /**
     * Serialises a LegacyStructure to a path; writeReplacing points it at a temp file, never at
     * the target directly.
     */
    private final LegacyStructureWriter writer;

    /**
     * Uses fresh default instances of the loader and writer.
     */
    public LegacyStructureMetadataEditor()
    {
        this(new ZipLegacyStructureLoader(), new LegacyStructureWriter());
    }

    public LegacyStructureMetadataEditor(ZipLegacyStructureLoader loader, LegacyStructureWriter writer)
    {
        this.loader = loader;
        this.writer = writer;
    }

    /**
     * Only an already exported regular file is accepted. The path comes from
     * LegacyStructureExporter.exportPath, and the returned id comes from normalizeExportId, so
     * both follow the exporter's naming for the same requested id.
     */
    public EditableStructure editable(Path structureRoot, String requestedId)
    {
        Path path = LegacyStructureExporter.exportPath(structureRoot, requestedId);
        if (!Files.isRegularFile(path))
        {
            throw new IllegalArgumentException("No editable config structure exists at " + path.toAbsolutePath().normalize()
                + ". Export the structure first; bundled structures are read-only in this command bridge.");
        }
        return new EditableStructure(path, LegacyStructureExporter.normalizeExportId(requestedId));
    }

    /**
     * The structure is loaded, edited in memory, rebuilt and then written. If anything throws
     * before writeReplacing, the file on disk is left as it was.
     */
    public EditResult edit(EditableStructure editable, UnaryOperator<JsonObject> edit) throws IOException, LegacyStructureLoadException
    {
        // A fresh conversion report is created for this load and not kept, so load warnings are
        // not passed to the caller.
        LegacyStructure structure = loader.load(editable.path(), new LegacyConversionReport());
        JsonObject root = parseRoot(structure.structureJson());
        // The operator may change root in place and return it, or return a different object. Only
        // the returned object is written and summarised.
        JsonObject edited = edit.apply(root);
        if (edited == null)
        {
            throw new IllegalArgumentException("Metadata edit returned no structure.json root");
        }

        // Only the JSON text changes: source, id and world data are copied from the loaded
        // structure, so block data survives a metadata edit.
        LegacyStructure updated = new LegacyStructure(structure.source(), structure.id(), GSON.toJson(edited), structure.worldData());
        // The write happens before the summary is built, so an IOException here means no
        // EditResult is returned. The summary is computed from the edited tree, not by reading the
        // file back.
        writeReplacing(updated, editable.path());
        return new EditResult(editable.path(), editable.exportId(), summary(edited));
    }

    /**
     * Convenience overload that parses the structure's JSON text and summarises it.
     */
    public static Summary summary(LegacyStructure structure)
    {
        return summary(parseRoot(structure.structureJson()));
    }

    /**
     * A missing or non-object "metadata" and a missing "generationInfos" become empty containers,
     * so their fields fall back to defaults instead of failing. Only the first "natural" entry
     * feeds the natural fields. The defaults differ by case: when that entry exists but lacks a
     * field, the category falls back to "decoration" and the weight to 1.0. When there is no
     * natural entry, or it has no generationInfo object, the category is "" and the weight is 0.0,
     * and describe() shows that as "none".
     */
    public static Summary summary(JsonObject root)
    {
        JsonObject metadata = object(root, "metadata").orElse(new JsonObject());
        // The count is the raw array size, so non-object elements are counted too, although
        // firstGenerationInfo skips them.
        JsonArray generationInfos = array(root, "generationInfos").orElse(new JsonArray());
        Optional<JsonObject> natural = firstGenerationInfo(root, "natural");
        return new Summary(
            string(metadata, "authors", ""),
            string(metadata, "comment", ""),
            string(metadata, "weblink", ""),
            bool(root, "rotatable", false),
            bool(root, "mirrorable", false),
            bool(root, "blocking", false),
            generationInfos.size(),
            natural.flatMap(info -> object(info, "generationInfo")).map(info -> string(info, "generationCategory", "decoration")).orElse(""),
            natural.flatMap(info -> object(info, "generationInfo")).map(info -> string(info, "placerPreset", "")).orElse(""),
            natural.flatMap(info -> object(info, "generationInfo")).map(info -> doubleValue(info, "generationWeight", 1.0D)).orElse(0.0D),
            natural.flatMap(info -> object(info, "generationInfo")).map(info -> intValue(info, "baseline", 0)).orElse(0),
            natural.flatMap(info -> object(info, "generationInfo")).flatMap(info -> array(info, "generationBiomes")).map(JsonArray::size).orElse(0),
            natural.flatMap(info -> object(info, "generationInfo")).map(info -> string(info, "dimensionWeightsPreset", "")).orElse(""),
            natural.flatMap(info -> object(info, "generationInfo")).flatMap(info -> array(info, "generationDimensions")).map(JsonArray::size).orElse(0)
        );
    }

    /**
     * Any key is accepted. A missing metadata object, or a non-object value stored under
     * "metadata", is replaced by a new object before the property is written.
     */
    public static JsonObject setMetadataField(JsonObject root, String key, String value)
    {
        metadata(root).addProperty(key, value);
        return root;
    }

    /**
     * Writes the boolean at the root level, overwriting whatever value the key held before, of any
     * type.
     */
    public static JsonObject setFlag(JsonObject root, String key, boolean value)
    {
        root.addProperty(key, value);
        return root;
    }

    /**
     * Drops every generation entry of every type. Unlike the preset setters, this does not add a
     * variableDomain.
     */
    public static JsonObject clearGenerationInfos(JsonObject root)
    {
        root.add("generationInfos", new JsonArray());
        return root;
    }

    /**
     * Parses the structure's JSON and reads the expression from it.
     */
    public static String dependencyExpression(LegacyStructure structure)
    {
        return dependencyExpression(parseRoot(structure.structureJson()));
    }

    /**
     * Returns "" when the key is absent or holds an array or object.
     */
    public static String dependencyExpression(JsonObject root)
    {
        return string(root, "dependencyExpression", "");
    }

    /**
     * The expression is trimmed, and a null or blank one is stored as "". A variableDomain object
     * is added if the root has none.
     */
    public static JsonObject setDependencyExpression(JsonObject root, String expression)
    {
        root.addProperty("dependencyExpression", normalizeExpression(expression, ""));
        ensureVariableDomain(root);
        return root;
    }

    /**
     * naturalGenerationInfo creates a natural entry with defaults when none exists. The category
     * is lower-cased, and a blank one becomes "decoration", so " Adventure " is stored as
     * "adventure".
     */
    public static JsonObject setNaturalGenerationCategory(JsonObject root, String category)
    {
        naturalGenerationInfo(root).addProperty("generationCategory", normalizeCategory(category));
        return root;
    }

    /**
     * Negative weights are clamped rather than rejected, so -2.5 is stored as 0.0. The sapling,
     * decoration and village weight setters throw instead.
     */
    public static JsonObject setNaturalGenerationWeight(JsonObject root, double weight)
    {
        naturalGenerationInfo(root).addProperty("generationWeight", Math.max(0.0D, weight));
        return root;
    }

    /**
     * Any int is stored as given; there is no range check.
     */
    public static JsonObject setNaturalGenerationBaseline(JsonObject root, int baseline)
    {
        naturalGenerationInfo(root).addProperty("baseline", baseline);
        return root;
    }

    /**
     * Replaces the natural biome rules with an empty array, creating the natural entry first if
     * needed.
     */
    public static JsonObject clearNaturalGenerationBiomes(JsonObject root)
    {
        naturalGenerationInfo(root).add("generationBiomes", new JsonArray());
        return root;
    }

    /**
     * Appends a rule with weight 1.0; earlier rules are kept, so calling twice with the same
     * expression leaves two entries. A blank expression becomes "$OVERWORLD".
     */
    public static JsonObject allowNaturalGenerationBiome(JsonObject root, String expression)
    {
        naturalGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), 1.0D));
        return root;
    }

    /**
     * Appends a weight 0.0 rule; a blank expression becomes "$WATER".
     */
    public static JsonObject denyNaturalGenerationBiome(JsonObject root, String expression)
    {
        naturalGenerationBiomes(root).add(biome(normalizeExpression(expression, "$WATER"), 0.0D));
        return root;
    }

    /**
     * Appends a new rule; it does not look for an existing rule with the same expression. The
     * weight is clamped at 0, so -1 is stored as 0.0, and a blank expression becomes "$OVERWORLD".
     */
    public static JsonObject setNaturalGenerationBiomeWeight(JsonObject root, String expression, double weight)
    {
        naturalGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), Math.max(0.0D, weight)));
        return root;
    }

    /**
     * Replaces the whole dimension list with the preset's rules, discarding any custom ones. An
     * unknown preset silently becomes "overworld", so "mars" stores "overworld" and the overworld
     * rules.
     */
    public static JsonObject setNaturalGenerationDimensionPreset(JsonObject root, String preset)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        String normalized = normalizeDimensionPreset(preset);
        generationInfo.addProperty("dimensionWeightsPreset", normalized);
        generationInfo.add("generationDimensions", dimensionsForPreset(normalized));
        return root;
    }

    /**
     * Marks the preset as "custom" so that the empty list is not described as a named preset.
     */
    public static JsonObject clearNaturalGenerationDimensions(JsonObject root)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        generationInfo.add("generationDimensions", new JsonArray());
        return root;
    }

    /**
     * Switches the preset label to "custom" but keeps every existing rule, including rules that
     * came from an earlier preset, and appends one more. A blank expression becomes "$EARTH", and
     * negative weights clamp to 0.
     */
    public static JsonObject addNaturalGenerationDimension(JsonObject root, String expression, double weight)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        // Creates and attaches the array only when it is missing, so the appended rule always
        // lands in the tree.
        JsonArray dimensions = array(generationInfo, "generationDimensions").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            generationInfo.add("generationDimensions", created);
            return created;
        });
        dimensions.add(dimension(normalizeExpression(expression, "$EARTH"), Math.max(0.0D, weight)));
        return root;
    }

    /**
     * Unlike the natural variant, this requires an existing decoration entry with a generationInfo
     * object. decorationGenerationInfo throws instead of creating one.
     */
    public static JsonObject clearDecorationGenerationBiomes(JsonObject root)
    {
        decorationGenerationInfo(root).add("generationBiomes", new JsonArray());
        return root;
    }

    /**
     * Appends a weight 1.0 rule to the existing decoration entry; a blank expression becomes
     * "$OVERWORLD".
     */
    public static JsonObject allowDecorationGenerationBiome(JsonObject root, String expression)
    {
        decorationGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), 1.0D));
        return root;
    }

    /**
     * Appends a weight 0.0 rule; a blank expression becomes "$WATER".
     */
    public static JsonObject denyDecorationGenerationBiome(JsonObject root, String expression)
    {
        decorationGenerationBiomes(root).add(biome(normalizeExpression(expression, "$WATER"), 0.0D));
        return root;
    }

    /**
     * Appends, like the natural variant, with the weight clamped at 0.
     */
    public static JsonObject setDecorationGenerationBiomeWeight(JsonObject root, String expression, double weight)
    {
        decorationGenerationBiomes(root).add(biome(normalizeExpression(expression, "$OVERWORLD"), Math.max(0.0D, weight)));
        return root;
    }

    /**
     * Same preset handling as the natural variant, applied to the required decoration entry.
     */
    public static JsonObject setDecorationGenerationDimensionPreset(JsonObject root, String preset)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        String normalized = normalizeDimensionPreset(preset);
        generationInfo.addProperty("dimensionWeightsPreset", normalized);
        generationInfo.add("generationDimensions", dimensionsForPreset(normalized));
        return root;
    }

    /**
     * Empties the decoration dimension list and labels it "custom".
     */
    public static JsonObject clearDecorationGenerationDimensions(JsonObject root)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        generationInfo.add("generationDimensions", new JsonArray());
        return root;
    }

    /**
     * Keeps the existing decoration dimension rules and appends one, labelling the preset
     * "custom".
     */
    public static JsonObject addDecorationGenerationDimension(JsonObject root, String expression, double weight)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        generationInfo.addProperty("dimensionWeightsPreset", "custom");
        JsonArray dimensions = array(generationInfo, "generationDimensions").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            generationInfo.add("generationDimensions", created);
            return created;
        });
        dimensions.add(dimension(normalizeExpression(expression, "$EARTH"), Math.max(0.0D, weight)));
        return root;
    }

    /**
     * Replaces every generation entry with a single natural entry that uses the surface placer and
     * the overworld biome and dimension rules.
     */
    public static JsonObject setNaturalSurfaceGeneration(JsonObject root, String category)
    {
        return setNaturalPresetGeneration(root, category, "surface", "overworld", defaultOverworldBiomes(), defaultOverworldDimensions());
    }

    /**
     * Same as the surface preset except that the placer preset is "half_buried".
     */
    public static JsonObject setNaturalUndergroundGeneration(JsonObject root, String category)
    {
        return setNaturalPresetGeneration(root, category, "half_buried", "overworld", defaultOverworldBiomes(), defaultOverworldDimensions());
    }

    /**
     * Nether variant: the nether biome rules and the "nether" dimension preset rules.
     */
    public static JsonObject setNaturalNetherSurfaceGeneration(JsonObject root, String category)
    {
        return setNaturalPresetGeneration(root, category, "nether_surface", "nether", defaultNetherBiomes(), dimensionsForPreset("nether"));
    }

    /**
     * Replaces all generation entries with one sapling entry. The sapling type and pattern are
     * checked while the pattern is built, before replaceGenerationInfos runs, so an unsupported
     * type such as "cherry" throws and leaves root unchanged.
     */
    public static JsonObject setSaplingGeneration(JsonObject root, String saplingType, String patternShape)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationWeight", 1.0D);
        generationInfo.addProperty("spawnShiftX", 0);
        generationInfo.addProperty("spawnShiftY", 0);
        generationInfo.addProperty("spawnShiftZ", 0);
        generationInfo.addProperty("environmentExpression", "");
        generationInfo.add("pattern", saplingPattern(normalizeSaplingType(saplingType), normalizeSaplingPattern(patternShape)));
        replaceGenerationInfos(root, "sapling", generationInfo);
        return root;
    }

    /**
     * Replaces all generation entries with one decoration entry that uses surface placement and
     * the overworld rules. An unsupported type throws before root is touched.
     */
    public static JsonObject setDecorationGeneration(JsonObject root, String decorationType)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationWeight", 1.0D);
        generationInfo.addProperty("type", normalizeDecorationType(decorationType));
        generationInfo.addProperty("spawnShiftX", 0);
        generationInfo.addProperty("spawnShiftY", 0);
        generationInfo.addProperty("spawnShiftZ", 0);
        generationInfo.addProperty("placerPreset", "surface");
        generationInfo.addProperty("baseline", 0);
        // The default source expression matches every block other than air and
        // reccomplex:generic_space.
        generationInfo.addProperty("sourceExpression", "!(air | reccomplex:generic_space)");
        generationInfo.addProperty("dimensionWeightsPreset", "overworld");
        generationInfo.add("generationBiomes", defaultOverworldBiomes());
        generationInfo.add("generationDimensions", defaultOverworldDimensions());
        replaceGenerationInfos(root, "decoration", generationInfo);
        return root;
    }

    /**
     * Rejects negative weights, where the natural setter clamps them. It also needs an existing
     * sapling entry with a generationInfo object.
     */
    public static JsonObject setSaplingGenerationWeight(JsonObject root, double weight)
    {
        if (weight < 0.0D) throw new IllegalArgumentException("Sapling generation weight must not be negative");
        saplingGenerationInfo(root).addProperty("generationWeight", weight);
        return root;
    }

    /**
     * Same check as the sapling setter, applied to the decoration entry.
     */
    public static JsonObject setDecorationGenerationWeight(JsonObject root, double weight)
    {
        if (weight < 0.0D) throw new IllegalArgumentException("Decoration generation weight must not be negative");
        decorationGenerationInfo(root).addProperty("generationWeight", weight);
        return root;
    }

    /**
     * Unlike the other presets, this keeps every entry whose type is not "vanilla". The biome
     * preset is checked before the tree is touched.
     */
    public static JsonObject setVillageGeneration(JsonObject root, String biomePreset)
    {
        JsonObject generationInfo = defaultVillageGenerationInfo(normalizeVillageBiomePreset(biomePreset));
        replaceGenerationInfoPreserving(root, "vanilla", generationInfo);
        return root;
    }

    /**
     * Stored upper-cased, so " east " becomes "EAST". An unknown direction throws, and so does the
     * lack of a "vanilla" entry.
     */
    public static JsonObject setVillageFront(JsonObject root, String front)
    {
        villageGenerationInfo(root).addProperty("front", normalizeVillageFront(front).toUpperCase(java.util.Locale.ROOT));
        return root;
    }

    /**
     * Values are stored unchecked and need an existing village entry.
     */
    public static JsonObject setVillageSpawnShift(JsonObject root, int x, int y, int z)
    {
        JsonObject generationInfo = villageGenerationInfo(root);
        generationInfo.addProperty("spawnShiftX", x);
        generationInfo.addProperty("spawnShiftY", y);
        generationInfo.addProperty("spawnShiftZ", z);
        return root;
    }

    /**
     * Negative weights throw; zero is allowed.
     */
    public static JsonObject setVillageGenerationWeight(JsonObject root, double weight)
    {
        if (weight < 0.0D) throw new IllegalArgumentException("Village generation weight must not be negative");
        villageGenerationInfo(root).addProperty("generationWeight", weight);
        return root;
    }

    /**
     * Pins both base limits to the same value and zeroes both scaled limits, so a cap of 3 stores
     * min=max=3 as integers. The defaults written by defaultVillageGenerationInfo are doubles
     * (1.0).
     */
    public static JsonObject setVillageCap(JsonObject root, int maxPerVillage)
    {
        if (maxPerVillage < 0) throw new IllegalArgumentException("Village cap must not be negative");
        JsonObject generationInfo = villageGenerationInfo(root);
        generationInfo.addProperty("minBaseLimit", maxPerVillage);
        generationInfo.addProperty("maxBaseLimit", maxPerVillage);
        generationInfo.addProperty("minScaledLimit", 0.0D);
        generationInfo.addProperty("maxScaledLimit", 0.0D);
        return root;
    }

    /**
     * Maps the preset to its biome expression, so "taiga" stores "type=taiga" and "any" stores "".
     */
    public static JsonObject setVillageBiomePreset(JsonObject root, String biomePreset)
    {
        String normalized = normalizeVillageBiomePreset(biomePreset);
        villageGenerationInfo(root).addProperty("biomeExpression", villageBiomeExpression(normalized));
        return root;
    }

    /**
     * Stores the trimmed expression as given; a null or blank one becomes "".
     */
    public static JsonObject setVillageBiomeExpression(JsonObject root, String expression)
    {
        villageGenerationInfo(root).addProperty("biomeExpression", normalizeExpression(expression, ""));
        return root;
    }

    /**
     * Parses the structure's JSON and summarises its transformers.
     */
    public static TransformerSummary transformerSummary(LegacyStructure structure)
    {
        return transformerSummary(parseRoot(structure.structureJson()));
    }

    /**
     * Flattens the transformer tree, including nested "multi" wrappers, and counts the supported
     * types. Types are compared after normalizeTransformerType, so "naturalAir" and "natural_air"
     * both count as natural air. Only the first ruins transformer found gives the ruins detail.
     * For example, multi[natural, ruins, foo] gives blend=true, ruins=true, supported=2, other=1.
     */
    public static TransformerSummary transformerSummary(JsonObject root)
    {
        List<JsonObject> transformers = new ArrayList<>();
        collectTransformerWrappers(root.get("transformer"), transformers);
        boolean blend = false;
        boolean naturalAir = false;
        boolean preserveAir = false;
        boolean ruins = false;
        String ruinsSummary = "none";
        int supported = 0;
        int other = 0;
        for (JsonObject wrapper : transformers)
        {
            String type = transformerType(wrapper);
            switch (type)
            {
                case "natural" ->
                {
                    blend = true;
                    supported++;
                }
                case "naturalair" ->
                {
                    naturalAir = true;
                    supported++;
                }
                case "negativespace" ->
                {
                    preserveAir = true;
                    supported++;
                }
                case "ruins" ->
                {
                    ruins = true;
                    supported++;
                    // "none" is the marker for "no ruins seen yet", so later ruins transformers do
                    // not overwrite the first one's detail.
                    if ("none".equals(ruinsSummary))
                    {
                        ruinsSummary = ruinsSummary(wrapper);
                    }
                }
                default ->
                {
                    if (!type.isBlank())
                    {
                        other++;
                    }
                }
            }
        }
        return new TransformerSummary(blend, naturalAir, preserveAir, ruins, ruinsSummary, supported, other);
    }

    /**
     * Removes every top-level transformer of normalized type "natural" and appends a fresh one.
     * Calling it repeatedly leaves exactly one such transformer in the multi array.
     */
    public static JsonObject setBlendTransformer(JsonObject root)
    {
        JsonObject transformer = transformerPayload("natural");
        transformer.addProperty("sourceExpression", "reccomplex:naturalFloor & #0");
        transformer.addProperty("destExpression", "is:replaceable | is:foliage");
        transformer.addProperty("naturalExpansionDistance", 4.0D);
        transformer.addProperty("naturalExpansionRandomization", 6.0D);
        return replaceSupportedTransformer(root, "natural", transformerWrapper("natural", transformer));
    }

    /**
     * The wrapper type is written as "naturalAir", but the removal key is the normalized
     * "naturalair", which is what transformerType produces for it.
     */
    public static JsonObject setNaturalAirTransformer(JsonObject root)
    {
        JsonObject transformer = transformerPayload("naturalAir");
        transformer.addProperty("sourceExpression", "reccomplex:negativeSpace & #1");
        transformer.addProperty("destExpression", "");
        transformer.addProperty("naturalExpansionDistance", 4.0D);
        transformer.addProperty("naturalExpansionRandomization", 10.0D);
        return replaceSupportedTransformer(root, "naturalair", transformerWrapper("naturalAir", transformer));
    }

    /**
     * Uses "air" as the source expression and an empty destination expression.
     */
    public static JsonObject setPreserveAirTransformer(JsonObject root)
    {
        JsonObject transformer = transformerPayload("negativeSpace");
        transformer.addProperty("sourceExpression", "air");
        transformer.addProperty("destExpression", "");
        return replaceSupportedTransformer(root, "negativespace", transformerWrapper("negativeSpace", transformer));
    }

    /**
     * The strength is checked first, and anything other than light, medium, heavy or blank throws
     * before the tree changes. Blank means medium. Each switch below picks that strength's value,
     * so heavy gives maxDecay 0.85 against 0.25 for light.
     */
    public static JsonObject setRuinsTransformer(JsonObject root, String strength)
    {
        String normalized = normalizeRuinsStrength(strength);
        JsonObject transformer = transformerPayload("ruins");
        transformer.addProperty("decayDirection", "DOWN");
        transformer.addProperty("minDecay", 0.0F);
        transformer.addProperty("decayChaos", switch (normalized)
        {
            case "light" -> 0.25F;
            case "heavy" -> 0.55F;
            default -> 0.35F;
        });
        transformer.addProperty("decayValueDensity", switch (normalized)
        {
            case "light" -> 0.015F;
            case "heavy" -> 0.03F;
            default -> 0.02F;
        });
        transformer.addProperty("gravity", true);
        transformer.addProperty("maxDecay", switch (normalized)
        {
            case "light" -> 0.25F;
            case "heavy" -> 0.85F;
            default -> 0.55F;
        });
        transformer.addProperty("blockErosion", switch (normalized)
        {
            case "light" -> 0.05F;
            case "heavy" -> 0.3F;
            default -> 0.15F;
        });
        transformer.addProperty("vineGrowth", switch (normalized)
        {
            case "light" -> 0.0F;
            case "heavy" -> 0.1F;
            default -> 0.05F;
        });
        transformer.addProperty("cobwebGrowth", switch (normalized)
        {
            case "light" -> 0.0F;
            case "heavy" -> 0.05F;
            default -> 0.02F;
        });
        return replaceSupportedTransformer(root, "ruins", transformerWrapper("ruins", transformer));
    }

    /**
     * The target is checked before anything is changed. editableTransformerArray may first wrap a
     * single transformer into a multi wrapper. compactTransformerRoot then drops the transformer
     * key if nothing is left, so clearing "ruins" on a root whose only transformer is ruins
     * removes "transformer" entirely.
     */
    public static JsonObject clearSupportedTransformers(JsonObject root, String target)
    {
        String normalized = normalizeTransformerClearTarget(target);
        JsonArray transformers = editableTransformerArray(root);
        // Iterates backwards so that removing index i does not shift elements that have not been
        // visited yet.
        for (int i = transformers.size() - 1; i >= 0; i--)
        {
            JsonElement element = transformers.get(i);
            // Only top-level entries of the multi array are examined; transformers nested inside
            // an inner multi wrapper are not removed.
            if (!element.isJsonObject()) continue;
            String type = transformerType(element.getAsJsonObject());
            // && binds tighter than ||: an entry goes either when the target is all_supported and
            // its type is supported, or when it matches a single named target.
            if ("all_supported".equals(normalized) && isSupportedTransformerType(type) || clearTargetMatches(normalized, type))
            {
                transformers.remove(i);
            }
        }
        compactTransformerRoot(root);
        return root;
    }

    /**
     * Changes only the first sapling or decoration entry in array order, compared
     * case-insensitively, and creates its generationInfo object if missing. It throws when neither
     * type is present.
     */
    public static JsonObject setFirstSaplingOrDecorationSpawnShift(JsonObject root, int x, int y, int z)
    {
        JsonArray generationInfos = array(root, "generationInfos").orElse(new JsonArray());
        for (JsonElement element : generationInfos)
        {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            String type = string(entry, "type", "");
            if (!"sapling".equalsIgnoreCase(type) && !"decoration".equalsIgnoreCase(type)) continue;
            JsonObject generationInfo = object(entry, "generationInfo").orElseGet(() ->
            {
                JsonObject created = new JsonObject();
                entry.add("generationInfo", created);
                return created;
            });
            generationInfo.addProperty("spawnShiftX", x);
            generationInfo.addProperty("spawnShiftY", y);
            generationInfo.addProperty("spawnShiftZ", z);
            return root;
        }
        throw new IllegalArgumentException("No sapling or decoration generation entry exists. Use /rc gen preset sapling or /rc gen preset decoration first.");
    }

    /**
     * The biome and dimension arrays come from factory methods that build new arrays on each call,
     * so this entry does not share JSON nodes with any other.
     */
    private static JsonObject setNaturalPresetGeneration(JsonObject root, String category, String placerPreset, String dimensionPreset, JsonArray biomes, JsonArray dimensions)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("placerPreset", placerPreset);
        generationInfo.addProperty("baseline", 0);
        generationInfo.addProperty("sourceExpression", "");
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationCategory", normalizeCategory(category));
        generationInfo.addProperty("generationWeight", 1.0D);
        generationInfo.addProperty("dimensionWeightsPreset", dimensionPreset);
        generationInfo.add("generationBiomes", biomes);
        generationInfo.add("generationDimensions", dimensions);
        replaceGenerationInfos(root, "natural", generationInfo);
        return root;
    }

    /**
     * Discards every existing entry of every type and leaves one entry of the given type. It also
     * ensures that a variableDomain exists.
     */
    private static void replaceGenerationInfos(JsonObject root, String type, JsonObject generationInfo)
    {
        JsonArray generationInfos = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.add("generationInfo", generationInfo);
        generationInfos.add(entry);
        root.add("generationInfos", generationInfos);
        ensureVariableDomain(root);
    }

    /**
     * Copies every element that is not an object of the given type, compared case-insensitively,
     * then appends the new entry last. For example, [natural, vanilla, sapling] with a new vanilla
     * entry becomes [natural, sapling, vanilla(new)].
     */
    private static void replaceGenerationInfoPreserving(JsonObject root, String type, JsonObject generationInfo)
    {
        JsonArray existing = array(root, "generationInfos").orElse(new JsonArray());
        JsonArray generationInfos = new JsonArray();
        for (JsonElement element : existing)
        {
            if (!element.isJsonObject() || !type.equalsIgnoreCase(string(element.getAsJsonObject(), "type", "")))
            {
                generationInfos.add(element.deepCopy());
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.add("generationInfo", generationInfo);
        generationInfos.add(entry);
        root.add("generationInfos", generationInfos);
        ensureVariableDomain(root);
    }

    /**
     * Removes every top-level transformer whose normalized type equals normalizedType, then
     * appends the replacement. The array is the live one inside root, so the changes apply to root
     * directly.
     */
    private static JsonObject replaceSupportedTransformer(JsonObject root, String normalizedType, JsonObject replacement)
    {
        JsonArray transformers = editableTransformerArray(root);
        for (int i = transformers.size() - 1; i >= 0; i--)
        {
            JsonElement element = transformers.get(i);
            if (element.isJsonObject() && normalizedType.equals(transformerType(element.getAsJsonObject())))
            {
                transformers.remove(i);
            }
        }
        transformers.add(replacement);
        ensureVariableDomain(root);
        return root;
    }

    /**
     * Returns the live transformer array that is attached to root. There are three cases: with no
     * transformer object, an empty multi wrapper is installed. An existing multi wrapper has its
     * array returned, with any missing levels repaired. A single other transformer is moved into a
     * new multi wrapper as its only child.
     */
    private static JsonArray editableTransformerArray(JsonObject root)
    {
        Optional<JsonObject> existing = object(root, "transformer");
        if (existing.isEmpty())
        {
            JsonArray transformers = new JsonArray();
            root.add("transformer", multiTransformerWrapper(transformers));
            return transformers;
        }
        JsonObject wrapper = existing.get();
        if ("multi".equals(transformerType(wrapper)))
        {
            return multiTransformerArray(wrapper);
        }

        JsonArray transformers = new JsonArray();
        transformers.add(wrapper.deepCopy());
        root.add("transformer", multiTransformerWrapper(transformers));
        return transformers;
    }

    /**
     * Builds {type:"multi", transformer:{id, data:{environmentMatcher:"", transformers:[...]}}}.
     * The given array is attached as is, not copied, so callers can keep filling it.
     */
    private static JsonObject multiTransformerWrapper(JsonArray transformers)
    {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", "multi");
        JsonObject transformer = new JsonObject();
        transformer.addProperty("id", "multi_" + shortId());
        JsonObject data = new JsonObject();
        data.addProperty("environmentMatcher", "");
        data.add("transformers", transformers);
        transformer.add("data", data);
        wrapper.add("transformer", transformer);
        return wrapper;
    }

    /**
     * Creates and attaches any missing level (transformer, data, transformers) so that the array
     * returned is always reachable from the wrapper.
     */
    private static JsonArray multiTransformerArray(JsonObject wrapper)
    {
        JsonObject transformer = object(wrapper, "transformer").orElseGet(() ->
        {
            JsonObject created = new JsonObject();
            created.addProperty("id", "multi_" + shortId());
            wrapper.add("transformer", created);
            return created;
        });
        JsonObject data = object(transformer, "data").orElseGet(() ->
        {
            JsonObject created = new JsonObject();
            created.addProperty("environmentMatcher", "");
            transformer.add("data", created);
            return created;
        });
        return array(data, "transformers").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            data.add("transformers", created);
            return created;
        });
    }

    /**
     * Leaves non-multi transformers alone and removes the key only when a multi wrapper's list
     * ends up empty.
     */
    private static void compactTransformerRoot(JsonObject root)
    {
        Optional<JsonObject> wrapper = object(root, "transformer");
        if (wrapper.isEmpty() || !"multi".equals(transformerType(wrapper.get())))
        {
            return;
        }
        JsonArray transformers = multiTransformerArray(wrapper.get());
        if (transformers.isEmpty())
        {
            root.remove("transformer");
        }
    }

    /**
     * Builds the outer {type, transformer} object that transformerType and
     * collectTransformerWrappers read.
     */
    private static JsonObject transformerWrapper(String type, JsonObject transformer)
    {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", type);
        wrapper.add("transformer", transformer);
        return wrapper;
    }

    /**
     * The id is the type name, an underscore and eight hex characters taken from a random UUID.
     */
    private static JsonObject transformerPayload(String type)
    {
        JsonObject transformer = new JsonObject();
        transformer.addProperty("id", type + "_" + shortId());
        return transformer;
    }

    /**
     * Recurses into arrays and into multi wrappers. It adds every other object with a non-blank
     * type without looking inside it. A multi wrapper that has no "transformer" object is searched
     * for "data" on the wrapper itself.
     */
    private static void collectTransformerWrappers(JsonElement element, List<JsonObject> transformers)
    {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonArray())
        {
            for (JsonElement child : element.getAsJsonArray())
            {
                collectTransformerWrappers(child, transformers);
            }
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        String type = transformerType(object);
        if (type.isBlank()) return;
        if (!"multi".equals(type))
        {
            transformers.add(object);
            return;
        }
        JsonObject transformer = object(object, "transformer").orElse(object);
        object(transformer, "data").flatMap(data -> array(data, "transformers")).ifPresent(children -> collectTransformerWrappers(children, transformers));
    }

    /**
     * Returns the inner transformer object, or the wrapper itself when there is no inner object,
     * so flat layouts can still be read.
     */
    private static JsonObject transformerPayload(JsonObject wrapper)
    {
        return object(wrapper, "transformer").orElse(wrapper);
    }

    /**
     * Missing values fall back to DOWN, 0.0 and 0.9, so a ruins transformer with no decay fields
     * reads "direction=DOWN, decay=0.0..0.9".
     */
    private static String ruinsSummary(JsonObject wrapper)
    {
        JsonObject transformer = transformerPayload(wrapper);
        return "direction=" + string(transformer, "decayDirection", "DOWN")
            + ", decay=" + doubleValue(transformer, "minDecay", 0.0D)
            + ".." + doubleValue(transformer, "maxDecay", 0.9D);
    }

    /**
     * Every type comparison in this class uses this normalized form.
     */
    private static String transformerType(JsonObject wrapper)
    {
        return normalizeTransformerType(string(wrapper, "type", ""));
    }

    /**
     * Maps the target names used here to normalized transformer types; unknown targets match
     * nothing.
     */
    private static boolean clearTargetMatches(String target, String transformerType)
    {
        return switch (target)
        {
            case "blend" -> "natural".equals(transformerType);
            case "natural_air" -> "naturalair".equals(transformerType);
            case "preserve_air" -> "negativespace".equals(transformerType);
            case "ruins" -> "ruins".equals(transformerType);
            default -> false;
        };
    }

    /**
     * The four types that the setters here create, in their normalized form.
     */
    private static boolean isSupportedTransformerType(String transformerType)
    {
        return "natural".equals(transformerType)
            || "naturalair".equals(transformerType)
            || "negativespace".equals(transformerType)
            || "ruins".equals(transformerType);
    }

    /**
     * "all" is an alias for "all_supported". Blank and unknown targets throw.
     */
    private static String normalizeTransformerClearTarget(String target)
    {
        String normalized = target == null ? "" : target.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.equals("all") || normalized.equals("all_supported"))
        {
            return "all_supported";
        }
        if (List.of("blend", "natural_air", "preserve_air", "ruins").contains(normalized))
        {
            return normalized;
        }
        throw new IllegalArgumentException("Unsupported transformer clear target '" + target + "'");
    }

    /**
     * A null or blank strength means "medium"; any other unlisted value throws.
     */
    private static String normalizeRuinsStrength(String strength)
    {
        String normalized = strength == null || strength.isBlank() ? "medium" : strength.trim().toLowerCase(java.util.Locale.ROOT);
        if (List.of("light", "medium", "heavy").contains(normalized))
        {
            return normalized;
        }
        throw new IllegalArgumentException("Unsupported ruins strength '" + strength + "'");
    }

    /**
     * Trims, lower-cases and strips underscores, so "Negative_Space" becomes "negativespace". A
     * null type becomes "", which callers treat as no type.
     */
    private static String normalizeTransformerType(String type)
    {
        return type == null ? "" : type.trim().toLowerCase(java.util.Locale.ROOT).replace("_", "");
    }

    /**
     * The single ingredient matches a sapling of the given type and is marked for deletion. The
     * area spans one block, or a 2x2 square in X and Z from (0,0,0) to (1,0,1) when the shape is
     * "2x2".
     */
    private static JsonObject saplingPattern(String saplingType, String patternShape)
    {
        JsonObject pattern = new JsonObject();
        JsonArray ingredients = new JsonArray();
        JsonObject ingredient = new JsonObject();
        ingredient.addProperty("id", "sapling");
        ingredient.addProperty("blockExpression", "id=sapling & $[type]=" + saplingType);
        ingredient.addProperty("delete", true);
        ingredients.add(ingredient);
        pattern.add("ingredients", ingredients);

        JsonArray areas = new JsonArray();
        JsonObject area = new JsonObject();
        area.addProperty("additive", true);
        area.addProperty("identifier", "sapling");
        area.add("minCoord", coord(0, 0, 0));
        area.add("maxCoord", "2x2".equals(patternShape) ? coord(1, 0, 1) : coord(0, 0, 0));
        areas.add(area);
        pattern.add("pattern", areas);
        return pattern;
    }

    /**
     * Encodes a coordinate as a three-element [x, y, z] array.
     */
    private static JsonArray coord(int x, int y, int z)
    {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }

    /**
     * Built fresh on each call, so each entry that uses it gets its own array. Nether, end and
     * water are weighted 0, and plains, forest, hills and swamp 1.
     */
    private static JsonArray defaultOverworldBiomes()
    {
        JsonArray biomes = new JsonArray();
        biomes.add(biome("$NETHER", 0.0D));
        biomes.add(biome("$END", 0.0D));
        biomes.add(biome("$WATER", 0.0D));
        biomes.add(biome("$PLAINS", 1.0D));
        biomes.add(biome("$FOREST", 1.0D));
        biomes.add(biome("$HILLS", 1.0D));
        biomes.add(biome("$SWAMP", 1.0D));
        return biomes;
    }

    /**
     * Built fresh on each call; only $NETHER has weight 1.
     */
    private static JsonArray defaultNetherBiomes()
    {
        JsonArray biomes = new JsonArray();
        biomes.add(biome("$NETHER", 1.0D));
        biomes.add(biome("$OVERWORLD", 0.0D));
        biomes.add(biome("$END", 0.0D));
        biomes.add(biome("$WATER", 0.0D));
        return biomes;
    }

    /**
     * These two rules are written without a "weight" property, unlike the rules built by
     * dimension().
     */
    private static JsonArray defaultOverworldDimensions()
    {
        JsonArray dimensions = new JsonArray();
        JsonObject uncategorized = new JsonObject();
        uncategorized.addProperty("dimensions", "$UNCATEGORIZED");
        dimensions.add(uncategorized);
        JsonObject overworld = new JsonObject();
        overworld.addProperty("dimensions", "$NO_TOP_LIMIT & $BOTTOM_LIMIT & $INFINITE & $EARTH");
        dimensions.add(overworld);
        return dimensions;
    }

    /**
     * "overworld" and any unlisted preset fall through to the overworld rules. Callers pass values
     * from normalizeDimensionPreset or literal names.
     */
    private static JsonArray dimensionsForPreset(String preset)
    {
        return switch (preset)
        {
            case "nether" ->
            {
                JsonArray dimensions = new JsonArray();
                dimensions.add(dimension("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT", 1.0D));
                yield dimensions;
            }
            case "end" ->
            {
                JsonArray dimensions = new JsonArray();
                dimensions.add(dimension("$ENDER & $NO_TOP_LIMIT & $NO_BOTTOM_LIMIT", 1.0D));
                yield dimensions;
            }
            case "all" ->
            {
                JsonArray dimensions = new JsonArray();
                dimensions.add(dimension("$UNCATEGORIZED", 1.0D));
                dimensions.add(dimension("$NO_TOP_LIMIT & $BOTTOM_LIMIT & $INFINITE", 1.0D));
                dimensions.add(dimension("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT", 1.0D));
                dimensions.add(dimension("$ENDER & $NO_TOP_LIMIT & $NO_BOTTOM_LIMIT", 1.0D));
                yield dimensions;
            }
            default -> defaultOverworldDimensions();
        };
    }

    /**
     * Builds one {biomes, weight} rule.
     */
    private static JsonObject biome(String expression, double weight)
    {
        JsonObject biome = new JsonObject();
        biome.addProperty("biomes", expression);
        biome.addProperty("weight", weight);
        return biome;
    }

    /**
     * Builds one {dimensions, weight} rule.
     */
    private static JsonObject dimension(String expression, double weight)
    {
        JsonObject dimension = new JsonObject();
        dimension.addProperty("dimensions", expression);
        dimension.addProperty("weight", weight);
        return dimension;
    }

    /**
     * Returns the live generationInfo of the first natural entry. If that entry has none, a
     * default is attached. If there is no natural entry, one is appended to generationInfos and
     * other entries are kept; the array itself is created if missing. Every path adds a
     * variableDomain when absent.
     */
    private static JsonObject naturalGenerationInfo(JsonObject root)
    {
        Optional<JsonObject> existingEntry = firstGenerationInfo(root, "natural");
        if (existingEntry.isPresent())
        {
            JsonObject entry = existingEntry.get();
            JsonObject generationInfo = object(entry, "generationInfo").orElseGet(() ->
            {
                JsonObject created = defaultNaturalGenerationInfo("decoration");
                entry.add("generationInfo", created);
                return created;
            });
            ensureVariableDomain(root);
            return generationInfo;
        }

        JsonArray generationInfos = array(root, "generationInfos").orElseGet(() ->
        {
            JsonArray created = new JsonArray();
            root.add("generationInfos", created);
            return created;
        });
        JsonObject entry = new JsonObject();
        entry.addProperty("type", "natural");
        JsonObject generationInfo = defaultNaturalGenerationInfo("decoration");
        entry.add("generationInfo", generationInfo);
        generationInfos.add(entry);
        ensureVariableDomain(root);
        return generationInfo;
    }

    /**
     * Every natural default starts with the surface placer, weight 1.0, and the overworld biome
     * and dimension rules.
     */
    private static JsonObject defaultNaturalGenerationInfo(String category)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("placerPreset", "surface");
        generationInfo.addProperty("baseline", 0);
        generationInfo.addProperty("sourceExpression", "");
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationCategory", normalizeCategory(category));
        generationInfo.addProperty("generationWeight", 1.0D);
        generationInfo.addProperty("dimensionWeightsPreset", "overworld");
        generationInfo.add("generationBiomes", defaultOverworldBiomes());
        generationInfo.add("generationDimensions", defaultOverworldDimensions());
        return generationInfo;
    }

    /**
     * Defaults to one structure per village (base limits 1.0), no scaling, no spawn shift, and a
     * NORTH front.
     */
    private static JsonObject defaultVillageGenerationInfo(String biomePreset)
    {
        JsonObject generationInfo = new JsonObject();
        generationInfo.addProperty("id", shortId());
        generationInfo.addProperty("generationWeight", 1.0D);
        generationInfo.addProperty("minBaseLimit", 1.0D);
        generationInfo.addProperty("maxBaseLimit", 1.0D);
        generationInfo.addProperty("minScaledLimit", 0.0D);
        generationInfo.addProperty("maxScaledLimit", 0.0D);
        generationInfo.addProperty("spawnShiftX", 0);
        generationInfo.addProperty("spawnShiftY", 0);
        generationInfo.addProperty("spawnShiftZ", 0);
        generationInfo.addProperty("front", "NORTH");
        generationInfo.addProperty("biomeExpression", villageBiomeExpression(biomePreset));
        return generationInfo;
    }

    /**
     * Throws if there is no "vanilla" entry. If that entry lacks a generationInfo object, one is
     * attached using the "any" biome preset.
     */
    private static JsonObject villageGenerationInfo(JsonObject root)
    {
        JsonObject entry = firstGenerationInfo(root, "vanilla").orElseThrow(() -> new IllegalArgumentException("No village generation entry exists. Use /rc gen preset village first."));
        return object(entry, "generationInfo").orElseGet(() ->
        {
            JsonObject created = defaultVillageGenerationInfo("any");
            entry.add("generationInfo", created);
            ensureVariableDomain(root);
            return created;
        });
    }

    /**
     * Unlike the natural lookup, this never creates anything: both a missing entry and a missing
     * generationInfo object throw.
     */
    private static JsonObject saplingGenerationInfo(JsonObject root)
    {
        JsonObject entry = firstGenerationInfo(root, "sapling").orElseThrow(() -> new IllegalArgumentException("No sapling generation entry exists. Use /rc gen preset sapling first."));
        return object(entry, "generationInfo").orElseThrow(() -> new IllegalArgumentException("Sapling generation entry has no generationInfo object. Reapply /rc gen preset sapling first."));
    }

    /**
     * Also lookup-only; the messages tell the user which preset command to run first.
     */
    private static JsonObject decorationGenerationInfo(JsonObject root)
    {
        JsonObject entry = firstGenerationInfo(root, "decoration").orElseThrow(() -> new IllegalArgumentException("No decoration generation entry exists. Use /rc gen preset decoration first."));
        return object(entry, "generationInfo").orElseThrow(() -> new IllegalArgumentException("Decoration generation entry has no generationInfo object. Reapply /rc gen preset decoration first."));
    }

    /**
     * Returns the live biome array of the natural entry and attaches a new one when it is missing.
     */
    private static JsonArray naturalGenerationBiomes(JsonObject root)
    {
        JsonObject generationInfo = naturalGenerationInfo(root);
        return array(generationInfo, "generationBiomes").orElseGet(() ->
        {
            JsonArray biomes = new JsonArray();
            generationInfo.add("generationBiomes", biomes);
            return biomes;
        });
    }

    /**
     * Same as the natural variant, but it throws through decorationGenerationInfo when there is no
     * decoration entry.
     */
    private static JsonArray decorationGenerationBiomes(JsonObject root)
    {
        JsonObject generationInfo = decorationGenerationInfo(root);
        return array(generationInfo, "generationBiomes").orElseGet(() ->
        {
            JsonArray biomes = new JsonArray();
            generationInfo.add("generationBiomes", biomes);
            return biomes;
        });
    }

    /**
     * Adds {variables: []} only when the key is absent; an existing value is left untouched
     * whatever its type.
     */
    private static void ensureVariableDomain(JsonObject root)
    {
        if (!root.has("variableDomain"))
        {
            JsonObject variableDomain = new JsonObject();
            variableDomain.add("variables", new JsonArray());
            root.add("variableDomain", variableDomain);
        }
    }

    /**
     * Malformed JSON makes JsonParser throw. Valid JSON whose root is an array or a primitive is
     * rejected here.
     */
    private static JsonObject parseRoot(String structureJson)
    {
        JsonElement element = JsonParser.parseString(structureJson);
        if (!element.isJsonObject()) throw new IllegalArgumentException("structure.json root is not an object");
        return element.getAsJsonObject();
    }

    /**
     * A non-object "metadata" value is overwritten with an empty object.
     */
    private static JsonObject metadata(JsonObject root)
    {
        Optional<JsonObject> existing = object(root, "metadata");
        if (existing.isPresent()) return existing.get();

        JsonObject metadata = new JsonObject();
        root.add("metadata", metadata);
        return metadata;
    }

    /**
     * Returns the first object entry whose type matches case-insensitively, so "Natural" matches
     * "natural". Non-object elements and a missing array give empty.
     */
    private static Optional<JsonObject> firstGenerationInfo(JsonObject root, String type)
    {
        JsonArray generationInfos = array(root, "generationInfos").orElse(new JsonArray());
        for (JsonElement element : generationInfos)
        {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            if (type.equalsIgnoreCase(string(entry, "type", ""))) return Optional.of(entry);
        }
        return Optional.empty();
    }

    /**
     * Empty when the key is missing or its value is not an object, including JSON null.
     */
    private static Optional<JsonObject> object(JsonObject root, String key)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonObject() ? Optional.of(element.getAsJsonObject()) : Optional.empty();
    }

    /**
     * Empty when the key is missing or its value is not an array.
     */
    private static Optional<JsonArray> array(JsonObject root, String key)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonArray() ? Optional.of(element.getAsJsonArray()) : Optional.empty();
    }

    /**
     * Any primitive is read as text, so a number 5 becomes "5". Arrays, objects and null give the
     * fallback.
     */
    private static String string(JsonObject root, String key, String fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A primitive that is not the boolean true or the string "true" reads as false, not as the
     * fallback.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * A string primitive that is not an integer makes getAsInt throw NumberFormatException. A
     * fractional number is truncated, so 2.7 reads as 2.
     */
    private static int intValue(JsonObject root, String key, int fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    /**
     * A non-numeric string primitive makes getAsDouble throw NumberFormatException.
     */
    private static double doubleValue(JsonObject root, String key, double fallback)
    {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    /**
     * Any non-blank category is accepted after lower-casing; only blank or null becomes
     * "decoration".
     */
    private static String normalizeCategory(String category)
    {
        String normalized = category == null ? "" : category.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isBlank() ? "decoration" : normalized;
    }

    /**
     * Unlisted presets silently become "overworld" rather than throwing.
     */
    private static String normalizeDimensionPreset(String preset)
    {
        String normalized = preset == null ? "" : preset.trim().toLowerCase(java.util.Locale.ROOT);
        return List.of("overworld", "nether", "end", "all").contains(normalized) ? normalized : "overworld";
    }

    /**
     * Only the six listed types are accepted; null or blank throws.
     */
    private static String normalizeSaplingType(String saplingType)
    {
        String normalized = saplingType == null ? "" : saplingType.trim().toLowerCase(java.util.Locale.ROOT);
        if (List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak").contains(normalized)) return normalized;
        throw new IllegalArgumentException("Unsupported sapling type '" + saplingType + "'");
    }

    /**
     * A null or blank shape means "single"; any other unlisted shape throws.
     */
    private static String normalizeSaplingPattern(String patternShape)
    {
        String normalized = patternShape == null ? "" : patternShape.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) return "single";
        if (List.of("single", "2x2").contains(normalized)) return normalized;
        throw new IllegalArgumentException("Unsupported sapling pattern '" + patternShape + "'");
    }

    /**
     * Only the five listed decoration types are accepted; null or blank throws.
     */
    private static String normalizeDecorationType(String decorationType)
    {
        String normalized = decorationType == null ? "" : decorationType.trim().toLowerCase(java.util.Locale.ROOT);
        if (List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil").contains(normalized)) return normalized;
        throw new IllegalArgumentException("Unsupported decoration type '" + decorationType + "'");
    }

    /**
     * A null or blank preset means "any"; any other unlisted value throws.
     */
    private static String normalizeVillageBiomePreset(String biomePreset)
    {
        String normalized = biomePreset == null || biomePreset.isBlank() ? "any" : biomePreset.trim().toLowerCase(java.util.Locale.ROOT);
        if (List.of("any", "plains", "desert", "savanna", "taiga", "snowy").contains(normalized)) return normalized;
        throw new IllegalArgumentException("Unsupported village biome preset '" + biomePreset + "'");
    }

    /**
     * Only the four horizontal directions are accepted, in any case.
     */
    private static String normalizeVillageFront(String front)
    {
        String normalized = front == null ? "" : front.trim().toLowerCase(java.util.Locale.ROOT);
        if (List.of("north", "east", "south", "west").contains(normalized)) return normalized;
        throw new IllegalArgumentException("Unsupported village front '" + front + "'");
    }

    /**
     * The preset is normalized again here, so an unsupported name throws even when this is called
     * directly. "any" maps to the empty expression.
     */
    private static String villageBiomeExpression(String biomePreset)
    {
        return switch (normalizeVillageBiomePreset(biomePreset))
        {
            case "any" -> "";
            case "plains" -> "$PLAINS";
            case "desert" -> "type=desert";
            case "savanna" -> "$SAVANNA";
            case "taiga" -> "type=taiga";
            case "snowy" -> "$SNOWY";
            default -> "";
        };
    }

    /**
     * Trims the expression; a null, empty or whitespace-only one is replaced by the fallback.
     */
    private static String normalizeExpression(String expression, String fallback)
    {
        String normalized = expression == null ? "" : expression.trim();
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * The first eight of the 32 hex digits of a random UUID. The result is not checked against ids
     * already in the tree.
     */
    private static String shortId()
    {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /**
     * The temp file is created in the target's own directory, with the target's name as its
     * prefix, so the move can replace the target in one step.
     */
    private void writeReplacing(LegacyStructure structure, Path path) throws IOException
    {
        Path parent = path.getParent();
        // Creates missing parent directories.
        if (parent != null) Files.createDirectories(parent);
        Path temp = Files.createTempFile(parent, path.getFileName().toString(), ".tmp");
        try
        {
            writer.write(structure, temp);
            try
            {
                // An atomic replace means readers see either the old file or the new one, never a
                // partly written file.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException atomicMoveFailed)
            {
                // Fallback for file systems that refuse an atomic move: a plain replacing move.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally
        {
            // After a successful move the temp file is gone and this does nothing. After a failed
            // write or move, it removes the leftover temp file.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Carries the checked export path and the normalized export id from editable() to edit().
     */
    public record EditableStructure(Path path, String exportId)
    {
    }

    /**
     * Returned by edit(): where the structure was written, its export id, and a summary of the
     * JSON that was written.
     */
    public record EditResult(Path path, String exportId, Summary summary)
    {
    }

    /**
     * Flat view built by summary(JsonObject). The natural fields describe only the first natural
     * entry, and a blank naturalCategory means that no natural entry was found.
     */
    public record Summary(
        String authors,
        String comment,
        String weblink,
        boolean rotatable,
        boolean mirrorable,
        boolean blocking,
        int generationInfoCount,
        String naturalCategory,
        String naturalPlacerPreset,
        double naturalWeight,
        int naturalBaseline,
        int naturalBiomeRules,
        String dimensionPreset,
        int naturalDimensionRules
    )
    {
        /**
         * With no natural entry this prints natural=none. Otherwise it prints something like
         * "decoration/surface, weight=1.0, baseline=0, biomeRules=7, dimensions=overworld/2", and
         * a blank preset is shown as "custom".
         */
        public String describe()
        {
            String natural = naturalCategory.isBlank()
                ? "none"
                : naturalCategory + (naturalPlacerPreset.isBlank() ? "" : "/" + naturalPlacerPreset)
                + ", weight=" + naturalWeight
                + ", baseline=" + naturalBaseline
                + ", biomeRules=" + naturalBiomeRules
                + ", dimensions=" + (dimensionPreset.isBlank() ? "custom" : dimensionPreset) + "/" + naturalDimensionRules;
            return "authors='" + authors + "', comment='" + comment + "', weblink='" + weblink + "', rotatable=" + rotatable + ", mirrorable=" + mirrorable
                + ", blocking=" + blocking + ", generationInfos=" + generationInfoCount + ", natural=" + natural;
        }
    }

    /**
     * Flat view of the transformer tree built by transformerSummary(JsonObject).
     */
    public record TransformerSummary(
        boolean blend,
        boolean naturalAir,
        boolean preserveAir,
        boolean ruins,
        String ruinsSummary,
        int supportedCount,
        int otherCount
    )
    {
        /**
         * A null or blank detail becomes "none", and negative counts are raised to 0.
         */
        public TransformerSummary
        {
            ruinsSummary = ruinsSummary == null || ruinsSummary.isBlank() ? "none" : ruinsSummary;
            supportedCount = Math.max(0, supportedCount);
            otherCount = Math.max(0, otherCount);
        }

        /**
         * supportedCount is not included in the text; only the flags, the ruins detail and the
         * count of other transformers are.
         */
        public String describe()
        {
            return "blend=" + blend
                + ", naturalAir=" + naturalAir
                + ", preserveAir=" + preserveAir
                + ", ruins=" + ruins
                + ", ruinsDetail=" + ruinsSummary
                + ", other=" + otherCount;
        }
    }
}
