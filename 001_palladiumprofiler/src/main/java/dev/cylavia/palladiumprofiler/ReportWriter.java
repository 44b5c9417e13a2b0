package dev.cylavia.palladiumprofiler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Produces text, JSON, and CSV exports for one profile snapshot.
 */
final class ReportWriter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Comparator<MetricSnapshot> BY_CALLBACK_TIME = Comparator
            .comparingLong(MetricSnapshot::callbackNanos).reversed()
            .thenComparing(Comparator.comparingLong(MetricSnapshot::callbackMaxNanos).reversed());

    static void writeAll(Path directory, ProfileSnapshot snapshot) {
        try {
            Files.createDirectories(directory);
            writeAtomically(directory.resolve("latest-report.txt"), buildText(snapshot));
            writeAtomically(directory.resolve("latest-report.json"), buildJson(snapshot));
            writeAtomically(directory.resolve("latest-report.csv"), buildCsv(snapshot));
            PalladiumAnimationProfiler.LOGGER.info("{} Reports updated in {}", PalladiumAnimationProfiler.PREFIX, directory);
        } catch (IOException exception) {
            PalladiumAnimationProfiler.LOGGER.error("{} Failed to write profiler reports to {}", PalladiumAnimationProfiler.PREFIX, directory, exception);
        }
    }

    private static String buildText(ProfileSnapshot snapshot) {
        List<MetricSnapshot> metrics = new ArrayList<>(snapshot.callbacks());
        metrics.sort(BY_CALLBACK_TIME);
        List<Group> addonGroups = addonGroups(metrics);
        List<Group> scriptGroups = scriptGroups(metrics);
        StringBuilder out = new StringBuilder(128_000);
        out.append("PALLADIUM ANIMATION PROFILER - PHASE 1 MEASUREMENT REPORT\n");
        out.append("Generated: ").append(snapshot.generatedAt()).append('\n');
        out.append("Stop/report reason: ").append(snapshot.stopReason()).append("\n\n");

        out.append("A. SUMMARY\n");
        out.append("Profile duration: ").append(formatSeconds(snapshot.durationNanos())).append('\n');
        out.append("Frames sampled: ").append(snapshot.framesSampled()).append('\n');
        out.append("Average total Palladium dispatcher time per frame: ")
                .append(formatPerFrame(snapshot.totalDispatcherNanos(), snapshot.framesSampled())).append('\n');
        out.append("Maximum total Palladium dispatcher time in one frame: ")
                .append(formatMillis(snapshot.maximumDispatcherNanosInOneFrame())).append('\n');
        out.append("Total callback invocations: ").append(snapshot.totalCallbackInvocations()).append('\n');
        out.append("Registered animations/callback slots: ").append(snapshot.registeredAnimations()).append('\n');
        out.append("Total measured JavaScript callback time: ").append(formatMillis(snapshot.totalCallbackNanos())).append('\n');
        out.append("Total measured PalladiumAnimation.animate time: ").append(formatMillis(snapshot.totalAnimationInvocationNanos())).append('\n');
        out.append("Total Palladium forEach dispatcher time: ").append(formatMillis(snapshot.totalDispatcherNanos())).append('\n');
        out.append("Estimated profiler overhead: ").append(formatMillis(snapshot.estimatedProfilerOverheadNanos()))
                .append(" (").append(formatPerFrame(snapshot.estimatedProfilerOverheadNanos(), snapshot.framesSampled())).append(" per sampled frame)\n");
        out.append("Estimated System.nanoTime cost: ").append(snapshot.nanoTimeCallEstimateNanos()).append(" ns/call\n");
        out.append("Source scan: ").append(snapshot.indexedScriptPaths()).append(" script paths in ")
                .append(snapshot.indexedSourceJars()).append(" JARs\n");
        out.append("Attribution percentage denominator: total measured JavaScript callback time.\n");
        out.append("Percentiles are approximate upper bounds from a base-2 nanosecond histogram.\n\n");

        out.append("B. RANKED ADDON/JAR TABLE\n");
        out.append(String.format(Locale.ROOT, "%-4s %-46s %-22s %8s %9s %13s %12s %12s %8s%n",
                "Rank", "JAR", "Namespace", "Scripts", "Callbacks", "Total", "Per frame", "Invocations", "% JS"));
        int rank = 1;
        for (Group group : addonGroups) {
            out.append(String.format(Locale.ROOT, "%-4d %-46s %-22s %8d %9d %13s %12s %12d %7.2f%%%n",
                    rank++, truncate(group.jar, 46), truncate(group.namespace, 22), group.scripts.size(), group.callbacks,
                    formatMillis(group.totalNanos), formatPerFrame(group.totalNanos, snapshot.framesSampled()), group.invocations,
                    percentage(group.totalNanos, snapshot.totalCallbackNanos())));
        }
        out.append('\n');

        out.append("C. RANKED SCRIPT TABLE\n");
        out.append(String.format(Locale.ROOT, "%-4s %-66s %-38s %9s %13s %12s %8s%n",
                "Rank", "Script", "JAR", "Callbacks", "Total", "Invocations", "% JS"));
        rank = 1;
        for (Group group : scriptGroups) {
            out.append(String.format(Locale.ROOT, "%-4d %-66s %-38s %9d %13s %12d %7.2f%%%n",
                    rank++, truncate(group.key, 66), truncate(group.jar, 38), group.callbacks,
                    formatMillis(group.totalNanos), group.invocations,
                    percentage(group.totalNanos, snapshot.totalCallbackNanos())));
        }
        out.append('\n');

        out.append("D. RANKED CALLBACK TABLE\n");
        out.append(String.format(Locale.ROOT, "%-4s %-7s %-38s %-48s %10s %11s %11s %11s %9s %8s%n",
                "Rank", "Reg", "Animation ID", "Script", "Calls", "Total", "Average", "Maximum", "p99<=", "% JS"));
        rank = 1;
        for (MetricSnapshot metric : metrics) {
            CallbackMetadata meta = metric.metadata();
            out.append(String.format(Locale.ROOT, "%-4d %-7d %-38s %-48s %10d %11s %11s %11s %9s %7.2f%%%n",
                    rank++, meta.registrationIndex(), truncate(orUnknown(meta.animationId()), 38), truncate(orUnknown(meta.sourcePath()), 48),
                    metric.callbackInvocations(), formatMillis(metric.callbackNanos()), formatNanos(metric.averageCallbackNanos()),
                    formatNanos(metric.callbackMaxNanos()), formatNanos(metric.callbackP99UpperBoundNanos()),
                    percentage(metric.callbackNanos(), snapshot.totalCallbackNanos())));
        }
        out.append('\n');

        out.append("E. WASTE INDICATORS\n");
        appendWasteIndicators(out, snapshot, metrics, addonGroups);
        out.append('\n');

        out.append("F. CLEAR CONCLUSIONS\n");
        appendConclusions(out, snapshot, addonGroups, scriptGroups, metrics);

        out.append('\n');
        out.append("CALLBACK METADATA NOTES\n");
        out.append("- explicitPowerInactiveSkips counts registry attempts rejected by Palladium's own power gate; the JS callback did not run.\n");
        out.append("- noPoseOutputInvocations counts JS callbacks that returned without placing any part data in their fresh builder. This is an 'apparently inactive' indicator, not proof that execution was unnecessary.\n");
        out.append("- first-person counts hand-render contexts; third-person counts the NONE context used by player model/rotation rendering.\n");
        out.append("- JSON contains full registration stacks and every recovered Rhino metadata field; CSV is a flat callback table.\n");
        return out.toString();
    }

    private static String buildJson(ProfileSnapshot snapshot) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schemaVersion", 1);
        root.put("generatedAt", snapshot.generatedAt().toString());
        root.put("stopReason", snapshot.stopReason());
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("durationNanos", snapshot.durationNanos());
        summary.put("framesSampled", snapshot.framesSampled());
        summary.put("totalDispatcherNanos", snapshot.totalDispatcherNanos());
        summary.put("maximumDispatcherNanosInOneFrame", snapshot.maximumDispatcherNanosInOneFrame());
        summary.put("totalAnimationInvocationNanos", snapshot.totalAnimationInvocationNanos());
        summary.put("totalCallbackNanos", snapshot.totalCallbackNanos());
        summary.put("totalCallbackInvocations", snapshot.totalCallbackInvocations());
        summary.put("registeredAnimations", snapshot.registeredAnimations());
        summary.put("estimatedProfilerOverheadNanos", snapshot.estimatedProfilerOverheadNanos());
        summary.put("nanoTimeCallEstimateNanos", snapshot.nanoTimeCallEstimateNanos());
        summary.put("indexedSourceJars", snapshot.indexedSourceJars());
        summary.put("indexedScriptPaths", snapshot.indexedScriptPaths());
        root.put("summary", summary);
        List<MetricSnapshot> callbacks = new ArrayList<>(snapshot.callbacks());
        callbacks.sort(BY_CALLBACK_TIME);
        root.put("addonRanking", addonGroups(callbacks));
        root.put("scriptRanking", scriptGroups(callbacks));
        root.put("callbacks", callbacks);
        return GSON.toJson(root);
    }

    private static String buildCsv(ProfileSnapshot snapshot) {
        StringBuilder out = new StringBuilder(128_000);
        out.append("registration_index,animation_id,namespace,power_id,callback_class,rhino_function_class,function_name,source_name,source_path,source_line,jar,callback_identity,bytecode_hash,animation_attempts,animation_nanos,callback_invocations,total_nanos,average_nanos,maximum_nanos,p95_upper_bound_nanos,p99_upper_bound_nanos,percent_of_js_time,first_person_invocations,third_person_invocations,local_player_invocations,other_player_invocations,explicit_power_active_checks,explicit_power_inactive_skips,no_pose_output_invocations,frames_with_invocations,max_invocations_one_frame,invocations_per_sampled_frame,registration_stack\n");
        List<MetricSnapshot> callbacks = new ArrayList<>(snapshot.callbacks());
        callbacks.sort(BY_CALLBACK_TIME);
        for (MetricSnapshot metric : callbacks) {
            CallbackMetadata meta = metric.metadata();
            csvRow(out, meta.registrationIndex(), meta.animationId(), meta.namespace(), meta.powerId(), meta.callbackClass(),
                    meta.rhinoFunctionClass(), meta.functionName(), meta.sourceName(), meta.sourcePath(), meta.sourceLine(),
                    meta.jarName(), meta.callbackIdentity(), meta.bytecodeHash(), metric.animationAttempts(), metric.animationNanos(),
                    metric.callbackInvocations(), metric.callbackNanos(), metric.averageCallbackNanos(), metric.callbackMaxNanos(),
                    metric.callbackP95UpperBoundNanos(), metric.callbackP99UpperBoundNanos(),
                    percentage(metric.callbackNanos(), snapshot.totalCallbackNanos()), metric.firstPersonInvocations(),
                    metric.thirdPersonInvocations(), metric.localPlayerInvocations(), metric.otherPlayerInvocations(),
                    metric.explicitPowerActiveChecks(), metric.explicitPowerInactiveSkips(), metric.noPoseOutputInvocations(),
                    metric.framesWithInvocations(), metric.maxInvocationsInOneFrame(), metric.invocationsPerFrame(snapshot.framesSampled()),
                    String.join(" <- ", meta.registrationStack()));
        }
        return out.toString();
    }

    private static void appendWasteIndicators(StringBuilder out, ProfileSnapshot snapshot, List<MetricSnapshot> metrics, List<Group> addonGroups) {
        List<MetricSnapshot> everyFrame = metrics.stream()
                .filter(metric -> metric.invocationsPerFrame(snapshot.framesSampled()) >= 0.90D).limit(20).toList();
        List<MetricSnapshot> multiple = metrics.stream().filter(metric -> metric.maxInvocationsInOneFrame() > 1)
                .sorted(Comparator.comparingLong(MetricSnapshot::maxInvocationsInOneFrame).reversed()).limit(20).toList();
        List<MetricSnapshot> noOutput = metrics.stream().filter(metric -> metric.noPoseOutputInvocations() > 0)
                .sorted(Comparator.comparingLong(MetricSnapshot::noPoseOutputInvocations).reversed()).limit(20).toList();
        List<MetricSnapshot> spikes = metrics.stream()
                .filter(metric -> metric.callbackInvocations() > 0 && metric.callbackMaxNanos() > Math.max(1_000_000D, metric.averageCallbackNanos() * 8.0D))
                .sorted(Comparator.comparingLong(MetricSnapshot::callbackMaxNanos).reversed()).limit(20).toList();
        out.append("Callbacks executing approximately every sampled frame: ").append(everyFrame.size()).append(" shown\n");
        appendMetricNames(out, everyFrame, snapshot.framesSampled());
        out.append("Callbacks observed more than once in a frame: ").append(multiple.size()).append(" shown\n");
        appendMetricNames(out, multiple, snapshot.framesSampled());
        out.append("Callbacks returning with no pose output (apparently inactive): ").append(noOutput.size()).append(" shown\n");
        appendMetricNames(out, noOutput, snapshot.framesSampled());
        out.append("Spike-dominant callbacks (max > 8x average and > 1 ms): ").append(spikes.size()).append(" shown\n");
        appendMetricNames(out, spikes, snapshot.framesSampled());
        long rhinoCrossings = metrics.stream()
                .filter(metric -> !metric.metadata().rhinoFunctionClass().isBlank() || metric.metadata().callbackClass().contains("Proxy"))
                .mapToLong(MetricSnapshot::callbackInvocations).sum();
        out.append("Measured Java-to-Rhino/interface-proxy crossings: ").append(rhinoCrossings).append('\n');
        addonGroups.stream().filter(group -> group.callbacks >= 100).forEach(group -> out.append("- Unusually high registration count: ")
                .append(group.jar).append(" / ").append(group.namespace).append(" = ").append(group.callbacks).append(" callbacks\n"));
    }

    private static void appendConclusions(StringBuilder out, ProfileSnapshot snapshot, List<Group> addonGroups, List<Group> scriptGroups, List<MetricSnapshot> metrics) {
        if (snapshot.totalCallbackInvocations() == 0L || snapshot.totalCallbackNanos() == 0L) {
            out.append("No JavaScript callback samples were captured. Do not infer an offender from this report.\n");
            out.append("Repeat the profile while a world is rendered and verify that Palladium/KubeJS animations registered.\n");
            return;
        }
        Group primary = addonGroups.get(0);
        out.append("Primary measured offender: ").append(primary.jar).append(" / ").append(primary.namespace)
                .append(" at ").append(String.format(Locale.ROOT, "%.2f%%", percentage(primary.totalNanos, snapshot.totalCallbackNanos()))).append(" of measured JavaScript callback time.\n");
        out.append("Secondary measured offenders: ");
        if (addonGroups.size() <= 1) {
            out.append("none captured.\n");
        } else {
            addonGroups.stream().skip(1).limit(4).forEach(group -> out.append(group.jar).append(" (")
                    .append(String.format(Locale.ROOT, "%.2f%%", percentage(group.totalNanos, snapshot.totalCallbackNanos()))).append("); "));
            out.append('\n');
        }
        double primaryShare = percentage(primary.totalNanos, snapshot.totalCallbackNanos());
        long materialGroups = addonGroups.stream().filter(group -> percentage(group.totalNanos, snapshot.totalCallbackNanos()) >= 10.0D).count();
        if (primaryShare >= 60.0D) {
            out.append("Shape of problem: one addon dominates this capture, though smaller cumulative costs remain.\n");
        } else if (materialGroups >= 2) {
            out.append("Shape of problem: cumulative callback overhead across multiple addons; no single addon explains most cost.\n");
        } else {
            out.append("Shape of problem: distributed long-tail callback overhead in this capture.\n");
        }
        boolean spikeBased = metrics.stream().filter(metric -> metric.callbackInvocations() > 0).limit(20)
                .anyMatch(metric -> metric.callbackMaxNanos() > Math.max(1_000_000D, metric.averageCallbackNanos() * 8.0D));
        out.append("Cost behavior: ").append(spikeBased ? "spikes are material in at least one top callback; examine maximum and p99 columns." : "predominantly constant/repeated in the top callbacks; no large spike signature met the report threshold.").append('\n');
        out.append("Highest-value controlled removal candidates (performance evidence only; dependency/gameplay safety is not asserted): ");
        addonGroups.stream().limit(3).forEach(group -> out.append(group.jar).append("; "));
        out.append('\n');
        out.append("Scripts to examine first: ");
        scriptGroups.stream().limit(5).forEach(group -> out.append(group.key).append(" [").append(group.jar).append("]; "));
        out.append('\n');
        boolean fixable = metrics.stream().limit(20).anyMatch(metric -> metric.metadata().powerId().isBlank()
                && metric.callbackInvocations() > 0 && metric.noPoseOutputInvocations() * 2 >= metric.callbackInvocations());
        out.append("Script-level optimization outlook: ").append(fixable ? "realistic candidates exist among ungated callbacks that often return no pose data. Validate conditions before any skip/cache patch." : "timing identifies targets, but this capture does not by itself prove a safe condition-cache or skip rule.").append('\n');
        out.append("See latest-optimizer-report.txt/json for exact-signature skips made by the integrated Phase 2 optimizer.\n");
    }

    private static List<Group> addonGroups(List<MetricSnapshot> metrics) {
        Map<String, Group> groups = new HashMap<>();
        for (MetricSnapshot metric : metrics) {
            CallbackMetadata meta = metric.metadata();
            String key = orUnknown(meta.jarName()) + '\u0000' + orUnknown(meta.namespace());
            Group group = groups.computeIfAbsent(key, ignored -> new Group(orUnknown(meta.jarName()), orUnknown(meta.namespace()), key));
            group.add(metric, meta.sourcePath());
        }
        return groups.values().stream().sorted(Comparator.<Group>comparingLong(group -> group.totalNanos).reversed()).toList();
    }

    private static List<Group> scriptGroups(List<MetricSnapshot> metrics) {
        Map<String, Group> groups = new HashMap<>();
        for (MetricSnapshot metric : metrics) {
            CallbackMetadata meta = metric.metadata();
            String script = orUnknown(meta.sourcePath());
            String key = orUnknown(meta.jarName()) + '\u0000' + script;
            Group group = groups.computeIfAbsent(key, ignored -> new Group(orUnknown(meta.jarName()), orUnknown(meta.namespace()), script));
            group.add(metric, script);
        }
        return groups.values().stream().sorted(Comparator.<Group>comparingLong(group -> group.totalNanos).reversed()).toList();
    }

    private static void appendMetricNames(StringBuilder out, List<MetricSnapshot> metrics, long sampledFrames) {
        for (MetricSnapshot metric : metrics) {
            out.append("- reg ").append(metric.metadata().registrationIndex()).append(" ")
                    .append(orUnknown(metric.metadata().animationId())).append(" | ")
                    .append(orUnknown(metric.metadata().sourcePath())).append(" | calls/frame ")
                    .append(String.format(Locale.ROOT, "%.3f", metric.invocationsPerFrame(sampledFrames)))
                    .append(" | max/frame ").append(metric.maxInvocationsInOneFrame())
                    .append(" | no-output ").append(metric.noPoseOutputInvocations())
                    .append(" | max ").append(formatNanos(metric.callbackMaxNanos())).append('\n');
        }
    }

    private static void csvRow(StringBuilder out, Object... values) {
        for (int index = 0; index < values.length; index++) {
            if (index > 0) out.append(',');
            String value = String.valueOf(values[index]);
            out.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        out.append('\n');
    }

    private static void writeAtomically(Path target, String content) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailure) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static double percentage(long part, long total) { return total <= 0L ? 0.0D : part * 100.0D / total; }
    private static String formatPerFrame(long nanos, long frames) { return frames <= 0L ? "n/a" : formatNanos((double) nanos / frames); }
    private static String formatSeconds(long nanos) { return String.format(Locale.ROOT, "%.3f s", nanos / 1_000_000_000D); }
    private static String formatMillis(long nanos) { return String.format(Locale.ROOT, "%.3f ms", nanos / 1_000_000D); }
    private static String formatNanos(long nanos) { return formatNanos((double) nanos); }
    private static String formatNanos(double nanos) {
        if (nanos >= 1_000_000D) return String.format(Locale.ROOT, "%.3f ms", nanos / 1_000_000D);
        if (nanos >= 1_000D) return String.format(Locale.ROOT, "%.3f us", nanos / 1_000D);
        return String.format(Locale.ROOT, "%.0f ns", nanos);
    }
    private static String truncate(String value, int max) { String safe = orUnknown(value); return safe.length() <= max ? safe : safe.substring(0, Math.max(0, max - 1)) + "\u2026"; }
    private static String orUnknown(String value) { return value == null || value.isBlank() ? "<unknown>" : value; }

    private static final class Group {
        final String jar;
        final String namespace;
        final String key;
        final Set<String> scripts = new LinkedHashSet<>();
        int callbacks;
        long totalNanos;
        long invocations;
        private Group(String jar, String namespace, String key) { this.jar = jar; this.namespace = namespace; this.key = key; }
        void add(MetricSnapshot metric, String script) { callbacks++; totalNanos += metric.callbackNanos(); invocations += metric.callbackInvocations(); if (script != null && !script.isBlank()) scripts.add(script); }
    }

    private ReportWriter() {}
}
