package elvinor.reccomplex.legacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.minecraft.util.RandomSource;

public record LegacyStructureTraits(boolean rotatable, boolean mirrorable) {
    /**
     * A missing key or non-primitive value counts as false. Malformed JSON or a non-object root
     * gives (false, false).
     */
    public static LegacyStructureTraits parse(LegacyStructure structure) {
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            return new LegacyStructureTraits(booleanProperty(root, "rotatable"), booleanProperty(root, "mirrorable"));
        } catch (RuntimeException e) {
            return new LegacyStructureTraits(false, false);
        }
    }

    /**
     * True for this mod's own captures (export, clipboard, .schem import), marked by
     * customData.modernExportId: they hold the host's block entity and entity NBT. A converted
     * .schematic carries the same marker but legacy NBT, so only a .schem source counts.
     */
    static boolean hostNbt(LegacyStructure structure) {
        try {
            JsonObject customData = JsonParser.parseString(structure.structureJson()).getAsJsonObject().getAsJsonObject("customData");
            return customData != null && customData.has("modernExportId") && (!customData.has("modernSchematicImport")
                    || customData.get("modernSchematicImport").getAsString().toLowerCase(Locale.ROOT).endsWith(LegacySchematicLibrary.SPONGE_EXTENSION));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public LegacyPlacementTransform randomTransform(RandomSource random) {
        LegacyPlacementTransform[] transforms = LegacyPlacementTransform.candidates(rotatable, mirrorable);
        // Chooses uniformly among the candidates, which must not be empty.
        return transforms[random.m_188503_(transforms.length)];
    }

    private static boolean booleanProperty(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }
}
