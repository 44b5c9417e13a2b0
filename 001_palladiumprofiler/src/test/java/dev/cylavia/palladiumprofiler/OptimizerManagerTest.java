/*
 * Exercises OptimizerManager through its static entry points. onAnimationRegistered announces each
 * animation with its metadata, shouldInvoke decides per call whether the callback runs for a
 * player, and writeReport and statusText summarise the result. Each test registers its own
 * animations and, where it needs one, a player backed by a client level whose tick moves time
 * forward.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;
import net.threetag.palladium.power.PowerUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with the rule file of src/test/resources: two valid rules for testpack:wave and five rejected ones. */
class OptimizerManagerTest {
    private final ClientLevel level = new ClientLevel();
    private final AbstractClientPlayer player = new AbstractClientPlayer(level);

    /**
     * Creates a new AnimationImpl on every call, so each registration is a distinct object. Only
     * the id, bytecode hash and source name vary; the other metadata is blank.
     */
    private static Object registered(String id, int hash, String source) {
        Object animation = new RegisterAnimationsEventJS.AnimationImpl(builder -> builder.set("head", 1.0F), null);
        OptimizerManager.onAnimationRegistered(animation, new CallbackMetadata(0, id, "", "", "", "", source, "", 1, "", "", "", hash, List.of()));
        return animation;
    }

    private boolean invokes(Object animation, AbstractClientPlayer target) {
        // The builder carries only the target player, so the power lookup is driven by that
        // argument alone.
        return OptimizerManager.shouldInvoke(animation, new RegisterAnimationsEventJS.AnimationBuilder(null, target, null));
    }

    @Test
    void rulesBindOnlyByIdHashAndSourceAndTheReportCountsThem(@TempDir Path directory) throws Exception {
        // The two testpack:wave registrations differ only in source, and testpack:other differs in
        // both id and hash. The report must count exactly one known id rejected for a mismatch.
        registered("testpack:wave", 12, "kubejs/client_scripts/b.js");
        registered("testpack:wave", 12, "kubejs/client_scripts/a.js");
        registered("testpack:other", 11, "kubejs/client_scripts/a.js");
        OptimizerManager.writeReport(directory, "test");
        String report = Files.readString(directory.resolve("latest-optimizer-report.txt"));
        assertTrue(report.contains("Bundled valid rules: 2\nInvalid bundled rules: 5\n"), report);
        assertTrue(report.contains("Known ids rejected by signature/source mismatch: 1\n"), report);
        // testpack:cape comes from the rule file, not from any registration here.
        assertTrue(report.contains("[testpack:cape]"), report);
    }

    @Test
    void aBoundCallbackIsSkippedWhileNoRulePowerIsActiveWithLookupsCachedPerTick() {
        Object animation = registered("testpack:wave", 11, "kubejs/client_scripts/a.js");
        // Hash 11 with source a.js is bound by a rule, and the player has no rule power active, so
        // the call is skipped.
        assertFalse(invokes(animation, player));
        // Toggling the power has no effect until level.tick, because power lookups are cached for
        // the current tick.
        PowerUtil.togglePower(player, new ResourceLocation("testpack", "cape"));
        assertFalse(invokes(animation, player));
        level.tick();
        assertTrue(invokes(animation, player));
        // An id with no rule always runs, and so does a call made with no player.
        assertTrue(invokes(registered("testpack:unknown", 11, "kubejs/client_scripts/a.js"), player));
        assertTrue(invokes(animation, null));
    }

    @Test
    void aDisabledOptimizerRunsEveryCallback() {
        Object animation = registered("testpack:wave", 11, "kubejs/client_scripts/a.js");
        // While the optimizer is disabled the bound callback runs. The finally block re-enables it
        // even if the assertion fails.
        OptimizerManager.setEnabled(false);
        try {
            assertTrue(invokes(animation, player));
        } finally {
            OptimizerManager.setEnabled(true);
        }
        // After re-enabling, a fresh player with no powers is skipped again.
        assertFalse(invokes(animation, new AbstractClientPlayer(new ClientLevel())));
    }

    @Test
    void aFailingPowerLookupQuarantinesTheRule() {
        Object animation = registered("testpack:wave", 11, "kubejs/client_scripts/a.js");
        // The level overrides m_46467_ to throw, which makes the power lookup fail.
        AbstractClientPlayer broken = new AbstractClientPlayer(new ClientLevel() {
            @Override
            public long m_46467_() {
                throw new IllegalStateException("no game time");
            }
        });
        // A failing lookup lets the call run. The rule is then quarantined, so even a healthy
        // fresh player runs, and statusText reports a nonzero quarantine count.
        assertTrue(invokes(animation, broken));
        assertTrue(invokes(animation, new AbstractClientPlayer(new ClientLevel())));
        assertTrue(OptimizerManager.statusText().matches(".*[1-9]\\d* rules quarantined"), OptimizerManager.statusText());
    }
}
