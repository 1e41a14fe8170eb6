// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla items the project names and a set of common ones, registered in
 * ForgeRegistries.ITEMS under their vanilla ids as this class initialises, together with a block
 * item for each vanilla block that has one.
 */
public class Items
{
    // Vanilla blocks without an item of the same id.
    private static final Set<String> BLOCKS_WITHOUT_ITEM = Set.of("air", "water", "lava", "fire", "nether_portal", "piston_head",
            "tripwire", "wheat", "pumpkin_stem", "water_cauldron");

    /**
     * Air here is a BlockItem over the air block; Minecraft's air item is an AirItem, which is not
     * a BlockItem, so instanceof BlockItem checks give other results.
     */
    public static final Item f_41852_ = register("air", new BlockItem(Blocks.f_50016_, new Item.Properties()));
    public static final Item f_42383_ = durable("iron_sword", 250);
    public static final Item f_42386_ = durable("iron_axe", 250);
    public static final Item f_42388_ = durable("diamond_sword", 1561);
    public static final Item f_42391_ = durable("diamond_axe", 1561);
    public static final Item f_42430_ = durable("golden_sword", 32);
    public static final Item f_42411_ = durable("bow", 384);
    // Armour lasts 11, 16, 15 and 13 times its material's factor (15 chainmail and iron, 33
    // diamond, 7 gold) for helmet, chestplate, leggings and boots.
    public static final Item f_42464_ = durable("chainmail_helmet", 165);
    public static final Item f_42465_ = durable("chainmail_chestplate", 240);
    public static final Item f_42466_ = durable("chainmail_leggings", 225);
    public static final Item f_42467_ = durable("chainmail_boots", 195);
    public static final Item f_42468_ = durable("iron_helmet", 165);
    public static final Item f_42469_ = durable("iron_chestplate", 240);
    public static final Item f_42470_ = durable("iron_leggings", 225);
    public static final Item f_42471_ = durable("iron_boots", 195);
    public static final Item f_42472_ = durable("diamond_helmet", 363);
    public static final Item f_42473_ = durable("diamond_chestplate", 528);
    public static final Item f_42474_ = durable("diamond_leggings", 495);
    public static final Item f_42475_ = durable("diamond_boots", 429);
    public static final Item f_42476_ = durable("golden_helmet", 77);
    public static final Item f_42477_ = durable("golden_chestplate", 112);
    public static final Item f_42478_ = durable("golden_leggings", 105);
    public static final Item f_42479_ = durable("golden_boots", 91);
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties().m_41487_(16)));

    /**
     * Only the ids this class names and the block items below exist; Minecraft registers every
     * vanilla item, and an id missing here reads back as the empty stack.
     */
    static
    {
        for (String id : new String[] {"stick", "string", "feather", "flint", "leather", "paper", "bone", "rotten_flesh",
                "gunpowder", "redstone", "coal", "charcoal", "iron_ingot", "gold_ingot", "iron_nugget", "gold_nugget",
                "diamond", "emerald", "lapis_lazuli", "quartz", "ender_pearl", "arrow", "bread", "apple", "golden_apple",
                "enchanted_golden_apple", "carrot", "potato", "cod", "salmon", "tropical_fish", "pufferfish", "wheat",
                "wheat_seeds", "pumpkin_seeds", "melon_seeds", "sugar", "egg", "bucket", "water_bucket", "lava_bucket",
                "saddle", "name_tag", "compass", "clock", "map", "writable_book", "glass_bottle", "experience_bottle",
                "oak_boat", "golden_carrot", "cake", "ink_sac", "cocoa_beans", "bone_meal"})
            register(id, new Item(new Item.Properties()));
        for (DyeColor color : DyeColor.values())
            register(color.m_41065_() + "_dye", new Item(new Item.Properties()));
        for (String material : new String[] {"wooden", "stone", "golden", "iron", "diamond"})
        {
            int uses = switch (material)
            {
                case "wooden" -> 59;
                case "stone" -> 131;
                case "golden" -> 32;
                case "iron" -> 250;
                default -> 1561;
            };
            for (String tool : new String[] {"sword", "shovel", "pickaxe", "axe", "hoe"})
            {
                if (!ForgeRegistries.ITEMS.containsKey(new ResourceLocation("minecraft", material + "_" + tool)))
                    durable(material + "_" + tool, uses);
            }
        }
        durable("shears", 238);
        durable("flint_and_steel", 64);
        durable("fishing_rod", 64);
        // This loop also gives powder_snow a block item, though Minecraft has no item of that id.
        for (Block block : ForgeRegistries.BLOCKS)
        {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id != null && id.m_135827_().equals("minecraft") && !BLOCKS_WITHOUT_ITEM.contains(id.m_135815_())
                    && !id.m_135815_().contains("wall_") && !id.m_135815_().startsWith("potted_"))
                register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
    }

    private static Item register(String id, Item item)
    {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    private static Item durable(String id, int maxDamage)
    {
        return register(id, new Item(new Item.Properties().m_41503_(maxDamage)));
    }
}
