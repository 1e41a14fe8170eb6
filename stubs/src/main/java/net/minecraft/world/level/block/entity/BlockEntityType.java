// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Makes the block entities of one kind. The vanilla kinds register under their ids when this
 * class initialises (Blocks initialises it).
 */
public class BlockEntityType<T extends BlockEntity>
{
    /**
     * Minecraft has many more block entity kinds than the ten here. Minecraft also gives each
     * container kind its own class (FurnaceBlockEntity, ChestBlockEntity, TrappedChestBlockEntity,
     * DispenserBlockEntity, DropperBlockEntity, HopperBlockEntity). Here the furnace makes an
     * AbstractFurnaceBlockEntity, and the others share RandomizableContainerBlockEntity with 27, 9
     * or 5 slots.
     */
    public static final BlockEntityType<AbstractFurnaceBlockEntity> f_58917_ = register("furnace",
            (pos, state) -> new AbstractFurnaceBlockEntity(BlockEntityType.f_58917_, pos, state));
    public static final BlockEntityType<RandomizableContainerBlockEntity> f_58918_ = register("chest",
            (pos, state) -> new RandomizableContainerBlockEntity(BlockEntityType.f_58918_, pos, state, 27));
    public static final BlockEntityType<RandomizableContainerBlockEntity> f_58919_ = register("trapped_chest",
            (pos, state) -> new RandomizableContainerBlockEntity(BlockEntityType.f_58919_, pos, state, 27));
    public static final BlockEntityType<RandomizableContainerBlockEntity> f_58922_ = register("dispenser",
            (pos, state) -> new RandomizableContainerBlockEntity(BlockEntityType.f_58922_, pos, state, 9));
    public static final BlockEntityType<RandomizableContainerBlockEntity> f_58923_ = register("dropper",
            (pos, state) -> new RandomizableContainerBlockEntity(BlockEntityType.f_58923_, pos, state, 9));
    public static final BlockEntityType<SignBlockEntity> f_58924_ = register("sign", SignBlockEntity::new);
    public static final BlockEntityType<SpawnerBlockEntity> f_58925_ = register("mob_spawner", SpawnerBlockEntity::new);
    public static final BlockEntityType<SkullBlockEntity> f_58931_ = register("skull", SkullBlockEntity::new);
    public static final BlockEntityType<RandomizableContainerBlockEntity> f_58933_ = register("hopper",
            (pos, state) -> new RandomizableContainerBlockEntity(BlockEntityType.f_58933_, pos, state, 5));
    public static final BlockEntityType<BannerBlockEntity> f_58935_ = register("banner", BannerBlockEntity::new);

    private final BlockEntitySupplier<? extends T> factory;

    private BlockEntityType(BlockEntitySupplier<? extends T> factory)
    {
        this.factory = factory;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<? extends T> factory)
    {
        BlockEntityType<T> type = new BlockEntityType<>(factory);
        ForgeRegistries.BLOCK_ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    public T m_155264_(BlockPos pos, BlockState state)
    {
        return factory.m_155267_(pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity>
    {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity>
    {
        private final BlockEntitySupplier<? extends T> factory;

        private Builder(BlockEntitySupplier<? extends T> factory)
        {
            this.factory = factory;
        }

        /**
         * The valid blocks are not kept: the stand-in's blocks make their own block entities.
         */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks)
        {
            return new Builder<>(factory);
        }

        /**
         * The argument is the data fixer type, which the stand-in has no use for.
         */
        public BlockEntityType<T> m_58966_(Object dataType)
        {
            return new BlockEntityType<>(factory);
        }
    }
}
