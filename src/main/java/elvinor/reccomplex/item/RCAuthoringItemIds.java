/*
 * Registry path names for the three authoring items, referenced by RCItems.
 */
package elvinor.reccomplex.item;

final class RCAuthoringItemIds {
    static final String BLOCK_SELECTOR = "block_selector";
    static final String BLOCK_SELECTOR_FLOATING = "block_selector_floating";
    static final String INSPECTOR = "inspector";

    private RCAuthoringItemIds() {
    }
}
