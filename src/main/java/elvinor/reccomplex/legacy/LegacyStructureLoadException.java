/*
 * Checked exception that loaders throw when a structure file cannot be turned into a structure,
 * optionally wrapping a cause.
 */
package elvinor.reccomplex.legacy;

public class LegacyStructureLoadException extends Exception {
    public LegacyStructureLoadException(String message) {
        super(message);
    }

    public LegacyStructureLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
