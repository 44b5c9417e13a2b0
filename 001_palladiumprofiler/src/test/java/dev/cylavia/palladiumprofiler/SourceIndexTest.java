/*
 * Checks that SourceIndex.normalizeSource turns the various source-name forms into one script
 * path. It also checks that a scanned index resolves a source to its owning jar and namespace:
 * first by exact path, then by a suffix shared with a single entry, then by file name, and finally
 * by the fallback namespace.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceIndexTest {
    @Test
    void sourcesAreNormalisedToTheirScriptPath() {
        // The addonpack_ns: prefix becomes assets/ns/. A jar URL is cut to its assets path.
        assertEquals("assets/ns/kubejs_scripts/a.js", SourceIndex.normalizeSource("addonpack_ns:kubejs_scripts/a.js"));
        assertEquals("assets/ns/b.js", SourceIndex.normalizeSource("jar:file:/game/mods/X.jar!/assets/ns/b.js"));
        // A Windows path has its backslashes turned to slashes, is lowercased, has the trailing
        // :42 dropped and is cut at kubejs.
        assertEquals("kubejs/client_scripts/c.js", SourceIndex.normalizeSource("C:\\Game\\kubejs\\client_scripts\\C.js:42"));
        // Surrounding spaces and the trailing colon are removed, and the path is cut at data/.
        assertEquals("data/ns/d.js", SourceIndex.normalizeSource(" /mods/x/data/ns/d.js: "));
        // An empty namespace after addonpack_ is left as it is, and null gives "".
        assertEquals("addonpack_:e.js", SourceIndex.normalizeSource("addonpack_:e.js"));
        assertEquals("", SourceIndex.normalizeSource(null));
    }

    @Test
    void ownersAreFoundByPathThenSingleSuffixThenBasenameThenNamespace(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("mods"));
        // a.jar holds three scripts plus readme.txt, which is not indexed. broken.jar is not a zip
        // and is skipped, giving 2 jars. The index counts 3 + 3 scripts plus local.js, giving 7.
        jar(game.resolve("mods/a.jar"), "assets/ns/kubejs_scripts/x.js", "assets/shared/kubejs_scripts/common.js", "assets/ns/kubejs_scripts/util/z.js", "assets/ns/readme.txt");
        jar(game.resolve("mods/b.jar"), "assets/shared/kubejs_scripts/common.js", "assets/other/kubejs_scripts/util/z.js", "assets/other/kubejs_scripts/y.js");
        Files.writeString(game.resolve("mods/broken.jar"), "not a zip");
        Files.createDirectories(game.resolve("kubejs/client_scripts"));
        Files.writeString(game.resolve("kubejs/client_scripts/local.js"), "");

        SourceIndex index = SourceIndex.scan(game, game.resolve("mods"));
        assertEquals(2, index.scannedJars());
        assertEquals(7, index.indexedScripts());
        assertEquals(new SourceIndex.Resolution("assets/ns/kubejs_scripts/x.js", "a.jar", "ns"), index.resolve("addonpack_ns:kubejs_scripts/x.js", "fallback"));
        // A path found in both jars lists the two jar names joined with " | ".
        assertEquals("a.jar | b.jar", index.resolve("assets/shared/kubejs_scripts/common.js", "").jarName());
        // kubejs_scripts/y.js is the suffix of only one entry, which is in b.jar.
        assertEquals("b.jar", index.resolve("kubejs_scripts/y.js", "").jarName());
        // util/z.js ends an entry in each jar, so the answer names both jars.
        assertEquals("a.jar | b.jar", index.resolve("util/z.js", "").jarName());
        // The :3 line suffix is removed before the kubejs directory is matched.
        assertEquals("<instance kubejs directory>", index.resolve("kubejs/client_scripts/local.js:3", "").jarName());
        // elsewhere/local.js is found by its file name alone.
        assertEquals("<instance kubejs directory>", index.resolve("elsewhere/local.js", "").jarName());
        // "ocal.js" is only a substring of local.js, so matching is by whole file name and this
        // source stays unknown.
        assertEquals("<unknown>", index.resolve("ocal.js", "").jarName());
        // No path matches missing.js, so the namespace decides. OTHER finds b.jar through its
        // assets/other entries, and the namespace is kept in the spelling given.
        assertEquals(new SourceIndex.Resolution("missing.js", "b.jar", "OTHER"), index.resolve("missing.js", "OTHER"));
        assertEquals(new SourceIndex.Resolution("", "<unknown>", ""), index.resolve("", null));
    }

    /**
     * Writes empty entries only, because the index reads entry names, not their contents.
     */
    private static void jar(Path path, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
            }
        }
    }
}
