/*
 * Maps a legacy attribute name to a modern attribute id string. It first looks the name up,
 * case-insensitively, in a fixed rename table. If that fails it tries the trimmed name as given
 * against the Forge attribute registry, and for names without a namespace it also tries the
 * "minecraft:" prefix. A blank or null name, or one that matches nothing, gives an empty result.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

final class LegacyAttributeIdMapper
{
    /**
     * Keys are lowercase names without a namespace. Mapped values are returned as they are,
     * without a registry check.
     */
    private static final Map<String, String> LEGACY_ATTRIBUTE_IDS = Map.ofEntries(
            Map.entry("generic.maxhealth", "minecraft:generic.max_health"),
            Map.entry("generic.followrange", "minecraft:generic.follow_range"),
            Map.entry("generic.knockbackresistance", "minecraft:generic.knockback_resistance"),
            Map.entry("generic.movementspeed", "minecraft:generic.movement_speed"),
            Map.entry("generic.flyingspeed", "minecraft:generic.flying_speed"),
            Map.entry("generic.attackdamage", "minecraft:generic.attack_damage"),
            Map.entry("generic.attackspeed", "minecraft:generic.attack_speed"),
            Map.entry("generic.attackknockback", "minecraft:generic.attack_knockback"),
            Map.entry("generic.armor", "minecraft:generic.armor"),
            Map.entry("generic.armortoughness", "minecraft:generic.armor_toughness"),
            Map.entry("generic.luck", "minecraft:generic.luck"),
            Map.entry("horse.jumpstrength", "minecraft:horse.jump_strength"),
            Map.entry("zombie.spawnreinforcements", "minecraft:zombie.spawn_reinforcements")
    );

    private LegacyAttributeIdMapper()
    {
    }

    static Optional<String> modernAttributeId(String legacyName)
    {
        String trimmed = legacyName == null ? "" : legacyName.trim();
        if (trimmed.isEmpty())
        {
            return Optional.empty();
        }

        // For example, "generic.maxHealth" is lowercased to "generic.maxhealth" and maps to
        // "minecraft:generic.max_health".
        String mapped = LEGACY_ATTRIBUTE_IDS.get(trimmed.toLowerCase(Locale.ROOT));
        if (mapped != null)
        {
            return Optional.of(mapped);
        }

        // The registry lookup uses the trimmed name in its original case.
        Optional<String> registered = registeredAttributeId(trimmed);
        if (registered.isPresent())
        {
            return registered;
        }

        // The "minecraft:" prefix is tried only for names that have no namespace.
        if (!trimmed.contains(":"))
        {
            return registeredAttributeId("minecraft:" + trimmed);
        }
        return Optional.empty();
    }

    private static Optional<String> registeredAttributeId(String id)
    {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location != null && ForgeRegistries.ATTRIBUTES.containsKey(location))
        {
            // Returns the parsed location's string form rather than the input.
            return Optional.of(location.toString());
        }
        return Optional.empty();
    }
}
