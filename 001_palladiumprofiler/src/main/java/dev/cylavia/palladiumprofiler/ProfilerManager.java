/*
 * Times Palladium animation callbacks and animation dispatch passes on the client while a
 * profiling session is active, and passes report snapshots to a background writer. Registration
 * hooks build one MetricRecord per animation instance, keyed by identity. The invoke hooks always
 * run the animation or script callback, and only while active add elapsed nanoTime to that record
 * and to global totals. Render frame hooks bracket per-frame dispatch time, and tick() enforces
 * the scheduled stop and periodic snapshots. start() zeroes every counter before it sets active,
 * and each report builds its snapshot on the calling thread before the file writing moves to one
 * daemon thread.
 */
package dev.cylavia.palladiumprofiler;

import dev.cylavia.palladiumprofiler.mixin.AnimationBuilderAccessor;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;

public final class ProfilerManager {

    /**
     * Keyed by reference identity, so two distinct but equal animation objects get separate
     * records. Hooks that receive an object that was never registered get null here and record
     * nothing.
     */
    private static final Map<Object, MetricRecord> RECORDS = new IdentityHashMap<>();
    private static final DispatcherStack DISPATCHER_STACK = new DispatcherStack();
    /**
     * A single worker thread writes reports one at a time, in the order they were submitted.
     */
    private static final ExecutorService REPORT_EXECUTOR = Executors.newSingleThreadExecutor(new ReportThreadFactory());

    private static SourceIndex sourceIndex;
    private static Path reportDirectory;
    private static boolean active;
    private static long profileStartNanos;
    /**
     * Zero means no scheduled stop; tick() skips the check.
     */
    private static long scheduledStopNanos;
    /**
     * Zero means periodic snapshots are disabled.
     */
    private static long nextPeriodicReportNanos;
    /**
     * Counts frames only while active and is passed to records so callbacks can be grouped by
     * frame.
     */
    private static long frameId;
    private static long framesSampled;
    private static long currentFrameDispatcherNanos;
    private static long totalDispatcherNanos;
    private static long maximumDispatcherNanosInOneFrame;
    private static long totalAnimationInvocationNanos;
    private static long totalCallbackNanos;
    private static long totalCallbackInvocations;
    private static long estimatedProfilerOverheadNanos;
    /**
     * Calibrated cost of one System.nanoTime call, charged as overhead for timing calls that the
     * self-measurement cannot cover.
     */
    private static long nanoTimeCallEstimateNanos;
    private static int registrationCounter;
    /**
     * Compared by reference in invokeJavaScriptCallback to tell whether a callback ran for the
     * local player.
     */
    private static AbstractClientPlayer localPlayer;

    private ProfilerManager() {
    }

    public static void initialize() {
        // Only the first call scans jars and scripts; later calls return at once.
        if (sourceIndex != null) {
            return;
        }

        Path gameDirectory = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        Path modsDirectory = FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
        sourceIndex = SourceIndex.scan(gameDirectory, modsDirectory);
        // Reports go under logs/palladium-profiler in the game directory; this line only resolves
        // the path.
        reportDirectory = gameDirectory.resolve("logs").resolve("palladium-profiler");
    }

    public static void onRegistryReload() {
        initialize();
        OptimizerManager.onRegistryReload();
        // Stopping before the clear lets the final report still contain the old registry's
        // records, because writeReport takes its snapshot before returning.
        if (active) {
            stop("Palladium animation registry reloaded");
        }

        RECORDS.clear();
        // Registration indices start again at 0 for each reload.
        registrationCounter = 0;
        PalladiumAnimationProfiler.LOGGER.info("{} Capturing a fresh Palladium animation registry", PalladiumAnimationProfiler.PREFIX);
    }

    public static void onAnimationRegistered(ResourceLocation id, PalladiumAnimation animation) {
        initialize();
        // Post-increment gives the first registered animation index 0.
        CallbackMetadata metadata = MetadataResolver.resolve(registrationCounter++, id, animation, sourceIndex);
        // If the same instance registers twice, its record is replaced and earlier metrics are
        // lost.
        RECORDS.put(animation, new MetricRecord(metadata));
        OptimizerManager.onAnimationRegistered(animation, metadata);
    }

    public static void invokeAnimation(PalladiumAnimation animation, PalladiumAnimation.Builder builder,
                                       AbstractClientPlayer player, HumanoidModel<?> model,
                                       PalladiumAnimation.FirstPersonContext ctx, float partialTicks) {
        // The inactive path makes no timing calls at all.
        if (!active) {
            animation.animate(builder, player, model, ctx, partialTicks);
            return;
        }

        long started = System.nanoTime();
        // The finally block records the time even when animate throws, and the exception still
        // propagates.
        try {
            animation.animate(builder, player, model, ctx, partialTicks);
        } finally {
            long finished = System.nanoTime();
            long bookkeepingStarted = selfMeasureStart();
            MetricRecord record = RECORDS.get(animation);
            if (record != null) {
                // Clamps to zero so an elapsed time can never subtract from the totals.
                long elapsed = Math.max(0L, finished - started);
                record.recordAnimation(elapsed);
                totalAnimationInvocationNanos += elapsed;
            }
            // The 2 charges the two nanoTime calls around animate, which lie outside the
            // self-measured span.
            selfMeasureEnd(bookkeepingStarted, 2);
        }
    }

    public static void invokeJavaScriptCallback(Object animation, RegisterAnimationsEventJS.Animate callback,
                                                RegisterAnimationsEventJS.AnimationBuilder builder) {
        // The optimizer check comes before the active check, so a suppressed callback is never
        // run, timed or counted.
        if (!OptimizerManager.shouldInvoke(animation, builder)) {
            return;
        }

        if (!active) {
            callback.animate(builder);
            return;
        }

        long started = System.nanoTime();
        try {
            callback.animate(builder);
        } finally {
            long finished = System.nanoTime();
            long bookkeepingStarted = selfMeasureStart();
            MetricRecord record = RECORDS.get(animation);
            if (record != null) {
                boolean firstPerson = builder.getFirstPersonContext().firstPerson();
                boolean local = builder.getPlayer() == localPlayer;
                // True when the wrapped builder holds no animation data after the callback,
                // meaning it produced no pose output.
                boolean noPoseOutput = ((AnimationBuilderAccessor) builder)
                        .palladiumProfiler$getBuilder().getAnimationData().isEmpty();
                long elapsed = Math.max(0L, finished - started);
                record.recordCallback(elapsed, firstPerson, local, noPoseOutput, frameId);
                totalCallbackNanos += elapsed;
                totalCallbackInvocations++;
            }
            selfMeasureEnd(bookkeepingStarted, 2);
        }
    }

    /**
     * The parameter shadows the field, hence the qualified ProfilerManager.active below.
     */
    public static void recordPowerCheck(Object animation, boolean active) {
        if (!ProfilerManager.active) {
            return;
        }
        long started = selfMeasureStart();
        MetricRecord record = RECORDS.get(animation);
        if (record != null) {
            if (active) {
                record.explicitPowerActiveChecks++;
            } else {
                record.explicitPowerInactiveSkips++;
            }
        }
        // Zero extra calls, because this hook makes no timing calls outside the bookkeeping span.
        selfMeasureEnd(started, 0);
    }

    public static void beginDispatcher(PalladiumAnimation.FirstPersonContext context) {
        if (!active) {
            return;
        }
        // A stack lets dispatch passes nest; each end pops the most recent start.
        DISPATCHER_STACK.push(System.nanoTime(), context.firstPerson());
    }

    public static void endDispatcher() {
        // The isEmpty guard ignores an end with no matching begin, such as when profiling started
        // in the middle of a pass.
        if (!active || DISPATCHER_STACK.isEmpty()) {
            return;
        }
        long elapsed = Math.max(0L, System.nanoTime() - DISPATCHER_STACK.popStart());
        currentFrameDispatcherNanos += elapsed;
        totalDispatcherNanos += elapsed;
        // Charges the two nanoTime calls of the begin and end pair.
        estimatedProfilerOverheadNanos += nanoTimeCallEstimateNanos * 2L;
    }

    public static void onRenderFrameStart(AbstractClientPlayer player) {
        // Updated even while inactive so the reference is current as soon as profiling starts.
        localPlayer = player;
        if (!active) {
            return;
        }
        frameId++;
        currentFrameDispatcherNanos = 0L;
    }

    public static void onRenderFrameEnd() {
        if (!active) {
            return;
        }
        framesSampled++;
        // The maximum is taken over whole-frame totals, so several passes in one frame count
        // together.
        maximumDispatcherNanosInOneFrame = Math.max(maximumDispatcherNanosInOneFrame, currentFrameDispatcherNanos);
    }

    public static void tick() {
        if (!active) {
            return;
        }

        long now = System.nanoTime();
        // The stop check comes first; when it fires, stop() writes the final report and no
        // periodic snapshot runs in the same tick.
        if (scheduledStopNanos > 0L && now >= scheduledStopNanos) {
            stop("duration elapsed");
            return;
        }

        if (nextPeriodicReportNanos > 0L && now >= nextPeriodicReportNanos) {
            writeReport("periodic snapshot");
            int interval = ClientConfig.REPORT_INTERVAL_SECONDS.get();
            // The interval is read from config again each time and counted from now, not from the
            // missed deadline. For example, 30 gives now + 30_000_000_000; the long literal keeps
            // the multiplication from overflowing int.
            nextPeriodicReportNanos = interval <= 0 ? 0L : now + interval * 1_000_000_000L;
        }
    }

    public static boolean start(int durationSeconds, String reason) {
        initialize();
        // A second start leaves the running session untouched and reports false.
        if (active) {
            return false;
        }

        for (MetricRecord record : RECORDS.values()) {
            record.resetMetrics();
        }

        profileStartNanos = System.nanoTime();
        // For example, 60 seconds gives profileStartNanos + 60_000_000_000.
        scheduledStopNanos = durationSeconds <= 0 ? 0L : profileStartNanos + durationSeconds * 1_000_000_000L;
        int reportInterval = ClientConfig.REPORT_INTERVAL_SECONDS.get();
        nextPeriodicReportNanos = reportInterval <= 0 ? 0L : profileStartNanos + reportInterval * 1_000_000_000L;
        frameId = 0L;
        framesSampled = 0L;
        currentFrameDispatcherNanos = 0L;
        totalDispatcherNanos = 0L;
        maximumDispatcherNanosInOneFrame = 0L;
        totalAnimationInvocationNanos = 0L;
        totalCallbackNanos = 0L;
        totalCallbackInvocations = 0L;
        estimatedProfilerOverheadNanos = 0L;
        // Calibration runs after profileStartNanos is taken, so its time falls inside the reported
        // duration.
        nanoTimeCallEstimateNanos = calibrateNanoTimeCost();
        // Set last so no hook records into counters that are still being reset.
        active = true;

        PalladiumAnimationProfiler.LOGGER.info("{} Profiling started ({} seconds, {}, {} registered animations)",
                PalladiumAnimationProfiler.PREFIX,
                durationSeconds <= 0 ? "until stopped" : durationSeconds, reason, RECORDS.size());
        return true;
    }

    public static boolean stop(String reason) {
        if (!active) {
            return false;
        }

        // Cleared first so hooks stop recording before the final snapshot is taken.
        active = false;
        scheduledStopNanos = 0L;
        nextPeriodicReportNanos = 0L;
        writeReport(reason);
        PalladiumAnimationProfiler.LOGGER.info("{} Profiling stopped ({}). Writing latest-report.txt/json/csv",
                PalladiumAnimationProfiler.PREFIX, reason);
        return true;
    }

    /**
     * Writes no report, and leaves frameId, currentFrameDispatcherNanos and the calibrated
     * nanoTime cost unchanged.
     */
    public static void reset() {
        active = false;
        profileStartNanos = 0L;
        scheduledStopNanos = 0L;
        nextPeriodicReportNanos = 0L;
        for (MetricRecord record : RECORDS.values()) {
            record.resetMetrics();
        }
        framesSampled = 0L;
        totalDispatcherNanos = 0L;
        maximumDispatcherNanosInOneFrame = 0L;
        totalAnimationInvocationNanos = 0L;
        totalCallbackNanos = 0L;
        totalCallbackInvocations = 0L;
        estimatedProfilerOverheadNanos = 0L;
    }

    public static void reportNow() {
        initialize();
        // Works whether or not profiling is active; only the reason text differs.
        writeReport(active ? "manual live report" : "manual report");
    }

    public static boolean isActive() {
        return active;
    }

    public static int registeredAnimationCount() {
        return RECORDS.size();
    }

    public static Path reportDirectory() {
        initialize();
        return reportDirectory;
    }

    private static void writeReport(String reason) {
        // The snapshot is built on the calling thread; only the write work is handed to the
        // executor.
        ProfileSnapshot snapshot = snapshot(reason);
        REPORT_EXECUTOR.execute(() -> {
            ReportWriter.writeAll(reportDirectory, snapshot);
            OptimizerManager.writeReport(reportDirectory, reason);
        });
    }

    /**
     * Requires initialize() to have run, because sourceIndex is dereferenced below.
     */
    private static ProfileSnapshot snapshot(String reason) {
        long now = System.nanoTime();
        // A start time of 0 means profiling never started or was reset, so the duration is 0.
        long duration = profileStartNanos == 0L ? 0L : Math.max(0L, now - profileStartNanos);
        List<MetricSnapshot> metrics = new ArrayList<>(RECORDS.size());
        for (MetricRecord record : RECORDS.values()) {
            metrics.add(record.snapshot());
        }
        return new ProfileSnapshot(Instant.now(), reason, duration, framesSampled, totalDispatcherNanos,
                maximumDispatcherNanosInOneFrame, totalAnimationInvocationNanos, totalCallbackNanos,
                totalCallbackInvocations, RECORDS.size(), estimatedProfilerOverheadNanos, nanoTimeCallEstimateNanos,
                sourceIndex.scannedJars(), sourceIndex.indexedScripts(), List.copyOf(metrics));
    }

    // Best-of-8 estimate of a single System.nanoTime() call; the closing call is counted too.
    private static long calibrateNanoTimeCost() {
        long best = Long.MAX_VALUE;
        for (int round = 0; round < 8; round++) {
            long started = System.nanoTime();
            for (int i = 0; i < 10_000; i++) {
                System.nanoTime();
            }
            long elapsed = System.nanoTime() - started;
            // The loop makes 10_000 calls plus the closing one, hence 10_001. For example, 500_050
            // ns elapsed gives 50 ns per call.
            best = Math.min(best, elapsed / 10_001L);
        }
        // A floor of 1 keeps overhead charges from rounding away to nothing.
        return Math.max(1L, best);
    }

    private static long selfMeasureStart() {
        // Zero serves as the marker for disabled self-measurement.
        return ClientConfig.MEASURE_SELF_OVERHEAD.get() ? System.nanoTime() : 0L;
    }

    /**
     * With self-measurement off, only the estimated cost of the timing calls is charged.
     */
    private static void selfMeasureEnd(long started, int timedNanoCalls) {
        if (started != 0L) {
            estimatedProfilerOverheadNanos += Math.max(0L, System.nanoTime() - started);
            estimatedProfilerOverheadNanos += nanoTimeCallEstimateNanos * timedNanoCalls;
        } else {
            estimatedProfilerOverheadNanos += nanoTimeCallEstimateNanos * timedNanoCalls;
        }
    }

    /**
     * Fixed capacity of 8. Deeper pushes keep raising depth but reuse the last slot, so any level
     * past the eighth overwrites the same start time.
     */
    private static final class DispatcherStack {
        private final long[] starts = new long[8];
        private final boolean[] firstPerson = new boolean[8];
        private int depth;

        void push(long start, boolean isFirstPerson) {
            int index = Math.min(depth, starts.length - 1);
            starts[index] = start;
            firstPerson[index] = isFirstPerson;
            depth++;
        }

        long popStart() {
            depth = Math.max(0, depth - 1);
            // After decrementing, depth indexes the slot that the matching push wrote, capped the
            // same way push capped it.
            return starts[Math.min(depth, starts.length - 1)];
        }

        boolean isEmpty() {
            return depth <= 0;
        }
    }

    private static final class ReportThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PalladiumProfiler-ReportWriter");
            // A daemon thread at lowest priority does not keep the JVM alive at exit and yields to
            // game threads.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
}
