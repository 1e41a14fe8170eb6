// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.structure;

/**
 * A kind of structure (a village, a temple, ...); its id and tags are on its registry holder.
 */
public class Structure
{
}
