/*
 * Feeds three samples into one MetricRecord and checks the snapshot's counters, frame statistics,
 * percentile bound and per-frame average. It then checks that resetMetrics also clears the record
 * of the last frame seen.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MetricRecordTest {
    @Test
    void callbacksAreCountedByPersonPlayerOutputAndFrame() {
        MetricRecord record = new MetricRecord(CallbackMetadata.unknown(0, "testpack:wave", "testpack", null));
        // The arguments are nanos, first person, local player, no pose output and frame id.
        // Samples one and two share frame 5, so there are two frames and at most two calls in one
        // frame.
        record.recordCallback(10L, true, true, false, 5L);
        record.recordCallback(20L, false, true, true, 5L);
        record.recordCallback(30L, false, false, false, 6L);
        MetricSnapshot snapshot = record.snapshot();
        assertEquals(List.of(3L, 60L, 30L), List.of(snapshot.callbackInvocations(), snapshot.callbackNanos(), snapshot.callbackMaxNanos()));
        assertEquals(List.of(1L, 2L, 2L, 1L, 1L), List.of(snapshot.firstPersonInvocations(), snapshot.thirdPersonInvocations(),
                snapshot.localPlayerInvocations(), snapshot.otherPlayerInvocations(), snapshot.noPoseOutputInvocations()));
        assertEquals(List.of(2L, 2L), List.of(snapshot.framesWithInvocations(), snapshot.maxInvocationsInOneFrame()));
        // The 30 ns maximum lies in the bucket ending at 32, and that bucket is where the
        // 99th-percentile rank of three samples is reached.
        assertEquals(32L, snapshot.callbackP99UpperBoundNanos());
        // Three invocations over 2 frames gives 1.5.
        assertEquals(1.5D, snapshot.invocationsPerFrame(2L));

        // Frame 5 again, after frame 6, still counts as a new frame, giving 3.
        record.recordCallback(10L, true, true, false, 5L);
        assertEquals(3L, record.snapshot().framesWithInvocations());

        // After the reset, frame 5 counts as a new frame again, so the last frame seen is cleared
        // along with the counters.
        record.resetMetrics();
        record.recordCallback(10L, true, true, false, 5L);
        assertEquals(List.of(1L, 1L, 1L), List.of(record.snapshot().callbackInvocations(), record.snapshot().framesWithInvocations(),
                record.snapshot().maxInvocationsInOneFrame()));
    }
}
