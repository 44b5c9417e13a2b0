/*
 * Fixed 64-bucket base-2 histogram of nanosecond durations that gives percentile upper bounds
 * without storing samples.
 */
package dev.cylavia.palladiumprofiler;

import java.util.Arrays;

final class NanoHistogram {
    private static final int BUCKETS = 64;
    private final long[] counts = new long[BUCKETS];

    // Bucket i holds durations in [2^i, 2^(i+1)) nanoseconds.
    void record(long nanos) {
        // Zero and negative durations are clamped into bucket 0. Example: 1000 ns has its top bit
        // at 9, so it lands in bucket 9.
        long positive = Math.max(1L, nanos);
        int bucket = 63 - Long.numberOfLeadingZeros(positive);
        counts[Math.min(bucket, BUCKETS - 1)]++;
    }

    void reset() {
        Arrays.fill(counts, 0);
    }

    long[] copy() {
        return counts.clone();
    }

    static long percentileUpperBound(long[] histogram, long totalCount, double percentile) {
        if (totalCount <= 0) {
            return 0;
        }
        // Example: 10 samples at 0.95 give target 10; if the tenth falls in bucket 9, the result
        // is 1024. Buckets 62 and above return Long.MAX_VALUE because 1L << 63 would overflow to a
        // negative value.
        long target = Math.max(1L, (long) Math.ceil(totalCount * percentile));
        long cumulative = 0;
        for (int bucket = 0; bucket < histogram.length; bucket++) {
            cumulative += histogram[bucket];
            if (cumulative >= target) {
                if (bucket >= 62) {
                    return Long.MAX_VALUE;
                }
                return 1L << (bucket + 1);
            }
        }
        return 0;
    }
}
