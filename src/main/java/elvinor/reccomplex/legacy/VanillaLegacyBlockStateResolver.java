/*
 * Converts legacy block ids with a numeric metadata value, or with an explicit "properties"
 * compound, into modern BlockStates, and records in the report anything it cannot map exactly.
 * resolve normalizes the id and then tries each source in a fixed order: the internal-block check,
 * explicit properties, the per-id flattening switch on the raw id, the same switch after
 * RENAMED_BLOCKS, and finally the registry's default state for the id. Most small static helpers
 * decode one bit field of the legacy metadata, and the flattening cases combine them through
 * setIfPresent. The only field is an immutable static map, so one instance holds no per-call
 * state.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every return wraps a state in either ResolvedBlockState.converted or
 * ResolvedBlockState.fallback. Fallback is used only where the air state replaces something the
 * resolver could not place.
 */
public final class VanillaLegacyBlockStateResolver implements LegacyBlockStateResolver
{
    /**
     * Legacy id to modern id, keyed by normalized ids (lowercase, with a namespace). resolve uses
     * it for a second flattening pass and a registry lookup. resolveExplicitProperties and the
     * stair default branch use it through legacyRenamedBlockId. Map.ofEntries throws on a
     * duplicate key when the class is initialized, so each legacy id may appear only once.
     */
    private static final Map<String, String> RENAMED_BLOCKS = Map.ofEntries(
            Map.entry("minecraft:bed", "minecraft:red_bed"),
            Map.entry("minecraft:brick_block", "minecraft:bricks"),
            Map.entry("minecraft:deadbush", "minecraft:dead_bush"),
            Map.entry("minecraft:double_plant", "minecraft:sunflower"),
            Map.entry("minecraft:fence", "minecraft:oak_fence"),
            Map.entry("minecraft:fence_gate", "minecraft:oak_fence_gate"),
            Map.entry("minecraft:flowing_lava", "minecraft:lava"),
            Map.entry("minecraft:flowing_water", "minecraft:water"),
            Map.entry("minecraft:golden_rail", "minecraft:powered_rail"),
            Map.entry("minecraft:grass", "minecraft:grass_block"),
            Map.entry("minecraft:hardened_clay", "minecraft:terracotta"),
            Map.entry("minecraft:lit_pumpkin", "minecraft:jack_o_lantern"),
            Map.entry("minecraft:lit_redstone_ore", "minecraft:redstone_ore"),
            Map.entry("minecraft:melon_block", "minecraft:melon"),
            Map.entry("minecraft:mob_spawner", "minecraft:spawner"),
            Map.entry("minecraft:nether_brick", "minecraft:nether_bricks"),
            Map.entry("minecraft:portal", "minecraft:nether_portal"),
            Map.entry("minecraft:pumpkin", "minecraft:carved_pumpkin"),
            Map.entry("minecraft:quartz_ore", "minecraft:nether_quartz_ore"),
            Map.entry("minecraft:reeds", "minecraft:sugar_cane"),
            Map.entry("minecraft:red_flower", "minecraft:poppy"),
            Map.entry("minecraft:sign", "minecraft:oak_sign"),
            Map.entry("minecraft:silver_shulker_box", "minecraft:light_gray_shulker_box"),
            Map.entry("minecraft:snow_layer", "minecraft:snow"),
            Map.entry("minecraft:standing_sign", "minecraft:oak_sign"),
            Map.entry("minecraft:stone_stairs", "minecraft:cobblestone_stairs"),
            Map.entry("minecraft:tallgrass", "minecraft:grass"),
            Map.entry("minecraft:trapdoor", "minecraft:oak_trapdoor"),
            Map.entry("minecraft:unlit_redstone_torch", "minecraft:redstone_torch"),
            Map.entry("minecraft:wall_sign", "minecraft:oak_wall_sign"),
            Map.entry("minecraft:waterlily", "minecraft:lily_pad"),
            Map.entry("minecraft:web", "minecraft:cobweb"),
            Map.entry("minecraft:wooden_button", "minecraft:oak_button"),
            Map.entry("minecraft:wooden_door", "minecraft:oak_door"),
            Map.entry("minecraft:wooden_pressure_plate", "minecraft:oak_pressure_plate"),
            Map.entry("minecraft:yellow_flower", "minecraft:dandelion")
    );

    /**
     * Each stage returns as soon as it produces a state, so earlier stages shadow later ones. For
     * example, "minecraft:wooden_door" finds no flattening case on its raw id. Its stair fallback
     * sees "minecraft:oak_door", which is not a stair, and returns empty. RENAMED_BLOCKS then
     * gives "minecraft:oak_door", whose door case decodes the metadata. Only the registry and air
     * paths can drop metadata, and both write a report entry when they do.
     */
    @Override
    public LegacyBlockStateResolver.ResolvedBlockState resolve(String legacyBlockId, int legacyMetadata, Optional<CompoundTag> legacyState, LegacyConversionReport report)
    {
        // Normalizing before the internal-block check and the switch means " Stone ", "stone" and
        // "MINECRAFT:stone" all reach the "minecraft:stone" case.
        String normalizedId = normalizeId(legacyBlockId);
        // The check runs on the normalized id, so a missing namespace or different letter case
        // cannot let an internal block through. The original legacyBlockId is kept for the report
        // entry.
        if (LegacyRcInternalBlockPolicy.isRcInternalBlock(normalizedId))
        {
            report.recordInternalMarker(legacyBlockId, legacyMetadata, "internal RC block reached the raw blockstate resolver; using minecraft:air");
            return ResolvedBlockState.fallback(Blocks.f_50016_.m_49966_());
        }

        // An explicit properties compound overrides the metadata entirely. From here on,
        // legacyMetadata appears only in report entries.
        if (hasExplicitProperties(legacyState))
        {
            return resolveExplicitProperties(legacyBlockId, legacyMetadata, normalizedId, legacyState.get().m_128469_("properties"), report);
        }

        // The raw id goes first so that legacy ids with their own case are not rewritten too
        // early. "minecraft:tallgrass" hits its own case here. Renaming it first would turn it
        // into "minecraft:grass", which the switch treats as a grass block.
        Optional<BlockState> flattened = resolveFlattened(normalizedId, legacyMetadata);
        if (flattened.isPresent())
        {
            return ResolvedBlockState.converted(flattened.get());
        }

        String modernId = RENAMED_BLOCKS.getOrDefault(normalizedId, normalizedId);
        // The second pass runs only when the map actually changed the id, because repeating the
        // same lookup could not give a different answer.
        if (!modernId.equals(normalizedId))
        {
            Optional<BlockState> renamedFlattened = resolveFlattened(modernId, legacyMetadata);
            if (renamedFlattened.isPresent())
            {
                return ResolvedBlockState.converted(renamedFlattened.get());
            }
        }

        // modernId is either the renamed id or the normalized id. A null result from parsing is
        // treated the same as an id that is not registered.
        ResourceLocation location = ResourceLocation.m_135820_(modernId);
        if (location != null && ForgeRegistries.BLOCKS.containsKey(location))
        {
            Block block = ForgeRegistries.BLOCKS.getValue(location);
            BlockState state = block.m_49966_();
            // Metadata 0 is taken to mean the default state and is not reported. Any other value
            // is reported because the default state ignores it.
            if (legacyMetadata != 0)
            {
                report.recordUnresolvedBlockState(legacyBlockId, legacyMetadata, "metadata has no explicit flattening rule yet; using default state for " + modernId);
            }
            return ResolvedBlockState.converted(state);
        }

        report.recordMissingBlock(legacyBlockId, legacyMetadata, "missing or invalid modern block id; using minecraft:air");
        return ResolvedBlockState.fallback(Blocks.f_50016_.m_49966_());
    }

    /**
     * This is true only when a state tag is present and its "properties" entry is a compound. A
     * properties entry of any other tag type sends the call down the metadata path instead.
     */
    private static boolean hasExplicitProperties(Optional<CompoundTag> legacyState)
    {
        // 10 is the NBT compound tag type
        return legacyState.isPresent() && legacyState.get().m_128425_("properties", 10);
    }

    /**
     * This tries the id as given and then its renamed form; if neither is registered, the result
     * is air. Each property is then applied separately. An unknown name or an unparsable value is
     * reported and skipped, and the remaining properties still apply. The result counts as
     * converted even when every property was skipped, so it is then the block's default state.
     */
    private static LegacyBlockStateResolver.ResolvedBlockState resolveExplicitProperties(String legacyBlockId, int legacyMetadata, String normalizedId, CompoundTag properties, LegacyConversionReport report)
    {
        String modernId = explicitModernBlockId(normalizedId);
        ResourceLocation location = ResourceLocation.m_135820_(modernId);
        // If an explicit state names "minecraft:web" and that id is not registered, the second
        // lookup tries "minecraft:cobweb" from RENAMED_BLOCKS before falling back to air.
        if (location == null || !ForgeRegistries.BLOCKS.containsKey(location))
        {
            modernId = legacyRenamedBlockId(normalizedId);
            location = ResourceLocation.m_135820_(modernId);
            if (location == null || !ForgeRegistries.BLOCKS.containsKey(location))
            {
                report.recordMissingBlock(legacyBlockId, legacyMetadata, "explicit blockstate references a missing or invalid modern block id; using minecraft:air");
                return ResolvedBlockState.fallback(Blocks.f_50016_.m_49966_());
            }
        }

        Block block = ForgeRegistries.BLOCKS.getValue(location);
        BlockState state = block.m_49966_();
        // Keys come from the compound, so a name cannot repeat. Each key changes only its own
        // property, so the order of keys does not change the result.
        for (String propertyName : properties.m_128431_())
        {
            // The property is found by a linear search over the state's properties, matching on
            // the property name returned by m_61708_.
            Optional<Property<?>> property = state.m_61147_().stream().filter(candidate -> candidate.m_61708_().equals(propertyName)).findFirst();
            if (property.isEmpty())
            {
                report.recordUnresolvedBlockState(legacyBlockId, legacyMetadata, "explicit blockstate property '" + propertyName + "' does not exist on " + modernId + "; keeping default value");
                continue;
            }

            // The value is read as a string. A value the property cannot parse leaves state
            // unchanged, not partly updated.
            Optional<BlockState> updated = withPropertyValue(state, property.get(), properties.m_128461_(propertyName));
            if (updated.isEmpty())
            {
                report.recordUnresolvedBlockState(legacyBlockId, legacyMetadata, "explicit blockstate property '" + propertyName + "' has unsupported value '"
                        + properties.m_128461_(propertyName) + "' on " + modernId + "; keeping default value");
                continue;
            }

            state = updated.get();
        }

        return ResolvedBlockState.converted(state);
    }

    /**
     * Explicit states are expected to carry modern ids, so the id passes through unchanged. The
     * rename is only the second attempt in resolveExplicitProperties.
     */
    static String explicitModernBlockId(String normalizedId)
    {
        return normalizedId;
    }

    /**
     * An id that is not in the map is returned unchanged, so callers can use the result directly
     * as an id.
     */
    static String legacyRenamedBlockId(String normalizedId)
    {
        return RENAMED_BLOCKS.getOrDefault(normalizedId, normalizedId);
    }

    /**
     * This only forwards to withTypedPropertyValue, which captures the wildcard type so that the
     * parsed value and the property share one type parameter T.
     */
    private static Optional<BlockState> withPropertyValue(BlockState state, Property<?> property, String value)
    {
        return withTypedPropertyValue(state, property, value);
    }

    private static <T extends Comparable<T>> Optional<BlockState> withTypedPropertyValue(BlockState state, Property<T> property, String value)
    {
        // m_6215_ parses the string into an Optional value of type T. An empty Optional stays
        // empty, which the caller reports as an unsupported value.
        return property.m_6215_(value).map(propertyValue -> state.m_61124_(property, propertyValue));
    }

    /**
     * Every named case returns a present Optional. Only the default branch can return empty, which
     * sends resolve on to the rename pass or the registry lookup. Several cases list both the
     * legacy id and the modern id, so the same case is hit on the raw pass and again after
     * renaming.
     */
    private static Optional<BlockState> resolveFlattened(String id, int metadata)
    {
        return switch (id)
        {
            // byMetadata wraps the index over the list of blocks. With seven stone blocks,
            // metadata 7 wraps to index 0 and metadata 9 to index 2.
            case "minecraft:stone" -> Optional.of(byMetadata(metadata, Blocks.f_50069_, Blocks.f_50122_, Blocks.f_50175_, Blocks.f_50228_, Blocks.f_50281_, Blocks.f_50334_, Blocks.f_50387_));
            case "minecraft:dirt" -> Optional.of(byMetadata(metadata, Blocks.f_50493_, Blocks.f_50546_, Blocks.f_50599_));
            case "minecraft:sand" -> Optional.of(byMetadata(metadata, Blocks.f_49992_, Blocks.f_49993_));
            case "minecraft:planks" -> Optional.of(byMetadata(metadata, Blocks.f_50705_, Blocks.f_50741_, Blocks.f_50742_, Blocks.f_50743_, Blocks.f_50744_, Blocks.f_50745_));
            case "minecraft:sapling" -> Optional.of(byMetadata(metadata, Blocks.f_50746_, Blocks.f_50747_, Blocks.f_50748_, Blocks.f_50749_, Blocks.f_50750_, Blocks.f_50751_));
            case "minecraft:log" -> Optional.of(logState(metadata, Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_, Blocks.f_50002_));
            case "minecraft:log2" -> Optional.of(logState(metadata, Blocks.f_50003_, Blocks.f_50004_));
            case "minecraft:leaves" -> Optional.of(leavesState(metadata, Blocks.f_50050_, Blocks.f_50051_, Blocks.f_50052_, Blocks.f_50053_));
            case "minecraft:leaves2" -> Optional.of(leavesState(metadata, Blocks.f_50054_, Blocks.f_50055_));
            // Sixteen blocks, so metadata 0 to 15 index the list directly and 16 wraps back to
            // index 0. The carpet, clay, glass, pane and concrete lists below work the same way.
            case "minecraft:wool" -> Optional.of(byMetadata(metadata, Blocks.f_50041_, Blocks.f_50042_, Blocks.f_50096_, Blocks.f_50097_, Blocks.f_50098_, Blocks.f_50099_, Blocks.f_50100_, Blocks.f_50101_, Blocks.f_50102_, Blocks.f_50103_, Blocks.f_50104_, Blocks.f_50105_, Blocks.f_50106_, Blocks.f_50107_, Blocks.f_50108_, Blocks.f_50109_));
            case "minecraft:carpet" -> Optional.of(byMetadata(metadata, Blocks.f_50336_, Blocks.f_50337_, Blocks.f_50338_, Blocks.f_50339_, Blocks.f_50340_, Blocks.f_50341_, Blocks.f_50342_, Blocks.f_50343_, Blocks.f_50344_, Blocks.f_50345_, Blocks.f_50346_, Blocks.f_50347_, Blocks.f_50348_, Blocks.f_50349_, Blocks.f_50350_, Blocks.f_50351_));
            case "minecraft:stained_hardened_clay" -> Optional.of(byMetadata(metadata, Blocks.f_50287_, Blocks.f_50288_, Blocks.f_50289_, Blocks.f_50290_, Blocks.f_50291_, Blocks.f_50292_, Blocks.f_50293_, Blocks.f_50294_, Blocks.f_50295_, Blocks.f_50296_, Blocks.f_50297_, Blocks.f_50298_, Blocks.f_50299_, Blocks.f_50300_, Blocks.f_50301_, Blocks.f_50302_));
            case "minecraft:stained_glass" -> Optional.of(byMetadata(metadata, Blocks.f_50147_, Blocks.f_50148_, Blocks.f_50202_, Blocks.f_50203_, Blocks.f_50204_, Blocks.f_50205_, Blocks.f_50206_, Blocks.f_50207_, Blocks.f_50208_, Blocks.f_50209_, Blocks.f_50210_, Blocks.f_50211_, Blocks.f_50212_, Blocks.f_50213_, Blocks.f_50214_, Blocks.f_50215_));
            case "minecraft:stained_glass_pane" -> Optional.of(byMetadata(metadata, Blocks.f_50303_, Blocks.f_50304_, Blocks.f_50305_, Blocks.f_50306_, Blocks.f_50307_, Blocks.f_50361_, Blocks.f_50362_, Blocks.f_50363_, Blocks.f_50364_, Blocks.f_50365_, Blocks.f_50366_, Blocks.f_50367_, Blocks.f_50368_, Blocks.f_50369_, Blocks.f_50370_, Blocks.f_50371_));
            case "minecraft:concrete" -> Optional.of(byMetadata(metadata, Blocks.f_50542_, Blocks.f_50543_, Blocks.f_50544_, Blocks.f_50545_, Blocks.f_50494_, Blocks.f_50495_, Blocks.f_50496_, Blocks.f_50497_, Blocks.f_50498_, Blocks.f_50499_, Blocks.f_50500_, Blocks.f_50501_, Blocks.f_50502_, Blocks.f_50503_, Blocks.f_50504_, Blocks.f_50505_));
            case "minecraft:concrete_powder" -> Optional.of(byMetadata(metadata, Blocks.f_50506_, Blocks.f_50507_, Blocks.f_50508_, Blocks.f_50509_, Blocks.f_50510_, Blocks.f_50511_, Blocks.f_50512_, Blocks.f_50513_, Blocks.f_50514_, Blocks.f_50515_, Blocks.f_50516_, Blocks.f_50517_, Blocks.f_50518_, Blocks.f_50519_, Blocks.f_50573_, Blocks.f_50574_));
            case "minecraft:stonebrick" -> Optional.of(byMetadata(metadata, Blocks.f_50222_, Blocks.f_50223_, Blocks.f_50224_, Blocks.f_50225_));
            case "minecraft:monster_egg" -> Optional.of(byMetadata(metadata, Blocks.f_50226_, Blocks.f_50227_, Blocks.f_50176_, Blocks.f_50177_, Blocks.f_50178_, Blocks.f_50179_));
            case "minecraft:sandstone" -> Optional.of(byMetadata(metadata, Blocks.f_50062_, Blocks.f_50063_, Blocks.f_50064_));
            case "minecraft:red_sandstone" -> Optional.of(byMetadata(metadata, Blocks.f_50394_, Blocks.f_50395_, Blocks.f_50396_));
            case "minecraft:prismarine" -> Optional.of(byMetadata(metadata, Blocks.f_50377_, Blocks.f_50378_, Blocks.f_50379_));
            case "minecraft:sponge" -> Optional.of(byMetadata(metadata, Blocks.f_50056_, Blocks.f_50057_));
            case "minecraft:quartz_block" -> Optional.of(quartzState(metadata));
            case "minecraft:air" -> Optional.of(Blocks.f_50016_.m_49966_());
            // Chests, the ladder and oak_wall_sign all use the front-index facing, in which only
            // 3, 4 and 5 give something other than NORTH. Legacy "minecraft:wall_sign" reaches the
            // wall-sign case through the rename pass.
            case "minecraft:chest", "minecraft:trapped_chest" -> Optional.of(horizontalFacingState(id, metadata));
            case "minecraft:furnace" -> Optional.of(furnaceState(metadata, false));
            case "minecraft:lit_furnace" -> Optional.of(furnaceState(metadata, true));
            case "minecraft:ladder" -> Optional.of(horizontalFacingState(id, metadata));
            case "minecraft:oak_wall_sign" -> Optional.of(horizontalFacingState(id, metadata));
            // Legacy "minecraft:sign" and "minecraft:standing_sign" both reach this case through
            // the rename pass. floorMod keeps the rotation between 0 and 15, so 17 becomes 1 and
            // -1 becomes 15.
            case "minecraft:oak_sign" -> Optional.of(setIfPresent(Blocks.f_50095_.m_49966_(), BlockStateProperties.f_61390_, Math.floorMod(metadata, 16)));
            case "minecraft:anvil" -> Optional.of(anvilState(metadata));
            case "minecraft:trapdoor", "minecraft:oak_trapdoor" -> Optional.of(trapdoorState(metadata));
            // Legacy "minecraft:fence_gate" is listed here directly, so it is decoded on the raw
            // pass and resolves to the oak gate through legacyFenceGateBlockId's default.
            case "minecraft:fence_gate", "minecraft:oak_fence_gate", "minecraft:spruce_fence_gate", "minecraft:birch_fence_gate", "minecraft:jungle_fence_gate", "minecraft:acacia_fence_gate", "minecraft:dark_oak_fence_gate" -> Optional.of(fenceGateState(id, metadata));
            case "minecraft:rail" -> Optional.of(railState(metadata));
            case "minecraft:water", "minecraft:flowing_water" -> Optional.of(liquidState(Blocks.f_49990_, metadata));
            case "minecraft:lava", "minecraft:flowing_lava" -> Optional.of(liquidState(Blocks.f_49991_, metadata));
            case "minecraft:flower_pot" -> Optional.of(legacyFlowerPotState(metadata));
            case "minecraft:skull" -> Optional.of(skullState(metadata));
            case "minecraft:standing_banner" -> Optional.of(standingBannerState(metadata));
            case "minecraft:wall_banner" -> Optional.of(wallBannerState(metadata));
            case "minecraft:cauldron" -> Optional.of(cauldronState(metadata));
            // "minecraft:snow" and "minecraft:snow_layer" each have their own case. Because the
            // raw id is tried first, snow_layer never goes through the rename to "minecraft:snow",
            // which would give this case's full block.
            case "minecraft:snow" -> Optional.of(Blocks.f_50127_.m_49966_());
            case "minecraft:snow_layer" -> Optional.of(snowLayerState(metadata));
            // Fire and reeds clamp the metadata to 0 to 15 rather than wrapping it, so 20 becomes
            // 15.
            case "minecraft:fire" -> Optional.of(setIfPresent(Blocks.f_50083_.m_49966_(), BlockStateProperties.f_61410_, clamp(metadata, 0, 15)));
            case "minecraft:grass", "minecraft:grass_block" -> Optional.of(Blocks.f_50440_.m_49966_());
            case "minecraft:farmland" -> Optional.of(farmlandState(metadata));
            case "minecraft:wheat" -> Optional.of(setIfPresent(Blocks.f_50092_.m_49966_(), BlockStateProperties.f_61409_, legacyAge7(metadata)));
            case "minecraft:melon", "minecraft:melon_block" -> Optional.of(Blocks.f_50186_.m_49966_());
            case "minecraft:pumpkin", "minecraft:carved_pumpkin" -> Optional.of(carvedPumpkinState(Blocks.f_50143_, metadata));
            case "minecraft:lit_pumpkin", "minecraft:jack_o_lantern" -> Optional.of(carvedPumpkinState(Blocks.f_50144_, metadata));
            case "minecraft:pumpkin_stem" -> Optional.of(setIfPresent(Blocks.f_50189_.m_49966_(), BlockStateProperties.f_61409_, legacyAge7(metadata)));
            case "minecraft:vine" -> Optional.of(vineState(metadata));
            case "minecraft:red_mushroom_block" -> Optional.of(hugeMushroomState(metadata, Blocks.f_50181_));
            case "minecraft:brown_mushroom_block" -> Optional.of(hugeMushroomState(metadata, Blocks.f_50180_));
            case "minecraft:cobblestone_wall" -> Optional.of(cobblestoneWallState(metadata));
            case "minecraft:lever" -> Optional.of(leverState(metadata));
            // "minecraft:stone_button" gets its own block. Every other id listed here, including
            // the legacy wooden button, shares the second block in legacyButtonBlock.
            case "minecraft:stone_button", "minecraft:wooden_button", "minecraft:oak_button" -> Optional.of(buttonState(legacyButtonBlock(id), metadata));
            case "minecraft:tripwire_hook" -> Optional.of(tripwireHookState(metadata));
            case "minecraft:tripwire" -> Optional.of(tripwireState(metadata));
            case "minecraft:dispenser", "minecraft:dropper" -> Optional.of(dispenserState(id, metadata));
            case "minecraft:hopper" -> Optional.of(hopperState(metadata));
            case "minecraft:piston", "minecraft:sticky_piston" -> Optional.of(pistonState(legacyPistonBlock(id), metadata));
            // "minecraft:piston_extension" is decoded exactly like a piston head.
            case "minecraft:piston_head", "minecraft:piston_extension" -> Optional.of(pistonHeadState(metadata));
            case "minecraft:hay_block" -> Optional.of(axisState(Blocks.f_50335_, metadata));
            case "minecraft:portal", "minecraft:nether_portal" -> Optional.of(netherPortalState(metadata));
            case "minecraft:reeds", "minecraft:sugar_cane" -> Optional.of(setIfPresent(Blocks.f_50130_.m_49966_(), BlockStateProperties.f_61410_, clamp(metadata, 0, 15)));
            // Legacy "minecraft:wooden_door" is not listed here. It arrives as
            // "minecraft:oak_door" on the rename pass.
            case "minecraft:oak_door", "minecraft:iron_door", "minecraft:spruce_door", "minecraft:birch_door", "minecraft:jungle_door", "minecraft:acacia_door", "minecraft:dark_oak_door" -> Optional.of(doorState(legacyDoorBlock(id), metadata));
            // Legacy "minecraft:bed" reaches this case through the rename to "minecraft:red_bed".
            case "minecraft:red_bed" -> Optional.of(bedState(metadata));
            case "minecraft:torch" -> Optional.of(torchState(metadata, Blocks.f_50081_, Blocks.f_50082_));
            case "minecraft:redstone_torch" -> Optional.of(redstoneTorchState(metadata, true));
            case "minecraft:unlit_redstone_torch" -> Optional.of(redstoneTorchState(metadata, false));
            // Bits 0 to 2 pick the slab variant and bit 8 picks the top half. Metadata 9 gives
            // variant 1 as a top slab. The wooden list has only six entries, so variants 6 and 7
            // wrap to 0 and 1.
            case "minecraft:stone_slab" -> Optional.of(slabState(metadata, Blocks.f_50405_, Blocks.f_50406_, Blocks.f_50398_, Blocks.f_50409_, Blocks.f_50410_, Blocks.f_50411_, Blocks.f_50412_, Blocks.f_50413_));
            case "minecraft:wooden_slab" -> Optional.of(slabState(metadata, Blocks.f_50398_, Blocks.f_50399_, Blocks.f_50400_, Blocks.f_50401_, Blocks.f_50402_, Blocks.f_50403_));
            // The double slabs become full blocks, and several entries reuse block fields from
            // other cases. f_50705_ is index 0 of the planks list, f_50062_ is index 0 of the
            // sandstone list, and f_50222_ is index 0 of the stonebrick list.
            case "minecraft:double_stone_slab" -> Optional.of(byMetadata(metadata, Blocks.f_50470_, Blocks.f_50062_, Blocks.f_50705_, Blocks.f_50652_, Blocks.f_50076_, Blocks.f_50222_, Blocks.f_50197_, Blocks.f_50333_));
            case "minecraft:double_wooden_slab" -> Optional.of(byMetadata(metadata, Blocks.f_50705_, Blocks.f_50741_, Blocks.f_50742_, Blocks.f_50743_, Blocks.f_50744_, Blocks.f_50745_));
            // There are nine flower blocks, so metadata 9 wraps back to index 0.
            case "minecraft:red_flower" -> Optional.of(byMetadata(metadata, Blocks.f_50112_, Blocks.f_50113_, Blocks.f_50114_, Blocks.f_50115_, Blocks.f_50116_, Blocks.f_50117_, Blocks.f_50118_, Blocks.f_50119_, Blocks.f_50120_));
            case "minecraft:lit_redstone_lamp" -> Optional.of(setIfPresent(Blocks.f_50261_.m_49966_(), BlockStateProperties.f_61443_, true));
            case "minecraft:daylight_detector_inverted" -> Optional.of(setIfPresent(Blocks.f_50329_.m_49966_(), BlockStateProperties.f_61441_, true));
            case "minecraft:tallgrass" -> Optional.of(byMetadata(metadata, Blocks.f_50036_, Blocks.f_50034_, Blocks.f_50035_));
            // Bit 8 marks the upper half. A stored upper half holds no variant; LegacyPlacementPlan
            // passes the variant of the lower half below it in bits 0-2.
            case "minecraft:double_plant" -> Optional.of(setIfPresent(byMetadata(metadata & 7, Blocks.f_50355_, Blocks.f_50356_, Blocks.f_50359_, Blocks.f_50360_, Blocks.f_50357_, Blocks.f_50358_),
                    BlockStateProperties.f_61401_, (metadata & 8) != 0 ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER));
            // Renamed first: legacy "minecraft:stone_stairs" is modern cobblestone stairs.
            default -> stairState(legacyRenamedBlockId(id), metadata);
        };
    }

    /**
     * The block is looked up in the registry by the id passed in, not by a fixed field, so one
     * helper serves chests, ladders and wall signs. An id that is not registered gives the air
     * state rather than an empty result.
     */
    private static BlockState horizontalFacingState(String id, int metadata)
    {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location != null && ForgeRegistries.BLOCKS.containsKey(location))
        {
            return setIfPresent(ForgeRegistries.BLOCKS.getValue(location).m_49966_(), BlockStateProperties.f_61374_, horizontalDirectionFromLegacyFrontIndex(metadata));
        }
        return Blocks.f_50016_.m_49966_();
    }

    /**
     * The lit and unlit furnace ids share one block. Only the boolean passed in as lit sets the
     * f_61443_ property.
     */
    private static BlockState furnaceState(int metadata, boolean lit)
    {
        BlockState state = Blocks.f_50094_.m_49966_();
        state = setIfPresent(state, BlockStateProperties.f_61374_, horizontalDirectionFromLegacyFrontIndex(metadata));
        return setIfPresent(state, BlockStateProperties.f_61443_, lit);
    }

    /**
     * Metadata 1 to 4 give the wall variant facing the direction that
     * torchDirectionFromLegacyMetadata picks. Any other value, including 0 and 5, gives the
     * standing variant, which has no facing to set.
     */
    private static BlockState torchState(int metadata, Block standingTorch, Block wallTorch)
    {
        if (metadata >= 1 && metadata <= 4)
        {
            return setIfPresent(wallTorch.m_49966_(), BlockStateProperties.f_61374_, torchDirectionFromLegacyMetadata(metadata));
        }
        return standingTorch.m_49966_();
    }

    /**
     * The lit flag is applied after the standing or wall choice, so both variants carry it if they
     * have the property.
     */
    private static BlockState redstoneTorchState(int metadata, boolean lit)
    {
        return setIfPresent(torchState(metadata, Blocks.f_50174_, Blocks.f_50123_), BlockStateProperties.f_61443_, lit);
    }

    /**
     * Legacy doors store different fields in each half. The upper half carries the hinge and one
     * flag and keeps the default facing. The lower half carries the facing and another flag and
     * keeps the default hinge. The two halves are therefore decoded independently.
     */
    private static BlockState doorState(Block door, int metadata)
    {
        BlockState state = door.m_49966_();
        // Upper half: bit 1 picks the right hinge and bit 2 sets f_52729_. Metadata 9 gives the
        // upper half with a right hinge and f_52729_ false.
        if ((metadata & 8) != 0)
        {
            state = setIfPresent(state, DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
            state = setIfPresent(state, DoorBlock.f_52728_, (metadata & 1) != 0 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            return setIfPresent(state, DoorBlock.f_52729_, (metadata & 2) != 0);
        }

        // Lower half: bits 0 and 1 give the facing and bit 4 sets f_52727_. Metadata 5 gives SOUTH
        // with f_52727_ true.
        state = setIfPresent(state, DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
        state = setIfPresent(state, DoorBlock.f_52726_, doorDirectionFromLegacyMetadata(metadata));
        return setIfPresent(state, DoorBlock.f_52727_, (metadata & 4) != 0);
    }

    /**
     * Each of the four low bits stands for one side: 1 south, 2 west, 4 north, 8 east. Metadata 5
     * gives south and north. The f_57833_ property is always set to false, whatever the metadata.
     */
    private static BlockState vineState(int metadata)
    {
        BlockState state = Blocks.f_50191_.m_49966_();
        state = setIfPresent(state, VineBlock.f_57836_, legacyVineSouth(metadata));
        state = setIfPresent(state, VineBlock.f_57837_, legacyVineWest(metadata));
        state = setIfPresent(state, VineBlock.f_57834_, legacyVineNorth(metadata));
        state = setIfPresent(state, VineBlock.f_57835_, legacyVineEast(metadata));
        return setIfPresent(state, VineBlock.f_57833_, false);
    }

    /**
     * Only the low four bits count. Values 10 and 15 replace the cap with a different block
     * entirely, and 14 sets every side, including f_54132_, which no other value sets. Metadata 1
     * gives up, north and west true. Metadata 5 gives only up, and 0 gives all six false.
     */
    private static BlockState hugeMushroomState(int metadata, Block capBlock)
    {
        int meta = metadata & 15;
        if (meta == 10 || meta == 15)
        {
            return Blocks.f_50182_.m_49966_();
        }

        BlockState state = capBlock.m_49966_();
        state = setIfPresent(state, HugeMushroomBlock.f_54131_, legacyHugeMushroomUp(meta));
        state = setIfPresent(state, HugeMushroomBlock.f_54132_, meta == 14);
        state = setIfPresent(state, HugeMushroomBlock.f_54127_, legacyHugeMushroomNorth(meta));
        state = setIfPresent(state, HugeMushroomBlock.f_54129_, legacyHugeMushroomSouth(meta));
        state = setIfPresent(state, HugeMushroomBlock.f_54130_, legacyHugeMushroomWest(meta));
        return setIfPresent(state, HugeMushroomBlock.f_54128_, legacyHugeMushroomEast(meta));
    }

    /**
     * The choice goes through the string id, so this method and legacyCobblestoneWallBlockId
     * always agree. Bit 1 set, as in metadata 3, gives the mossy wall.
     */
    private static BlockState cobblestoneWallState(int metadata)
    {
        return "minecraft:mossy_cobblestone_wall".equals(legacyCobblestoneWallBlockId(metadata))
                ? Blocks.f_50275_.m_49966_()
                : Blocks.f_50274_.m_49966_();
    }

    /**
     * Bits 2 and 3 choose the damage block and bits 0 and 1 the facing. Metadata 9 gives damage 2,
     * so the damaged anvil, facing WEST.
     */
    private static BlockState anvilState(int metadata)
    {
        Block block = switch (legacyAnvilBlockId(metadata))
        {
            case "minecraft:chipped_anvil" -> Blocks.f_50323_;
            case "minecraft:damaged_anvil" -> Blocks.f_50324_;
            default -> Blocks.f_50322_;
        };
        return setIfPresent(block.m_49966_(), AnvilBlock.f_48764_, legacyAnvilDirectionFromMetadata(metadata));
    }

    static String legacyCobblestoneWallBlockId(int metadata)
    {
        return (metadata & 1) != 0
                ? "minecraft:mossy_cobblestone_wall"
                : "minecraft:cobblestone_wall";
    }

    static String legacyAnvilBlockId(int metadata)
    {
        // Damage is clamped, not wrapped. Metadata 13 shifts to 3, which is clamped to 2, so it is
        // the damaged anvil and not a plain one.
        int damage = clamp(metadata >> 2, 0, 2);
        return switch (damage)
        {
            case 1 -> "minecraft:chipped_anvil";
            case 2 -> "minecraft:damaged_anvil";
            default -> "minecraft:anvil";
        };
    }

    static Direction legacyAnvilDirectionFromMetadata(int metadata)
    {
        return horizontalDirectionFromLegacyHorizontalIndex(metadata);
    }

    /**
     * This goes through legacyDoorBlockId, so every id not listed, including "minecraft:oak_door",
     * gets the default door block.
     */
    private static Block legacyDoorBlock(String id)
    {
        return switch (legacyDoorBlockId(id))
        {
            case "minecraft:iron_door" -> Blocks.f_50166_;
            case "minecraft:spruce_door" -> Blocks.f_50484_;
            case "minecraft:birch_door" -> Blocks.f_50485_;
            case "minecraft:jungle_door" -> Blocks.f_50486_;
            case "minecraft:acacia_door" -> Blocks.f_50487_;
            case "minecraft:dark_oak_door" -> Blocks.f_50488_;
            default -> Blocks.f_50154_;
        };
    }

    private static Block legacyButtonBlock(String id)
    {
        return "minecraft:stone_button".equals(id) ? Blocks.f_50124_ : Blocks.f_50251_;
    }

    private static Block legacyPistonBlock(String id)
    {
        return "minecraft:sticky_piston".equals(id) ? Blocks.f_50032_ : Blocks.f_50039_;
    }

    /**
     * The listed ids map to themselves, and anything else becomes "minecraft:oak_door". The result
     * is therefore always one of seven door ids.
     */
    static String legacyDoorBlockId(String id)
    {
        return switch (id)
        {
            case "minecraft:iron_door" -> "minecraft:iron_door";
            case "minecraft:spruce_door" -> "minecraft:spruce_door";
            case "minecraft:birch_door" -> "minecraft:birch_door";
            case "minecraft:jungle_door" -> "minecraft:jungle_door";
            case "minecraft:acacia_door" -> "minecraft:acacia_door";
            case "minecraft:dark_oak_door" -> "minecraft:dark_oak_door";
            default -> "minecraft:oak_door";
        };
    }

    /**
     * Bits 0 to 2 carry the face and facing together, and bit 8 sets f_54622_. Metadata 13 gives
     * 5, which is FLOOR facing SOUTH, with bit 8 set.
     */
    private static BlockState leverState(int metadata)
    {
        BlockState state = Blocks.f_50164_.m_49966_();
        state = setIfPresent(state, LeverBlock.f_53179_, legacyLeverFace(metadata));
        state = setIfPresent(state, LeverBlock.f_54117_, legacyLeverFacing(metadata));
        return setIfPresent(state, LeverBlock.f_54622_, (metadata & 8) != 0);
    }

    /**
     * The block is passed in so that stone and wooden buttons share one decoder. Bits 0 to 2 give
     * the face and facing, and bit 8 sets f_61448_.
     */
    private static BlockState buttonState(Block block, int metadata)
    {
        BlockState state = block.m_49966_();
        state = setIfPresent(state, FaceAttachedHorizontalDirectionalBlock.f_53179_, legacyButtonFace(metadata));
        state = setIfPresent(state, BlockStateProperties.f_61374_, legacyButtonFacing(metadata));
        return setIfPresent(state, BlockStateProperties.f_61448_, (metadata & 8) != 0);
    }

    /**
     * Bits 0 and 1 give the facing through the horizontal index, bit 4 sets f_57669_, and bit 8
     * sets f_57668_. Metadata 6 gives NORTH with only f_57669_ true.
     */
    private static BlockState tripwireHookState(int metadata)
    {
        BlockState state = Blocks.f_50266_.m_49966_();
        state = setIfPresent(state, TripWireHookBlock.f_57667_, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        state = setIfPresent(state, TripWireHookBlock.f_57669_, (metadata & 4) != 0);
        return setIfPresent(state, TripWireHookBlock.f_57668_, (metadata & 8) != 0);
    }

    /**
     * The dispenser and the dropper share this decoder. The block comes from the registry, with
     * f_50061_ used when the id is not registered.
     */
    private static BlockState dispenserState(String id, int metadata)
    {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Block block = location != null && ForgeRegistries.BLOCKS.containsKey(location)
                ? ForgeRegistries.BLOCKS.getValue(location)
                : Blocks.f_50061_;
        // Only bits 0 to 2 are read as the direction index. Bit 8 is dropped.
        return setIfPresent(block.m_49966_(), DispenserBlock.f_52659_, Direction.m_122376_(metadata & 7));
    }

    /**
     * Bits 0 to 2 give the direction and bit 8 marks the piston as extended.
     */
    private static BlockState pistonState(Block block, int metadata)
    {
        BlockState state = block.m_49966_();
        state = setIfPresent(state, BlockStateProperties.f_61372_, legacyPistonDirection(metadata));
        return setIfPresent(state, PistonBaseBlock.f_60153_, legacyPistonExtended(metadata));
    }

    /**
     * The same bit 8 that marks a base as extended picks the STICKY head type here, through
     * legacyPistonHeadType.
     */
    private static BlockState pistonHeadState(int metadata)
    {
        BlockState state = Blocks.f_50040_.m_49966_();
        state = setIfPresent(state, BlockStateProperties.f_61372_, legacyPistonDirection(metadata));
        return setIfPresent(state, PistonHeadBlock.f_60235_, legacyPistonHeadType(metadata));
    }

    private static BlockState axisState(Block block, int metadata)
    {
        return setIfPresent(block.m_49966_(), RotatedPillarBlock.f_55923_, legacyAxisFromMetadata(metadata));
    }

    /**
     * Only metadata with low bits equal to 2 gives the Z axis. 0, 1 and 3 all give X.
     */
    private static BlockState netherPortalState(int metadata)
    {
        Direction.Axis axis = (metadata & 3) == 2 ? Direction.Axis.Z : Direction.Axis.X;
        return setIfPresent(Blocks.f_50142_.m_49966_(), NetherPortalBlock.f_54904_, axis);
    }

    /**
     * Bit 8 marks the head and bit 4 sets f_49441_; bits 0 and 1 give the facing. Metadata 11
     * gives the HEAD part facing EAST with f_49441_ false.
     */
    private static BlockState bedState(int metadata)
    {
        BlockState state = Blocks.f_50028_.m_49966_();
        state = setIfPresent(state, BedBlock.f_49440_, (metadata & 8) != 0 ? BedPart.HEAD : BedPart.FOOT);
        state = setIfPresent(state, BedBlock.f_54117_, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        return setIfPresent(state, BedBlock.f_49441_, (metadata & 4) != 0);
    }

    /**
     * Trapdoors use their own direction table, not the shared horizontal index. Metadata 13 gives
     * SOUTH with f_57514_ true and the TOP half. The f_57517_ property is always set to false.
     */
    private static BlockState trapdoorState(int metadata)
    {
        BlockState state = Blocks.f_50216_.m_49966_();
        state = setIfPresent(state, TrapDoorBlock.f_54117_, trapdoorDirectionFromLegacyMetadata(metadata));
        state = setIfPresent(state, TrapDoorBlock.f_57514_, (metadata & 4) != 0);
        state = setIfPresent(state, TrapDoorBlock.f_57515_, (metadata & 8) != 0 ? Half.TOP : Half.BOTTOM);
        return setIfPresent(state, TrapDoorBlock.f_57517_, false);
    }

    private static BlockState farmlandState(int metadata)
    {
        return setIfPresent(Blocks.f_50093_.m_49966_(), FarmBlock.f_53243_, legacyFarmlandMoisture(metadata));
    }

    private static BlockState carvedPumpkinState(Block block, int metadata)
    {
        return setIfPresent(block.m_49966_(), CarvedPumpkinBlock.f_51367_, legacyPumpkinDirection(metadata));
    }

    /**
     * The facing comes from bits 0 and 1, bit 4 sets f_53341_, bit 8 sets f_53342_, and f_53343_
     * is always set to false.
     */
    private static BlockState fenceGateState(String id, int metadata)
    {
        BlockState state = legacyFenceGateBlock(id).m_49966_();
        state = setIfPresent(state, FenceGateBlock.f_54117_, horizontalDirectionFromLegacyHorizontalIndex(metadata));
        state = setIfPresent(state, FenceGateBlock.f_53341_, (metadata & 4) != 0);
        state = setIfPresent(state, FenceGateBlock.f_53342_, (metadata & 8) != 0);
        return setIfPresent(state, FenceGateBlock.f_53343_, false);
    }

    private static Block legacyFenceGateBlock(String id)
    {
        return switch (legacyFenceGateBlockId(id))
        {
            case "minecraft:spruce_fence_gate" -> Blocks.f_50474_;
            case "minecraft:birch_fence_gate" -> Blocks.f_50475_;
            case "minecraft:jungle_fence_gate" -> Blocks.f_50476_;
            case "minecraft:acacia_fence_gate" -> Blocks.f_50477_;
            case "minecraft:dark_oak_fence_gate" -> Blocks.f_50478_;
            default -> Blocks.f_50192_;
        };
    }

    /**
     * Bits 1, 4 and 8 each set one flag. Bit 2 is not read.
     */
    private static BlockState tripwireState(int metadata)
    {
        BlockState state = Blocks.f_50267_.m_49966_();
        state = setIfPresent(state, TripWireBlock.f_57590_, legacyTripwirePowered(metadata));
        state = setIfPresent(state, TripWireBlock.f_57591_, legacyTripwireAttached(metadata));
        return setIfPresent(state, TripWireBlock.f_57592_, legacyTripwireDisarmed(metadata));
    }

    /**
     * Bits 0 to 2 give the direction, and bit 8 set means the hopper is disabled.
     */
    private static BlockState hopperState(int metadata)
    {
        BlockState state = Blocks.f_50332_.m_49966_();
        state = setIfPresent(state, HopperBlock.f_54021_, legacyHopperDirection(metadata));
        return setIfPresent(state, HopperBlock.f_54022_, legacyHopperEnabled(metadata));
    }

    private static BlockState railState(int metadata)
    {
        BlockState state = Blocks.f_50156_.m_49966_();
        return setIfPresent(state, RailBlock.f_55392_, railShapeFromLegacyMetadata(metadata));
    }

    /**
     * The liquid block is passed in, so water and lava share one decoder. The level is clamped to
     * 0 to 15.
     */
    private static BlockState liquidState(Block liquid, int metadata)
    {
        return setIfPresent(liquid.m_49966_(), LiquidBlock.f_54688_, legacyLiquidLevel(metadata));
    }

    /**
     * This goes through legacyFlowerPotBlockId, so both methods agree. Its default branch matches
     * the id helper's "minecraft:flower_pot" default.
     */
    private static BlockState legacyFlowerPotState(int metadata)
    {
        return switch (legacyFlowerPotBlockId(metadata))
        {
            case "minecraft:potted_poppy" -> Blocks.f_50233_.m_49966_();
            case "minecraft:potted_dandelion" -> Blocks.f_50232_.m_49966_();
            case "minecraft:potted_oak_sapling" -> Blocks.f_50277_.m_49966_();
            case "minecraft:potted_spruce_sapling" -> Blocks.f_50278_.m_49966_();
            case "minecraft:potted_birch_sapling" -> Blocks.f_50279_.m_49966_();
            case "minecraft:potted_jungle_sapling" -> Blocks.f_50280_.m_49966_();
            case "minecraft:potted_red_mushroom" -> Blocks.f_50245_.m_49966_();
            case "minecraft:potted_brown_mushroom" -> Blocks.f_50246_.m_49966_();
            case "minecraft:potted_cactus" -> Blocks.f_50248_.m_49966_();
            case "minecraft:potted_dead_bush" -> Blocks.f_50247_.m_49966_();
            case "minecraft:potted_fern" -> Blocks.f_50231_.m_49966_();
            case "minecraft:potted_acacia_sapling" -> Blocks.f_50229_.m_49966_();
            case "minecraft:potted_dark_oak_sapling" -> Blocks.f_50230_.m_49966_();
            default -> Blocks.f_50276_.m_49966_();
        };
    }

    /**
     * The whole metadata value is matched, not masked. Any value outside 1 to 13, such as 14 or
     * -1, gives the empty pot id.
     */
    static String legacyFlowerPotBlockId(int metadata)
    {
        return switch (metadata)
        {
            case 1 -> "minecraft:potted_poppy";
            case 2 -> "minecraft:potted_dandelion";
            case 3 -> "minecraft:potted_oak_sapling";
            case 4 -> "minecraft:potted_spruce_sapling";
            case 5 -> "minecraft:potted_birch_sapling";
            case 6 -> "minecraft:potted_jungle_sapling";
            case 7 -> "minecraft:potted_red_mushroom";
            case 8 -> "minecraft:potted_brown_mushroom";
            case 9 -> "minecraft:potted_cactus";
            case 10 -> "minecraft:potted_dead_bush";
            case 11 -> "minecraft:potted_fern";
            case 12 -> "minecraft:potted_acacia_sapling";
            case 13 -> "minecraft:potted_dark_oak_sapling";
            default -> "minecraft:flower_pot";
        };
    }

    /**
     * The direction index comes from bits 0 to 2. When the direction's axis passes m_122479_, the
     * wall variant facing that direction is used. Otherwise the result is the standing variant
     * with its rotation set to 0.
     */
    private static BlockState skullState(int metadata)
    {
        Direction direction = Direction.m_122376_(metadata & 7);
        if (direction.m_122434_().m_122479_())
        {
            return setIfPresent(Blocks.f_50311_.m_49966_(), WallSkullBlock.f_58097_, direction);
        }
        return setIfPresent(Blocks.f_50310_.m_49966_(), SkullBlock.f_56314_, 0);
    }

    /**
     * floorMod keeps the rotation between 0 and 15 for any int, so 17 becomes 1 and -1 becomes 15.
     */
    private static BlockState standingBannerState(int metadata)
    {
        return setIfPresent(Blocks.f_50414_.m_49966_(), BannerBlock.f_49007_, Math.floorMod(metadata, 16));
    }

    private static BlockState wallBannerState(int metadata)
    {
        return setIfPresent(Blocks.f_50430_.m_49966_(), WallBannerBlock.f_57916_, horizontalDirectionFromLegacyFrontIndex(metadata));
    }

    /**
     * Zero or a negative value gives the plain cauldron block. Any positive value switches to the
     * layered block with a level clamped to 1 to 3, so 5 becomes 3.
     */
    private static BlockState cauldronState(int metadata)
    {
        if (metadata <= 0)
        {
            return Blocks.f_50256_.m_49966_();
        }
        return setIfPresent(Blocks.f_152476_.m_49966_(), LayeredCauldronBlock.f_153514_, legacyCauldronLevel(metadata));
    }

    private static BlockState snowLayerState(int metadata)
    {
        return setIfPresent(Blocks.f_50125_.m_49966_(), SnowLayerBlock.f_56581_, legacySnowLayers(metadata));
    }

    /**
     * Legacy layers are counted from 0 and modern ones from 1, so the value is shifted by one and
     * clamped. Metadata 0 gives 1, 7 gives 8, and 9 stays at 8.
     */
    static int legacySnowLayers(int metadata)
    {
        return clamp(metadata + 1, 1, 8);
    }

    /**
     * This serves as the default flattening rule for any id ending in "_stairs". It returns empty
     * for ids that do not end that way, ids that are not registered, or blocks without a facing
     * property, so resolve continues to its next stage.
     */
    private static Optional<BlockState> stairState(String id, int metadata)
    {
        if (!id.endsWith("_stairs"))
        {
            return Optional.empty();
        }

        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || !ForgeRegistries.BLOCKS.containsKey(location))
        {
            return Optional.empty();
        }

        Block block = ForgeRegistries.BLOCKS.getValue(location);
        BlockState state = block.m_49966_();
        if (!state.m_61138_(StairBlock.f_56841_))
        {
            return Optional.empty();
        }

        // Bits 0 and 1 give the facing and bit 4 gives the top half. Metadata 6 gives SOUTH and
        // TOP.
        Direction facing = switch (metadata & 3)
        {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
        state = state.m_61124_(StairBlock.f_56841_, facing);
        if (state.m_61138_(StairBlock.f_56842_))
        {
            state = state.m_61124_(StairBlock.f_56842_, (metadata & 4) != 0 ? Half.TOP : Half.BOTTOM);
        }
        return Optional.of(state);
    }

    /**
     * floorMod keeps the index in range for any int, including a negative one. With three blocks,
     * 4 gives index 1 and -1 gives index 2. Every caller passes at least one block.
     */
    private static BlockState byMetadata(int metadata, Block... blocks)
    {
        int index = Math.floorMod(metadata, blocks.length);
        return blocks[index].m_49966_();
    }

    /**
     * Bits 0 and 1 choose the wood, and bits 2 and 3 the axis. Metadata 6 gives variant 2 on the X
     * axis. log2 has two blocks, so variant 2 wraps to index 0.
     */
    private static BlockState logState(int metadata, Block... blocks)
    {
        BlockState state = byMetadata(metadata & 3, blocks);
        return setIfPresent(state, RotatedPillarBlock.f_55923_, legacyAxisFromMetadata(metadata));
    }

    /**
     * Only bits 0 and 1 choose the block. Both properties are set to fixed values, so the higher
     * metadata bits have no effect.
     */
    private static BlockState leavesState(int metadata, Block... blocks)
    {
        BlockState state = byMetadata(metadata & 3, blocks);
        state = setIfPresent(state, LeavesBlock.f_54419_, true);
        return setIfPresent(state, LeavesBlock.f_54418_, 7);
    }

    /**
     * Blocks without the slab type property keep their default state, and bit 8 is then ignored.
     */
    private static BlockState slabState(int metadata, Block... blocks)
    {
        BlockState state = byMetadata(metadata & 7, blocks);
        if (state.m_61138_(SlabBlock.f_56353_))
        {
            state = state.m_61124_(SlabBlock.f_56353_, (metadata & 8) != 0 ? SlabType.TOP : SlabType.BOTTOM);
        }
        return state;
    }

    /**
     * The whole metadata value is matched, not masked. 2 and every value outside 3 to 5 give
     * NORTH, so 8 also gives NORTH.
     */
    private static Direction horizontalDirectionFromLegacyFrontIndex(int metadata)
    {
        return switch (metadata)
        {
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.WEST;
            case 5 -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Only bits 0 and 1 count: 0 gives SOUTH, 1 WEST, 2 NORTH and 3 EAST. The bed, fence gate,
     * pumpkin, anvil and tripwire hook all use this table, so changing it changes every one of
     * them.
     */
    private static Direction horizontalDirectionFromLegacyHorizontalIndex(int metadata)
    {
        return switch (metadata & 3)
        {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 3 -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    /**
     * The door table has its own order: 0 gives EAST, 1 SOUTH, 2 WEST and 3 NORTH.
     */
    static Direction doorDirectionFromLegacyMetadata(int metadata)
    {
        return switch (metadata & 3)
        {
            case 0 -> Direction.EAST;
            case 1 -> Direction.SOUTH;
            case 2 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Only 1 to 4 reach this method from torchState. 4 gives NORTH through the default branch.
     */
    private static Direction torchDirectionFromLegacyMetadata(int metadata)
    {
        return switch (metadata)
        {
            case 1 -> Direction.EAST;
            case 2 -> Direction.WEST;
            case 3 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }

    static Direction trapdoorDirectionFromLegacyMetadata(int metadata)
    {
        return switch (metadata & 3)
        {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.SOUTH;
            case 2 -> Direction.WEST;
            default -> Direction.EAST;
        };
    }

    /**
     * The whole metadata value is matched. Values 0 and anything above 9 give NORTH_SOUTH.
     */
    static RailShape railShapeFromLegacyMetadata(int metadata)
    {
        return switch (metadata)
        {
            case 1 -> RailShape.EAST_WEST;
            case 2 -> RailShape.ASCENDING_EAST;
            case 3 -> RailShape.ASCENDING_WEST;
            case 4 -> RailShape.ASCENDING_NORTH;
            case 5 -> RailShape.ASCENDING_SOUTH;
            case 6 -> RailShape.SOUTH_EAST;
            case 7 -> RailShape.SOUTH_WEST;
            case 8 -> RailShape.NORTH_WEST;
            case 9 -> RailShape.NORTH_EAST;
            default -> RailShape.NORTH_SOUTH;
        };
    }

    static int legacyLiquidLevel(int metadata)
    {
        return clamp(metadata, 0, 15);
    }

    /**
     * A level below 1 is never produced, because cauldronState handles zero and negative values
     * before calling this.
     */
    static int legacyCauldronLevel(int metadata)
    {
        return clamp(metadata, 1, 3);
    }

    static int legacyAge7(int metadata)
    {
        return clamp(metadata, 0, 7);
    }

    /**
     * This mirrors the two pumpkin cases of the flattening switch. Any other id, including the
     * legacy "minecraft:pumpkin", gives the carved pumpkin id.
     */
    static String legacyPumpkinBlockId(String id)
    {
        return switch (id)
        {
            case "minecraft:lit_pumpkin", "minecraft:jack_o_lantern" -> "minecraft:jack_o_lantern";
            default -> "minecraft:carved_pumpkin";
        };
    }

    static Direction legacyPumpkinDirection(int metadata)
    {
        return horizontalDirectionFromLegacyHorizontalIndex(metadata);
    }

    /**
     * The listed ids map to themselves, and everything else, including the legacy
     * "minecraft:fence_gate", gives the oak gate id.
     */
    static String legacyFenceGateBlockId(String id)
    {
        return switch (id)
        {
            case "minecraft:spruce_fence_gate" -> "minecraft:spruce_fence_gate";
            case "minecraft:birch_fence_gate" -> "minecraft:birch_fence_gate";
            case "minecraft:jungle_fence_gate" -> "minecraft:jungle_fence_gate";
            case "minecraft:acacia_fence_gate" -> "minecraft:acacia_fence_gate";
            case "minecraft:dark_oak_fence_gate" -> "minecraft:dark_oak_fence_gate";
            default -> "minecraft:oak_fence_gate";
        };
    }

    static int legacyFarmlandMoisture(int metadata)
    {
        return clamp(metadata, 0, 7);
    }

    /**
     * UP is replaced by DOWN and every other direction passes through unchanged.
     */
    static Direction legacyHopperDirection(int metadata)
    {
        Direction direction = Direction.m_122376_(metadata & 7);
        return direction == Direction.UP ? Direction.DOWN : direction;
    }

    /**
     * The bit is inverted: bit 8 set gives false.
     */
    static boolean legacyHopperEnabled(int metadata)
    {
        return (metadata & 8) == 0;
    }

    static boolean legacyTripwirePowered(int metadata)
    {
        return (metadata & 1) != 0;
    }

    static boolean legacyTripwireAttached(int metadata)
    {
        return (metadata & 4) != 0;
    }

    static boolean legacyTripwireDisarmed(int metadata)
    {
        return (metadata & 8) != 0;
    }

    /**
     * Only bits 2 and 3 count: 4 gives X, 8 gives Z, and both 0 and 12 give Y. Metadata 12
     * therefore gives Y.
     */
    static Direction.Axis legacyAxisFromMetadata(int metadata)
    {
        return switch (metadata & 0xC)
        {
            case 4 -> Direction.Axis.X;
            case 8 -> Direction.Axis.Z;
            default -> Direction.Axis.Y;
        };
    }

    static boolean legacyVineSouth(int metadata)
    {
        return (metadata & 1) != 0;
    }

    static boolean legacyVineWest(int metadata)
    {
        return (metadata & 2) != 0;
    }

    static boolean legacyVineNorth(int metadata)
    {
        return (metadata & 4) != 0;
    }

    static boolean legacyVineEast(int metadata)
    {
        return (metadata & 8) != 0;
    }

    /**
     * 0 and 7 give CEILING, 5 and 6 give FLOOR, and 1 to 4 give WALL. legacyLeverFacing uses the
     * same three bits.
     */
    static AttachFace legacyLeverFace(int metadata)
    {
        return switch (metadata & 7)
        {
            case 0, 7 -> AttachFace.CEILING;
            case 5, 6 -> AttachFace.FLOOR;
            default -> AttachFace.WALL;
        };
    }

    /**
     * The ceiling and floor values reuse the horizontal facings: 0 and 6 give EAST, 5 and 7 give
     * SOUTH.
     */
    static Direction legacyLeverFacing(int metadata)
    {
        return switch (metadata & 7)
        {
            case 1, 6, 0 -> Direction.EAST;
            case 2 -> Direction.WEST;
            case 3, 5, 7 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * Unlike levers, only 0 gives CEILING and only 5 gives FLOOR. 6 and 7 count as WALL.
     */
    static AttachFace legacyButtonFace(int metadata)
    {
        return switch (metadata & 7)
        {
            case 0 -> AttachFace.CEILING;
            case 5 -> AttachFace.FLOOR;
            default -> AttachFace.WALL;
        };
    }

    /**
     * 4 and every value outside 1 to 3 give NORTH. So do the ceiling value 0 and the floor value
     * 5.
     */
    static Direction legacyButtonFacing(int metadata)
    {
        return switch (metadata & 7)
        {
            case 1 -> Direction.EAST;
            case 2 -> Direction.WEST;
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    static Direction legacyPistonDirection(int metadata)
    {
        return Direction.m_122376_(metadata & 7);
    }

    static boolean legacyPistonExtended(int metadata)
    {
        return (metadata & 8) != 0;
    }

    /**
     * This reads the same bit 8 that legacyPistonExtended reads, so a head with bit 8 set is
     * sticky.
     */
    static PistonType legacyPistonHeadType(int metadata)
    {
        return legacyPistonExtended(metadata) ? PistonType.STICKY : PistonType.DEFAULT;
    }

    /**
     * Up is true for 1 to 9 and for 14, the value that sets every side. The four side helpers
     * below pick out the edge rows and columns of a 3 by 3 layout of 1 to 9.
     */
    static boolean legacyHugeMushroomUp(int metadata)
    {
        int meta = metadata & 15;
        return (meta >= 1 && meta <= 9) || meta == 14;
    }

    static boolean legacyHugeMushroomNorth(int metadata)
    {
        int meta = metadata & 15;
        return (meta >= 1 && meta <= 3) || meta == 14;
    }

    static boolean legacyHugeMushroomSouth(int metadata)
    {
        int meta = metadata & 15;
        return (meta >= 7 && meta <= 9) || meta == 14;
    }

    static boolean legacyHugeMushroomWest(int metadata)
    {
        int meta = metadata & 15;
        return meta == 1 || meta == 4 || meta == 7 || meta == 14;
    }

    static boolean legacyHugeMushroomEast(int metadata)
    {
        int meta = metadata & 15;
        return meta == 3 || meta == 6 || meta == 9 || meta == 14;
    }

    /**
     * Metadata 1 gives its own block. Values 2, 3 and 4 give the pillar block on the Y, X and Z
     * axis respectively. 0, 5 and above, and negative values all give the plain block.
     */
    private static BlockState quartzState(int metadata)
    {
        if (metadata == 1)
        {
            return Blocks.f_50282_.m_49966_();
        }
        if (metadata >= 2 && metadata <= 4)
        {
            Direction.Axis axis = metadata == 3 ? Direction.Axis.X : metadata == 4 ? Direction.Axis.Z : Direction.Axis.Y;
            return setIfPresent(Blocks.f_50283_.m_49966_(), RotatedPillarBlock.f_55923_, axis);
        }
        return Blocks.f_50333_.m_49966_();
    }

    /**
     * An input below min gives min and one above max gives max. clamp(20, 0, 15) gives 15.
     */
    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Properties that the state does not report having are skipped silently rather than throwing.
     * This lets one decoder serve blocks whose property sets differ.
     */
    private static <T extends Comparable<T>> BlockState setIfPresent(BlockState state, Property<T> property, T value)
    {
        return state.m_61138_(property) ? state.m_61124_(property, value) : state;
    }

    private static String normalizeId(String id)
    {
        // A null id becomes the empty string. After the namespace is added it is "minecraft:",
        // which matches no switch case and no registered block, so the call ends in the
        // missing-block path.
        String normalized = id == null ? "" : id.trim();
        // Ids without a namespace are assumed to belong to minecraft. An id that has one, such as
        // "MyMod:Foo", only has its case lowered.
        if (!normalized.contains(":"))
        {
            normalized = "minecraft:" + normalized;
        }
        // Locale.ROOT keeps the lowercasing the same whatever the default locale, so a dotted or
        // dotless i cannot appear and break the matches against the switch and the map.
        return normalized.toLowerCase(Locale.ROOT);
    }
}
