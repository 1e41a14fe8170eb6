/*
 * Declares the mod's deferred registries for blocks, block items and block entity types, along
 * with the registry handles that other classes use. Two ids, spawn_script and
 * weighted_command_block, both create LegacyScriptBlock, and the one block entity type
 * LEGACY_SCRIPT is bound to both. register must be called with the mod event bus before any entry
 * is created.
 */
package elvinor.reccomplex.block;

import elvinor.reccomplex.RecurrentComplex;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RCBlocks {

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, RecurrentComplex.MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, RecurrentComplex.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, RecurrentComplex.MOD_ID);

    public static final RegistryObject<Block> SPAWN_SCRIPT = BLOCKS.register("spawn_script", LegacyScriptBlock::new);
    public static final RegistryObject<Block> WEIGHTED_COMMAND_BLOCK = BLOCKS.register("weighted_command_block", LegacyScriptBlock::new);
    public static final RegistryObject<Block> GENERIC_SPACE = BLOCKS.register("generic_space", LegacyGenericSpaceBlock::new);
    public static final RegistryObject<Block> GENERIC_SOLID = BLOCKS.register("generic_solid", LegacyGenericSolidBlock::new);

    /**
     * The supplier runs only when the registry fires, after blocks exist, so calling get on the
     * two block handles inside it is in order.
     */
    public static final RegistryObject<BlockEntityType<LegacyScriptBlockEntity>> LEGACY_SCRIPT =
            BLOCK_ENTITY_TYPES.register("spawn_script", () ->
                    BlockEntityType.Builder.m_155273_(
                            LegacyScriptBlockEntity::new,
                            SPAWN_SCRIPT.get(),
                            WEIGHTED_COMMAND_BLOCK.get()
                    ).m_58966_(null));

    private RCBlocks() {
    }

    static {
        // Runs at class initialization, which any use of this class, register included, triggers
        // first, so all four block items are in ITEMS before ITEMS is attached to the bus.
        ITEMS.register("spawn_script", () -> new BlockItem(SPAWN_SCRIPT.get(), new Item.Properties()));
        ITEMS.register("weighted_command_block", () -> new BlockItem(WEIGHTED_COMMAND_BLOCK.get(), new Item.Properties()));
        ITEMS.register("generic_space", () -> new BlockItem(GENERIC_SPACE.get(), new Item.Properties()));
        ITEMS.register("generic_solid", () -> new BlockItem(GENERIC_SOLID.get(), new Item.Properties()));
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
