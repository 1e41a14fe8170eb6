/*
 * Checks that the floating selector's range is clamped to 0..40 both when it is adjusted and when
 * it is read back from the stack. An unreadable stored value reads as 2, and setting a range on
 * the empty stack leaves that stack without a tag.
 */
package elvinor.reccomplex.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The floating selector's range (J23) stays within 0..40 however it is scrolled or stored. */
class FloatingSelectorRangeTest
{
    @Test
    void rangeIsClampedOnScrollAndOnReadAndResetWhenUnreadable()
    {
        ItemStack stack = new ItemStack(Items.f_42383_);
        // Each adjustment is clamped, so -10 ends at 0, and +100 from there ends at 40, the value
        // then held under TAG.
        assertEquals(0.0F, FloatingBlockSelectorItem.adjustSelectionRange(stack, -10));
        assertEquals(40.0F, FloatingBlockSelectorItem.adjustSelectionRange(stack, 100));
        assertEquals(40.0F, stack.m_41783_().m_128457_(FloatingSelectorRange.TAG));

        stack.m_41783_().m_128350_(FloatingSelectorRange.TAG, -3.0F);
        assertEquals(0.0F, FloatingBlockSelectorItem.getSelectionRange(stack));
        // NaN and infinity are not clamped to an end but replaced by 2.
        for (float unreadable : new float[] {Float.NaN, Float.POSITIVE_INFINITY})
        {
            stack.m_41783_().m_128350_(FloatingSelectorRange.TAG, unreadable);
            assertEquals(2.0F, FloatingBlockSelectorItem.getSelectionRange(stack));
        }

        FloatingBlockSelectorItem.setSelectionRange(ItemStack.f_41583_, 5.0F);
        assertFalse(ItemStack.f_41583_.m_41782_());
    }
}
