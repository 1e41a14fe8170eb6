/*
 * Declares the mod's single worldgen feature, a canary structure feature with no configuration, in
 * a deferred register under the reccomplex namespace.
 */
package elvinor.reccomplex.worldgen;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RCWorldgenRegistry {
    public static final String LEGACY_CANARY_STRUCTURE_ID = "legacy_canary_structure";
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES, "reccomplex");
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> LEGACY_CANARY_STRUCTURE = FEATURES.register(
            LEGACY_CANARY_STRUCTURE_ID,
            () -> new LegacyCanaryStructureFeature(NoneFeatureConfiguration.f_67815_));

    private RCWorldgenRegistry() {
    }

    /**
     * Must be given the mod event bus during setup; until the register is attached, the
     * RegistryObject above has no feature to resolve.
     */
    public static void register(IEventBus modEventBus) {
        FEATURES.register(modEventBus);
    }
}
