/*
 * Immutable copy of one MetricRecord's totals and metadata, plus two derived averages that return
 * 0.0 instead of dividing by zero.
 */
package dev.cylavia.palladiumprofiler;

record MetricSnapshot(
        CallbackMetadata metadata,
        long animationAttempts,
        long animationNanos,
        long callbackInvocations,
        long callbackNanos,
        long callbackMaxNanos,
        long callbackP95UpperBoundNanos,
        long callbackP99UpperBoundNanos,
        long firstPersonInvocations,
        long thirdPersonInvocations,
        long localPlayerInvocations,
        long otherPlayerInvocations,
        long explicitPowerActiveChecks,
        long explicitPowerInactiveSkips,
        long noPoseOutputInvocations,
        long framesWithInvocations,
        long maxInvocationsInOneFrame
) {
    double averageCallbackNanos() {
        return callbackInvocations == 0 ? 0.0d : (double) callbackNanos / callbackInvocations;
    }

    /**
     * sampledFrames comes from the caller, not from framesWithInvocations. Example: 120
     * invocations over 60 sampled frames gives 2.0.
     */
    double invocationsPerFrame(long sampledFrames) {
        return sampledFrames == 0 ? 0.0d : (double) callbackInvocations / sampledFrames;
    }
}
