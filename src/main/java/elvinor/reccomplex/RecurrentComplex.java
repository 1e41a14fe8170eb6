/*
 * Mod entry point that the Forge loader constructs through the @Mod id: the constructor logs a
 * start line, enrolls the block, item and worldgen registries on the mod event bus, sets up
 * networking, registers the COMMON config spec, and subscribes the command and world-event
 * handlers. Beyond these constants, which give the shared name, id and logger, the class keeps no
 * state.
 */
package elvinor.reccomplex;

import com.mojang.logging.LogUtils;

import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.commands.RecurrentComplexCommands;
import elvinor.reccomplex.item.RCItems;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacySaplingEventHandler;
import elvinor.reccomplex.worldgen.RCWorldgenRegistry;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(RecurrentComplex.MOD_ID)
public final class RecurrentComplex {

    public static final String NAME = "Recurrent Complex Volts";
    public static final String MOD_ID = "reccomplex";
    public static final String VERSION = "0.1.0.0";
    /**
     * Shared logger that other classes, such as the script block entity, use for conversion
     * reports.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public RecurrentComplex() {
        LOGGER.info("{} {} initializing for Forge 1.20.1", NAME, VERSION);
        RCBlocks.register(FMLJavaModLoadingContext.get().getModEventBus());
        RCItems.register(FMLJavaModLoadingContext.get().getModEventBus());
        RCWorldgenRegistry.register(FMLJavaModLoadingContext.get().getModEventBus());
        RCNetwork.register();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, RCConfig.SPEC);
        // These handlers go on MinecraftForge.EVENT_BUS, not on the mod bus used above for
        // registries; each is bound to the event type of its method's parameter.
        MinecraftForge.EVENT_BUS.addListener(RecurrentComplexCommands::register);
        MinecraftForge.EVENT_BUS.addListener(LegacyDeferredWorldgenPlacements::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(LegacyDeferredWorldgenPlacements::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(LegacyDeferredWorldgenPlacements::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(LegacySaplingEventHandler::onSaplingGrow);
    }
}
