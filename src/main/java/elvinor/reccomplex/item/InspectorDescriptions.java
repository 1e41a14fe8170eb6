/*
 * Formats one chat line saying whether a block id and metadata value map to an RC internal marker,
 * by asking LegacyRcInternalBlockPolicy under compatibility placement settings.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyRcInternalBlockPolicy;

import java.util.Locale;

final class InspectorDescriptions {
    private InspectorDescriptions() {
    }

    static String describeInternalMarker(String blockId, int metadata) {
        // A fresh report per call; whatever the policy records into it is dropped.
        LegacyConversionReport report = new LegacyConversionReport();
        // A decision yields "RC internal marker: <normalizedId>, metadata=<n>, action=<action name
        // in lower case>"; no decision yields "RC internal marker: no".
        return LegacyRcInternalBlockPolicy.decide(
                        blockId,
                        metadata,
                        LegacyPlacementSettings.compatibility(),
                        report,
                        false
                )
                .map(decision -> "RC internal marker: " + decision.normalizedId()
                        + ", metadata=" + decision.metadata()
                        + ", action=" + decision.action().name().toLowerCase(Locale.ROOT))
                .orElse("RC internal marker: no");
    }
}
