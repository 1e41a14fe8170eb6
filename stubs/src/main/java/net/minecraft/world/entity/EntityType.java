// Stand-in for the host, written from this project's callers.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla entity types register themselves with their ids when this class initialises. Every
 * type but the player makes a plain Entity that keeps its saved data.
 */
public class EntityType<T extends Entity>
{
    public static final EntityType<Player> f_20532_ = register("player", (type, level) -> null);

    static
    {
        String ids = """
                allay area_effect_cloud armor_stand arrow axolotl bat bee blaze block_display boat camel cat
                cave_spider chest_boat chest_minecart chicken cod command_block_minecart cow creeper dolphin
                donkey dragon_fireball drowned egg elder_guardian end_crystal ender_dragon ender_pearl enderman
                endermite evoker evoker_fangs experience_bottle experience_orb eye_of_ender falling_block
                fireball firework_rocket fox frog furnace_minecart ghast giant glow_item_frame glow_squid goat
                guardian hoglin hopper_minecart horse husk illusioner interaction iron_golem item item_display
                item_frame leash_knot lightning_bolt llama llama_spit magma_cube marker minecart mooshroom mule
                ocelot painting panda parrot phantom pig piglin piglin_brute pillager polar_bear potion
                pufferfish rabbit ravager salmon sheep shulker shulker_bullet silverfish skeleton skeleton_horse
                slime small_fireball sniffer snow_golem snowball spawner_minecart spectral_arrow spider squid
                stray strider tadpole text_display tnt tnt_minecart trader_llama trident tropical_fish turtle
                vex villager vindicator wandering_trader warden witch wither wither_skeleton wither_skull wolf
                zoglin zombie zombie_horse zombie_villager zombified_piglin""";
        for (String id : ids.split("\\s+"))
            register(id, Entity::new);
    }

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory)
    {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory)
    {
        EntityType<T> type = new EntityType<>(factory);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    // getKey
    public static ResourceLocation m_20613_(EntityType<?> type)
    {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    // create: null for a type that cannot be made this way (the player)
    @Nullable
    public T m_20615_(Level level)
    {
        return factory.apply(this, level);
    }

    // loadEntityRecursive: the entity of the tag's "id", loaded from the tag and passed through
    // the function; null for an unknown id
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> function)
    {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Entity entity = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(level);
        if (entity == null)
            return null;
        entity.m_20258_(tag);
        return function.apply(entity);
    }
}
