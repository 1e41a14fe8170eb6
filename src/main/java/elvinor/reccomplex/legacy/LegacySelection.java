/*
 * Holds an axis-aligned box given by two corner positions in any order. The size and edit methods
 * normalize them through lower and upper first, and every edit returns a new selection instead of
 * changing this one.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record LegacySelection(BlockPos first, BlockPos second)
{
    public LegacySelection
    {
        if (first == null || second == null)
            throw new IllegalArgumentException("Selection points must not be null");
    }

    public BlockPos lower()
    {
        // Takes the per-axis minimum, so corners (5,1,0) and (2,3,4) give (2,1,0).
        return new BlockPos(Math.min(first.m_123341_(), second.m_123341_()),
                Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_()));
    }

    public BlockPos upper()
    {
        return new BlockPos(Math.max(first.m_123341_(), second.m_123341_()),
                Math.max(first.m_123342_(), second.m_123342_()),
                Math.max(first.m_123343_(), second.m_123343_()));
    }

    public int width()
    {
        // Sizes are inclusive of both ends: x from 2 to 5 is 4 blocks wide.
        return upper().m_123341_() - lower().m_123341_() + 1;
    }

    public int height()
    {
        return upper().m_123342_() - lower().m_123342_() + 1;
    }

    public int length()
    {
        return upper().m_123343_() - lower().m_123343_() + 1;
    }

    public long volume()
    {
        // Multiplies in long to avoid int overflow. A 2000 x 2000 x 2000 box is 8,000,000,000
        // blocks, which exceeds the int range.
        return (long) width() * height() * length();
    }

    public boolean withinVolumeLimit(long maxVolume)
    {
        return volume() <= maxVolume;
    }

    public LegacySelection expanded(int x, int y, int z)
    {
        // Grows both sides of each axis by the given amounts, so expanding a 3-wide box by x = 1
        // makes it 5 wide.
        return new LegacySelection(
                lower().m_7918_(-x, -y, -z),
                upper().m_7918_(x, y, z)
        );
    }

    public LegacySelection moved(int x, int y, int z)
    {
        // Moves both original corners by the same offset, keeping which corner is first.
        return new LegacySelection(first.m_7918_(x, y, z), second.m_7918_(x, y, z));
    }

    public LegacySelection shrunk(int x, int y, int z)
    {
        BlockPos lower = lower().m_7918_(x, y, z);
        BlockPos upper = upper().m_7918_(-x, -y, -z);
        // Shrinking a 3-wide box by 1 leaves 1 block; by 2 the lower bound passes the upper and it
        // throws.
        if (lower.m_123341_() > upper.m_123341_()
                || lower.m_123342_() > upper.m_123342_()
                || lower.m_123343_() > upper.m_123343_())
            throw new IllegalArgumentException("Shrink would invert or erase the selection");
        return new LegacySelection(lower, upper);
    }

    public LegacySelection resized(Direction face, int amount)
    {
        if (face == null)
            throw new IllegalArgumentException("Selection face must not be null");
        BlockPos lower = lower();
        BlockPos upper = upper();
        int minX = lower.m_123341_();
        int minY = lower.m_123342_();
        int minZ = lower.m_123343_();
        int maxX = upper.m_123341_();
        int maxY = upper.m_123342_();
        int maxZ = upper.m_123343_();
        switch (face)
        {
            // A positive amount pushes the chosen face outward and a negative one pulls it in. For
            // x from 0 to 4, WEST with -4 leaves width 1, while -5 makes minX exceed maxX and
            // throws.
            case WEST -> minX -= amount;
            case EAST -> maxX += amount;
            case DOWN -> minY -= amount;
            case UP -> maxY += amount;
            case NORTH -> minZ -= amount;
            case SOUTH -> maxZ += amount;
        }
        if (minX > maxX || minY > maxY || minZ > maxZ)
            throw new IllegalArgumentException("Resize would invert or erase the selection");
        return new LegacySelection(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    public String describe()
    {
        BlockPos lower = lower();
        BlockPos upper = upper();
        // Produces text like "lower -> upper (3x4x5, 60 blocks)" from the normalized corners.
        return lower.m_123344_() + " -> " + upper.m_123344_()
                + " (" + width() + "x" + height() + "x" + length() + ", " + volume() + " blocks)";
    }
}
