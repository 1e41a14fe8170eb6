/*
 * Entity resolver that maps nothing: each call records the id as a missing entity on the report
 * and returns empty, ignoring the tag, so callers skip the entity.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

public final class SkippingLegacyEntityResolver implements LegacyEntityResolver
{
    @Override
    public Optional<EntityType<?>> resolve(String legacyEntityId, Optional<CompoundTag> legacyTag, LegacyConversionReport report)
    {
        report.recordMissingEntity(legacyEntityId, "no 1.12.2 to 1.20.1 entity mapping is implemented yet; skipping entity");
        return Optional.empty();
    }
}
