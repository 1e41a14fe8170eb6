// Stand-in for the host, written from this project's callers.
package net.minecraft.util;

public interface StringRepresentable
{
    // getSerializedName
    String m_7912_();
}
