/*
 * Checks that NanoHistogram keeps power-of-two buckets, that percentileUpperBound returns the
 * upper edge of the bucket where the cumulative count reaches the requested rank, and that
 * out-of-range durations are clamped into the first or last bucket.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NanoHistogramTest {
    @Test
    void percentileIsTheUpperBoundOfTheBucketThatReachesTheRank() {
        NanoHistogram histogram = new NanoHistogram();
        // Ninety-nine samples of 1500 ns land in the bucket ending at 2048, and one 5000 ns sample
        // lands in the bucket ending at 8192. So p95 and p99 stay at 2048, and only p100 reaches
        // 8192.
        for (int i = 0; i < 99; i++) {
            histogram.record(1_500L);
        }
        histogram.record(5_000L);
        assertEquals(2_048L, NanoHistogram.percentileUpperBound(histogram.copy(), 100, 0.95));
        assertEquals(2_048L, NanoHistogram.percentileUpperBound(histogram.copy(), 100, 0.99));
        assertEquals(8_192L, NanoHistogram.percentileUpperBound(histogram.copy(), 100, 1.0));
        // A total of zero yields 0. A total of 200 against 100 recorded samples never reaches the
        // rank, which also yields 0.
        assertEquals(0L, NanoHistogram.percentileUpperBound(histogram.copy(), 0, 0.99));
        assertEquals(0L, NanoHistogram.percentileUpperBound(histogram.copy(), 200, 1.0));
        histogram.reset();
        assertEquals(0L, NanoHistogram.percentileUpperBound(histogram.copy(), 1, 0.5));
    }

    @Test
    void nonPositiveDurationsCountAsOneNanosecondAndTheTopBucketsSaturate() {
        NanoHistogram histogram = new NanoHistogram();
        // Zero and -7 are both recorded as 1 ns, whose bucket ends at 2.
        histogram.record(0L);
        histogram.record(-7L);
        assertEquals(2L, NanoHistogram.percentileUpperBound(histogram.copy(), 2, 1.0));
        // A value of 2^61 reports 2^62, while Long.MAX_VALUE saturates at Long.MAX_VALUE rather
        // than overflowing.
        histogram.record(1L << 61);
        assertEquals(1L << 62, NanoHistogram.percentileUpperBound(histogram.copy(), 3, 1.0));
        histogram.record(Long.MAX_VALUE);
        assertEquals(Long.MAX_VALUE, NanoHistogram.percentileUpperBound(histogram.copy(), 4, 1.0));
    }
}
