/*
 * Mod entry point holding the shared mod id, the chat and log prefix and the logger. Its
 * constructor runs ClientBootstrap.initialize only on the client distribution.
 */
package dev.cylavia.palladiumprofiler;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(PalladiumAnimationProfiler.MOD_ID)
public final class PalladiumAnimationProfiler {
    public static final String MOD_ID = "palladium_animation_optimizer";
    public static final String PREFIX = "[PalladiumProfiler]";
    public static final Logger LOGGER = LogUtils.getLogger();

    public PalladiumAnimationProfiler() {
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientBootstrap::initialize);
    }
}
