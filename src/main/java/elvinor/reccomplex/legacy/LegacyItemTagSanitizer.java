/*
 * Rewrites the attribute-modifier list of a legacy item tag for the modern format. For each
 * modifier, the attribute name is mapped through LegacyAttributeIdMapper. The UUID, read either as
 * one value or as a UUIDMost/UUIDLeast pair, is written back under the single UUID key. Modifiers
 * with an unknown attribute or no UUID are dropped, and each drop is recorded in the report.
 * sanitize is the entry point, and the other methods run beneath it in that order.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class LegacyItemTagSanitizer {
    private LegacyItemTagSanitizer() {
    }

    /**
     * Every change is made to the tag that m_6426_ returns from legacyTag, not to legacyTag
     * itself, and that same tag is returned.
     */
    static CompoundTag sanitize(CompoundTag legacyTag, LegacyConversionReport report) {
        CompoundTag modern = legacyTag.m_6426_();
        sanitizeAttributeModifiers(modern, report);
        return modern;
    }

    private static void sanitizeAttributeModifiers(CompoundTag itemTag, LegacyConversionReport report) {
        // 9 = list tag, 10 = compound tag
        if (!itemTag.m_128425_("AttributeModifiers", 9)) {
            // Tags without a modifier list under this key pass through unchanged.
            return;
        }

        // Survivors are appended in index order, so they keep their relative order in the rebuilt
        // list.
        ListTag legacyModifiers = itemTag.m_128437_("AttributeModifiers", 10);
        ListTag modernModifiers = new ListTag();
        for (int i = 0; i < legacyModifiers.size(); i++) {
            CompoundTag legacyModifier = legacyModifiers.m_128728_(i);
            Optional<CompoundTag> modernModifier = sanitizeAttributeModifier(legacyModifier, report);
            modernModifier.ifPresent(modernModifiers::add);
        }

        // If every modifier was stripped, the key goes to m_128473_ instead of being stored as an
        // empty list.
        if (modernModifiers.isEmpty()) {
            itemTag.m_128473_("AttributeModifiers");
        } else {
            itemTag.m_128365_("AttributeModifiers", modernModifiers);
        }
    }

    /**
     * AttributeName wins, and Name is consulted only when AttributeName is blank. The attribute
     * check runs before the UUID check, so each stripped modifier produces exactly one report
     * message.
     */
    private static Optional<CompoundTag> sanitizeAttributeModifier(CompoundTag legacyModifier, LegacyConversionReport report) {
        String legacyAttribute = legacyModifier.m_128461_("AttributeName");
        if (legacyAttribute.isBlank()) {
            legacyAttribute = legacyModifier.m_128461_("Name");
        }

        Optional<String> modernAttribute = LegacyAttributeIdMapper.modernAttributeId(legacyAttribute);
        if (modernAttribute.isEmpty()) {
            report.recordUnresolvedNbt("item attribute", "unknown legacy item attribute '" + legacyAttribute + "'; stripping modifier");
            return Optional.empty();
        }

        Optional<UUID> uuid = modifierUuid(legacyModifier);
        if (uuid.isEmpty()) {
            report.recordUnresolvedNbt("item attribute", "legacy item attribute '" + legacyAttribute + "' has no UUID; stripping modifier");
            return Optional.empty();
        }

        CompoundTag modernModifier = legacyModifier.m_6426_();
        modernModifier.m_128359_("AttributeName", modernAttribute.get());
        // 8 = string tag
        if (!modernModifier.m_128425_("Name", 8) || modernModifier.m_128461_("Name").isBlank()) {
            // A Name that is missing, not a string, or blank falls back to the modern attribute
            // id.
            modernModifier.m_128359_("Name", modernAttribute.get());
        }
        modernModifier.m_128362_("UUID", uuid.get());
        modernModifier.m_128473_("UUIDMost");
        modernModifier.m_128473_("UUIDLeast");
        return Optional.of(modernModifier);
    }

    /**
     * The single UUID entry is preferred. Otherwise UUIDMost supplies the high 64 bits and
     * UUIDLeast the low 64 bits, and both must be numeric or the result is empty.
     */
    private static Optional<UUID> modifierUuid(CompoundTag modifier) {
        if (modifier.m_128403_("UUID")) {
            return Optional.of(modifier.m_128342_("UUID"));
        }
        // 99 = any numeric tag
        if (modifier.m_128425_("UUIDMost", 99) && modifier.m_128425_("UUIDLeast", 99)) {
            return Optional.of(new UUID(modifier.m_128454_("UUIDMost"), modifier.m_128454_("UUIDLeast")));
        }
        return Optional.empty();
    }
}
