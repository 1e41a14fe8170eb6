// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A block fixed to a floor, wall or ceiling (levers, buttons); subclasses add the face and facing
 * to their states.
 */
public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock
{
    public static final EnumProperty<AttachFace> f_53179_ = EnumProperty.m_61587_("face", AttachFace.class);

    protected FaceAttachedHorizontalDirectionalBlock(Properties properties)
    {
        super(properties);
    }
}
