/*
 * Turns the two legacy special-generation ids into freshly randomised item stacks and returns
 * nothing for any other id. generate and supports both normalize the id through
 * LegacyInventoryGenerationHandler and match the same two strings, so the two switches must stay
 * in step. A book becomes either a renamed stack or a written book with a generated author, title
 * and one poem page. An artifact takes an ItemSpec from artifacts(), is renamed through
 * artifactName and is enchanted according to its Kind. All randomness comes from the caller's
 * RandomSource, and the word lists are fixed, so calls share no mutable state.
 */
package elvinor.reccomplex.legacy;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/// Generates the item variants for RecurrentComplex's special generation tags.
public final class LegacySpecialItemGenerator
{
    /**
     * First names; randomName joins one of these with a SURNAMES entry, so every list here must
     * stay non-empty for pick to have an index to use.
     */
    private static final List<String> NAMES = List.of(
            "Erik", "Magnus", "Lukas", "Elias", "Kristian", "Sofia", "Anna", "Liv", "Maria", "Helena"
    );

    private static final List<String> SURNAMES = List.of(
            "Stoneson", "Riversdottir", "Ashen", "Stormward", "Moonkeeper", "Blackroot", "Goldleaf"
    );

    /**
     * Optional adjectives that artifactName inserts before the object type.
     */
    private static final List<String> TRAITS = List.of(
            "Ominous", "Odd", "Silent", "Furious", "Forgotten", "Lost", "Heroic", "Glorious", "Crimson", "Sinister"
    );

    /**
     * Used both in written-book titles and as the " of ..." suffix of artifact names.
     */
    private static final List<String> POWERS = List.of(
            "Tears", "Twilight", "Light", "Fire", "Luck", "Cold", "Wealth", "Magic", "Nature", "Salvation"
    );

    private static final List<String> POEM_NOUNS = List.of(
            "stone", "river", "moon", "fire", "heart", "sword", "winter", "summer", "shadow", "tower"
    );

    private static final List<String> POEM_VERBS = List.of(
            "whispers", "waits", "falls", "shines", "wanders", "remembers", "dreams", "burns"
    );

    private static final List<String> POEM_ADJECTIVES = List.of(
            "silent", "golden", "cold", "wild", "lonely", "ancient", "red", "distant"
    );

    private LegacySpecialItemGenerator()
    {
    }

    /**
     * Returns empty for unrecognised ids rather than throwing, so callers can fall back to normal
     * handling of the stack.
     */
    public static Optional<ItemStack> generate(String legacyItemId, RandomSource random)
    {
        return switch (LegacyInventoryGenerationHandler.normalizeLegacyItemId(legacyItemId))
        {
            case "reccomplex:book_generation_tag" -> Optional.of(generateBook(random));
            case "reccomplex:artifact_generation_tag" -> Optional.of(generateArtifact(random));
            default -> Optional.empty();
        };
    }

    /**
     * Keep this case list identical to the one in generate; otherwise an id reported as supported
     * would still produce an empty result.
     */
    static boolean supports(String legacyItemId)
    {
        return switch (LegacyInventoryGenerationHandler.normalizeLegacyItemId(legacyItemId))
        {
            case "reccomplex:book_generation_tag", "reccomplex:artifact_generation_tag" -> true;
            default -> false;
        };
    }

    private static ItemStack generateBook(RandomSource random)
    {
        // Each branch is taken when the draw falls on its side of 0.5F, which gives the renamed
        // book and the written book equal weight.
        return random.m_188501_() < 0.5F ? generateNamedBook(random) : generateWrittenBook(random);
    }

    private static ItemStack generateNamedBook(RandomSource random)
    {
        ItemStack stack = new ItemStack(Items.f_42517_);
        stack.m_41714_(Component.m_237113_(randomName(random)));
        return stack;
    }

    private static ItemStack generateWrittenBook(RandomSource random)
    {
        ItemStack stack = new ItemStack(Items.f_42615_);
        String author = randomName(random);
        String title = "The " + pick(POEM_NOUNS, random) + " of " + pick(POWERS, random);

        ListTag pages = new ListTag();
        // The poem becomes a text component, and that component is passed through
        // Component.Serializer and stored as a string tag. The result is the only entry in the
        // pages list.
        pages.add(StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(Component.m_237113_(poemText(random)))));

        CompoundTag tag = stack.m_41784_();
        tag.m_128365_("pages", pages);
        tag.m_128359_("author", author);
        tag.m_128359_("title", title);
        // The book tag is written with a pages list, author, title and resolved set to true.
        tag.m_128379_("resolved", true);
        return stack;
    }

    private static ItemStack generateArtifact(RandomSource random)
    {
        // A new spec list is built on every call, and the draw picks one of its 22 entries.
        ItemSpec spec = pick(artifacts(), random);
        ItemStack stack = new ItemStack(spec.item());
        // The object-type word comes from the spec's own names, so an iron sword can only be
        // called "Sword", "Khopesh", "Xiphos" or "Gladius".
        stack.m_41714_(Component.m_237113_(artifactName(pick(spec.names(), random), random)));

        // The primary enchantment depends only on Kind, and its level is 1 plus a draw bounded by
        // 3.
        enchant(stack, primaryEnchantment(spec.kind()), 1 + random.m_188503_(3));

        // A second, fixed enchantment is added when the draw falls below 0.45F, independently of
        // Kind.
        if (random.m_188501_() < 0.45F)
        {
            enchant(stack, Enchantments.f_44986_, 1 + random.m_188503_(2));
        }
        return stack;
    }

    private static void enchant(ItemStack stack, Enchantment enchantment, int level)
    {
        // The null guard lets enchant accept whatever primaryEnchantment returns without failing
        // on a missing value.
        if (enchantment != null)
        {
            stack.m_41663_(enchantment, level);
        }
    }

    private static String poemText(RandomSource random)
    {
        StringBuilder builder = new StringBuilder();
        // The line count is eight plus a draw bounded by 5. Each line has the form "The
        // <adjective> <noun> <verb>", for example "The cold river waits".
        int lines = 8 + random.m_188503_(5);

        for (int i = 0; i < lines; i++)
        {
            builder
                    .append("The ")
                    .append(pick(POEM_ADJECTIVES, random))
                    .append(' ')
                    .append(pick(POEM_NOUNS, random))
                    .append(' ')
                    .append(pick(POEM_VERBS, random));

            // Newlines go only between lines, so eight lines produce seven '\n' characters and no
            // trailing newline.
            if (i + 1 < lines)
            {
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    private static String randomName(RandomSource random)
    {
        return pick(NAMES, random) + " " + pick(SURNAMES, random);
    }

    /**
     * Builds "[Name Surname, the | The] [Trait ]<type>[ of Power]". The three optional parts hang
     * on separate draws against 0.2F, 0.35F and 0.65F. One outcome is "Liv Ashen, the Silent
     * Katana of Fire"; when no optional part is chosen the result is simply "The Sword".
     */
    private static String artifactName(String objectType, RandomSource random)
    {
        StringBuilder builder = new StringBuilder();

        if (random.m_188501_() < 0.2F)
        {
            // When a person's name leads, "the" is lowercase after the comma; the else branch uses
            // a capitalised "The".
            builder.append(randomName(random)).append(", the ");
        }
        else
        {
            builder.append("The ");
        }

        if (random.m_188501_() < 0.35F)
        {
            builder.append(pick(TRAITS, random)).append(' ');
        }

        builder.append(objectType);

        if (random.m_188501_() < 0.65F)
        {
            builder.append(" of ").append(pick(POWERS, random));
        }

        return builder.toString();
    }

    /**
     * weapon, armor and bow differ only in the Kind they attach, and that Kind later selects the
     * primary enchantment.
     */
    private static ItemSpec weapon(net.minecraft.world.item.Item item, String... names)
    {
        return new ItemSpec(item, List.of(names), Kind.WEAPON);
    }

    private static ItemSpec armor(net.minecraft.world.item.Item item, String... names)
    {
        return new ItemSpec(item, List.of(names), Kind.ARMOR);
    }

    private static ItemSpec bow(net.minecraft.world.item.Item item, String... names)
    {
        return new ItemSpec(item, List.of(names), Kind.BOW);
    }

    /**
     * Each spec lists at least one name, which pick requires when artifactName draws from
     * spec.names().
     */
    private static List<ItemSpec> artifacts()
    {
        return List.of(
                weapon(Items.f_42388_, "Sword", "Longsword", "Sabre", "Katana"),
                weapon(Items.f_42383_, "Sword", "Khopesh", "Xiphos", "Gladius"),
                weapon(Items.f_42430_, "Sword", "Rapier", "Smallsword"),
                weapon(Items.f_42391_, "Axe", "Battle Axe", "Hatchet"),
                weapon(Items.f_42386_, "Axe", "Broad Axe", "Parashu"),
                bow(Items.f_42411_, "Bow"),
                armor(Items.f_42464_, "Helmet", "Helm", "Great Helm"),
                armor(Items.f_42468_, "Helmet", "Bascinet", "Armet"),
                armor(Items.f_42476_, "Helmet", "Cavalry Helmet"),
                armor(Items.f_42472_, "Helmet", "Frog-Mouth Helm"),
                armor(Items.f_42465_, "Chainmail", "Armour"),
                armor(Items.f_42469_, "Armour", "Chestplate"),
                armor(Items.f_42477_, "Armour", "Chestplate"),
                armor(Items.f_42473_, "Armour", "Chestplate"),
                armor(Items.f_42466_, "Leggings"),
                armor(Items.f_42470_, "Leggings"),
                armor(Items.f_42478_, "Leggings"),
                armor(Items.f_42474_, "Leggings"),
                armor(Items.f_42467_, "Boots", "Shoes"),
                armor(Items.f_42471_, "Boots", "Shoes"),
                armor(Items.f_42479_, "Boots", "Shoes"),
                armor(Items.f_42475_, "Boots", "Shoes")
        );
    }

    /**
     * The list size bounds the index draw; the method is only called with the non-empty lists
     * defined in this class.
     */
    private static <T> T pick(List<T> values, RandomSource random)
    {
        return values.get(random.m_188503_(values.size()));
    }

    /**
     * The item to create, the object-type words allowed in its name, and the Kind that drives
     * enchantment.
     */
    private record ItemSpec(net.minecraft.world.item.Item item, List<String> names, Kind kind)
    {
    }

    /**
     * The switch in primaryEnchantment has no default, so adding a constant here will not compile
     * until that switch handles it.
     */
    private enum Kind
    {
        WEAPON,
        ARMOR,
        BOW
    }

    private static Enchantment primaryEnchantment(Kind kind)
    {
        return switch (kind)
        {
            case WEAPON -> Enchantments.f_44977_;
            case ARMOR -> Enchantments.f_44965_;
            case BOW -> Enchantments.f_44988_;
        };
    }
}
