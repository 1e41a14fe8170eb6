// Stand-in for the host, written from this project's callers.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3
{
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z)
    {
        f_82479_ = x;
        f_82480_ = y;
        f_82481_ = z;
    }

    // atCenterOf
    public static Vec3 m_82512_(Vec3i pos)
    {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    public Vec3 m_82549_(Vec3 other)
    {
        return new Vec3(f_82479_ + other.f_82479_, f_82480_ + other.f_82480_, f_82481_ + other.f_82481_);
    }

    public Vec3 m_82490_(double factor)
    {
        return new Vec3(f_82479_ * factor, f_82480_ * factor, f_82481_ * factor);
    }

    // lengthSqr
    public double m_82556_()
    {
        return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_;
    }

    /**
     * Scales each part by the reciprocal of the length where Minecraft divides each part by the
     * length, so the last bit of a result can differ.
     */
    public Vec3 m_82541_()
    {
        double length = Math.sqrt(m_82556_());
        return length < 1.0E-4D ? f_82478_ : m_82490_(1.0D / length);
    }

    @Override
    public String toString()
    {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
