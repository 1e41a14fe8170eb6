/*
 * Maps a legacy item id, damage value and optional NBT to a stack; LegacyInventoryGenerator passes
 * no NBT and treats an empty result as a failed roll.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface LegacyItemResolver {
    Optional<ItemStack> resolve(String itemId, int damage, Optional<CompoundTag> tag, LegacyConversionReport report);
}
