/*
 * Lets a legacy structure generator take over sapling growth on server levels when config enables
 * it, gated by a configured chance. When the generator produces something, the handler denies the
 * event so the normal tree does not grow.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.SaplingGrowTreeEvent;
import net.minecraftforge.eventbus.api.Event;

public final class LegacySaplingEventHandler
{
    private LegacySaplingEventHandler()
    {
    }

    public static void onSaplingGrow(SaplingGrowTreeEvent event)
    {
        if (!RCConfig.legacySaplingsEnabled())
        {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level))
        {
            return;
        }
        if (event.getResult() == Event.Result.DENY)
        {
            return;
        }
        if (RCConfig.legacySaplingTriggerChance() <= 0.0D)
        {
            return;
        }
        // With a chance of 0.25, a draw of 0.3 returns and a draw of 0.1 proceeds; a chance of 1
        // or more skips the draw.
        if (RCConfig.legacySaplingTriggerChance() < 1.0D && event.getRandomSource().m_188500_() >= RCConfig.legacySaplingTriggerChance())
        {
            return;
        }
        boolean generated = LegacySaplingGenerator.maybeGrow(level, event.getPos(), event.getRandomSource());
        if (generated)
        {
            event.setResult(Event.Result.DENY);
        }
    }
}
