// Stand-in for the host, written from this project's callers.
package net.minecraft.world.entity.ai.attributes;

/** The entry type of ForgeRegistries.ATTRIBUTES; nothing reads its members. */
public class Attribute
{
}
