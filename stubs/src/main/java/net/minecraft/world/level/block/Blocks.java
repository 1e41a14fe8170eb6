// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla blocks the project names, each registered in ForgeRegistries.BLOCKS under its
 * vanilla id as this class initialises, plus the blocks the importers reach only by id. The
 * vanilla block entity types register with them; the items register when Items initialises.
 */
public class Blocks
{
    /**
     * Minecraft reads block tags from data packs; here each block's tags are fixed when it
     * registers, only these eight are ever attached, and a block has no tag its line below does
     * not pass.
     */
    private static final String DIRT = "minecraft:dirt";
    private static final String LOGS = "minecraft:logs";
    private static final String LEAVES = "minecraft:leaves";
    private static final String PLANKS = "minecraft:planks";
    private static final String SAPLINGS = "minecraft:saplings";
    private static final String WOOL = "minecraft:wool";
    private static final String FLOWERS = "minecraft:flowers";
    private static final String CROPS = "minecraft:crops";

    public static final Block f_50016_ = register("air", new Block(of().air()));
    public static final Block f_50069_ = block("stone");
    public static final Block f_50122_ = block("granite");
    public static final Block f_50175_ = block("polished_granite");
    public static final Block f_50228_ = block("diorite");
    public static final Block f_50281_ = block("polished_diorite");
    public static final Block f_50334_ = block("andesite");
    public static final Block f_50387_ = block("polished_andesite");
    /**
     * Grass block, podzol and mycelium are plain blocks here, without the snowy property Minecraft
     * gives them.
     */
    public static final Block f_50440_ = block("grass_block", DIRT);
    public static final Block f_50493_ = block("dirt", DIRT);
    public static final Block f_50546_ = block("coarse_dirt", DIRT);
    public static final Block f_50599_ = block("podzol", DIRT);
    public static final Block f_152549_ = block("rooted_dirt", DIRT);
    public static final Block f_220864_ = block("mud", DIRT);
    public static final Block f_50195_ = block("mycelium", DIRT);
    public static final Block f_50652_ = block("cobblestone");
    public static final Block f_50079_ = block("mossy_cobblestone");
    public static final Block f_50705_ = block("oak_planks", PLANKS);
    public static final Block f_50741_ = block("spruce_planks", PLANKS);
    public static final Block f_50742_ = block("birch_planks", PLANKS);
    public static final Block f_50743_ = block("jungle_planks", PLANKS);
    public static final Block f_50744_ = block("acacia_planks", PLANKS);
    public static final Block f_50745_ = block("dark_oak_planks", PLANKS);
    /**
     * Saplings are plain blocks here, without the growth stage property of Minecraft's saplings.
     */
    public static final Block f_50746_ = plant("oak_sapling", SAPLINGS);
    public static final Block f_50747_ = plant("spruce_sapling", SAPLINGS);
    public static final Block f_50748_ = plant("birch_sapling", SAPLINGS);
    public static final Block f_50749_ = plant("jungle_sapling", SAPLINGS);
    public static final Block f_50750_ = plant("acacia_sapling", SAPLINGS);
    public static final Block f_50751_ = plant("dark_oak_sapling", SAPLINGS);
    public static final Block f_49990_ = register("water", new LiquidBlock(of().liquid()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(of().liquid()));
    /**
     * Sand, red sand, gravel and every concrete powder below are plain blocks here; in Minecraft
     * they fall when nothing is under them.
     */
    public static final Block f_49992_ = block("sand");
    public static final Block f_49993_ = block("red_sand");
    public static final Block f_49994_ = block("gravel");
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(of().tags(LOGS)));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(of().tags(LOGS)));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(of().tags(LOGS)));
    public static final Block f_50002_ = register("jungle_log", new RotatedPillarBlock(of().tags(LOGS)));
    public static final Block f_50003_ = register("acacia_log", new RotatedPillarBlock(of().tags(LOGS)));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(of().tags(LOGS)));
    public static final Block f_50050_ = leaves("oak_leaves");
    public static final Block f_50051_ = leaves("spruce_leaves");
    public static final Block f_50052_ = leaves("birch_leaves");
    public static final Block f_50053_ = leaves("jungle_leaves");
    public static final Block f_50054_ = leaves("acacia_leaves");
    public static final Block f_50055_ = leaves("dark_oak_leaves");
    public static final Block f_50056_ = block("sponge");
    public static final Block f_50057_ = block("wet_sponge");
    public static final Block f_50061_ = register("dispenser", new DispenserBlock(of()));
    public static final Block f_50062_ = block("sandstone");
    public static final Block f_50063_ = block("chiseled_sandstone");
    public static final Block f_50064_ = block("cut_sandstone");
    public static final Block f_50394_ = block("red_sandstone");
    public static final Block f_50395_ = block("chiseled_red_sandstone");
    public static final Block f_50396_ = block("cut_red_sandstone");
    public static final Block f_50377_ = block("prismarine");
    public static final Block f_50378_ = block("prismarine_bricks");
    public static final Block f_50379_ = block("dark_prismarine");

    // Sixteen colours each, in the legacy metadata order (white, orange, … black).
    public static final Block f_50041_ = block("white_wool", WOOL);
    public static final Block f_50042_ = block("orange_wool", WOOL);
    public static final Block f_50096_ = block("magenta_wool", WOOL);
    public static final Block f_50097_ = block("light_blue_wool", WOOL);
    public static final Block f_50098_ = block("yellow_wool", WOOL);
    public static final Block f_50099_ = block("lime_wool", WOOL);
    public static final Block f_50100_ = block("pink_wool", WOOL);
    public static final Block f_50101_ = block("gray_wool", WOOL);
    public static final Block f_50102_ = block("light_gray_wool", WOOL);
    public static final Block f_50103_ = block("cyan_wool", WOOL);
    public static final Block f_50104_ = block("purple_wool", WOOL);
    public static final Block f_50105_ = block("blue_wool", WOOL);
    public static final Block f_50106_ = block("brown_wool", WOOL);
    public static final Block f_50107_ = block("green_wool", WOOL);
    public static final Block f_50108_ = block("red_wool", WOOL);
    public static final Block f_50109_ = block("black_wool", WOOL);
    public static final Block f_50336_ = carpet("white_carpet");
    public static final Block f_50337_ = carpet("orange_carpet");
    public static final Block f_50338_ = carpet("magenta_carpet");
    public static final Block f_50339_ = carpet("light_blue_carpet");
    public static final Block f_50340_ = carpet("yellow_carpet");
    public static final Block f_50341_ = carpet("lime_carpet");
    public static final Block f_50342_ = carpet("pink_carpet");
    public static final Block f_50343_ = carpet("gray_carpet");
    public static final Block f_50344_ = carpet("light_gray_carpet");
    public static final Block f_50345_ = carpet("cyan_carpet");
    public static final Block f_50346_ = carpet("purple_carpet");
    public static final Block f_50347_ = carpet("blue_carpet");
    public static final Block f_50348_ = carpet("brown_carpet");
    public static final Block f_50349_ = carpet("green_carpet");
    public static final Block f_50350_ = carpet("red_carpet");
    public static final Block f_50351_ = carpet("black_carpet");
    public static final Block f_50352_ = block("terracotta");
    public static final Block f_50287_ = block("white_terracotta");
    public static final Block f_50288_ = block("orange_terracotta");
    public static final Block f_50289_ = block("magenta_terracotta");
    public static final Block f_50290_ = block("light_blue_terracotta");
    public static final Block f_50291_ = block("yellow_terracotta");
    public static final Block f_50292_ = block("lime_terracotta");
    public static final Block f_50293_ = block("pink_terracotta");
    public static final Block f_50294_ = block("gray_terracotta");
    public static final Block f_50295_ = block("light_gray_terracotta");
    public static final Block f_50296_ = block("cyan_terracotta");
    public static final Block f_50297_ = block("purple_terracotta");
    public static final Block f_50298_ = block("blue_terracotta");
    public static final Block f_50299_ = block("brown_terracotta");
    public static final Block f_50300_ = block("green_terracotta");
    public static final Block f_50301_ = block("red_terracotta");
    public static final Block f_50302_ = block("black_terracotta");
    public static final Block f_50147_ = glass("white_stained_glass");
    public static final Block f_50148_ = glass("orange_stained_glass");
    public static final Block f_50202_ = glass("magenta_stained_glass");
    public static final Block f_50203_ = glass("light_blue_stained_glass");
    public static final Block f_50204_ = glass("yellow_stained_glass");
    public static final Block f_50205_ = glass("lime_stained_glass");
    public static final Block f_50206_ = glass("pink_stained_glass");
    public static final Block f_50207_ = glass("gray_stained_glass");
    public static final Block f_50208_ = glass("light_gray_stained_glass");
    public static final Block f_50209_ = glass("cyan_stained_glass");
    public static final Block f_50210_ = glass("purple_stained_glass");
    public static final Block f_50211_ = glass("blue_stained_glass");
    public static final Block f_50212_ = glass("brown_stained_glass");
    public static final Block f_50213_ = glass("green_stained_glass");
    public static final Block f_50214_ = glass("red_stained_glass");
    public static final Block f_50215_ = glass("black_stained_glass");
    public static final Block f_50303_ = pane("white_stained_glass_pane");
    public static final Block f_50304_ = pane("orange_stained_glass_pane");
    public static final Block f_50305_ = pane("magenta_stained_glass_pane");
    public static final Block f_50306_ = pane("light_blue_stained_glass_pane");
    public static final Block f_50307_ = pane("yellow_stained_glass_pane");
    public static final Block f_50361_ = pane("lime_stained_glass_pane");
    public static final Block f_50362_ = pane("pink_stained_glass_pane");
    public static final Block f_50363_ = pane("gray_stained_glass_pane");
    public static final Block f_50364_ = pane("light_gray_stained_glass_pane");
    public static final Block f_50365_ = pane("cyan_stained_glass_pane");
    public static final Block f_50366_ = pane("purple_stained_glass_pane");
    public static final Block f_50367_ = pane("blue_stained_glass_pane");
    public static final Block f_50368_ = pane("brown_stained_glass_pane");
    public static final Block f_50369_ = pane("green_stained_glass_pane");
    public static final Block f_50370_ = pane("red_stained_glass_pane");
    public static final Block f_50371_ = pane("black_stained_glass_pane");
    public static final Block f_50542_ = block("white_concrete");
    public static final Block f_50543_ = block("orange_concrete");
    public static final Block f_50544_ = block("magenta_concrete");
    public static final Block f_50545_ = block("light_blue_concrete");
    public static final Block f_50494_ = block("yellow_concrete");
    public static final Block f_50495_ = block("lime_concrete");
    public static final Block f_50496_ = block("pink_concrete");
    public static final Block f_50497_ = block("gray_concrete");
    public static final Block f_50498_ = block("light_gray_concrete");
    public static final Block f_50499_ = block("cyan_concrete");
    public static final Block f_50500_ = block("purple_concrete");
    public static final Block f_50501_ = block("blue_concrete");
    public static final Block f_50502_ = block("brown_concrete");
    public static final Block f_50503_ = block("green_concrete");
    public static final Block f_50504_ = block("red_concrete");
    public static final Block f_50505_ = block("black_concrete");
    public static final Block f_50506_ = block("white_concrete_powder");
    public static final Block f_50507_ = block("orange_concrete_powder");
    public static final Block f_50508_ = block("magenta_concrete_powder");
    public static final Block f_50509_ = block("light_blue_concrete_powder");
    public static final Block f_50510_ = block("yellow_concrete_powder");
    public static final Block f_50511_ = block("lime_concrete_powder");
    public static final Block f_50512_ = block("pink_concrete_powder");
    public static final Block f_50513_ = block("gray_concrete_powder");
    public static final Block f_50514_ = block("light_gray_concrete_powder");
    public static final Block f_50515_ = block("cyan_concrete_powder");
    public static final Block f_50516_ = block("purple_concrete_powder");
    public static final Block f_50517_ = block("blue_concrete_powder");
    public static final Block f_50518_ = block("brown_concrete_powder");
    public static final Block f_50519_ = block("green_concrete_powder");
    public static final Block f_50573_ = block("red_concrete_powder");
    public static final Block f_50574_ = block("black_concrete_powder");

    public static final Block f_50222_ = block("stone_bricks");
    public static final Block f_50223_ = block("mossy_stone_bricks");
    public static final Block f_50224_ = block("cracked_stone_bricks");
    public static final Block f_50225_ = block("chiseled_stone_bricks");
    public static final Block f_50226_ = block("infested_stone");
    public static final Block f_50227_ = block("infested_cobblestone");
    public static final Block f_50176_ = block("infested_stone_bricks");
    public static final Block f_50177_ = block("infested_mossy_stone_bricks");
    public static final Block f_50178_ = block("infested_cracked_stone_bricks");
    public static final Block f_50179_ = block("infested_chiseled_stone_bricks");
    public static final Block f_50333_ = block("quartz_block");
    public static final Block f_50282_ = block("chiseled_quartz_block");
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(of()));
    public static final Block f_50470_ = block("smooth_stone");
    public static final Block f_50076_ = block("bricks");
    public static final Block f_50197_ = block("nether_bricks");
    public static final Block f_50134_ = block("netherrack");
    public static final Block f_50259_ = block("end_stone");
    public static final Block f_50127_ = block("snow_block");
    public static final Block f_152499_ = register("powder_snow", new Block(of().m_60955_()));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(of().partial().replaceable()));
    public static final Block f_50186_ = block("melon");
    public static final Block f_50335_ = register("hay_block", new RotatedPillarBlock(of()));
    public static final Block f_50375_ = register("barrier", new Block(of().m_60913_(-1.0F, 3600000.0F).m_60955_()));
    public static final Block f_50033_ = register("cobweb", new Block(of().m_60910_()));

    public static final Block f_50094_ = register("furnace", withEntity(of(), BlockEntityType.f_58917_, BlockStateProperties.f_61374_, BlockStateProperties.f_61443_));
    /**
     * Minecraft's standing and wall signs are also waterloggable; these stub signs have only the
     * one property passed here.
     */
    public static final Block f_50095_ = register("oak_sign", withEntity(of().m_60910_(), BlockEntityType.f_58924_, BlockStateProperties.f_61390_));
    public static final Block f_50322_ = register("anvil", new AnvilBlock(of().partial()));
    public static final Block f_50323_ = register("chipped_anvil", new AnvilBlock(of().partial()));
    public static final Block f_50324_ = register("damaged_anvil", new AnvilBlock(of().partial()));
    public static final Block f_50216_ = register("oak_trapdoor", new TrapDoorBlock(of().m_60955_().partial()));
    public static final Block f_50192_ = register("oak_fence_gate", new FenceGateBlock(of().partial()));
    public static final Block f_50474_ = register("spruce_fence_gate", new FenceGateBlock(of().partial()));
    public static final Block f_50475_ = register("birch_fence_gate", new FenceGateBlock(of().partial()));
    public static final Block f_50476_ = register("jungle_fence_gate", new FenceGateBlock(of().partial()));
    public static final Block f_50477_ = register("acacia_fence_gate", new FenceGateBlock(of().partial()));
    public static final Block f_50478_ = register("dark_oak_fence_gate", new FenceGateBlock(of().partial()));
    public static final Block f_50156_ = register("rail", new RailBlock(of().m_60910_()));

    public static final Block f_50276_ = pot("flower_pot");
    public static final Block f_50233_ = pot("potted_poppy");
    public static final Block f_50232_ = pot("potted_dandelion");
    public static final Block f_50277_ = pot("potted_oak_sapling");
    public static final Block f_50278_ = pot("potted_spruce_sapling");
    public static final Block f_50279_ = pot("potted_birch_sapling");
    public static final Block f_50280_ = pot("potted_jungle_sapling");
    public static final Block f_50229_ = pot("potted_acacia_sapling");
    public static final Block f_50230_ = pot("potted_dark_oak_sapling");
    public static final Block f_50245_ = pot("potted_red_mushroom");
    public static final Block f_50246_ = pot("potted_brown_mushroom");
    public static final Block f_50247_ = pot("potted_dead_bush");
    public static final Block f_50248_ = pot("potted_cactus");
    public static final Block f_50231_ = pot("potted_fern");

    public static final Block f_50310_ = register("skeleton_skull", new SkullBlock(of().partial()));
    public static final Block f_50311_ = register("skeleton_wall_skull", new WallSkullBlock(of().partial()));
    public static final Block f_50312_ = register("wither_skeleton_skull", new SkullBlock(of().partial()));
    public static final Block f_50313_ = register("wither_skeleton_wall_skull", new WallSkullBlock(of().partial()));
    public static final Block f_50314_ = register("zombie_head", new SkullBlock(of().partial()));
    public static final Block f_50315_ = register("zombie_wall_head", new WallSkullBlock(of().partial()));
    public static final Block f_50316_ = register("player_head", new SkullBlock(of().partial()));
    public static final Block f_50317_ = register("player_wall_head", new WallSkullBlock(of().partial()));
    public static final Block f_50318_ = register("creeper_head", new SkullBlock(of().partial()));
    public static final Block f_50319_ = register("creeper_wall_head", new WallSkullBlock(of().partial()));
    public static final Block f_50320_ = register("dragon_head", new SkullBlock(of().partial()));
    public static final Block f_50321_ = register("dragon_wall_head", new WallSkullBlock(of().partial()));

    public static final Block f_50414_ = register("white_banner", new BannerBlock(DyeColor.WHITE, of().m_60910_()));
    public static final Block f_50430_ = wallBanner("white_wall_banner");
    public static final Block f_50431_ = wallBanner("orange_wall_banner");
    public static final Block f_50432_ = wallBanner("magenta_wall_banner");
    public static final Block f_50433_ = wallBanner("light_blue_wall_banner");
    public static final Block f_50434_ = wallBanner("yellow_wall_banner");
    public static final Block f_50435_ = wallBanner("lime_wall_banner");
    public static final Block f_50436_ = wallBanner("pink_wall_banner");
    public static final Block f_50437_ = wallBanner("gray_wall_banner");
    public static final Block f_50438_ = wallBanner("light_gray_wall_banner");
    public static final Block f_50439_ = wallBanner("cyan_wall_banner");
    public static final Block f_50388_ = wallBanner("purple_wall_banner");
    public static final Block f_50389_ = wallBanner("blue_wall_banner");
    public static final Block f_50390_ = wallBanner("brown_wall_banner");
    public static final Block f_50391_ = wallBanner("green_wall_banner");
    public static final Block f_50392_ = wallBanner("red_wall_banner");
    public static final Block f_50393_ = wallBanner("black_wall_banner");

    public static final Block f_50256_ = register("cauldron", new Block(of().m_60955_().partial()));
    public static final Block f_152476_ = register("water_cauldron", new LayeredCauldronBlock(of().m_60955_().partial()));
    /**
     * Fire has only one state property here; Minecraft's fire also has a flag for each side and
     * the top.
     */
    public static final Block f_50083_ = register("fire", withState(of().m_60910_().replaceable(), BlockStateProperties.f_61410_));
    public static final Block f_50093_ = register("farmland", new FarmBlock(of().partial()));
    public static final Block f_50092_ = register("wheat", withState(of().m_60910_().tags(CROPS), BlockStateProperties.f_61409_));
    public static final Block f_50143_ = register("carved_pumpkin", new CarvedPumpkinBlock(of()));
    public static final Block f_50144_ = register("jack_o_lantern", new CarvedPumpkinBlock(of()));
    /**
     * Gets no crops tag here, though the vanilla crops tag lists pumpkin_stem.
     */
    public static final Block f_50189_ = register("pumpkin_stem", withState(of().m_60910_(), BlockStateProperties.f_61409_));
    public static final Block f_50191_ = register("vine", new VineBlock(of().m_60910_().replaceable()));
    public static final Block f_50180_ = register("brown_mushroom_block", new HugeMushroomBlock(of()));
    public static final Block f_50181_ = register("red_mushroom_block", new HugeMushroomBlock(of()));
    public static final Block f_50182_ = register("mushroom_stem", new HugeMushroomBlock(of()));
    public static final Block f_50274_ = register("cobblestone_wall", new WallBlock(of().partial()));
    public static final Block f_50275_ = register("mossy_cobblestone_wall", new WallBlock(of().partial()));
    public static final Block f_50164_ = register("lever", new LeverBlock(of().m_60910_()));
    public static final Block f_50124_ = button("stone_button");
    public static final Block f_50251_ = button("oak_button");
    public static final Block f_50266_ = register("tripwire_hook", new TripWireHookBlock(of().m_60910_()));
    public static final Block f_50267_ = register("tripwire", new TripWireBlock(of().m_60910_()));
    public static final Block f_50332_ = register("hopper", new HopperBlock(of().partial()));
    public static final Block f_50039_ = register("piston", new PistonBaseBlock(of()));
    public static final Block f_50032_ = register("sticky_piston", new PistonBaseBlock(of()));
    public static final Block f_50040_ = register("piston_head", new PistonHeadBlock(of().partial()));
    public static final Block f_50142_ = register("nether_portal", new NetherPortalBlock(of().m_60910_()));
    public static final Block f_50130_ = register("sugar_cane", withState(of().m_60910_(), BlockStateProperties.f_61410_));
    public static final Block f_50154_ = door("oak_door");
    public static final Block f_50166_ = door("iron_door");
    public static final Block f_50484_ = door("spruce_door");
    public static final Block f_50485_ = door("birch_door");
    public static final Block f_50486_ = door("jungle_door");
    public static final Block f_50487_ = door("acacia_door");
    public static final Block f_50488_ = door("dark_oak_door");
    public static final Block f_50028_ = register("red_bed", new BedBlock(of().partial()));
    public static final Block f_50081_ = register("torch", new Block(of().m_60910_()));
    public static final Block f_50082_ = register("wall_torch", withState(of().m_60910_(), BlockStateProperties.f_61374_));
    /**
     * Through powering, both torches give 15 toward every side while lit; Minecraft's torches give
     * no signal to the block they are attached to.
     */
    public static final Block f_50174_ = register("redstone_torch", powering(of().m_60910_(), BlockStateProperties.f_61443_, BlockStateProperties.f_61443_));
    public static final Block f_50123_ = register("redstone_wall_torch", powering(of().m_60910_(), BlockStateProperties.f_61443_, BlockStateProperties.f_61374_, BlockStateProperties.f_61443_));
    public static final Block f_50261_ = register("redstone_lamp", withState(of(), BlockStateProperties.f_61443_));
    public static final Block f_50329_ = register("daylight_detector", withState(of().partial(), BlockStateProperties.f_61441_));

    public static final Block f_50398_ = slab("oak_slab");
    public static final Block f_50399_ = slab("spruce_slab");
    public static final Block f_50400_ = slab("birch_slab");
    public static final Block f_50401_ = slab("jungle_slab");
    public static final Block f_50402_ = slab("acacia_slab");
    public static final Block f_50403_ = slab("dark_oak_slab");
    public static final Block f_50405_ = slab("smooth_stone_slab");
    public static final Block f_50406_ = slab("sandstone_slab");
    public static final Block f_50409_ = slab("cobblestone_slab");
    public static final Block f_50410_ = slab("brick_slab");
    public static final Block f_50411_ = slab("stone_brick_slab");
    public static final Block f_50412_ = slab("nether_brick_slab");
    public static final Block f_50413_ = slab("quartz_slab");
    public static final Block f_50086_ = stairs("oak_stairs");
    public static final Block f_50269_ = stairs("spruce_stairs");
    public static final Block f_50270_ = stairs("birch_stairs");
    public static final Block f_50271_ = stairs("jungle_stairs");
    public static final Block f_50372_ = stairs("acacia_stairs");
    public static final Block f_50373_ = stairs("dark_oak_stairs");
    public static final Block f_50157_ = stairs("cobblestone_stairs");
    public static final Block f_50194_ = stairs("stone_brick_stairs");
    public static final Block f_50263_ = stairs("sandstone_stairs");
    public static final Block f_50284_ = stairs("quartz_stairs");
    public static final Block f_50397_ = stairs("red_sandstone_stairs");
    public static final Block f_50199_ = stairs("nether_brick_stairs");

    public static final Block f_50112_ = plant("poppy", FLOWERS);
    public static final Block f_50113_ = plant("blue_orchid", FLOWERS);
    public static final Block f_50114_ = plant("allium", FLOWERS);
    public static final Block f_50115_ = plant("azure_bluet", FLOWERS);
    public static final Block f_50116_ = plant("red_tulip", FLOWERS);
    public static final Block f_50117_ = plant("orange_tulip", FLOWERS);
    public static final Block f_50118_ = plant("white_tulip", FLOWERS);
    public static final Block f_50119_ = plant("pink_tulip", FLOWERS);
    public static final Block f_50120_ = plant("oxeye_daisy", FLOWERS);
    public static final Block f_50034_ = grass("grass");
    public static final Block f_50035_ = grass("fern");
    public static final Block f_50036_ = grass("dead_bush");
    public static final Block f_50359_ = tallPlant("tall_grass", of().m_60910_().replaceable());
    public static final Block f_50360_ = tallPlant("large_fern", of().m_60910_().replaceable());
    public static final Block f_50355_ = tallPlant("sunflower", of().m_60910_().tags(FLOWERS));
    public static final Block f_50356_ = tallPlant("lilac", of().m_60910_().tags(FLOWERS));
    public static final Block f_50357_ = tallPlant("rose_bush", of().m_60910_().tags(FLOWERS));
    public static final Block f_50358_ = tallPlant("peony", of().m_60910_().tags(FLOWERS));

    static
    {
        // Blocks that callers reach only by id (legacy renames, numeric schematic ids, commands).
        for (String id : new String[] {"bedrock", "obsidian", "crafting_table", "glowstone", "bookshelf", "clay", "pumpkin",
                "coal_ore", "iron_ore", "gold_ore", "diamond_ore", "redstone_ore", "nether_quartz_ore",
                "coal_block", "iron_block", "gold_block", "diamond_block", "emerald_block", "lapis_block", "packed_ice", "powered_rail"})
            block(id);
        glass("glass");
        glass("ice");
        pane("glass_pane");
        pane("iron_bars");
        register("oak_fence", new CrossCollisionBlock(of().partial()));
        register("end_rod", withState(of().partial(), BlockStateProperties.f_61372_));
        // Only facing; Minecraft's ladder is also waterloggable.
        register("ladder", withState(of().m_60955_().partial(), BlockStateProperties.f_61374_));
        // No age property here, unlike Minecraft's cactus.
        register("cactus", new Block(of().partial()));
        register("lily_pad", new Block(of().partial()));
        plant("dandelion", FLOWERS);
        stairs("brick_stairs");
        stairs("stone_stairs");
        // Chests here have only facing; Minecraft's also have the single, left or right type and
        // waterlogged, so a double chest cannot be stated.
        register("chest", withEntity(of().partial(), BlockEntityType.f_58918_, BlockStateProperties.f_61374_));
        register("trapped_chest", withEntity(of().partial(), BlockEntityType.f_58919_, BlockStateProperties.f_61374_));
        register("dropper", withEntity(of(), BlockEntityType.f_58923_, DispenserBlock.f_52659_));
        register("spawner", withEntity(of().m_60955_(), BlockEntityType.f_58925_));
        register("oak_wall_sign", withEntity(of().m_60910_(), BlockEntityType.f_58924_, BlockStateProperties.f_61374_));
        register("redstone_block", powering(of(), null));
        register("oak_pressure_plate", powering(of().m_60910_(), BlockStateProperties.f_61448_, BlockStateProperties.f_61448_));
        // Only white has a field here; Minecraft has one per colour, while these are reached only
        // through BannerBlock.m_49014_ or the registry.
        for (DyeColor color : DyeColor.values())
        {
            if (color != DyeColor.WHITE)
                register(color.m_41065_() + "_banner", new BannerBlock(color, of().m_60910_()));
        }
    }

    private static Block register(String id, Block block)
    {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", id), block);
        return block;
    }

    private static Properties of()
    {
        return Properties.m_284310_();
    }

    private static Block block(String id, String... tags)
    {
        return register(id, new Block(of().tags(tags)));
    }

    private static Block plant(String id, String... tags)
    {
        return register(id, new Block(of().m_60910_().tags(tags)));
    }

    private static Block grass(String id)
    {
        return register(id, new Block(of().m_60910_().replaceable()));
    }

    /**
     * A two-block plant; its default state is the lower half.
     */
    private static Block tallPlant(String id, Properties properties)
    {
        Block block = withState(properties, BlockStateProperties.f_61401_);
        block.m_49959_(block.m_49966_().m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
        return register(id, block);
    }

    private static Block leaves(String id)
    {
        return register(id, new LeavesBlock(of().m_60955_().tags(LEAVES)));
    }

    private static Block carpet(String id)
    {
        return register(id, new Block(of().partial()));
    }

    private static Block glass(String id)
    {
        return register(id, new Block(of().m_60955_()));
    }

    private static Block pane(String id)
    {
        return register(id, new IronBarsBlock(of().m_60955_().partial()));
    }

    private static Block pot(String id)
    {
        return register(id, new Block(of().m_60955_().partial()));
    }

    private static Block wallBanner(String id)
    {
        return register(id, new WallBannerBlock(of().m_60910_()));
    }

    private static Block button(String id)
    {
        return register(id, powering(of().m_60910_(), BlockStateProperties.f_61448_,
                FaceAttachedHorizontalDirectionalBlock.f_53179_, BlockStateProperties.f_61374_, BlockStateProperties.f_61448_));
    }

    private static Block door(String id)
    {
        return register(id, new DoorBlock(of().m_60955_().partial()));
    }

    private static Block slab(String id)
    {
        return register(id, new SlabBlock(of().partial()));
    }

    private static Block stairs(String id)
    {
        return register(id, new StairBlock(of().partial()));
    }

    /**
     * A plain block with the given state properties.
     */
    private static Block withState(Properties properties, Property<?>... stateProperties)
    {
        return new Block(properties)
        {
            @Override
            protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
            {
                builder.m_61104_(stateProperties);
            }
        };
    }

    /**
     * A block giving full redstone power while on is true (always, when on is null).
     */
    private static Block powering(Properties properties, BooleanProperty on, Property<?>... stateProperties)
    {
        return new Block(properties)
        {
            @Override
            protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
            {
                builder.m_61104_(stateProperties);
            }

            @Override
            public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction)
            {
                // The direction is ignored, so the signal is the same toward every side, unlike
                // Minecraft's torches.
                return on == null || state.m_61143_(on) ? 15 : 0;
            }
        };
    }

    /**
     * A block whose block entity the given type makes.
     */
    private static Block withEntity(Properties properties, BlockEntityType<?> type, Property<?>... stateProperties)
    {
        return new BaseEntityBlock(properties)
        {
            @Override
            protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
            {
                builder.m_61104_(stateProperties);
            }

            @Override
            public BlockEntity m_142194_(BlockPos pos, BlockState state)
            {
                return type.m_155264_(pos, state);
            }
        };
    }
}
