/*
 * Copies block-entity data saved with a legacy structure onto block entities already placed in the
 * world, converting old tags to current ones for each block entity type. The full apply walks the
 * structure's tileEntities list and maps each entry's local x, y and z to a target, where a
 * relocation entry wins over the origin offset. It then filters each entry by the placement
 * target's write permission, the skip set and two id sets, and dispatches on the modern block
 * entity found at the target. Spawner, sign, banner, container and skull branches build or adjust
 * state and mark the entity changed, and all branches but the spawner load a rebuilt or copied
 * tag; each successful branch asks the placement target to mark the block updated. Container items
 * pass through the item resolver and the inventory generation handler, problems go to the
 * conversion report, and the counts come back as a Result.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyBlockEntityImporter
{
    /**
     * Normalized ids of script or placeholder block entities; apply never loads these and counts
     * them as skipped, adding a report entry only when the parser finds no supported script in the
     * tag.
     */
    private static final Set<String> RC_INTERNAL_BLOCK_ENTITY_IDS = Set.of(
            "minecraft:rcspawnscript",
            "reccomplex:spawn_script",
            "reccomplex:spawn_command",
            "reccomplex:weighted_command_block"
    );
    /**
     * Normalized ids whose block entity is discarded at the target instead of imported; apply
     * counts a discard as applied, and because this test runs before the skip-set test these are
     * discarded even at skipped positions.
     */
    private static final Set<String> STATIC_LEGACY_BLOCK_ENTITY_IDS = Set.of(
            "minecraft:doortileentity",
            "minecraft:dummy",
            "minecraft:flowerpot",
            "minecraft:flower_pot"
    );
    /**
     * Sign color names that are accepted; any other value, after trimming and lower-casing,
     * becomes black.
     */
    private static final Set<String> SIGN_COLORS = Set.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    );

    /**
     * Resolves a legacy item id, damage value and optional tag to a modern stack for container
     * contents.
     */
    private final LegacyItemResolver itemResolver;
    /**
     * Resolves a spawner's legacy entity id to an entity type.
     */
    private final LegacyEntityResolver entityResolver;
    /**
     * Recognizes generation-marker items, expands them into generated stacks and extracts legacy
     * item ids.
     */
    private final LegacyInventoryGenerationHandler inventoryGenerationHandler;

    public LegacyBlockEntityImporter(LegacyItemResolver itemResolver, LegacyEntityResolver entityResolver)
    {
        // The default generation handler gets the same item resolver this importer uses.
        this(itemResolver, entityResolver, new LegacyInventoryGenerationHandler(new LegacyInventoryGeneratorLibrary(), itemResolver));
    }

    public LegacyBlockEntityImporter(LegacyItemResolver itemResolver, LegacyEntityResolver entityResolver, LegacyInventoryGenerationHandler inventoryGenerationHandler)
    {
        this.itemResolver = itemResolver;
        this.entityResolver = entityResolver;
        this.inventoryGenerationHandler = inventoryGenerationHandler;
    }

    public Result apply(LegacyStructure structure, LegacyPlacementTarget placementTarget, BlockPos origin, LegacyConversionReport report)
    {
        // Same as the full apply with no skipped positions and no relocations.
        return apply(structure, placementTarget, origin, Set.of(), report);
    }

    public Result apply(LegacyStructure structure, LegacyPlacementTarget placementTarget, BlockPos origin, Set<BlockPos> skippedLocalPositions, LegacyConversionReport report)
    {
        // Same as the full apply with no relocations.
        return apply(structure, placementTarget, origin, skippedLocalPositions, Map.of(), report);
    }

    public Result apply(
            LegacyStructure structure,
            LegacyPlacementTarget placementTarget,
            BlockPos origin,
            Set<BlockPos> skippedLocalPositions,
            Map<BlockPos, BlockPos> relocatedLocalTargets,
            LegacyConversionReport report)
    {
        // World data without a tileEntities list yields a Result of zero applied and zero skipped.
        if (!structure.worldData().m_128425_("tileEntities", 9))
            return new Result(0, 0);

        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        // When the structure carries host NBT, every entry that has a block entity at its target
        // is loaded as saved instead of going through the per-type conversions.
        boolean hostNbt = LegacyStructureTraits.hostNbt(structure);
        int applied = 0;
        int skipped = 0;
        for (int i = 0; i < tileEntities.size(); i++)
        {
            CompoundTag legacy = tileEntities.m_128728_(i);
            BlockPos localPos = new BlockPos(legacy.m_128451_("x"), legacy.m_128451_("y"), legacy.m_128451_("z"));
            BlockPos relocatedTarget = relocatedLocalTargets.get(localPos);
            // A relocation entry for the local position replaces the origin offset; for example
            // local (1, 2, 3) with origin (10, 64, 20) targets (11, 66, 23) unless relocated.
            BlockPos targetPos = relocatedTarget != null ? relocatedTarget : origin.m_7918_(legacy.m_128451_("x"), legacy.m_128451_("y"), legacy.m_128451_("z"));
            // Entries the placement target will not write are counted as neither applied nor
            // skipped.
            if (!placementTarget.allowsWrite(targetPos))
                continue;

            // worldPos goes into rebuilt tags and messages, while targetPos is what the placement
            // target is addressed with.
            BlockPos worldPos = placementTarget.worldPosition(targetPos);
            String legacyId = normalizeBlockEntityId(legacy.m_128461_("id"));
            if (STATIC_LEGACY_BLOCK_ENTITY_IDS.contains(legacyId))
            {
                placementTarget.discardBlockEntity(targetPos);
                applied++;
                continue;
            }

            // A position in the skip set is still imported when it has a relocation target.
            if (skippedLocalPositions.contains(localPos) && relocatedTarget == null)
            {
                skipped++;
                continue;
            }

            if (RC_INTERNAL_BLOCK_ENTITY_IDS.contains(legacyId))
            {
                // Scripts the world script parser recognizes are skipped without a report entry.
                if (LegacyWorldScriptParser.hasSupportedScript(legacy))
                {
                    skipped++;
                    continue;
                }

                report.recordUnresolvedNbt(legacyId, "Recurrent Complex script/placeholder block entity is not safe to import yet; skipping");
                skipped++;
                continue;
            }

            BlockEntity blockEntity = placementTarget.getBlockEntity(targetPos);
            // With no modern block entity there is nothing to load into, so the entry is reported
            // and skipped.
            if (blockEntity == null)
            {
                report.recordUnresolvedNbt(legacyId, "no modern block entity exists at placed target " + worldPos.m_123344_() + "; skipping");
                skipped++;
                continue;
            }

            // A runtime failure in one entry is reported and counted as skipped, so later entries
            // in the list are still processed.
            try
            {
                if (hostNbt)
                {
                    applyHostTag(blockEntity, legacy, placementTarget, targetPos, worldPos);
                    applied++;
                }
                else if (blockEntity instanceof SpawnerBlockEntity spawner)
                {
                    // A spawner counts as applied only when an entity id is found and resolved.
                    if (applySpawner(spawner, legacy, placementTarget, targetPos, report))
                        applied++;
                    else
                        skipped++;
                }
                else if (blockEntity instanceof SignBlockEntity sign)
                {
                    applySign(sign, legacy, placementTarget, targetPos, worldPos);
                    applied++;
                }
                else if (blockEntity instanceof BannerBlockEntity banner)
                {
                    applyBanner(banner, legacy, placementTarget, targetPos, worldPos);
                    applied++;
                }
                else if (blockEntity instanceof AbstractFurnaceBlockEntity)
                {
                    // Furnaces and randomizable containers share the same container conversion.
                    applyContainer(blockEntity, legacy, placementTarget, targetPos, worldPos, report);
                    applied++;
                }
                else if (blockEntity instanceof RandomizableContainerBlockEntity)
                {
                    applyContainer(blockEntity, legacy, placementTarget, targetPos, worldPos, report);
                    applied++;
                }
                else if ("minecraft:skull".equals(legacyId))
                {
                    // The skull branch is chosen by legacy id and only after every block entity
                    // type check fails, so a skull entry whose target entity matches an earlier
                    // type takes that branch instead.
                    applySkull(legacy, placementTarget, targetPos, report);
                    applied++;
                }
                else
                {
                    report.recordUnresolvedNbt(legacyId, "modern block entity type " + blockEntityTypeId(blockEntity) + " is not handled by the safe importer yet; skipping");
                    skipped++;
                }
            }
            catch (RuntimeException e)
            {
                report.recordUnresolvedNbt(legacyId, "failed to import block entity at " + worldPos.m_123344_() + ": " + e.getMessage());
                skipped++;
            }
        }
        return new Result(applied, skipped);
    }

    /**
     * Sets the spawner's entity type using the placement target's random source; a missing id is
     * reported here, while a failed resolution returns false without a report entry of its own.
     */
    private boolean applySpawner(SpawnerBlockEntity spawner, CompoundTag legacy, LegacyPlacementTarget placementTarget, BlockPos target, LegacyConversionReport report)
    {
        Optional<String> entityId = legacySpawnerEntityId(legacy);
        if (entityId.isEmpty())
        {
            report.recordUnresolvedNbt(legacy.m_128461_("id"), "legacy spawner has no recognized EntityId/SpawnData id; skipping spawner data");
            return false;
        }

        Optional<EntityType<?>> entityType = entityResolver.resolve(entityId.get(), Optional.of(legacy), report);
        if (entityType.isEmpty())
            return false;

        spawner.m_252803_(entityType.get(), placementTarget.random());
        spawner.m_6596_();
        placementTarget.markBlockUpdated(target);
        return true;
    }

    /**
     * Looks in turn at a string EntityId, then SpawnData's id, then SpawnData's entity id; the
     * first string found wins, even a blank one.
     */
    private static Optional<String> legacySpawnerEntityId(CompoundTag legacy)
    {
        if (legacy.m_128425_("EntityId", 8))
            return Optional.of(legacy.m_128461_("EntityId"));
        if (legacy.m_128425_("SpawnData", 10))
        {
            CompoundTag spawnData = legacy.m_128469_("SpawnData");
            if (spawnData.m_128425_("id", 8))
                return Optional.of(spawnData.m_128461_("id"));
            if (spawnData.m_128425_("entity", 10))
            {
                CompoundTag entity = spawnData.m_128469_("entity");
                if (entity.m_128425_("id", 8))
                    return Optional.of(entity.m_128461_("id"));
            }
        }
        return Optional.empty();
    }

    /**
     * Builds a new tag with the modern type id and world coordinates and copies a fixed set of
     * keys into it, so other legacy keys are dropped and keys absent from the legacy tag stay
     * absent. The furnace timing keys are copied for any container that has them.
     */
    private void applyContainer(BlockEntity blockEntity, CompoundTag legacy, LegacyPlacementTarget placementTarget, BlockPos target, BlockPos worldPos, LegacyConversionReport report)
    {
        CompoundTag modern = baseBlockEntityTag(blockEntity, worldPos);
        copyCustomName(legacy, modern);
        copyString(legacy, modern, "Lock");
        copyString(legacy, modern, "LootTable");
        copyLong(legacy, modern, "LootTableSeed");
        copyShort(legacy, modern, "BurnTime");
        copyShort(legacy, modern, "CookTime");
        copyShort(legacy, modern, "CookTimeTotal");
        // The container's slot count, or 0 for a block entity that is not a Container, is handed
        // on to item generation.
        if (legacy.m_128425_("Items", 9))
            modern.m_128365_("Items", sanitizeItems(legacy.m_128437_("Items", 10), containerSize(blockEntity), placementTarget, worldPos, placementTarget.random(), report));

        // The rebuilt tag replaces the entity's state; the entity is then marked changed and the
        // block update requested.
        blockEntity.m_142466_(modern);
        blockEntity.m_6596_();
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Replaces the block with the skull block chosen by the legacy SkullType, keeping wall or
     * floor placement from the current state, then gives the new skull entity its owner.
     */
    private static void applySkull(CompoundTag legacy, LegacyPlacementTarget placementTarget, BlockPos target, LegacyConversionReport report)
    {
        BlockState currentState = placementTarget.getBlockState(target);
        // A current state that has the wall skull facing property is treated as a wall skull.
        boolean wallSkull = currentState.m_61138_(WallSkullBlock.f_58097_);

        // A missing or non-numeric SkullType counts as 0 and selects the default pair of blocks.
        BlockState state = legacySkullBlock(legacy.m_128425_("SkullType", 99) ? legacy.m_128445_("SkullType") : 0, wallSkull).m_49966_();
        if (wallSkull)
            state = setIfPresent(state, WallSkullBlock.f_58097_, currentState.m_61143_(WallSkullBlock.f_58097_));
        else
            state = setIfPresent(state, SkullBlock.f_56314_, Math.floorMod(legacy.m_128425_("Rot", 99) ? legacy.m_128445_("Rot") : 0, 16));
        placementTarget.setBlock(target, state);

        // The block entity is read again after setting the block, so the owner goes onto the
        // entity that belongs to the new state.
        BlockEntity updated = placementTarget.getBlockEntity(target);
        if (updated instanceof SkullBlockEntity skull)
        {
            // An owner is set only when one is found; otherwise none is set here.
            legacySkullOwner(legacy, report).ifPresent(skull::m_59769_);
            skull.m_6596_();
        }
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Tries SkullOwner, then Owner, each as a name string or a compound profile, then a non-blank
     * ExtraType string used as a name; the first present result wins.
     */
    static Optional<GameProfile> legacySkullOwner(CompoundTag legacy, LegacyConversionReport report)
    {
        Optional<GameProfile> skullOwner = legacyGameProfile(legacy, "SkullOwner", report);
        if (skullOwner.isPresent())
            return skullOwner;

        Optional<GameProfile> owner = legacyGameProfile(legacy, "Owner", report);
        if (owner.isPresent())
            return owner;

        if (legacy.m_128425_("ExtraType", 8) && !legacy.m_128461_("ExtraType").isBlank())
            return Optional.of(new GameProfile(null, legacy.m_128461_("ExtraType")));

        return Optional.empty();
    }

    /**
     * A string value is trimmed and becomes a name-only profile with a null id, and a blank one
     * yields empty. A compound is read as a profile, and a failure there is reported under
     * minecraft:skull and yields empty; any other tag type also yields empty.
     */
    private static Optional<GameProfile> legacyGameProfile(CompoundTag legacy, String key, LegacyConversionReport report)
    {
        if (legacy.m_128425_(key, 8))
        {
            String name = legacy.m_128461_(key).trim();
            return name.isBlank() ? Optional.empty() : Optional.of(new GameProfile(null, name));
        }

        if (!legacy.m_128425_(key, 10))
            return Optional.empty();

        try
        {
            GameProfile profile = NbtUtils.m_129228_(legacy.m_128469_(key));
            if (profile != null)
                return Optional.of(profile);
        }
        catch (RuntimeException e)
        {
            report.recordUnresolvedNbt("minecraft:skull", "legacy skull owner profile '" + key + "' could not be imported safely: " + e.getMessage());
        }
        return Optional.empty();
    }

    private static Block legacySkullBlock(int skullType, boolean wallSkull)
    {
        // Skull types 1 to 5 each select their own pair of blocks, and every other value,
        // negatives included, uses the default pair; within a pair, wallSkull chooses the wall
        // block.
        return switch (skullType)
        {
            case 1 -> wallSkull ? Blocks.f_50313_ : Blocks.f_50312_;
            case 2 -> wallSkull ? Blocks.f_50315_ : Blocks.f_50314_;
            case 3 -> wallSkull ? Blocks.f_50317_ : Blocks.f_50316_;
            case 4 -> wallSkull ? Blocks.f_50319_ : Blocks.f_50318_;
            case 5 -> wallSkull ? Blocks.f_50321_ : Blocks.f_50320_;
            default -> wallSkull ? Blocks.f_50311_ : Blocks.f_50310_;
        };
    }

    /**
     * The host's own saved tag is loaded as the host loads it, with x, y and z moved to the placed
     * position.
     */
    private static void applyHostTag(BlockEntity blockEntity, CompoundTag saved, LegacyPlacementTarget placementTarget, BlockPos target, BlockPos worldPos)
    {
        // The tag is copied so the structure's stored data keeps its original coordinates.
        CompoundTag tag = saved.m_6426_();
        tag.m_128405_("x", worldPos.m_123341_());
        tag.m_128405_("y", worldPos.m_123342_());
        tag.m_128405_("z", worldPos.m_123343_());
        blockEntity.m_142466_(tag);
        blockEntity.m_6596_();
        placementTarget.markBlockUpdated(target);
    }

    private static void applySign(SignBlockEntity sign, CompoundTag legacy, LegacyPlacementTarget placementTarget, BlockPos target, BlockPos worldPos)
    {
        // The sign loads a fully rebuilt tag, so only the fields modernSignTag writes are kept.
        sign.m_142466_(modernSignTag(sign, legacy, worldPos));
        sign.m_6596_();
        placementTarget.markBlockUpdated(target);
    }

    /**
     * The base color belongs to the block itself, so a differing color means swapping in the
     * matching banner block and continuing with the entity at the new state; if no banner entity
     * is found after the swap, the original reference is still used.
     */
    private static void applyBanner(BannerBlockEntity banner, CompoundTag legacy, LegacyPlacementTarget placementTarget, BlockPos target, BlockPos worldPos)
    {
        DyeColor baseColor = legacyBannerBaseColor(legacy);
        BlockState currentState = placementTarget.getBlockState(target);
        BlockState coloredState = coloredBannerState(currentState, baseColor);
        if (!coloredState.equals(currentState))
        {
            placementTarget.setBlock(target, coloredState);
            BlockEntity updated = placementTarget.getBlockEntity(target);
            if (updated instanceof BannerBlockEntity updatedBanner)
                banner = updatedBanner;
        }

        // Sets the entity's base color, paired with a banner item of that color, before the tag
        // with name and patterns is loaded.
        banner.m_58489_(new ItemStack(BannerBlock.m_49014_(baseColor).m_5456_()), baseColor);
        banner.m_142466_(modernBannerTag(blockEntityTypeId(banner), legacy, worldPos));
        banner.m_6596_();
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Keeps only id, coordinates, custom name and patterns, with each pattern's color converted.
     */
    static CompoundTag modernBannerTag(String blockEntityTypeId, CompoundTag legacy, BlockPos target)
    {
        CompoundTag modern = baseBlockEntityTag(blockEntityTypeId, target);
        copyCustomName(legacy, modern);
        if (legacy.m_128425_("Patterns", 9))
            modern.m_128365_("Patterns", modernBannerPatterns(legacy.m_128437_("Patterns", 10)));
        return modern;
    }

    private static ListTag modernBannerPatterns(ListTag legacyPatterns)
    {
        ListTag modernPatterns = new ListTag();
        for (int i = 0; i < legacyPatterns.size(); i++)
        {
            // Each pattern is copied so the legacy list stays unchanged; a pattern without a
            // numeric Color keeps its keys as they are.
            CompoundTag pattern = legacyPatterns.m_128728_(i).m_6426_();
            if (pattern.m_128425_("Color", 99))
                pattern.m_128405_("Color", legacyBannerColorId(pattern.m_128451_("Color")));
            modernPatterns.add(pattern);
        }
        return modernPatterns;
    }

    private static DyeColor legacyBannerBaseColor(CompoundTag legacy)
    {
        // A missing or non-numeric Base is treated as legacy 15, which converts to id 0.
        return DyeColor.m_41053_(legacyBannerColorId(legacy.m_128425_("Base", 99) ? legacy.m_128451_("Base") : 15));
    }

    static int legacyBannerColorId(int legacyDyeDamage)
    {
        // Reverses legacy dye numbering within 0 to 15: 1 becomes 14 and 15 becomes 0, and
        // out-of-range input wraps first, so 16 becomes 15 and -1 becomes 0.
        return 15 - Math.floorMod(legacyDyeDamage, 16);
    }

    /**
     * A state with the wall banner facing property becomes the colored wall banner with that
     * facing; any other state becomes a colored standing banner that keeps its rotation, or gets 0
     * if the current state has none.
     */
    private static BlockState coloredBannerState(BlockState currentState, DyeColor baseColor)
    {
        if (currentState.m_61138_(WallBannerBlock.f_57916_))
            return setIfPresent(wallBannerBlock(baseColor).m_49966_(), WallBannerBlock.f_57916_, currentState.m_61143_(WallBannerBlock.f_57916_));
        return setIfPresent(BannerBlock.m_49014_(baseColor).m_49966_(), BannerBlock.f_49007_,
                currentState.m_61138_(BannerBlock.f_49007_) ? currentState.m_61143_(BannerBlock.f_49007_) : Integer.valueOf(0));
    }

    private static Block wallBannerBlock(DyeColor color)
    {
        return switch (color)
        {
            case WHITE -> Blocks.f_50430_;
            case ORANGE -> Blocks.f_50431_;
            case MAGENTA -> Blocks.f_50432_;
            case LIGHT_BLUE -> Blocks.f_50433_;
            case YELLOW -> Blocks.f_50434_;
            case LIME -> Blocks.f_50435_;
            case PINK -> Blocks.f_50436_;
            case GRAY -> Blocks.f_50437_;
            case LIGHT_GRAY -> Blocks.f_50438_;
            case CYAN -> Blocks.f_50439_;
            case PURPLE -> Blocks.f_50388_;
            case BLUE -> Blocks.f_50389_;
            case BROWN -> Blocks.f_50390_;
            case GREEN -> Blocks.f_50391_;
            case RED -> Blocks.f_50392_;
            case BLACK -> Blocks.f_50393_;
        };
    }

    static CompoundTag modernSignTag(SignBlockEntity sign, CompoundTag legacy, BlockPos target)
    {
        return modernSignTag(blockEntityTypeId(sign), legacy, target);
    }

    /**
     * Writes front_text with four messages from Text1 to Text4, a checked color and a glow flag;
     * is_waxed is copied only when present as a number, and no back_text is written.
     */
    static CompoundTag modernSignTag(String blockEntityTypeId, CompoundTag legacy, BlockPos target)
    {
        CompoundTag modern = baseBlockEntityTag(blockEntityTypeId, target);
        CompoundTag frontText = new CompoundTag();
        ListTag messages = new ListTag();
        for (int line = 0; line < 4; line++)
            messages.add(StringTag.m_129297_(legacySignJson(legacy.m_128461_("Text" + (line + 1)))));
        frontText.m_128365_("messages", messages);
        frontText.m_128359_("color", legacySignColor(legacy));
        // Glowing text is on only when GlowingText is numeric and nonzero.
        frontText.m_128379_("has_glowing_text", legacy.m_128425_("GlowingText", 99) && legacy.m_128471_("GlowingText"));
        modern.m_128365_("front_text", frontText);
        if (legacy.m_128425_("is_waxed", 99))
            modern.m_128379_("is_waxed", legacy.m_128471_("is_waxed"));
        return modern;
    }

    private static String legacySignColor(CompoundTag legacy)
    {
        if (!legacy.m_128425_("Color", 8))
            return "black";

        String color = legacy.m_128461_("Color").trim().toLowerCase(Locale.ROOT);
        return SIGN_COLORS.contains(color) ? color : "black";
    }

    /**
     * Blank input gives an empty text component. Input that starts like JSON is kept, trimmed,
     * when it parses; anything else is wrapped untrimmed as a JSON text value, so Hello becomes
     * {"text":"Hello"}.
     */
    private static String legacySignJson(String raw)
    {
        if (raw == null || raw.isBlank())
            return "{\"text\":\"\"}";

        String trimmed = raw.trim();
        if (looksLikeJson(trimmed))
        {
            try
            {
                // The parse only checks syntax; its result is discarded and the trimmed text is
                // returned.
                JsonParser.parseString(trimmed);
                return trimmed;
            }
            catch (JsonSyntaxException ignored)
            {
            }
        }
        return "{\"text\":" + new JsonPrimitive(raw).toString() + "}";
    }

    private static boolean looksLikeJson(String raw)
    {
        return raw.startsWith("{") || raw.startsWith("[") || raw.startsWith("\"");
    }

    /**
     * Rebuilds a container's Items list. Generation markers expand through the handler, and other
     * entries resolve to stacks written with their slot. A later item in an occupied slot replaces
     * the earlier one, and the result lists unslotted items first, then slotted items in the order
     * their slots were first filled.
     */
    private ListTag sanitizeItems(ListTag legacyItems, int slotCount, LegacyPlacementTarget placementTarget, BlockPos target, RandomSource random, LegacyConversionReport report)
    {
        Map<Integer, CompoundTag> sanitizedBySlot = new LinkedHashMap<>();
        ListTag unslotted = new ListTag();
        for (int i = 0; i < legacyItems.size(); i++)
        {
            CompoundTag legacyItem = legacyItems.m_128728_(i);
            if (inventoryGenerationHandler.isGenerationMarker(legacyItem))
            {
                // The handler receives the live key set of sanitizedBySlot, so only slots filled
                // by earlier entries count as taken.
                for (LegacyInventoryGenerationHandler.GeneratedItem generated : inventoryGenerationHandler.generate(legacyItem, slotCount, sanitizedBySlot.keySet(), placementTarget.level(), target, random, report))
                    addGeneratedItem(sanitizedBySlot, unslotted, generated.slot(), generated.stack());
                continue;
            }

            Optional<String> extractedId = inventoryGenerationHandler.legacyItemId(legacyItem);
            if (extractedId.isEmpty())
            {
                report.recordMissingItem("<empty>", "legacy item stack has no id; skipping item");
                continue;
            }

            String legacyId = extractedId.get();
            // Damage defaults to 0 and Count to 1; Count is read as a signed byte, and values
            // below 1 are raised to 1 further down.
            int damage = legacyItem.m_128425_("Damage", 99) ? legacyItem.m_128448_("Damage") : 0;
            int count = legacyItem.m_128425_("Count", 99) ? legacyItem.m_128445_("Count") : 1;
            Optional<CompoundTag> tag = legacyItem.m_128425_("tag", 10) ? Optional.of(legacyItem.m_128469_("tag")) : Optional.empty();
            // Artifact and book tags become their generated item, as the auditor counts them.
            Optional<ItemStack> resolved = LegacySpecialItemGenerator.generate(legacyId, random).or(() -> itemResolver.resolve(legacyId, damage, tag, report));
            // Entries that resolve to nothing or to an empty stack are dropped with no report
            // entry added here.
            if (resolved.isEmpty() || resolved.get().m_41619_())
                continue;

            ItemStack stack = resolved.get();
            // The stack size comes from the legacy Count, not from the resolved stack, with a
            // floor of 1.
            stack.m_41764_(Math.max(1, count));
            CompoundTag modernItem = stack.m_41739_(new CompoundTag());
            // Slot is read as an unsigned byte, so a stored -1 becomes slot 255.
            if (legacyItem.m_128425_("Slot", 99))
                sanitizedBySlot.put(Byte.toUnsignedInt(legacyItem.m_128445_("Slot")), withSlot(modernItem, Byte.toUnsignedInt(legacyItem.m_128445_("Slot"))));
            else
                unslotted.add(modernItem);
        }

        ListTag sanitized = new ListTag();
        unslotted.forEach(sanitized::add);
        sanitizedBySlot.values().forEach(sanitized::add);
        return sanitized;
    }

    private static void addGeneratedItem(Map<Integer, CompoundTag> sanitizedBySlot, ListTag unslotted, int slot, ItemStack stack)
    {
        CompoundTag modernItem = stack.m_41739_(new CompoundTag());
        // A negative slot means no fixed slot, and the stack is appended to the unslotted list.
        if (slot >= 0)
            sanitizedBySlot.put(slot, withSlot(modernItem, slot));
        else
            unslotted.add(modernItem);
    }

    private static CompoundTag withSlot(CompoundTag item, int slot)
    {
        // The slot is stored back as a byte, so values above 127 are stored negative, which the
        // unsigned read turns back into the same slot.
        item.m_128344_("Slot", (byte) slot);
        return item;
    }

    private static int containerSize(BlockEntity blockEntity)
    {
        // A block entity that is not a Container reports size 0.
        return blockEntity instanceof Container container ? container.m_6643_() : 0;
    }

    private static CompoundTag baseBlockEntityTag(BlockEntity blockEntity, BlockPos target)
    {
        return baseBlockEntityTag(blockEntityTypeId(blockEntity), target);
    }

    /**
     * Every rebuilt tag starts with the modern type id and world coordinates so that loading sees
     * the entity's own position.
     */
    private static CompoundTag baseBlockEntityTag(String blockEntityTypeId, BlockPos target)
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", blockEntityTypeId);
        tag.m_128405_("x", target.m_123341_());
        tag.m_128405_("y", target.m_123342_());
        tag.m_128405_("z", target.m_123343_());
        return tag;
    }

    private static String blockEntityTypeId(BlockEntity blockEntity)
    {
        ResourceLocation typeId = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(blockEntity.m_58903_());
        // Falls back to the type's string form when the registry has no key for it.
        return typeId != null ? typeId.toString() : String.valueOf(blockEntity.m_58903_());
    }

    static boolean isStaticLegacyBlockEntityId(String legacyId)
    {
        // Gives other code the same normalization and discard test that apply uses.
        return STATIC_LEGACY_BLOCK_ENTITY_IDS.contains(normalizeBlockEntityId(legacyId));
    }

    static boolean isRcInternalBlockEntityId(String legacyId)
    {
        return RC_INTERNAL_BLOCK_ENTITY_IDS.contains(normalizeBlockEntityId(legacyId));
    }

    private static void copyString(CompoundTag from, CompoundTag to, String key)
    {
        if (from.m_128425_(key, 8))
            to.m_128359_(key, from.m_128461_(key));
    }

    /**
     * Text starting like JSON is copied unchanged; plain text is wrapped as a literal component
     * and serialized. In both cases the untrimmed original is what gets used.
     */
    private static void copyCustomName(CompoundTag from, CompoundTag to)
    {
        if (!from.m_128425_("CustomName", 8))
            return;

        String customName = from.m_128461_("CustomName");
        String trimmed = customName.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\""))
            to.m_128359_("CustomName", customName);
        else
            to.m_128359_("CustomName", Component.Serializer.m_130703_(Component.m_237113_(customName)));
    }

    private static void copyLong(CompoundTag from, CompoundTag to, String key)
    {
        // Accepts any numeric tag type and writes it as a long.
        if (from.m_128425_(key, 99))
            to.m_128356_(key, from.m_128454_(key));
    }

    private static void copyShort(CompoundTag from, CompoundTag to, String key)
    {
        // Accepts any numeric tag type and writes it as a short, narrowing wider values.
        if (from.m_128425_(key, 99))
            to.m_128376_(key, from.m_128448_(key));
    }

    private static <T extends Comparable<T>> BlockState setIfPresent(BlockState state, Property<T> property, T value)
    {
        // Returns the state unchanged when it lacks the property, so callers can set properties
        // without checking the block kind.
        return state.m_61138_(property) ? state.m_61124_(property, value) : state;
    }

    private static String normalizeBlockEntityId(String id)
    {
        // Trims and lower-cases the id, maps four short legacy names to fixed ids and prefixes
        // minecraft: when there is no namespace; for example Chest gives minecraft:chest,
        // MobSpawner gives minecraft:mob_spawner and Sign gives minecraft:sign.
        String normalized = id == null ? "" : id.trim();
        return switch (normalized.toLowerCase(Locale.ROOT))
        {
            case "chest" -> "minecraft:chest";
            case "furnace" -> "minecraft:furnace";
            case "trap" -> "minecraft:dispenser";
            case "mobspawner" -> "minecraft:mob_spawner";
            default -> normalized.contains(":") ? normalized.toLowerCase(Locale.ROOT) : "minecraft:" + normalized.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * applied counts entries imported or discarded; skipped counts entries reported or passed
     * over. Entries the placement target will not write appear in neither count.
     */
    public record Result(int applied, int skipped)
    {
    }
}
