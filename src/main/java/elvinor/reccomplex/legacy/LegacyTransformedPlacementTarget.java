/*
 * Wraps another placement target so a placer can work in untransformed coordinates. Each position
 * becomes an offset from origin, is transformed within the width × length footprint, and is added
 * back to origin before the call is delegated. Outgoing states are transformed forward and states
 * read back go through the inverse, so the caller sees its own frame. Entities have their yaw and
 * position transformed, and calls without a position pass straight through.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyTransformedPlacementTarget implements LegacyPlacementTarget {
    private final LegacyPlacementTarget delegate;
    private final BlockPos origin;
    private final int width;
    private final int length;
    private final LegacyPlacementTransform transform;

    public LegacyTransformedPlacementTarget(LegacyPlacementTarget delegate, BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        this.delegate = delegate;
        this.origin = origin;
        this.width = width;
        this.length = length;
        this.transform = transform;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // The inverse lets the placer compare read states against what it wrote in its own frame.
        return transform.inverse().blockState(delegate.getBlockState(map(pos)));
    }

    @Override
    public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction direction) {
        // The face direction names a side in the caller's frame, so it is transformed along with
        // the state and the position.
        return delegate.isFaceSturdy(transform.blockState(state), map(pos), transform.direction(direction));
    }

    @Override
    public boolean canSurvive(BlockState state, BlockPos pos) {
        return delegate.canSurvive(transform.blockState(state), map(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        return delegate.setBlock(map(pos), transform.blockState(state));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Only the position is mapped; the block entity is returned as it is.
        return delegate.getBlockEntity(map(pos));
    }

    @Override
    public void discardBlockEntity(BlockPos pos) {
        delegate.discardBlockEntity(map(pos));
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // The offsets are taken from the entity's position before anything changes. The vertical
        // offset is kept as is because the transform works only on horizontal coordinates.
        double localX = entity.m_20185_() - origin.m_123341_();
        double localY = entity.m_20186_() - origin.m_123342_();
        double localZ = entity.m_20189_() - origin.m_123343_();
        // Yaw is mirrored before it is rotated; the two steps do not commute in general.
        if (transform.mirrorX()) {
            float yaw = entity.m_6961_(Mirror.FRONT_BACK);
            entity.m_146922_(yaw);
            entity.m_5616_(yaw);
        }
        if (transform.rotation() != Rotation.NONE) {
            float yaw = entity.m_7890_(transform.rotation());
            entity.m_146922_(yaw);
            entity.m_5616_(yaw);
        }
        // Uses the same footprint as map, but with the entity's fractional offsets.
        entity.m_6034_(
                origin.m_123341_() + transform.transformedX(localX, localZ, width, length),
                origin.m_123342_() + localY,
                origin.m_123343_() + transform.transformedZ(localX, localZ, width, length)
        );
        entity.m_5618_(entity.m_146908_());
        return delegate.addFreshEntity(entity);
    }

    @Override
    public ServerLevel level() {
        return delegate.level();
    }

    @Override
    public ResourceKey<Level> dimension() {
        return delegate.dimension();
    }

    @Override
    public int getSeaLevel() {
        return delegate.getSeaLevel();
    }

    @Override
    public RandomSource random() {
        return delegate.random();
    }

    @Override
    public void markBlockUpdated(BlockPos pos) {
        delegate.markBlockUpdated(map(pos));
    }

    @Override
    public boolean allowsWrite(BlockPos pos) {
        // Write permission is checked at the mapped position, where the block actually lands.
        return delegate.allowsWrite(map(pos));
    }

    @Override
    public BlockPos worldPosition(BlockPos pos) {
        return delegate.worldPosition(map(pos));
    }

    private BlockPos map(BlockPos pos) {
        // Example: origin (100, 64, 200) and pos (102, 65, 203) give the local offset (2, 1, 3);
        // its transformed value is added back to origin.
        BlockPos local = pos.m_121996_(origin);
        return origin.m_121955_(transform.local(local, width, length));
    }
}
