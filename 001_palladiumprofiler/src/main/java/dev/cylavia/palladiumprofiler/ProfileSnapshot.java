/*
 * Record carrying summary values of one profiling snapshot, its stop reason and a list of
 * per-callback MetricSnapshot entries. Accessors, equals, hashCode and toString come from its
 * components.
 */
package dev.cylavia.palladiumprofiler;

import java.time.Instant;
import java.util.List;

record ProfileSnapshot(
        Instant generatedAt,
        String stopReason,
        long durationNanos,
        long framesSampled,
        long totalDispatcherNanos,
        long maximumDispatcherNanosInOneFrame,
        long totalAnimationInvocationNanos,
        long totalCallbackNanos,
        long totalCallbackInvocations,
        int registeredAnimations,
        long estimatedProfilerOverheadNanos,
        long nanoTimeCallEstimateNanos,
        int indexedSourceJars,
        int indexedScriptPaths,
        List<MetricSnapshot> callbacks
) {
}
