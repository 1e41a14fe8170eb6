package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class DirectLegacyEntityResolver implements LegacyEntityResolver
{
    /**
     * Keys are lowercase names without a namespace; "minecraft:" ids are looked up by their path.
     * Both the squashed and the underscored spellings are listed so either resolves, e.g.
     * "cavespider" and "cave_spider".
     */
    private static final Map<String, String> LEGACY_ENTITY_IDS = Map.ofEntries(
            Map.entry("armorstand", "minecraft:armor_stand"),
            Map.entry("armor_stand", "minecraft:armor_stand"),
            Map.entry("bat", "minecraft:bat"),
            Map.entry("blaze", "minecraft:blaze"),
            Map.entry("cavespider", "minecraft:cave_spider"),
            Map.entry("cave_spider", "minecraft:cave_spider"),
            Map.entry("cow", "minecraft:cow"),
            Map.entry("creeper", "minecraft:creeper"),
            Map.entry("enderman", "minecraft:enderman"),
            Map.entry("item", "minecraft:item"),
            Map.entry("itemframe", "minecraft:item_frame"),
            Map.entry("item_frame", "minecraft:item_frame"),
            Map.entry("painting", "minecraft:painting"),
            Map.entry("pigzombie", "minecraft:zombified_piglin"),
            Map.entry("zombie_pigman", "minecraft:zombified_piglin"),
            Map.entry("skeleton", "minecraft:skeleton"),
            Map.entry("sheep", "minecraft:sheep"),
            Map.entry("slime", "minecraft:slime"),
            Map.entry("spider", "minecraft:spider"),
            Map.entry("squid", "minecraft:squid"),
            Map.entry("witch", "minecraft:witch"),
            Map.entry("wither_skeleton", "minecraft:wither_skeleton"),
            Map.entry("zombie", "minecraft:zombie")
    );

    @Override
    public Optional<EntityType<?>> resolve(String legacyEntityId, Optional<CompoundTag> legacyTag, LegacyConversionReport report)
    {
        String modernId = normalizeEntityId(legacyEntityId);
        ResourceLocation location = ResourceLocation.m_135820_(modernId);
        // The null check covers an id that yields no location.
        if (location != null && ForgeRegistries.ENTITY_TYPES.containsKey(location))
        {
            return Optional.of(ForgeRegistries.ENTITY_TYPES.getValue(location));
        }

        report.recordMissingEntity(legacyEntityId, "missing or invalid modern entity id; skipping entity");
        return Optional.empty();
    }

    /**
     * Trims and lowercases; null becomes "". Bare names not in the table just get "minecraft:"
     * prefixed, e.g. "Bat" becomes "minecraft:bat". Ids in the "minecraft" namespace go through the
     * table by their path; ids in other namespaces are only lowercased.
     */
    public static String normalizeEntityId(String id)
    {
        String normalized = id == null ? "" : id.trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (!lower.contains(":"))
        {
            return LEGACY_ENTITY_IDS.getOrDefault(lower, "minecraft:" + lower);
        }
        if (lower.startsWith("minecraft:"))
        {
            return LEGACY_ENTITY_IDS.getOrDefault(lower.substring("minecraft:".length()), lower);
        }
        return lower;
    }
}
