/*
 * Mutable per-callback accumulator for one profiling run. It holds timings, invocation counts
 * split by view and by player, per-frame counts and a log-scale latency histogram, all tied to one
 * CallbackMetadata. resetMetrics zeroes it in place between runs, and snapshot copies the current
 * totals into an immutable MetricSnapshot with p95 and p99 bounds.
 */
package dev.cylavia.palladiumprofiler;

final class MetricRecord {
    final CallbackMetadata metadata;
    /**
     * Within this class it is fed only by recordCallback and cleared only by resetMetrics, so its
     * total matches callbackInvocations, which snapshot uses as the percentile denominator.
     */
    final NanoHistogram callbackHistogram = new NanoHistogram();
    long animationAttempts;
    long animationNanos;
    long callbackInvocations;
    long callbackNanos;
    long callbackMaxNanos;
    long firstPersonInvocations;
    long thirdPersonInvocations;
    long localPlayerInvocations;
    long otherPlayerInvocations;
    long explicitPowerActiveChecks;
    long explicitPowerInactiveSkips;
    long noPoseOutputInvocations;
    long framesWithInvocations;
    long maxInvocationsInOneFrame;
    /**
     * Long.MIN_VALUE marks that no frame has been seen yet, so the first callback with any other
     * frame id counts as a new frame.
     */
    long lastFrameId = Long.MIN_VALUE;
    long invocationsInLastFrame;

    MetricRecord(CallbackMetadata metadata) {
        this.metadata = metadata;
    }

    void resetMetrics() {
        animationAttempts = 0;
        animationNanos = 0;
        callbackInvocations = 0;
        callbackNanos = 0;
        callbackMaxNanos = 0;
        firstPersonInvocations = 0;
        thirdPersonInvocations = 0;
        localPlayerInvocations = 0;
        otherPlayerInvocations = 0;
        explicitPowerActiveChecks = 0;
        explicitPowerInactiveSkips = 0;
        noPoseOutputInvocations = 0;
        framesWithInvocations = 0;
        maxInvocationsInOneFrame = 0;
        lastFrameId = Long.MIN_VALUE;
        invocationsInLastFrame = 0;
        callbackHistogram.reset();
    }

    void recordAnimation(long nanos) {
        animationAttempts++;
        animationNanos += nanos;
    }

    /**
     * Each call adds one to each of two either/or pairs: first- or third-person, and local or
     * other player.
     */
    void recordCallback(long nanos, boolean firstPerson, boolean localPlayer, boolean noPoseOutput, long frameId) {
        callbackInvocations++;
        callbackNanos += nanos;
        callbackMaxNanos = Math.max(callbackMaxNanos, nanos);
        callbackHistogram.record(nanos);
        if (firstPerson) {
            firstPersonInvocations++;
        } else {
            thirdPersonInvocations++;
        }
        if (localPlayer) {
            localPlayerInvocations++;
        } else {
            otherPlayerInvocations++;
        }
        if (noPoseOutput) {
            noPoseOutputInvocations++;
        }
        // Frames are counted when the id changes, so calls for one frame must arrive together. Ids
        // 7, 7, 8, 7 give framesWithInvocations 3 and maxInvocationsInOneFrame 2.
        if (lastFrameId != frameId) {
            lastFrameId = frameId;
            invocationsInLastFrame = 1;
            framesWithInvocations++;
        } else {
            invocationsInLastFrame++;
        }
        maxInvocationsInOneFrame = Math.max(maxInvocationsInOneFrame, invocationsInLastFrame);
    }

    /**
     * Each percentile gets its own copy of the counts. p95 and p99 are the upper edges of their
     * power-of-two buckets, not exact values.
     */
    MetricSnapshot snapshot() {
        return new MetricSnapshot(
                metadata,
                animationAttempts,
                animationNanos,
                callbackInvocations,
                callbackNanos,
                callbackMaxNanos,
                NanoHistogram.percentileUpperBound(callbackHistogram.copy(), callbackInvocations, 0.95),
                NanoHistogram.percentileUpperBound(callbackHistogram.copy(), callbackInvocations, 0.99),
                firstPersonInvocations,
                thirdPersonInvocations,
                localPlayerInvocations,
                otherPlayerInvocations,
                explicitPowerActiveChecks,
                explicitPowerInactiveSkips,
                noPoseOutputInvocations,
                framesWithInvocations,
                maxInvocationsInOneFrame
        );
    }
}
