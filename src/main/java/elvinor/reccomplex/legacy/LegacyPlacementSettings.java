/*
 * Immutable placement options: a mode, a coordinate transform and a generation type. The compact
 * constructor replaces null mode, transform and type with COMPATIBILITY, NONE and "", then
 * normalizes the type. Because every constructor and with-method passes through it, no instance
 * holds a null or unnormalized field.
 */
package elvinor.reccomplex.legacy;

/**
 * Placement semantics for converted legacy structures.
 */
public record LegacyPlacementSettings(Mode mode, LegacyPlacementTransform transform, String generationType) {
    public LegacyPlacementSettings(Mode mode) {
        this(mode, LegacyPlacementTransform.NONE, "");
    }

    public LegacyPlacementSettings(Mode mode, LegacyPlacementTransform transform) {
        this(mode, transform, "");
    }

    /**
     * For example, new LegacyPlacementSettings(null, null, null) yields COMPATIBILITY, NONE and
     * the normalized form of "".
     */
    public LegacyPlacementSettings {
        if (mode == null) mode = Mode.COMPATIBILITY;
        if (transform == null) transform = LegacyPlacementTransform.NONE;
        if (generationType == null) generationType = "";
        generationType = LegacyGenerationTypes.normalize(generationType);
    }

    public static LegacyPlacementSettings compatibility() {
        return new LegacyPlacementSettings(Mode.COMPATIBILITY, LegacyPlacementTransform.NONE);
    }

    public static LegacyPlacementSettings raw() {
        return new LegacyPlacementSettings(Mode.RAW, LegacyPlacementTransform.NONE);
    }

    /**
     * Each with-method builds a new record, so the compact constructor re-applies defaults and
     * normalization.
     */
    public LegacyPlacementSettings withTransform(LegacyPlacementTransform transform) {
        return new LegacyPlacementSettings(mode, transform, generationType);
    }

    public LegacyPlacementSettings withGenerationType(String generationType) {
        return new LegacyPlacementSettings(mode, transform, generationType);
    }

    /**
     * Identity transforms and blank generation types are omitted, giving "raw" or "compatibility,
     * transform=<name>, generation=<type>".
     */
    public String describe() {
        return mode.name().toLowerCase()
                + (transform.isIdentity() ? "" : ", transform=" + transform.serializedName())
                + (generationType.isBlank() ? "" : ", generation=" + generationType);
    }

    public enum Mode {
        COMPATIBILITY,
        RAW
    }
}
