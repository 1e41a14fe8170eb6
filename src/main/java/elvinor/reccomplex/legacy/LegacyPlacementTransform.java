/*
 * Describes the eight ways a legacy structure can be placed: zero to three clockwise quarter
 * turns, each with or without an X mirror. It maps integer positions, fractional coordinates,
 * directions, block states and maze sides through them. Every mapping mirrors first, flipping X
 * within the width, and then rotates. from looks up a constant by normalized step count and mirror
 * flag, and inverse and candidates are built on it. outputWidth and outputLength give the
 * footprint once a quarter turn has swapped the axes.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public enum LegacyPlacementTransform
{
    NONE(0, false, Rotation.NONE),
    CLOCKWISE_90(1, false, Rotation.CLOCKWISE_90),
    CLOCKWISE_180(2, false, Rotation.CLOCKWISE_180),
    COUNTERCLOCKWISE_90(3, false, Rotation.COUNTERCLOCKWISE_90),
    /**
     * The mirrored constants reuse the unmirrored step counts and rotations, so each step count
     * appears once per mirror flag, eight pairs in all.
     */
    MIRROR_X(0, true, Rotation.NONE),
    MIRROR_X_CLOCKWISE_90(1, true, Rotation.CLOCKWISE_90),
    MIRROR_X_CLOCKWISE_180(2, true, Rotation.CLOCKWISE_180),
    MIRROR_X_COUNTERCLOCKWISE_90(3, true, Rotation.COUNTERCLOCKWISE_90);

    /**
     * Number of clockwise quarter turns, 0 to 3, kept in step with the Rotation of the same
     * constant.
     */
    private final int rotationSteps;
    private final boolean mirrorX;
    private final Rotation rotation;

    LegacyPlacementTransform(int rotationSteps, boolean mirrorX, Rotation rotation)
    {
        this.rotationSteps = rotationSteps;
        this.mirrorX = mirrorX;
        this.rotation = rotation;
    }

    public boolean isIdentity()
    {
        return this == NONE;
    }

    public Rotation rotation()
    {
        return rotation;
    }

    public int rotationSteps()
    {
        return rotationSteps;
    }

    public boolean mirrorX()
    {
        return mirrorX;
    }

    public String serializedName()
    {
        // The identity is the one case named without a rotation suffix. A mirror alone is
        // "mirror_rot0", and COUNTERCLOCKWISE_90 is "rot270".
        if (!mirrorX && rotationSteps == 0)
            return "none";

        String rotationName = switch (rotationSteps)
        {
            case 0 -> "rot0";
            case 1 -> "rot90";
            case 2 -> "rot180";
            case 3 -> "rot270";
            default -> "rot" + (rotationSteps * 90);
        };
        return mirrorX ? "mirror_" + rotationName : rotationName;
    }

    public LegacyPlacementTransform inverse()
    {
        // A mirror followed by r turns undoes itself, so mirrored constants are their own inverse.
        // Unmirrored ones negate the steps: CLOCKWISE_90 gives from(-1, false), which wraps to 3,
        // COUNTERCLOCKWISE_90.
        return from(mirrorX ? rotationSteps : -rotationSteps, mirrorX);
    }

    public int outputWidth(int width, int length)
    {
        // With width 5 and length 3, a 90 or 270 degree turn gives output width 3 and output
        // length 5; 0 and 180 keep 5 by 3.
        return swapsAxes() ? length : width;
    }

    public int outputLength(int width, int length)
    {
        return swapsAxes() ? width : length;
    }

    public boolean swapsAxes()
    {
        // Only odd quarter turns exchange the X and Z extents.
        return rotationSteps == 1 || rotationSteps == 3;
    }

    public BlockPos local(BlockPos local, int width, int length)
    {
        // Mirroring uses width - 1 - x because block indices run 0 to width - 1. For width 5 and
        // length 3 under CLOCKWISE_90, local (0, y, 0) goes to (3 - 1 - 0, y, 0) = (2, y, 0),
        // which lies within the 3 by 5 output footprint.
        int transformedX = mirrorX ? width - 1 - local.m_123341_() : local.m_123341_();
        return switch (rotationSteps)
        {
            case 0 -> new BlockPos(transformedX, local.m_123342_(), local.m_123343_());
            case 1 -> new BlockPos(length - 1 - local.m_123343_(), local.m_123342_(), transformedX);
            case 2 -> new BlockPos(width - 1 - transformedX, local.m_123342_(), length - 1 - local.m_123343_());
            case 3 -> new BlockPos(local.m_123343_(), local.m_123342_(), width - 1 - transformedX);
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    /**
     * Works on continuous coordinates, where a block covers [x, x + 1), so the far edge is width
     * rather than width - 1. Mirroring x = 0.5 in width 5 gives 4.5, the centre of block 4, which
     * agrees with the integer mirror 5 - 1 - 0 = 4.
     */
    public double transformedX(double localX, double localZ, int width, int length)
    {
        double transformedX = mirrorX ? width - localX : localX;
        return switch (rotationSteps)
        {
            case 0 -> transformedX;
            case 1 -> length - localZ;
            case 2 -> width - transformedX;
            case 3 -> localZ;
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    public double transformedZ(double localX, double localZ, int width, int length)
    {
        // Same mirror-then-rotate order as transformedX. The pair together gives the rotated
        // point, so both must use identical cases.
        double transformedX = mirrorX ? width - localX : localX;
        return switch (rotationSteps)
        {
            case 0 -> localZ;
            case 1 -> transformedX;
            case 2 -> length - localZ;
            case 3 -> width - transformedX;
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    /**
     * Only X-axis directions are changed before rotating, matching the EAST/WEST swap that side
     * performs. Other axes go straight to the rotation.
     */
    public Direction direction(Direction direction)
    {
        if (mirrorX && direction.m_122434_() == Direction.Axis.X)
            direction = direction.m_122424_();

        return rotation.m_55954_(direction);
    }

    public BlockState blockState(BlockState state)
    {
        // The mirror is applied before the rotation, in the same order as positions, so a block's
        // facing stays consistent with where it lands.
        if (mirrorX)
            state = state.m_60715_(Mirror.FRONT_BACK);
        return state.m_60717_(rotation);
    }

    public LegacyGeneratorStructureIndex.MazeSide side(LegacyGeneratorStructureIndex.MazeSide side)
    {
        // An X mirror swaps only east and west; north and south are left unchanged.
        if (mirrorX)
        {
            side = switch (side)
            {
                case EAST -> LegacyGeneratorStructureIndex.MazeSide.WEST;
                case WEST -> LegacyGeneratorStructureIndex.MazeSide.EAST;
                case SOUTH -> LegacyGeneratorStructureIndex.MazeSide.SOUTH;
                case NORTH -> LegacyGeneratorStructureIndex.MazeSide.NORTH;
            };
        }

        // The tables turn sides clockwise per step. MIRROR_X_CLOCKWISE_90 takes EAST to WEST
        // through the mirror, then to NORTH through the turn.
        return switch (rotationSteps)
        {
            case 0 -> side;
            case 1 -> switch (side)
            {
                case EAST -> LegacyGeneratorStructureIndex.MazeSide.SOUTH;
                case WEST -> LegacyGeneratorStructureIndex.MazeSide.NORTH;
                case SOUTH -> LegacyGeneratorStructureIndex.MazeSide.WEST;
                case NORTH -> LegacyGeneratorStructureIndex.MazeSide.EAST;
            };
            case 2 -> side.opposite();
            case 3 -> switch (side)
            {
                case EAST -> LegacyGeneratorStructureIndex.MazeSide.NORTH;
                case WEST -> LegacyGeneratorStructureIndex.MazeSide.SOUTH;
                case SOUTH -> LegacyGeneratorStructureIndex.MazeSide.EAST;
                case NORTH -> LegacyGeneratorStructureIndex.MazeSide.WEST;
            };
            default -> throw new IllegalStateException("Unexpected transform rotation " + rotationSteps);
        };
    }

    public LegacyGeneratorStructureIndex.MazeSide inverseSide(LegacyGeneratorStructureIndex.MazeSide side)
    {
        // Maps a side of the placed result back to the unrotated structure. For mirrored constants
        // this returns the same as side, since they are self-inverse.
        return inverse().side(side);
    }

    public static LegacyPlacementTransform from(int rotationSteps, boolean mirrorX)
    {
        // floorMod wraps any count into 0 to 3, so -1 becomes 3 and 5 becomes 1, before matching
        // against the constants.
        int normalized = Math.floorMod(rotationSteps, 4);
        for (LegacyPlacementTransform transform : values())
        {
            if (transform.rotationSteps == normalized && transform.mirrorX == mirrorX)
                return transform;
        }

        throw new IllegalArgumentException("No legacy placement transform for rotation " + rotationSteps + " mirrorX=" + mirrorX);
    }

    /**
     * Returns 1, 2, 4 or 8 constants. Unmirrored ones come before mirrored, with rotations
     * ascending. Rotatable only gives NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, and
     * mirrorable only gives NONE, MIRROR_X.
     */
    public static LegacyPlacementTransform[] candidates(boolean rotatable, boolean mirrorable)
    {
        if (!rotatable && !mirrorable)
            return new LegacyPlacementTransform[]{NONE};

        LegacyPlacementTransform[] transforms = new LegacyPlacementTransform[(rotatable ? 4 : 1) * (mirrorable ? 2 : 1)];
        int index = 0;
        for (boolean mirror : mirrorable ? new boolean[]{false, true} : new boolean[]{false})
        {
            for (int rotation = 0; rotation < (rotatable ? 4 : 1); ++rotation)
                transforms[index++] = from(rotation, mirror);
        }
        return transforms;
    }
}
