/*
 * Places the entities saved in a legacy structure into a target level, rewriting each saved tag so
 * the current game can load it. apply walks the structure's entity list and resolves each id
 * through the entity resolver. It then builds a tag in one of two ways: for host NBT structures it
 * only shifts positions, and otherwise sanitizeEntityTag chains identity removal, hanging-entity
 * anchoring, position offset, painting variant, item conversion and attribute conversion. Each
 * outcome is tallied into a Result, and problems go to the shared conversion report. Within
 * sanitizeEntityTag the id is written first and hanging anchors are computed before Pos is offset,
 * because those steps read the modern id and the structure-local position.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyEntityImporter
{
    private final LegacyEntityResolver entityResolver;
    private final LegacyItemResolver itemResolver;
    /**
     * Used only to read legacy item ids out of entity item stacks; it is built here with a fresh
     * generator library and the same item resolver.
     */
    private final LegacyInventoryGenerationHandler itemIdExtractor;

    public LegacyEntityImporter(LegacyEntityResolver entityResolver, LegacyItemResolver itemResolver)
    {
        this.entityResolver = entityResolver;
        this.itemResolver = itemResolver;
        this.itemIdExtractor = new LegacyInventoryGenerationHandler(new LegacyInventoryGeneratorLibrary(), itemResolver);
    }

    public Result apply(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report)
    {
        // A structure without an entities list places nothing and reports nothing.
        if (!structure.worldData().m_128425_("entities", 9))
        {
            return Result.empty();
        }

        ListTag entities = structure.worldData().m_128437_("entities", 10);
        // When set, saved tags keep everything but their positions (see hostEntityTag) instead of
        // going through sanitizeEntityTag.
        boolean hostNbt = LegacyStructureTraits.hostNbt(structure);
        int placed = 0;
        int missingSkipped = 0;
        int corruptedSkipped = 0;
        for (int i = 0; i < entities.size(); i++)
        {
            CompoundTag legacy = entities.m_128728_(i);
            String legacyId = legacy.m_128461_("id");
            // A blank id counts as corrupted, while a present id that does not resolve counts as
            // missing below.
            if (legacyId.isBlank())
            {
                report.recordUnresolvedNbt(structure.id(), "legacy entity has no id; skipping entity");
                corruptedSkipped++;
                continue;
            }
            Optional<EntityType<?>> entityType = entityResolver.resolve(legacyId, Optional.of(legacy), report);
            if (entityType.isEmpty())
            {
                missingSkipped++;
                continue;
            }

            // The registry key of the resolved type is preferred; the legacy id is normalized only
            // when the registry has no key for that type.
            String modernId = modernEntityId(entityType.get()).orElseGet(() -> DirectLegacyEntityResolver.normalizeEntityId(legacyId));
            CompoundTag modern = hostNbt ? hostEntityTag(legacy, origin) : sanitizeEntityTag(legacy, modernId, origin, itemIdExtractor, itemResolver, report);
            try
            {
                // Every loaded entity gets a new random UUID, so repeated placements of one
                // structure get distinct identities.
                Entity entity = EntityType.m_20645_(modern, target.level(), loaded ->
                {
                    loaded.m_20084_(UUID.randomUUID());
                    return loaded;
                });
                // A null result means the tag produced no entity, so it is reported and counted as
                // corrupted.
                if (entity == null)
                {
                    report.recordUnresolvedNbt(modernId, "registered entity could not be instantiated from sanitized legacy NBT; skipping entity");
                    corruptedSkipped++;
                    continue;
                }

                // An entity whose block position lies outside the writable area is dropped without
                // a report and is counted neither as placed nor as skipped.
                if (target.allowsWrite(entity.m_20183_()))
                {
                    if (target.addFreshEntity(entity))
                    {
                        placed++;
                    }
                    else
                    {
                        report.recordUnresolvedNbt(modernId, "server rejected sanitized legacy entity; skipping entity");
                        corruptedSkipped++;
                    }
                }
            }
            catch (RuntimeException e)
            {
                // Any runtime failure while loading or adding one entity is reported with its
                // message and counted as corrupted, and the loop carries on with the next entity.
                report.recordUnresolvedNbt(modernId, "failed to import legacy entity: " + e.getMessage());
                corruptedSkipped++;
            }
        }
        return new Result(placed, missingSkipped, corruptedSkipped);
    }

    /**
     * Items that cannot be resolved are removed from Item or become empty entries in HandItems and
     * ArmorItems, and unknown attributes are stripped, each with a report entry.
     */
    static CompoundTag sanitizeEntityTag(CompoundTag legacy, String modernId, BlockPos origin, LegacyInventoryGenerationHandler itemIdExtractor, LegacyItemResolver itemResolver, LegacyConversionReport report)
    {
        CompoundTag modern = legacy.m_6426_();
        modern.m_128359_("id", modernId);
        removeUnsafeIdentityData(modern);
        normalizeHangingEntityTile(modern, origin);
        offsetPosition(modern, origin);
        convertPaintingVariant(modern);
        convertEntityItem(modern, "Item", itemIdExtractor, itemResolver, report);
        convertItemList(modern, "HandItems", itemIdExtractor, itemResolver, report);
        convertItemList(modern, "ArmorItems", itemIdExtractor, itemResolver, report);
        sanitizeAttributes(modern, report);
        return modern;
    }

    /**
     * The host's own saved tag, kept as it is except for Pos and TileX/Y/Z, which move from
     * structure-local to placed.
     */
    private static CompoundTag hostEntityTag(CompoundTag saved, BlockPos origin)
    {
        CompoundTag tag = saved.m_6426_();
        offsetPosition(tag, origin);
        // TileY and TileZ are shifted only when TileX is present; for example, origin (100, 64,
        // -20) with TileX/Y/Z 2/1/3 gives 102/65/-17.
        if (tag.m_128425_("TileX", 99))
        {
            tag.m_128405_("TileX", origin.m_123341_() + tag.m_128451_("TileX"));
            tag.m_128405_("TileY", origin.m_123342_() + tag.m_128451_("TileY"));
            tag.m_128405_("TileZ", origin.m_123343_() + tag.m_128451_("TileZ"));
        }
        return tag;
    }

    /**
     * Rebuilds Attributes, keeping only entries whose Name maps to a modern attribute id; each
     * kept entry is renamed and its modifiers cleaned. If nothing survives, the key is removed
     * instead of being left as an empty list.
     */
    private static void sanitizeAttributes(CompoundTag entity, LegacyConversionReport report)
    {
        if (!entity.m_128425_("Attributes", 9))
        {
            return;
        }

        ListTag legacyAttributes = entity.m_128437_("Attributes", 10);
        ListTag modernAttributes = new ListTag();
        for (int i = 0; i < legacyAttributes.size(); i++)
        {
            CompoundTag legacyAttribute = legacyAttributes.m_128728_(i);
            String legacyName = legacyAttribute.m_128461_("Name");
            Optional<String> modernName = LegacyAttributeIdMapper.modernAttributeId(legacyName);
            if (modernName.isEmpty())
            {
                report.recordUnresolvedNbt("entity attribute", "unknown legacy attribute '" + legacyName + "'; stripping before entity load");
                continue;
            }

            CompoundTag modernAttribute = legacyAttribute.m_6426_();
            modernAttribute.m_128359_("Name", modernName.get());
            sanitizeAttributeModifiers(modernAttribute, modernName.get(), report);
            modernAttributes.add(modernAttribute);
        }

        if (modernAttributes.isEmpty())
        {
            entity.m_128473_("Attributes");
        }
        else
        {
            entity.m_128365_("Attributes", modernAttributes);
        }
    }

    /**
     * Applies the same filtering to one attribute's Modifiers: modifiers without any UUID are
     * dropped, and an empty result removes the key.
     */
    private static void sanitizeAttributeModifiers(CompoundTag attribute, String modernAttributeName, LegacyConversionReport report)
    {
        if (!attribute.m_128425_("Modifiers", 9))
        {
            return;
        }

        ListTag legacyModifiers = attribute.m_128437_("Modifiers", 10);
        ListTag modernModifiers = new ListTag();
        for (int i = 0; i < legacyModifiers.size(); i++)
        {
            CompoundTag legacyModifier = legacyModifiers.m_128728_(i);
            Optional<CompoundTag> modernModifier = sanitizeEntityAttributeModifier(legacyModifier, modernAttributeName, report);
            modernModifier.ifPresent(modernModifiers::add);
        }

        if (modernModifiers.isEmpty())
        {
            attribute.m_128473_("Modifiers");
        }
        else
        {
            attribute.m_128365_("Modifiers", modernModifiers);
        }
    }

    /**
     * A kept modifier takes the attribute's modern name when its own Name is missing or blank. Its
     * UUID is stored under the single UUID key, and the UUIDMost/UUIDLeast pair is removed so only
     * one form remains.
     */
    private static java.util.Optional<CompoundTag> sanitizeEntityAttributeModifier(CompoundTag legacyModifier, String modernAttributeName, LegacyConversionReport report)
    {
        Optional<UUID> uuid = modifierUuid(legacyModifier);
        if (uuid.isEmpty())
        {
            report.recordUnresolvedNbt("entity attribute", "legacy modifier for '" + modernAttributeName + "' has no UUID; stripping modifier");
            return Optional.empty();
        }

        CompoundTag modernModifier = legacyModifier.m_6426_();
        if (!modernModifier.m_128425_("Name", 8) || modernModifier.m_128461_("Name").isBlank())
        {
            modernModifier.m_128359_("Name", modernAttributeName);
        }
        modernModifier.m_128362_("UUID", uuid.get());
        modernModifier.m_128473_("UUIDMost");
        modernModifier.m_128473_("UUIDLeast");
        return Optional.of(modernModifier);
    }

    /**
     * Accepts either a UUID entry or both UUIDMost and UUIDLeast; with only one half of the pair,
     * the modifier counts as having no UUID.
     */
    private static Optional<UUID> modifierUuid(CompoundTag modifier)
    {
        if (modifier.m_128403_("UUID"))
        {
            return Optional.of(modifier.m_128342_("UUID"));
        }
        if (modifier.m_128425_("UUIDMost", 99) && modifier.m_128425_("UUIDLeast", 99))
        {
            return Optional.of(new UUID(modifier.m_128454_("UUIDMost"), modifier.m_128454_("UUIDLeast")));
        }
        return Optional.empty();
    }

    /**
     * Strips saved identities, owner, leash state and Passengers, so the placed entity carries no
     * links back to the source world and no riders come along with it.
     */
    private static void removeUnsafeIdentityData(CompoundTag tag)
    {
        tag.m_128473_("UUID");
        tag.m_128473_("UUIDMost");
        tag.m_128473_("UUIDLeast");
        tag.m_128473_("PersistentIDMSB");
        tag.m_128473_("PersistentIDLSB");
        tag.m_128473_("OwnerUUID");
        tag.m_128473_("Leash");
        tag.m_128473_("Leashed");
        tag.m_128473_("Passengers");
    }

    /**
     * Missing Pos components count as 0, and a full three-element Pos is always written; for
     * example, origin (100, 64, -20) with Pos [1.5, 0.0, 2.5] gives [101.5, 64.0, -17.5].
     */
    private static void offsetPosition(CompoundTag tag, BlockPos origin)
    {
        ListTag pos = tag.m_128425_("Pos", 9) ? tag.m_128437_("Pos", 6) : new ListTag();
        double x = pos.size() > 0 ? pos.m_128772_(0) : 0;
        double y = pos.size() > 1 ? pos.m_128772_(1) : 0;
        double z = pos.size() > 2 ? pos.m_128772_(2) : 0;
        ListTag modernPos = new ListTag();
        modernPos.add(DoubleTag.m_128500_(origin.m_123341_() + x));
        modernPos.add(DoubleTag.m_128500_(origin.m_123342_() + y));
        modernPos.add(DoubleTag.m_128500_(origin.m_123343_() + z));
        tag.m_128365_("Pos", modernPos);
    }

    /**
     * Only item frames, glow item frames and paintings are handled, matched on the modern id.
     * Existing TileX/Y/Z are kept and offset when each lies within one block of the anchor derived
     * from Pos; otherwise the derived anchor replaces them.
     */
    private static void normalizeHangingEntityTile(CompoundTag tag, BlockPos origin)
    {
        if (!isHangingEntity(tag.m_128461_("id")))
        {
            return;
        }

        normalizeHangingFacing(tag);
        BlockPos localAnchor = localHangingAnchor(tag);
        if (hasConsistentHangingTile(tag, localAnchor))
        {
            tag.m_128405_("TileX", origin.m_123341_() + tag.m_128451_("TileX"));
            tag.m_128405_("TileY", origin.m_123342_() + tag.m_128451_("TileY"));
            tag.m_128405_("TileZ", origin.m_123343_() + tag.m_128451_("TileZ"));
        }
        else
        {
            tag.m_128405_("TileX", origin.m_123341_() + localAnchor.m_123341_());
            tag.m_128405_("TileY", origin.m_123342_() + localAnchor.m_123342_());
            tag.m_128405_("TileZ", origin.m_123343_() + localAnchor.m_123343_());
        }
    }

    private static boolean isHangingEntity(String modernId)
    {
        return "minecraft:item_frame".equals(modernId) || "minecraft:glow_item_frame".equals(modernId) || "minecraft:painting".equals(modernId);
    }

    /**
     * Paintings store the horizontal index as facing, and frames store its 3D direction index as
     * Facing; for example, a frame with Direction 1 gets Facing 4.
     */
    private static void normalizeHangingFacing(CompoundTag tag)
    {
        OptionalInt legacyFacing = legacyHangingFacing(tag);
        if (legacyFacing.isEmpty())
        {
            return;
        }

        int horizontal = legacyHorizontalIndex(legacyFacing.getAsInt());
        if ("minecraft:painting".equals(tag.m_128461_("id")))
        {
            tag.m_128344_("facing", (byte) horizontal);
        }
        else
        {
            tag.m_128344_("Facing", (byte) legacyHorizontalToModern3d(horizontal));
        }
    }

    /**
     * The lookup order decides which key wins when several are present: Direction, then Dir, then
     * Facing, then facing.
     */
    private static OptionalInt legacyHangingFacing(CompoundTag tag)
    {
        if (tag.m_128425_("Direction", 99))
        {
            return OptionalInt.of(tag.m_128445_("Direction"));
        }
        if (tag.m_128425_("Dir", 99))
        {
            return OptionalInt.of(tag.m_128445_("Dir"));
        }
        if (tag.m_128425_("Facing", 99))
        {
            return OptionalInt.of(tag.m_128445_("Facing"));
        }
        if (tag.m_128425_("facing", 99))
        {
            return OptionalInt.of(tag.m_128445_("facing"));
        }
        return OptionalInt.empty();
    }

    /**
     * Taking abs after the remainder keeps the index in 0..3; for example, 5 gives 1 and -3 gives
     * 3.
     */
    private static int legacyHorizontalIndex(int legacyFacing)
    {
        return Math.abs(legacyFacing % 4);
    }

    // Converts a horizontal facing index into a 3D direction index
    private static int legacyHorizontalToModern3d(int horizontal)
    {
        return switch (horizontal)
        {
            case 0 -> 3;
            case 1 -> 4;
            case 2 -> 2;
            case 3 -> 5;
            // Values outside 0..3 map the same way as 0.
            default -> 3;
        };
    }

    /**
     * Finds the block the hanging entity sits on from its structure-local Pos by subtracting half
     * a block plus the painting offset from y and flooring each axis. Example: an item frame at y
     * 10.5 gives 10, and a 64-pixel-tall painting at y 10.5 gives 9.5, which floors to 9.
     */
    private static BlockPos localHangingAnchor(CompoundTag tag)
    {
        ListTag pos = tag.m_128425_("Pos", 9) ? tag.m_128437_("Pos", 6) : new ListTag();
        double x = pos.size() > 0 ? pos.m_128772_(0) : 0;
        double y = pos.size() > 1 ? pos.m_128772_(1) : 0;
        double z = pos.size() > 2 ? pos.m_128772_(2) : 0;
        return new BlockPos(
                floorStable(x),
                floorStable(y - 0.5 - hangingVerticalOffset(tag)),
                floorStable(z));
    }

    /**
     * Heights that are a multiple of 32 pixels (32 and 64) give a half-block offset; 16 and 48
     * give none.
     */
    private static double hangingVerticalOffset(CompoundTag tag)
    {
        return paintingHeightPixels(tag) % 32 == 0 ? 0.5 : 0.0;
    }

    /**
     * Anything that is not a painting counts as 16 pixels. The name comes from Motive, converted
     * as in convertPaintingVariant, or else from variant with its minecraft: prefix removed; names
     * not listed count as 16.
     */
    private static int paintingHeightPixels(CompoundTag tag)
    {
        if (!"minecraft:painting".equals(tag.m_128461_("id")))
        {
            return 16;
        }

        String motive = tag.m_128425_("Motive", 8)
                ? legacyPaintingVariant(tag.m_128461_("Motive"))
                : tag.m_128461_("variant");
        if (motive.startsWith("minecraft:"))
        {
            motive = motive.substring("minecraft:".length());
        }
        return switch (motive)
        {
            case "pigscene", "burning_skull", "pointer" -> 64;
            case "skeleton", "donkey_kong" -> 48;
            case "wanderer", "graham", "match", "bust", "stage", "void", "skull_and_roses", "wither", "fighters" -> 32;
            default -> 16;
        };
    }

    // Small epsilon keeps values a hair below an integer from flooring down
    private static int floorStable(double value)
    {
        // Example: 2.99999995 becomes 3, while 2.9 still floors to 2.
        return (int) Math.floor(value + 1.0E-7D);
    }

    /**
     * Returns false unless TileX, TileY and TileZ are all present; for example, anchor (4, 9, 2)
     * accepts Tile (5, 10, 2) but not (6, 9, 2).
     */
    private static boolean hasConsistentHangingTile(CompoundTag tag, BlockPos localAnchor)
    {
        if (!tag.m_128425_("TileX", 99)
                || !tag.m_128425_("TileY", 99)
                || !tag.m_128425_("TileZ", 99))
        {
            return false;
        }
        return Math.abs(tag.m_128451_("TileX") - localAnchor.m_123341_()) <= 1
                && Math.abs(tag.m_128451_("TileY") - localAnchor.m_123342_()) <= 1
                && Math.abs(tag.m_128451_("TileZ") - localAnchor.m_123343_()) <= 1;
    }

    /**
     * Fills variant only for a painting that has none yet and carries a Motive string, and Motive
     * itself stays in the tag; for example, Motive BurningSkull becomes variant
     * minecraft:burning_skull.
     */
    private static void convertPaintingVariant(CompoundTag tag)
    {
        if (!"minecraft:painting".equals(tag.m_128461_("id")) || tag.m_128425_("variant", 8))
        {
            return;
        }
        if (tag.m_128425_("Motive", 8))
        {
            tag.m_128359_("variant", "minecraft:" + legacyPaintingVariant(tag.m_128461_("Motive")));
        }
    }

    /**
     * Null or blank names fall back to kebab, and three names match ignoring case. All other names
     * get an underscore between a lowercase and an uppercase letter, spaces and dashes become
     * underscores, and the result is lowercased; for example, BigPicture becomes big_picture.
     */
    private static String legacyPaintingVariant(String motive)
    {
        String trimmed = motive == null ? "" : motive.trim();
        if (trimmed.isEmpty())
        {
            return "kebab";
        }
        return switch (trimmed.toLowerCase(java.util.Locale.ROOT))
        {
            case "skullandroses" -> "skull_and_roses";
            case "burningskull" -> "burning_skull";
            case "donkeykong" -> "donkey_kong";
            default ->
                    trimmed.replaceAll("([a-z])([A-Z])", "$1_$2")
                            .replace(' ', '_')
                            .replace('-', '_')
                            .toLowerCase(java.util.Locale.ROOT);
        };
    }

    /**
     * An item that is present but cannot be converted removes the key entirely.
     */
    private static void convertEntityItem(CompoundTag entity, String key, LegacyInventoryGenerationHandler itemIdExtractor, LegacyItemResolver itemResolver, LegacyConversionReport report)
    {
        if (!entity.m_128425_(key, 10))
        {
            return;
        }

        Optional<CompoundTag> converted = convertItem(entity.m_128469_(key), itemIdExtractor, itemResolver, report);
        if (converted.isPresent())
        {
            entity.m_128365_(key, converted.get());
        }
        else
        {
            entity.m_128473_(key);
        }
    }

    /**
     * Failed entries are replaced by empty compounds instead of being dropped, so every remaining
     * item keeps its position in the list.
     */
    private static void convertItemList(CompoundTag entity, String key, LegacyInventoryGenerationHandler itemIdExtractor, LegacyItemResolver itemResolver, LegacyConversionReport report)
    {
        if (!entity.m_128425_(key, 9))
        {
            return;
        }

        ListTag legacyItems = entity.m_128437_(key, 10);
        ListTag modernItems = new ListTag();
        for (int i = 0; i < legacyItems.size(); i++)
        {
            modernItems.add(convertItem(legacyItems.m_128728_(i), itemIdExtractor, itemResolver, report).orElseGet(CompoundTag::new));
        }
        entity.m_128365_(key, modernItems);
    }

    /**
     * A stack passing the m_128456_ check becomes an empty compound without a report. Damage
     * defaults to 0 and Count to 1, and the count passed on is at least 1, so Count 0 yields 1. A
     * missing resolution, or a stack failing the m_41619_ check, makes the item fail.
     */
    private static Optional<CompoundTag> convertItem(CompoundTag legacyItem, LegacyInventoryGenerationHandler itemIdExtractor, LegacyItemResolver itemResolver, LegacyConversionReport report)
    {
        if (legacyItem.m_128456_())
        {
            return Optional.of(new CompoundTag());
        }

        Optional<String> legacyId = itemIdExtractor.legacyItemId(legacyItem);
        if (legacyId.isEmpty())
        {
            report.recordMissingItem("<empty>", "legacy entity item stack has no id; skipping item");
            return Optional.empty();
        }

        int damage = legacyItem.m_128425_("Damage", 99) ? (int) legacyItem.m_128448_("Damage") : 0;
        int count = legacyItem.m_128425_("Count", 99) ? (int) legacyItem.m_128445_("Count") : 1;
        Optional<CompoundTag> tag = legacyItem.m_128425_("tag", 10) ? Optional.of(legacyItem.m_128469_("tag")) : Optional.empty();
        Optional<ItemStack> resolved = itemResolver.resolve(legacyId.get(), damage, tag, report);
        if (resolved.isEmpty() || resolved.get().m_41619_())
        {
            return Optional.empty();
        }

        ItemStack stack = resolved.get();
        stack.m_41764_(Math.max(1, count));
        return Optional.of(stack.m_41739_(new CompoundTag()));
    }

    /**
     * Looks the type up in the Forge entity registry; a type with no key there yields empty.
     */
    private static Optional<String> modernEntityId(EntityType<?> entityType)
    {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        return id != null ? Optional.of(id.toString()) : Optional.empty();
    }

    /**
     * placed counts entities added to the level, and skipped() adds the two skip counts; entities
     * dropped for lying outside the writable area appear in none of them.
     */
    public record Result(int placed, int missingSkipped, int corruptedSkipped)
    {
        public static Result empty()
        {
            return new Result(0, 0, 0);
        }

        public int skipped()
        {
            return missingSkipped + corruptedSkipped;
        }
    }
}
