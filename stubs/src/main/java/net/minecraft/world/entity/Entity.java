// Stand-in for the host, written from this project's callers.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with its type, level, UUID, position and rotation. The stand-in models no behaviour;
 * the rest of its saved data is kept as loaded and written back on save.
 */
public class Entity
{
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean removed;
    private CompoundTag otherData = new CompoundTag();

    public Entity(EntityType<?> type, Level level)
    {
        this.type = type;
        this.level = level;
    }

    // level
    public Level m_9236_()
    {
        return level;
    }

    // getUUID
    public UUID m_20148_()
    {
        return uuid;
    }

    // setUUID
    public void m_20084_(UUID uuid)
    {
        this.uuid = uuid;
    }

    public double m_20185_()
    {
        return x;
    }

    public double m_20186_()
    {
        return y;
    }

    public double m_20189_()
    {
        return z;
    }

    // position
    public Vec3 m_20182_()
    {
        return new Vec3(x, y, z);
    }

    // blockPosition
    public BlockPos m_20183_()
    {
        return BlockPos.m_274446_(m_20182_());
    }

    // setPos
    public void m_6034_(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // getYRot
    public float m_146908_()
    {
        return yRot;
    }

    // getXRot
    public float m_146909_()
    {
        return xRot;
    }

    // setYRot
    public void m_146922_(float yRot)
    {
        this.yRot = yRot;
    }

    // setYHeadRot: only living entities turn their head
    public void m_5616_(float yHeadRot)
    {
    }

    // setYBodyRot: only living entities turn their body
    public void m_5618_(float yBodyRot)
    {
    }

    // mirror: the yaw after mirroring
    public float m_6961_(Mirror mirror)
    {
        float yaw = wrapDegrees(yRot);
        return switch (mirror)
        {
            case FRONT_BACK -> -yaw;
            case LEFT_RIGHT -> 180.0F - yaw;
            default -> yaw;
        };
    }

    // rotate: the yaw after rotating
    public float m_7890_(Rotation rotation)
    {
        float yaw = wrapDegrees(yRot);
        return switch (rotation)
        {
            case CLOCKWISE_90 -> yaw + 90.0F;
            case CLOCKWISE_180 -> yaw + 180.0F;
            case COUNTERCLOCKWISE_90 -> yaw + 270.0F;
            default -> yaw;
        };
    }

    // getLookAngle
    public Vec3 m_20154_()
    {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    // getDirection: the horizontal direction faced
    public Direction m_6350_()
    {
        return switch ((int) Math.floor(yRot / 90.0F + 0.5F) & 3)
        {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    // isShiftKeyDown
    public boolean m_6144_()
    {
        return shiftKeyDown;
    }

    // setShiftKeyDown
    public void m_20260_(boolean shiftKeyDown)
    {
        this.shiftKeyDown = shiftKeyDown;
    }

    // discard: the level drops it
    public void m_146870_()
    {
        removed = true;
    }

    // isRemoved
    public boolean m_213877_()
    {
        return removed;
    }

    // saveAsPassenger: writes the type id and the data; false for a removed entity or an
    // unregistered type
    public boolean m_20223_(CompoundTag tag)
    {
        ResourceLocation id = EntityType.m_20613_(type);
        if (removed || id == null)
            return false;
        tag.m_128359_("id", id.toString());
        m_20240_(tag);
        return true;
    }

    // saveWithoutId
    public CompoundTag m_20240_(CompoundTag tag)
    {
        tag.m_128391_(otherData);
        ListTag pos = new ListTag();
        pos.addAll(List.of(DoubleTag.m_128500_(x), DoubleTag.m_128500_(y), DoubleTag.m_128500_(z)));
        tag.m_128365_("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.addAll(List.of(FloatTag.m_128566_(yRot), FloatTag.m_128566_(xRot)));
        tag.m_128365_("Rotation", rotation);
        tag.m_128362_("UUID", uuid);
        return tag;
    }

    // load
    public void m_20258_(CompoundTag tag)
    {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        yRot = rotation.m_128775_(0);
        xRot = rotation.m_128775_(1);
        if (tag.m_128403_("UUID"))
            uuid = tag.m_128342_("UUID");
        otherData = tag.m_6426_();
        for (String key : List.of("id", "Pos", "Rotation", "UUID"))
            otherData.m_128473_(key);
    }

    private static float wrapDegrees(float degrees)
    {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F)
            wrapped -= 360.0F;
        if (wrapped < -180.0F)
            wrapped += 360.0F;
        return wrapped;
    }
}
