/*
 * Item resolver that maps nothing: each call records the id as a missing item on the report and
 * returns empty, ignoring damage and tag, so callers skip the item.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class SkippingLegacyItemResolver implements LegacyItemResolver
{
    @Override
    public Optional<ItemStack> resolve(String legacyItemId, int damage, Optional<CompoundTag> legacyTag, LegacyConversionReport report)
    {
        report.recordMissingItem(legacyItemId, "no 1.12.2 to 1.20.1 item mapping is implemented yet; skipping item");
        return Optional.empty();
    }
}
