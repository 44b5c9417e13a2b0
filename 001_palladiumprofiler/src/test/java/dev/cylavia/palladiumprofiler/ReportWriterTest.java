/*
 * Builds profile snapshots by hand and checks the three files ReportWriter.writeAll produces. The
 * text report ranks jars, scripts and callbacks by callback time and names an offender. The JSON
 * report carries the same rankings and the summary. The CSV holds one quoted row per callback. A
 * second case checks the wording when no samples exist.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWriterTest {
    /**
     * The namespace is the jar name without ".jar", and the script is used for both source fields.
     * The average is nanos divided by calls, so calls must be nonzero.
     */
    private static MetricSnapshot metric(int index, String id, String jar, String script, long nanos, long calls, long noPose) {
        CallbackMetadata metadata = new CallbackMetadata(index, id, jar.replace(".jar", ""), "Proxy", "", "fn", script, script, 1, jar, "", "id", 7, List.of("a", "b"));
        return new MetricSnapshot(metadata, calls, nanos, calls, nanos, nanos / calls, 0, 0, calls, 0, calls, 0, 0, 0, noPose, calls, 1);
    }

    private static ProfileSnapshot snapshot(long totalNanos, long calls, List<MetricSnapshot> callbacks) {
        return new ProfileSnapshot(Instant.EPOCH, "test", 1_000_000_000L, 10, 0, 0, 0, totalNanos, calls, callbacks.size(), 0, 20, 2, 3, callbacks);
    }

    @Test
    void reportsRankJarsScriptsAndCallbacksByCallbackTime(@TempDir Path directory) throws Exception {
        // alpha.jar totals 200 + 300 = 500 ns across two scripts against beta.jar's 600 ns. So
        // beta ranks first with 600 / 1100 = 54.55%.
        ReportWriter.writeAll(directory, snapshot(1_100, 30, List.of(
                metric(0, "alpha:small", "alpha.jar", "assets/alpha/s.js", 200, 10, 0),
                metric(1, "beta:big", "beta.jar", "assets/beta/b.js", 600, 10, 10),
                metric(2, "alpha:mid \"quoted\", x", "alpha.jar", "assets/alpha/m.js", 300, 10, 0))));

        String text = Files.readString(directory.resolve("latest-report.txt"));
        // Expects the beta.jar row first, then the alpha.jar row with namespace alpha and the
        // count 2 in both of the next two columns.
        assertTrue(text.matches("(?s).*\n1 +beta\\.jar .*\n2 +alpha\\.jar +alpha +2 +2 .*"), text);
        assertTrue(text.contains("Primary measured offender: beta.jar / beta at 54.55%"), text);
        assertTrue(text.contains("Shape of problem: cumulative callback overhead across multiple addons"), text);
        assertTrue(text.contains("Script-level optimization outlook: realistic candidates"), text);
        // Callbacks are listed by descending time: 600, then 300, then 200 ns.
        assertTrue(text.indexOf("beta:big") < text.indexOf("alpha:mid") && text.indexOf("alpha:mid") < text.indexOf("alpha:small"), text);

        JsonObject json = JsonParser.parseString(Files.readString(directory.resolve("latest-report.json"))).getAsJsonObject();
        assertEquals("beta.jar", json.getAsJsonArray("addonRanking").get(0).getAsJsonObject().get("jar").getAsString());
        // In the script ranking, m.js at 300 ns comes second, after beta's b.js at 600 ns.
        assertEquals("assets/alpha/m.js", json.getAsJsonArray("scriptRanking").get(1).getAsJsonObject().get("key").getAsString());
        assertEquals(1_100, json.getAsJsonObject("summary").get("totalCallbackNanos").getAsLong());

        List<String> csv = Files.readAllLines(directory.resolve("latest-report.csv"));
        // One header row and three callback rows; the header has 33 comma-separated columns.
        assertEquals(4, csv.size());
        assertEquals(33, csv.get(0).split(",").length);
        // Rows follow the callback ranking, so row 2 is alpha:mid. Every field is quoted and inner
        // quotes are doubled, which keeps the comma in the id inside a single field.
        assertTrue(csv.get(2).startsWith("\"2\",\"alpha:mid \"\"quoted\"\", x\",\"alpha\""), csv.get(2));
        // The registration stack a, b is joined with " <- " into the last column.
        assertTrue(csv.get(1).endsWith(",\"a <- b\""), csv.get(1));
    }

    @Test
    void aProfileWithoutSamplesNamesNoOffender(@TempDir Path directory) throws Exception {
        // With no callbacks and zero total time, no offender is named and the per-frame average
        // prints as 0 ns.
        ReportWriter.writeAll(directory, snapshot(0, 0, List.of()));
        String text = Files.readString(directory.resolve("latest-report.txt"));
        assertTrue(text.contains("No JavaScript callback samples were captured. Do not infer an offender from this report."), text);
        assertTrue(text.contains("Average total Palladium dispatcher time per frame: 0 ns"), text);
    }
}
