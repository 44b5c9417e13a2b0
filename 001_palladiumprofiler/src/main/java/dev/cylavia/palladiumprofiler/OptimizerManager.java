/*
 * Decides, per animation callback call, whether the callback may be skipped. Rules are read once
 * from a bundled JSON resource into lists keyed by animation id. When an animation registers, it
 * is bound by object identity to the first rule whose bytecode hash and source name both match its
 * metadata. shouldInvoke returns false only when the optimizer is enabled, the animation has a
 * non-quarantined bound rule, the entity and its m_9236_ are non-null, and none of the rule's
 * power ids is active. Every other path returns true. Session counters in TOTALS and per-rule
 * counters feed statusText and the text and JSON reports.
 */
package dev.cylavia.palladiumprofiler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;
import net.threetag.palladium.power.PowerUtil;

public final class OptimizerManager {
    private static final String RULE_RESOURCE = "/palladium-optimizer-rules.json";
    private static final Gson GSON = new Gson();
    /**
     * Several rules may share an animation id. This map is filled only by initialize and cleared
     * only when loading fails.
     */
    private static final Map<String, List<Rule>> RULES_BY_ANIMATION = new HashMap<>();
    /**
     * Keyed by identity, so two distinct but equal animation objects are bound separately. Cleared
     * on registry reload.
     */
    private static final Map<Object, BoundRule> BOUND_RULES = new IdentityHashMap<>();
    /**
     * Per-entity power results, keyed by identity. Cleared on world change, enable change and
     * registry reload.
     */
    private static final Map<LivingEntity, PlayerPowerCache> POWER_CACHES = new IdentityHashMap<>();
    private static final Stats TOTALS = new Stats();

    private static boolean initialized;
    /**
     * Null defers to ClientConfig.OPTIMIZER_ENABLED. Once setEnabled runs, the override wins and
     * no shown code clears it.
     */
    private static Boolean runtimeEnabledOverride;
    private static Object currentLevel;
    private static int validRuleCount;
    private static int invalidRuleCount;
    /**
     * Counts registrations whose id had candidate rules but where no rule matched.
     */
    private static int signatureMismatchCount;

    private OptimizerManager() {
    }

    public static void initialize() {
        // The flag is set before loading, so a failed or missing load is never retried. Later
        // calls from other entry points return at once.
        if (initialized) return;
        initialized = true;
        try (InputStream stream = OptimizerManager.class.getResourceAsStream(RULE_RESOURCE)) {
            if (stream == null) {
                // The rule map stays empty, so no animation can bind.
                PalladiumAnimationProfiler.LOGGER.error("{} Optimizer rule resource is missing; all callbacks will run normally", PalladiumAnimationProfiler.PREFIX);
                return;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                RuleFile file = GSON.fromJson(reader, RuleFile.class);
                // Only schemaVersion exactly 1 is accepted. The throw routes the problem into the
                // shared catch below.
                if (file == null || file.schemaVersion != 1 || file.rules == null) {
                    throw new JsonSyntaxException("unsupported or missing optimizer rule schema");
                }
                for (RuleJson json : file.rules) {
                    Rule rule = Rule.parse(json);
                    if (rule == null) {
                        // A malformed rule is counted and skipped; it does not abort the whole
                        // file.
                        invalidRuleCount++;
                    } else {
                        RULES_BY_ANIMATION.computeIfAbsent(rule.animationId, ignored -> new ArrayList<>()).add(rule);
                        validRuleCount++;
                    }
                }
            }
            PalladiumAnimationProfiler.LOGGER.info("{} Loaded {} exact-signature optimizer rules ({} rejected)", PalladiumAnimationProfiler.PREFIX, validRuleCount, invalidRuleCount);
        } catch (IOException | RuntimeException exception) {
            // Drops any rules added before the failure so that none can bind. invalidRuleCount
            // keeps whatever it had reached.
            RULES_BY_ANIMATION.clear();
            validRuleCount = 0;
            PalladiumAnimationProfiler.LOGGER.error("{} Could not load optimizer rules; failing open with optimization disabled", PalladiumAnimationProfiler.PREFIX, exception);
        }
    }

    public static void onRegistryReload() {
        initialize();
        // Bindings are dropped, so animations must pass through onAnimationRegistered again before
        // they can be skipped. resetSession leaves boundRegistrations untouched.
        BOUND_RULES.clear();
        POWER_CACHES.clear();
        signatureMismatchCount = 0;
        TOTALS.resetSession();
    }

    public static void onAnimationRegistered(Object animation, CallbackMetadata metadata) {
        initialize();
        List<Rule> candidates = RULES_BY_ANIMATION.get(metadata.animationId());
        // Ids with no rules return here, so they never count as signature mismatches.
        if (candidates == null) return;
        for (Rule rule : candidates) {
            // The first matching rule in file order wins, and sourceLine is not compared. Binding
            // the same animation object again replaces its BoundRule and its counters, and
            // boundRegistrations grows again.
            if (rule.bytecodeHash == metadata.bytecodeHash() && rule.sourceName.equals(metadata.sourceName())) {
                BOUND_RULES.put(animation, new BoundRule(rule));
                TOTALS.boundRegistrations++;
                return;
            }
        }
        // Known animation id, but no rule matched both its bytecode hash and source name.
        signatureMismatchCount++;
    }

    /**
     * The checks run in a fixed order: the enabled state, then the binding, then the entity, then
     * the powers. Example: a rule with powers [a, b] where only b is active misses a, hits b and
     * returns true. With neither active it returns false and adds the rule's baseline, for example
     * 1500.0 ns, to estimatedAvoidedNanos.
     */
    public static boolean shouldInvoke(Object animation, RegisterAnimationsEventJS.AnimationBuilder builder) {
        if (!isEnabled()) {
            TOTALS.disabledPassThrough++;
            return true;
        }
        BoundRule bound = BOUND_RULES.get(animation);
        if (bound == null || bound.quarantined) {
            TOTALS.unmatchedPassThrough++;
            return true;
        }
        LivingEntity player = builder.getPlayer();
        // hasPowerCached reads m_9236_().m_46467_(), so these cases pass through without
        // quarantining the rule.
        if (player == null || player.m_9236_() == null) {
            bound.failOpenInvocations++;
            TOTALS.failOpenInvocations++;
            return true;
        }
        try {
            for (ResourceLocation powerId : bound.rule.powerIds) {
                if (hasPowerCached(player, powerId)) {
                    bound.activePassThrough++;
                    TOTALS.activePassThrough++;
                    return true;
                }
            }
            bound.skippedInvocations++;
            TOTALS.skippedInvocations++;
            TOTALS.estimatedAvoidedNanos += bound.rule.baselineAverageNanos;
            return false;
        } catch (RuntimeException | LinkageError exception) {
            bound.quarantined = true;
            bound.failOpenInvocations++;
            TOTALS.failOpenInvocations++;
            TOTALS.quarantinedRules++;
            PalladiumAnimationProfiler.LOGGER.warn("{} Quarantined optimizer rule {} after a power lookup failed; callback will run normally", PalladiumAnimationProfiler.PREFIX, bound.rule.animationId, exception);
            return true;
        }
    }

    private static boolean hasPowerCached(LivingEntity player, ResourceLocation powerId) {
        // The cache entry for an entity persists until POWER_CACHES is cleared.
        PlayerPowerCache cache = POWER_CACHES.computeIfAbsent(player, ignored -> new PlayerPowerCache());
        long tick = player.m_9236_().m_46467_();
        // Results are valid only for one m_46467_ value. Example: at tick 100, the first lookup of
        // id X calls PowerUtil.hasPower and stores the result, and a second lookup at 100 is a
        // hit. At tick 101 the map is emptied and X is looked up again.
        if (cache.tick != tick) {
            cache.tick = tick;
            cache.values.clear();
        }
        Boolean cached = cache.values.get(powerId);
        if (cached != null) {
            TOTALS.powerCacheHits++;
            return cached;
        }
        boolean active = PowerUtil.hasPower(player, powerId);
        cache.values.put(powerId, active);
        TOTALS.nativePowerLookups++;
        return active;
    }

    public static void onWorldChanged(Object level) {
        // Compared by identity. The first non-null level writes no report, because currentLevel
        // was null.
        if (currentLevel == level) return;
        // The report for the previous level is written before the switch, while its counters are
        // still current. A change to null also writes one.
        if (currentLevel != null) writeReport(ProfilerManager.reportDirectory(), "world changed");
        currentLevel = level;
        POWER_CACHES.clear();
    }

    public static void onRenderedFrame() {
        // Frames are counted only while a level is set, which keeps the ms/frame average to frames
        // spent in a level.
        if (currentLevel != null) TOTALS.renderedFrames++;
    }

    public static boolean isEnabled() {
        return runtimeEnabledOverride != null ? runtimeEnabledOverride : ClientConfig.OPTIMIZER_ENABLED.get();
    }

    public static boolean setEnabled(boolean enabled) {
        runtimeEnabledOverride = enabled;
        // Power caches are emptied on every explicit enable or disable. The method returns the
        // value just set, which toggle passes back to its caller.
        POWER_CACHES.clear();
        PalladiumAnimationProfiler.LOGGER.info("{} Optimizer {} by client control", PalladiumAnimationProfiler.PREFIX, enabled ? "enabled" : "disabled");
        return enabled;
    }

    public static boolean toggle() {
        return setEnabled(!isEnabled());
    }

    public static String statusText() {
        // The average is estimatedAvoidedNanos divided by max(1, renderedFrames), then by 1e6.
        // Example: 3,000,000 ns over 600 frames gives 5000 ns per frame, shown as 0.005 ms. With
        // zero frames it divides by 1.
        return String.format(Locale.ROOT, "%s; %d/%d exact rules bound; %,d callbacks skipped; estimated %.3f ms/frame avoided; %d rules quarantined",
                isEnabled() ? "enabled" : "disabled", BOUND_RULES.size(), validRuleCount, TOTALS.skippedInvocations,
                TOTALS.estimatedAvoidedNanos / Math.max(1L, TOTALS.renderedFrames) / 1_000_000.0D,
                TOTALS.quarantinedRules);
    }

    /**
     * Zeroes session and per-rule counters but leaves quarantined flags set and boundRegistrations
     * unchanged. The quarantined count can therefore read 0 while rules are still quarantined.
     */
    public static void resetStats() {
        TOTALS.resetSession();
        for (BoundRule bound : BOUND_RULES.values()) bound.resetStats();
    }

    public static void writeReport(Path directory, String reason) {
        // Makes sure the rule counts are loaded even if a report is requested before any animation
        // registers.
        initialize();
        try {
            Files.createDirectories(directory);
            // Both texts are built before either file is written. The text file is replaced first,
            // so if the JSON write fails the two files can disagree. Only IOException is caught.
            String text = buildTextReport(reason);
            String json = GSON.toJson(snapshot(reason));
            atomicWrite(directory.resolve("latest-optimizer-report.txt"), text);
            atomicWrite(directory.resolve("latest-optimizer-report.json"), json + System.lineSeparator());
        } catch (IOException exception) {
            PalladiumAnimationProfiler.LOGGER.error("{} Failed to write optimizer report", PalladiumAnimationProfiler.PREFIX, exception);
        }
    }

    private static String buildTextReport(String reason) {
        List<BoundRule> ranked = rankedBoundRules();
        StringBuilder out = new StringBuilder(8192);
        out.append("Palladium Animation Optimizer Report\n")
                .append("Reason: ").append(reason).append('\n')
                .append("Enabled: ").append(isEnabled()).append('\n')
                .append("Safety mode: exact animation id + exact Rhino bytecode hash + exact Rhino source; fail open\n")
                .append("Bundled valid rules: ").append(validRuleCount).append('\n')
                .append("Invalid bundled rules: ").append(invalidRuleCount).append('\n')
                .append("Bound registrations: ").append(BOUND_RULES.size()).append('\n')
                .append("Known ids rejected by signature/source mismatch: ").append(signatureMismatchCount).append('\n')
                .append("Rendered frames observed: ").append(TOTALS.renderedFrames).append('\n')
                .append("Skipped JavaScript invocations: ").append(TOTALS.skippedInvocations).append('\n')
                .append("Callbacks allowed because an associated power was active: ").append(TOTALS.activePassThrough).append('\n')
                .append("Fail-open invocations: ").append(TOTALS.failOpenInvocations).append('\n')
                .append("Quarantined rules: ").append(TOTALS.quarantinedRules).append('\n')
                .append("Native Palladium power lookups: ").append(TOTALS.nativePowerLookups).append('\n')
                .append("Per-tick power-cache hits: ").append(TOTALS.powerCacheHits).append('\n')
                .append("Estimated avoided callback time from Phase 1 averages: ")
                .append(String.format(Locale.ROOT, "%.3f ms total; %.3f ms/frame%n", TOTALS.estimatedAvoidedNanos / 1_000_000.0D, TOTALS.estimatedAvoidedNanos / Math.max(1L, TOTALS.renderedFrames) / 1_000_000.0D))
                .append("\nTop skipped exact-signature rules\n")
                .append("skips | active passes | estimated avoided ms | animation | powers\n");
        // Lists at most the first 80 rules in skip-count order.
        for (int i = 0; i < Math.min(80, ranked.size()); i++) {
            BoundRule bound = ranked.get(i);
            out.append(String.format(Locale.ROOT, "%d | %d | %.3f | %s | %s%n",
                    bound.skippedInvocations, bound.activePassThrough,
                    bound.skippedInvocations * bound.rule.baselineAverageNanos / 1_000_000.0D,
                    bound.rule.animationId, bound.rule.powerIds));
        }
        out.append("\nCompatibility behavior\n")
                .append("- Missing Palladium/addons: no rule binds; the mod remains inert.\n")
                .append("- Updated callback bytecode or source identity: that rule does not bind.\n")
                .append("- Power lookup error: that rule is quarantined and runs normally.\n")
                .append("- Unknown registrations are never optimized.\n");
        return out.toString();
    }

    private static Map<String, Object> snapshot(String reason) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("reason", reason);
        root.put("enabled", isEnabled());
        root.put("safetyMode", "exact-id+exact-rhino-bytecode-hash+exact-source; fail-open");
        root.put("validRules", validRuleCount);
        root.put("invalidRules", invalidRuleCount);
        root.put("boundRules", BOUND_RULES.size());
        root.put("signatureMismatches", signatureMismatchCount);
        // copy() rounds the avoided nanoseconds to a long.
        root.put("totals", TOTALS.copy());
        List<Map<String, Object>> rules = new ArrayList<>();
        for (BoundRule bound : rankedBoundRules()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("animationId", bound.rule.animationId);
            row.put("sourceName", bound.rule.sourceName);
            row.put("sourceLine", bound.rule.sourceLine);
            row.put("bytecodeHash", bound.rule.bytecodeHash);
            row.put("powerIds", bound.rule.powerIds.stream().map(ResourceLocation::toString).toList());
            row.put("skippedInvocations", bound.skippedInvocations);
            row.put("activePassThrough", bound.activePassThrough);
            row.put("failOpenInvocations", bound.failOpenInvocations);
            row.put("quarantined", bound.quarantined);
            // Rounded to whole nanoseconds so the JSON holds an integer.
            row.put("estimatedAvoidedNanos", Math.round(bound.skippedInvocations * bound.rule.baselineAverageNanos));
            rules.add(row);
        }
        root.put("rules", rules);
        return root;
    }

    private static List<BoundRule> rankedBoundRules() {
        List<BoundRule> ranked = new ArrayList<>(BOUND_RULES.values());
        // Descending by skippedInvocations. The sort is stable, so ties keep the order of
        // BOUND_RULES.values(), which has no defined order.
        ranked.sort(Comparator.comparingLong((BoundRule bound) -> bound.skippedInvocations).reversed());
        return ranked;
    }

    private static void atomicWrite(Path target, String content) throws IOException {
        // The temporary file is a sibling of the target, so both sit in the same directory for the
        // move.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            // With ATOMIC_MOVE, readers see either the old or the new whole file. File systems
            // that refuse atomic moves fall back to a plain replacing move.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static final class Rule {
        final String animationId;
        final int bytecodeHash;
        final String sourceName;
        final int sourceLine;
        final List<ResourceLocation> powerIds;
        final double baselineAverageNanos;

        private Rule(String animationId, int bytecodeHash, String sourceName, int sourceLine, List<ResourceLocation> powerIds, double baselineAverageNanos) {
            this.animationId = animationId;
            this.bytecodeHash = bytecodeHash;
            this.sourceName = sourceName;
            this.sourceLine = sourceLine;
            // Stored as an unmodifiable copy so the rule's power list cannot change after parsing.
            this.powerIds = List.copyOf(powerIds);
            this.baselineAverageNanos = baselineAverageNanos;
        }

        static Rule parse(RuleJson json) {
            // Gson leaves absent int fields at 0 and absent lists null, so a zero bytecodeHash or
            // a missing list is treated as a missing value.
            if (json == null || json.animationId == null || json.animationId.isBlank() || json.sourceName == null || json.sourceName.isBlank() || json.bytecodeHash == 0 || json.powerIds == null || json.powerIds.isEmpty()) return null;
            // The id must parse as a ResourceLocation even though it is stored and matched as a
            // string.
            if (ResourceLocation.m_135820_(json.animationId) == null) return null;
            List<ResourceLocation> powers = new ArrayList<>(json.powerIds.size());
            for (String text : json.powerIds) {
                ResourceLocation id = ResourceLocation.m_135820_(text);
                // One unparsable power id rejects the whole rule. Duplicates are dropped, so
                // ["a:x", "a:x"] keeps one entry.
                if (id == null) return null;
                if (!powers.contains(id)) powers.add(id);
            }
            // A negative baseline is clamped to 0, so it never lowers the avoided-time totals.
            return powers.isEmpty() ? null : new Rule(json.animationId, json.bytecodeHash, json.sourceName, json.sourceLine, powers, Math.max(0.0D, json.baselineAverageNanos));
        }
    }

    /**
     * Counters for one registration, reported per rule. resetStats leaves quarantined as it is.
     */
    private static final class BoundRule {
        final Rule rule;
        long skippedInvocations;
        long activePassThrough;
        long failOpenInvocations;
        boolean quarantined;

        private BoundRule(Rule rule) {
            this.rule = rule;
        }

        void resetStats() {
            skippedInvocations = 0L;
            activePassThrough = 0L;
            failOpenInvocations = 0L;
        }
    }

    private static final class PlayerPowerCache {
        final Map<ResourceLocation, Boolean> values = new HashMap<>();
        /**
         * Long.MIN_VALUE makes the first lookup see a new tick and start with an empty map.
         */
        long tick = Long.MIN_VALUE;
    }

    private static final class Stats {
        /**
         * Not cleared by resetSession, so it counts bindings since startup across reloads and
         * resets.
         */
        long boundRegistrations;
        long renderedFrames;
        long skippedInvocations;
        long activePassThrough;
        long failOpenInvocations;
        long disabledPassThrough;
        long unmatchedPassThrough;
        long nativePowerLookups;
        long powerCacheHits;
        long quarantinedRules;
        double estimatedAvoidedNanos;

        void resetSession() {
            renderedFrames = 0L;
            skippedInvocations = 0L;
            activePassThrough = 0L;
            failOpenInvocations = 0L;
            disabledPassThrough = 0L;
            unmatchedPassThrough = 0L;
            nativePowerLookups = 0L;
            powerCacheHits = 0L;
            quarantinedRules = 0L;
            estimatedAvoidedNanos = 0.0D;
        }

        Map<String, Object> copy() {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("boundRegistrations", boundRegistrations);
            values.put("renderedFrames", renderedFrames);
            values.put("skippedInvocations", skippedInvocations);
            values.put("activePassThrough", activePassThrough);
            values.put("failOpenInvocations", failOpenInvocations);
            values.put("disabledPassThrough", disabledPassThrough);
            values.put("unmatchedPassThrough", unmatchedPassThrough);
            values.put("nativePowerLookups", nativePowerLookups);
            values.put("powerCacheHits", powerCacheHits);
            values.put("quarantinedRules", quarantinedRules);
            values.put("estimatedAvoidedNanos", Math.round(estimatedAvoidedNanos));
            return values;
        }
    }

    private static final class RuleFile {
        /**
         * Must equal 1 for initialize to accept the file.
         */
        int schemaVersion;
        List<RuleJson> rules;
    }

    /**
     * Gson target whose field names must match the JSON keys. Absent fields keep their defaults:
     * 0, null or 0.0.
     */
    private static final class RuleJson {
        String animationId;
        int bytecodeHash;
        String sourceName;
        int sourceLine;
        List<String> powerIds;
        double baselineAverageNanos;
    }
}
