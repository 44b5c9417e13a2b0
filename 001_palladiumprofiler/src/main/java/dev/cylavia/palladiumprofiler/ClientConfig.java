/*
 * Builds the Forge client config spec with an "optimizer" section for the enable flag and a
 * "profiling" section for the manual profiler. ClientBootstrap registers SPEC, and the other
 * fields are read live with get().
 */
package dev.cylavia.palladiumprofiler;

import net.minecraftforge.common.ForgeConfigSpec;

final class ClientConfig {
    static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue OPTIMIZER_ENABLED;
    static final ForgeConfigSpec.IntValue DEFAULT_DURATION_SECONDS;
    static final ForgeConfigSpec.IntValue REPORT_INTERVAL_SECONDS;
    static final ForgeConfigSpec.BooleanValue MEASURE_SELF_OVERHEAD;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Palladium Animation Optimizer client settings").push("optimizer");
        OPTIMIZER_ENABLED = builder.comment(
                "Enable conservative native power gates for exact-signature audited callbacks.",
                "Unknown, updated, invalid, or failing callbacks always run normally."
        ).define("enabled", true);
        // Each push must be closed by pop before the next section, or the profiling keys would
        // nest under optimizer.
        builder.pop();

        builder.comment("Optional manual profiler settings").push("profiling");
        DEFAULT_DURATION_SECONDS = builder.comment("Default duration used by /palladiumprofile start.").defineInRange("defaultDurationSeconds", 60, 1, 3600);
        // Zero is in range here and turns interim reports off. The duration range 1..3600 above
        // matches the seconds argument that the start command accepts.
        REPORT_INTERVAL_SECONDS = builder.comment("Refresh latest-report.* while manually profiling. Zero disables interim reports.").defineInRange("reportIntervalSeconds", 15, 0, 600);
        MEASURE_SELF_OVERHEAD = builder.comment("Measure profiler bookkeeping overhead while manual profiling is active.").define("measureSelfOverhead", true);
        builder.pop();
        SPEC = builder.build();
    }

    private ClientConfig() {
    }
}
