// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

/**
 * Properties shared by several blocks.
 */
public class BlockStateProperties
{
    public static final DirectionProperty f_61372_ = DirectionProperty.create("facing", direction -> true);
    /**
     * Values come in Direction's own order (north, south, west, east), while vanilla lists the
     * horizontal facings as north, east, south, west.
     */
    public static final DirectionProperty f_61374_ = DirectionProperty.create("facing", direction -> direction.m_122434_().m_122479_());
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    public static final IntegerProperty f_61390_ = IntegerProperty.m_61631_("rotation", 0, 15);
    public static final IntegerProperty f_61409_ = IntegerProperty.m_61631_("age", 0, 7);
    public static final IntegerProperty f_61410_ = IntegerProperty.m_61631_("age", 0, 15);
    public static final BooleanProperty f_61441_ = BooleanProperty.m_61465_("inverted");
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
}
