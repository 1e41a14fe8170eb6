/*
 * Maps a legacy entity id, with its saved tag when available, to an entity type; an empty result
 * means unresolved.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

public interface LegacyEntityResolver
{
    Optional<EntityType<?>> resolve(String legacyId, Optional<CompoundTag> legacyTag, LegacyConversionReport report);
}
