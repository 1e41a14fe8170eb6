/*
 * Shared tag name, default and bounds for the floating selector's stored range.
 */
package elvinor.reccomplex.item;

public final class FloatingSelectorRange {
    public static final String TAG = "selectionRange";
    public static final float DEFAULT = 2.0f;
    public static final float MIN = 0.0f;
    public static final float MAX = 40.0f;
    public static final float SCROLL_STEP = 0.5f;

    private FloatingSelectorRange() {
    }

    /**
     * NaN or infinite input gives DEFAULT rather than a bound; finite values clamp to 0..40, so 55
     * gives 40 and -1 gives 0.
     */
    public static float clamp(float range) {
        if (Float.isNaN(range) || Float.isInfinite(range)) {
            return DEFAULT;
        }
        return Math.max(MIN, Math.min(MAX, range));
    }
}
