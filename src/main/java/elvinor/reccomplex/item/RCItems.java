/*
 * Registers the three authoring items under the "reccomplex" namespace and lists them in one
 * creative tab. register must be called with the mod event bus: it attaches the DeferredRegister,
 * which is what makes the RegistryObject fields resolvable, and adds the tab listener.
 */
package elvinor.reccomplex.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RCItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "reccomplex");

    public static final RegistryObject<Item> BLOCK_SELECTOR = ITEMS.register(RCAuthoringItemIds.BLOCK_SELECTOR, BlockSelectorItem::new);
    public static final RegistryObject<Item> BLOCK_SELECTOR_FLOATING = ITEMS.register(RCAuthoringItemIds.BLOCK_SELECTOR_FLOATING, FloatingBlockSelectorItem::new);
    public static final RegistryObject<Item> INSPECTOR = ITEMS.register(RCAuthoringItemIds.INSPECTOR, InspectorItem::new);

    private RCItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(RCItems::addCreativeTabContents);
    }

    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Only the f_256869_ tab receives the items, in the order block selector, floating
        // selector, inspector.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(BLOCK_SELECTOR);
            event.accept(BLOCK_SELECTOR_FLOATING);
            event.accept(INSPECTOR);
        }
    }
}
