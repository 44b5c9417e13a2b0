/*
 * Runs the built mod inside a separate client process for each test. installMods lays out a
 * temporary game folder holding the mod jar, a local KubeJS script and an addon jar that carries
 * its own script. play launches the client, types console lines into its stdin and returns
 * everything it printed. Each test drives commands, key presses, power toggles, reloads or world
 * changes, then checks the chat lines, the config file and the text, JSON and CSV reports the mod
 * writes under logs/palladium-profiler.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of shared/JOBS.md, each run in the stand-in client with the built mod jar in a game folder's mods/. */
class ProfilerJobsIT {
    private static final String LOCAL_SCRIPT = """
            event.register('testpack:wave', function wave(builder) {
                builder.set('right_arm', 1.5);
            });
            event.register('testpack:idle', function idle(builder) {
            });
            """;
    /**
     * registerForPower binds glow to alienpack:omnitrix, so calls made while that power is
     * inactive can be counted as skips.
     */
    private static final String ADDON_SCRIPT = """
            event.registerForPower('alienpack:glow', 'alienpack:omnitrix', function glow(builder) {
                builder.set('head', 0.25);
            });
            """;

    /**
     * JUnit supplies a fresh folder for each test, so reports and config never carry over between
     * tests.
     */
    @TempDir
    Path game;

    @BeforeEach
    void installMods() throws IOException {
        Files.createDirectories(game.resolve("mods"));
        // The mod.jar system property names the jar that was built, which is copied under mods.
        Files.copy(Path.of(System.getProperty("mod.jar")), game.resolve("mods/palladium_animation_optimizer.jar"));
        Files.createDirectories(game.resolve("kubejs/client_scripts"));
        Files.writeString(game.resolve("kubejs/client_scripts/test.js"), LOCAL_SCRIPT);
        // The addon is a bare zip whose only entry is a script under
        // assets/alienpack/kubejs_scripts. The metadata takes its jar name from the archive file
        // name and its namespace from the entry path.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(game.resolve("mods/alienpack.jar")))) {
            zip.putNextEntry(new ZipEntry("assets/alienpack/kubejs_scripts/glow.js"));
            zip.write(ADDON_SCRIPT.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the client as the README does, types the lines, then quit; returns what it printed. */
    private String play(String... lines) throws Exception {
        // Starts the client with the running JVM's own java binary and the client.jar property.
        // Stderr is merged so one stream holds all output.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("client.jar"), "--gameDir", game.toString()).redirectErrorStream(true).start();
        // The client receives a final "wait 1" and "quit", so every test's last command gets a
        // second to act before the client exits. Closing the stream ends its input.
        try (OutputStream input = client.getOutputStream()) {
            input.write((String.join("\n", lines) + "\nwait 1\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes blocks until the client closes its output. The 60-second waitFor then fails
        // the test, showing the output, if the process does not end.
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(client.waitFor(60, TimeUnit.SECONDS), output);
        return output;
    }

    private String report(String name) throws IOException {
        return Files.readString(game.resolve("logs/palladium-profiler").resolve(name));
    }

    /**
     * Searches the JSON callbacks array linearly for the first entry whose metadata.animationId
     * matches. It throws AssertionError when there is none, so a missing registration fails
     * loudly.
     */
    private JsonObject callback(String animationId) throws IOException {
        for (var element : JsonParser.parseString(report("latest-report.json")).getAsJsonObject().getAsJsonArray("callbacks")) {
            if (element.getAsJsonObject().getAsJsonObject("metadata").get("animationId").getAsString().equals(animationId)) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("no callback " + animationId);
    }

    @Test
    void startLoadsRulesRegistersHandlersAndWritesTheConfig() throws Exception {
        // A run with no commands still loads the jar's bundled rule file, which holds zero rules,
        // and writes the config with its defaults.
        String output = play();
        assertTrue(output.contains("Loaded 0 exact-signature optimizer rules (0 rejected)"), output);
        assertTrue(output.contains("Production optimizer initialized"), output);
        assertTrue(output.contains("Mixins applied to net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS$AnimationImpl"), output);
        String config = Files.readString(game.resolve("config/palladium-animation-optimizer-client.toml"));
        for (String value : new String[] {"enabled = true", "defaultDurationSeconds = 60", "reportIntervalSeconds = 15", "measureSelfOverhead = true"}) {
            assertTrue(config.contains(value), config);
        }
    }

    @Test
    void reloadCapturesEveryRegistrationWithItsMetadata() throws Exception {
        // reload re-runs the script registrations, then report writes the JSON that the metadata
        // lookups read.
        play("reload", "/palladiumprofile report");
        JsonObject wave = callback("testpack:wave").getAsJsonObject("metadata");
        assertEquals("wave", wave.get("functionName").getAsString());
        assertEquals("kubejs/client_scripts/test.js", wave.get("sourceName").getAsString());
        assertEquals("<instance kubejs directory>", wave.get("jarName").getAsString());
        assertEquals(1, wave.get("sourceLine").getAsInt());
        assertTrue(wave.get("bytecodeHash").getAsInt() != 0);
        JsonObject glow = callback("alienpack:glow").getAsJsonObject("metadata");
        // An addon script's sourceName uses the addonpack_<namespace>: form, while sourcePath
        // keeps the path inside the jar.
        assertEquals("addonpack_alienpack:kubejs_scripts/glow.js", glow.get("sourceName").getAsString());
        assertEquals("assets/alienpack/kubejs_scripts/glow.js", glow.get("sourcePath").getAsString());
        assertEquals("alienpack.jar", glow.get("jarName").getAsString());
        assertEquals("alienpack", glow.get("namespace").getAsString());
        assertEquals("alienpack:omnitrix", glow.get("powerId").getAsString());
        assertTrue(glow.get("registrationStack").toString().contains("RegisterAnimationsEventJS.registerForPower"));
    }

    @Test
    void startProfilesForTheDurationThenWritesTheReports() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Writes a 2-second default duration before the client starts, so a plain "start" runs for
        // 2 seconds and finishes within the run.
        Files.writeString(game.resolve("config/palladium-animation-optimizer-client.toml"), "[profiling]\ndefaultDurationSeconds = 2\n");
        // "start 0" fails the argument minimum of 1. "start" uses the 2-second default. "start 5"
        // is refused because a profile is already active. The power is toggled after one second,
        // so glow records both skips and calls, and "wait 2" lets the duration run out.
        String output = play("/palladiumprofile start 0", "/palladiumprofile start", "/palladiumprofile start 5", "wait 1", "power alienpack:omnitrix", "wait 2");
        assertTrue(output.contains("[CHAT] Integer must not be less than 1, found 0"), output);
        assertTrue(output.contains("Profile started for 2 seconds."), output);
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] A profile is already active."), output);
        assertTrue(report("latest-report.txt").contains("Stop/report reason: duration elapsed"));
        assertTrue(report("latest-report.csv").startsWith("registration_index,animation_id"));
        JsonObject wave = callback("testpack:wave");
        // All calls in a profile of about two seconds must come from the local player and occur in
        // both camera views.
        assertTrue(wave.get("callbackInvocations").getAsLong() >= 100, wave.toString());
        assertEquals(wave.get("callbackInvocations"), wave.get("localPlayerInvocations"));
        assertTrue(wave.get("firstPersonInvocations").getAsLong() > 0 && wave.get("thirdPersonInvocations").getAsLong() > 0);
        assertEquals(callback("testpack:idle").get("callbackInvocations"), callback("testpack:idle").get("noPoseOutputInvocations"));
        JsonObject glow = callback("alienpack:glow");
        assertTrue(glow.get("explicitPowerInactiveSkips").getAsLong() > 0 && glow.get("callbackInvocations").getAsLong() > 0, glow.toString());
    }

    @Test
    void stopWritesTheReportsOnce() throws Exception {
        // The second stop finds nothing active, so only the first stop writes the reports.
        String output = play("/palladiumprofile start 60", "wait 1", "/palladiumprofile stop", "/palladiumprofile stop");
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] Profile stopped; report is being written."), output);
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] No profile is active."), output);
        String text = report("latest-report.txt");
        assertTrue(text.contains("Stop/report reason: client command") && text.contains("B. RANKED ADDON/JAR TABLE"), text);
        assertTrue(text.contains("<instance kubejs directory>") && text.contains("Primary measured offender"), text);
        assertTrue(report("latest-optimizer-report.txt").contains("Reason: client command"));
    }

    @Test
    void resetDiscardsTheMetrics() throws Exception {
        // reset empties the running profile, so the report that follows shows zero duration,
        // frames, calls and dispatcher time.
        String output = play("/palladiumprofile start 60", "wait 1", "/palladiumprofile reset", "/palladiumprofile report");
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] In-memory profile metrics reset."), output);
        String text = report("latest-report.txt");
        assertTrue(text.contains("Stop/report reason: manual report"), text);
        assertTrue(text.contains("Profile duration: 0.000 s") && text.contains("Frames sampled: 0"), text);
        assertTrue(text.contains("Total callback invocations: 0"), text);
        assertTrue(text.contains("Maximum total Palladium dispatcher time in one frame: 0.000 ms"), text);
        assertTrue(text.contains("No JavaScript callback samples were captured."), text);
    }

    @Test
    void reportWritesALiveReportWhileProfiling() throws Exception {
        // A report during profiling leaves the profile running. The later reload is what stops it,
        // and it records its own reason.
        String output = play("/palladiumprofile start 60", "wait 1", "/palladiumprofile report", "wait 1", "reload");
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] Report requested: "), output);
        assertTrue(output.contains("Profiling stopped (Palladium animation registry reloaded)"), output);
        assertTrue(report("latest-optimizer-report.txt").contains("Reason: Palladium animation registry reloaded"));
    }

    @Test
    void optimizerSkipsABoundCallbackWhileItsPowerIsInactive() throws Exception {
        // This first run only learns wave's real bytecode hash and source name, so the rule built
        // below matches exactly. The "bad id" rule is the one rejection expected.
        play("/palladiumprofile report");
        JsonObject wave = callback("testpack:wave").getAsJsonObject("metadata");
        String rules = "{\"schemaVersion\": 1, \"rules\": [{\"animationId\": \"testpack:wave\", \"bytecodeHash\": "
                + wave.get("bytecodeHash").getAsInt() + ", \"sourceName\": \"" + wave.get("sourceName").getAsString()
                + "\", \"powerIds\": [\"testpack:wings\"], \"baselineAverageNanos\": 1000}, {\"animationId\": \"bad id\"}]}";
        Path jar = game.resolve("mods/palladium_animation_optimizer.jar");
        Path audited = game.resolve("audited.jar");
        // Copies every jar entry and swaps in new contents for the rule file. The manifest is
        // passed to the JarOutputStream constructor because JarInputStream reads it separately
        // rather than as an entry.
        try (JarInputStream in = new JarInputStream(Files.newInputStream(jar)); JarOutputStream out = new JarOutputStream(Files.newOutputStream(audited), in.getManifest())) {
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(entry.getName().equals("palladium-optimizer-rules.json") ? rules.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        // Replaces the installed jar with the rewritten one, so the next client run loads the new
        // rules.
        Files.move(audited, jar, StandardCopyOption.REPLACE_EXISTING);

        // The status check comes while testpack:wings is still inactive, so skips have already
        // been counted. After the power is toggled, calls are allowed and cache hits accrue.
        String output = play("/palladiumprofile start 60", "wait 1", "/palladiumopt status", "power testpack:wings", "wait 1", "/palladiumprofile stop");
        assertTrue(output.contains("Loaded 1 exact-signature optimizer rules (1 rejected)"), output);
        Matcher status = Pattern.compile("\\[CHAT] \\[PalladiumProfiler] enabled; 1/1 exact rules bound; ([\\d,]+) callbacks skipped").matcher(output);
        assertTrue(status.find() && !status.group(1).equals("0"), output);
        String optimizer = report("latest-optimizer-report.txt");
        assertTrue(Pattern.compile("Callbacks allowed because an associated power was active: [1-9]").matcher(optimizer).find(), optimizer);
        assertTrue(Pattern.compile("Per-tick power-cache hits: [1-9]").matcher(optimizer).find(), optimizer);
        JsonObject profiled = callback("testpack:wave");
        assertTrue(profiled.get("callbackInvocations").getAsLong() > 0, profiled.toString());
        // idle has no rule and runs on every frame, so it must outnumber wave, which was skipped
        // part of the time.
        assertTrue(callback("testpack:idle").get("callbackInvocations").getAsLong() > profiled.get("callbackInvocations").getAsLong());
    }

    @Test
    void palladiumoptCommandsAnswerInChat() throws Exception {
        // This jar's bundled rule file holds no rules, so the status shows 0/0 in both the enabled
        // and disabled states.
        String output = play("/palladiumopt", "/palladiumopt off", "/palladiumopt on", "/palladiumopt reset", "/palladiumopt report");
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] enabled; 0/0 exact rules bound; 0 callbacks skipped"), output);
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] disabled; 0/0 exact rules bound"), output);
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] Optimizer counters reset."), output);
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] Optimizer report written under "), output);
        assertTrue(report("latest-optimizer-report.txt").contains("Reason: manual client command"));
        assertTrue(report("latest-optimizer-report.json").contains("\"reason\":\"manual client command\""));
    }

    @Test
    void f9TogglesTheOptimizer() throws Exception {
        // Pressing key 298 twice, half a second apart, must switch the optimizer off and then back
        // on, with a chat line each time.
        String output = play("key 298", "wait 0.5", "key 298");
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] Optimizer disabled. disabled;"), output);
        assertTrue(output.contains("[CHAT] [PalladiumProfiler] Optimizer enabled. enabled;"), output);
    }

    @Test
    void leavingAWorldWritesTheOptimizerReport() throws Exception {
        // Leaving and rejoining a world must write the optimizer report with the world-changed
        // reason.
        play("leave", "wait 0.5", "join");
        assertTrue(report("latest-optimizer-report.txt").contains("Reason: world changed"));
    }
}
