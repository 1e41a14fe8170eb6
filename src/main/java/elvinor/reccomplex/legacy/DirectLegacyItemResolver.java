/*
 * Converts a legacy item id and damage value into a modern ItemStack. The id is first normalized
 * to a lowercase namespaced form, then a damage-dependent variant table picks a modern id. If that
 * table has no answer, the rename table is used, and failing that the normalized id itself. The
 * chosen id is looked up in the Forge item registry. A hit yields a stack carrying the sanitized
 * legacy tag and, where the stack allows it, the damage. A miss is recorded in the report and
 * yields an empty result.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class DirectLegacyItemResolver implements LegacyItemResolver
{
    /**
     * Keys are full lowercase namespaced ids, as produced by normalizeId. This table is consulted
     * only when metadataSpecificItemId returns empty.
     */
    private static final Map<String, String> RENAMED_ITEMS = Map.ofEntries(
            Map.entry("minecraft:bed", "minecraft:red_bed"),
            Map.entry("minecraft:boat", "minecraft:oak_boat"),
            Map.entry("minecraft:brick_block", "minecraft:bricks"),
            Map.entry("minecraft:deadbush", "minecraft:dead_bush"),
            Map.entry("minecraft:dye", "minecraft:white_dye"),
            Map.entry("minecraft:fence", "minecraft:oak_fence"),
            Map.entry("minecraft:lit_pumpkin", "minecraft:jack_o_lantern"),
            Map.entry("minecraft:melon_block", "minecraft:melon"),
            Map.entry("minecraft:golden_rail", "minecraft:powered_rail"),
            Map.entry("minecraft:reeds", "minecraft:sugar_cane"),
            Map.entry("minecraft:sign", "minecraft:oak_sign"),
            Map.entry("minecraft:waterlily", "minecraft:lily_pad"),
            Map.entry("minecraft:web", "minecraft:cobweb"),
            Map.entry("minecraft:wooden_button", "minecraft:oak_button"),
            Map.entry("minecraft:wooden_door", "minecraft:oak_door"),
            Map.entry("minecraft:wooden_pressure_plate", "minecraft:oak_pressure_plate")
    );

    @Override
    public Optional<ItemStack> resolve(String legacyItemId, int damage, Optional<CompoundTag> legacyTag, LegacyConversionReport report)
    {
        // The variant table runs first, so damage can change the item. For example,
        // "minecraft:coal" with damage 1 becomes "minecraft:charcoal". With damage 0 it falls
        // through to the rename table, which has no entry, so "minecraft:coal" is kept.
        String normalized = normalizeId(legacyItemId);
        String modernId = metadataSpecificItemId(normalized, damage)
                .orElseGet(() -> RENAMED_ITEMS.getOrDefault(normalized, normalized));
        // A null location is treated the same as an id that is not registered.
        ResourceLocation location = ResourceLocation.m_135820_(modernId);
        if (location != null && ForgeRegistries.ITEMS.containsKey(location))
        {
            Item item = ForgeRegistries.ITEMS.getValue(location);
            ItemStack stack = new ItemStack(item);
            // The legacy tag passes through LegacyItemTagSanitizer, which is handed the same
            // report, before the result is put on the stack.
            legacyTag.ifPresent(tag -> stack.m_41751_(LegacyItemTagSanitizer.sanitize(tag, report)));
            // Damage is set only when it is positive and the stack passes the m_41763_ check.
            // Otherwise damage affects only the id chosen above.
            if (damage > 0 && stack.m_41763_())
            {
                stack.m_41721_(damage);
            }
            return Optional.of(stack);
        }

        // The original, unnormalized id is reported, so the message matches the source data.
        report.recordMissingItem(legacyItemId, "missing or invalid modern item id; skipping item");
        return Optional.empty();
    }

    /**
     * The "minecraft:" prefix is added before lowercasing. For example, "Stone" becomes
     * "minecraft:stone" and "IC2:Foo" becomes "ic2:foo". A null or blank id becomes "minecraft:".
     */
    private static String normalizeId(String id)
    {
        String normalized = id == null ? "" : id.trim();
        if (!normalized.contains(":"))
        {
            normalized = "minecraft:" + normalized;
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns empty for ids with no damage-dependent variant, leaving the choice to the rename
     * table. Most cases mask the damage to its low bits, so high bits are ignored. For example,
     * dye with damage 17 gives 17 & 0xF = 1, which is red dye.
     */
    private static Optional<String> metadataSpecificItemId(String normalized, int damage)
    {
        return switch (normalized)
        {
            // Only damage exactly 1 gives charcoal; every other value keeps coal.
            case "minecraft:coal" -> damage == 1 ? Optional.of("minecraft:charcoal") : Optional.empty();
            // Dye numbering runs the opposite way from wool; 0, 3, 4 and 15 are the ink sac, cocoa
            // beans, lapis and bone meal, not the later black, brown, blue and white dyes.
            case "minecraft:dye" -> Optional.of(switch (damage & 0xF)
                    {
                        case 0 -> "minecraft:ink_sac";
                        case 1 -> "minecraft:red_dye";
                        case 2 -> "minecraft:green_dye";
                        case 3 -> "minecraft:cocoa_beans";
                        case 4 -> "minecraft:lapis_lazuli";
                        case 5 -> "minecraft:purple_dye";
                        case 6 -> "minecraft:cyan_dye";
                        case 7 -> "minecraft:light_gray_dye";
                        case 8 -> "minecraft:gray_dye";
                        case 9 -> "minecraft:pink_dye";
                        case 10 -> "minecraft:lime_dye";
                        case 11 -> "minecraft:yellow_dye";
                        case 12 -> "minecraft:light_blue_dye";
                        case 13 -> "minecraft:magenta_dye";
                        case 14 -> "minecraft:orange_dye";
                        // The 0xF mask limits values to 0..15 and 0..14 are listed, so this
                        // default catches only 15.
                        default -> "minecraft:bone_meal";
                    });
            // Only the low two bits count. For example, damage 5 gives 1, which is salmon.
            case "minecraft:fish" -> Optional.of(switch (damage & 3)
                    {
                        case 1 -> "minecraft:salmon";
                        case 2 -> "minecraft:tropical_fish";
                        case 3 -> "minecraft:pufferfish";
                        default -> "minecraft:cod";
                    });
            // Only damage exactly 1 selects the enchanted apple.
            case "minecraft:golden_apple" -> damage == 1 ? Optional.of("minecraft:enchanted_golden_apple") : Optional.empty();
            // The three-bit mask leaves 6 and 7 unlisted, and they fall to oak planks. For
            // example, damage 13 gives 5, which is dark oak.
            case "minecraft:planks" -> Optional.of(switch (damage & 7)
                    {
                        case 1 -> "minecraft:spruce_planks";
                        case 2 -> "minecraft:birch_planks";
                        case 3 -> "minecraft:jungle_planks";
                        case 4 -> "minecraft:acacia_planks";
                        case 5 -> "minecraft:dark_oak_planks";
                        default -> "minecraft:oak_planks";
                    });
            // For example, damage 6 gives 6 & 3 = 2, which is birch. Higher bits are dropped.
            case "minecraft:log" -> Optional.of(switch (damage & 3)
                    {
                        case 1 -> "minecraft:spruce_log";
                        case 2 -> "minecraft:birch_log";
                        case 3 -> "minecraft:jungle_log";
                        default -> "minecraft:oak_log";
                    });
            // Only the lowest bit decides: odd damage gives dark oak, even damage gives acacia.
            case "minecraft:log2" -> Optional.of((damage & 1) == 1 ? "minecraft:dark_oak_log" : "minecraft:acacia_log");
            // Same three-bit scheme as planks: 6 and 7 fall to oak.
            case "minecraft:sapling" -> Optional.of(switch (damage & 7)
                    {
                        case 1 -> "minecraft:spruce_sapling";
                        case 2 -> "minecraft:birch_sapling";
                        case 3 -> "minecraft:jungle_sapling";
                        case 4 -> "minecraft:acacia_sapling";
                        case 5 -> "minecraft:dark_oak_sapling";
                        default -> "minecraft:oak_sapling";
                    });
            // Damage 0 reaches white wool through the default.
            case "minecraft:wool" -> Optional.of(switch (damage & 0xF)
                    {
                        case 1 -> "minecraft:orange_wool";
                        case 2 -> "minecraft:magenta_wool";
                        case 3 -> "minecraft:light_blue_wool";
                        case 4 -> "minecraft:yellow_wool";
                        case 5 -> "minecraft:lime_wool";
                        case 6 -> "minecraft:pink_wool";
                        case 7 -> "minecraft:gray_wool";
                        case 8 -> "minecraft:light_gray_wool";
                        case 9 -> "minecraft:cyan_wool";
                        case 10 -> "minecraft:purple_wool";
                        case 11 -> "minecraft:blue_wool";
                        case 12 -> "minecraft:brown_wool";
                        case 13 -> "minecraft:green_wool";
                        case 14 -> "minecraft:red_wool";
                        case 15 -> "minecraft:black_wool";
                        default -> "minecraft:white_wool";
                    });
            // Values 6 and 7 after masking also give sunflower. For example, damage 10 gives 2,
            // which is tall grass.
            case "minecraft:double_plant" -> Optional.of(switch (damage & 7)
                    {
                        case 0 -> "minecraft:sunflower";
                        case 1 -> "minecraft:lilac";
                        case 2 -> "minecraft:tall_grass";
                        case 3 -> "minecraft:large_fern";
                        case 4 -> "minecraft:rose_bush";
                        case 5 -> "minecraft:peony";
                        default -> "minecraft:sunflower";
                    });
            // Damage is ignored; every yellow flower is a dandelion.
            case "minecraft:yellow_flower" -> Optional.of("minecraft:dandelion");
            // Switches on the raw damage with no mask, so 9 or a negative value gives poppy rather
            // than wrapping around.
            case "minecraft:red_flower" -> Optional.of(switch (damage)
                    {
                        case 1 -> "minecraft:blue_orchid";
                        case 2 -> "minecraft:allium";
                        case 3 -> "minecraft:azure_bluet";
                        case 4 -> "minecraft:red_tulip";
                        case 5 -> "minecraft:orange_tulip";
                        case 6 -> "minecraft:white_tulip";
                        case 7 -> "minecraft:pink_tulip";
                        case 8 -> "minecraft:oxeye_daisy";
                        default -> "minecraft:poppy";
                    });
            // Also unmasked: damage outside 1..5 gives the skeleton skull.
            case "minecraft:skull" -> Optional.of(switch (damage)
                    {
                        case 1 -> "minecraft:wither_skeleton_skull";
                        case 2 -> "minecraft:zombie_head";
                        case 3 -> "minecraft:player_head";
                        case 4 -> "minecraft:creeper_head";
                        case 5 -> "minecraft:dragon_head";
                        default -> "minecraft:skeleton_skull";
                    });
            // Any other id has no variant table, so the caller's rename lookup decides.
            default -> Optional.empty();
        };
    }
}
