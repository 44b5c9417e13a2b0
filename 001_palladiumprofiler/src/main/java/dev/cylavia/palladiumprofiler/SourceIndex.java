/*
 * Builds lookup tables once, via scan, from script paths found in mod JARs under the mods
 * directory and in the instance's kubejs folder, then answers resolve queries against them. Each
 * indexed path is slash-normalized and lowercased, then recorded under its full path, its file
 * name and, for assets/ or data/ paths, its namespace, with owners kept in insertion order.
 * resolve cleans the incoming source string the same way and tries the full path, then a unique
 * suffix match, then the file name. It uses namespace owners only when all of those give nothing.
 * The tables are filled only during scan and are only read afterwards.
 */
package dev.cylavia.palladiumprofiler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// Maps KubeJS source names to the mod JARs or local directory that ship them.
///
/// The index combines exact source files with namespaces. Namespace ownership is used only when a source cannot be
/// matched directly, and ambiguous results are reported as multiple mods rather than guessed.
final class SourceIndex
{
    /**
     * Result of a lookup: the cleaned source path, one owner label or several joined with " | ",
     * and the namespace that was used.
     */
    record Resolution(String normalizedPath, String jarName, String namespace)
    {
        /**
         * Holds the same "<unknown>" label that resolve produces when no owner is found, with an
         * empty path and namespace.
         */
        static final Resolution UNKNOWN = new Resolution("", "<unknown>", "");
    }

    /**
     * Maps a normalized full script path to every owner that contains it, either a JAR file name
     * or the local-directory label; LinkedHashSet keeps scan order.
     */
    private final Map<String, Set<String>> pathOwners = new HashMap<>();
    /**
     * Maps the file name alone to its owners; it is the last path-based fallback in findOwners, so
     * two mods shipping the same file name both appear.
     */
    private final Map<String, Set<String>> basenameOwners = new HashMap<>();
    /**
     * Maps a lowercased namespace taken from assets/<ns>/ or data/<ns>/ paths to its owners;
     * resolve consults it only when no path-based match exists.
     */
    private final Map<String, Set<String>> namespaceOwners = new HashMap<>();
    private final Path gameDirectory;
    /**
     * Both counters appear only in the scan log line; indexedScripts counts every addPath call, so
     * one path shipped by two owners counts twice.
     */
    private int scannedJars;
    private int indexedScripts;

    private SourceIndex(Path gameDirectory)
    {
        this.gameDirectory = gameDirectory;
    }

    static SourceIndex scan(Path gameDirectory, Path modsDirectory)
    {
        // JARs are indexed before the local kubejs directory, so a local owner always comes after
        // any JAR owning the same path.
        var index = new SourceIndex(gameDirectory);
        index.scanJars(modsDirectory);
        index.scanLocalScripts(gameDirectory.resolve("kubejs"));
        PalladiumAnimationProfiler.LOGGER.info(
                "{} Indexed {} script paths from {} mod JARs",
                PalladiumAnimationProfiler.PREFIX,
                index.indexedScripts,
                index.scannedJars
        );
        return index;
    }

    Resolution resolve(String rawSource, String fallbackNamespace)
    {
        var source = normalizeSource(rawSource);
        var namespace = namespaceFromPath(source);
        if (namespace.isBlank())
        {
            namespace = nullToEmpty(fallbackNamespace);
        }

        var owners = findOwners(source);
        if (owners.isEmpty() && !namespace.isBlank())
        {
            // Namespace keys are lowercased on insert, so a mixed-case fallback namespace must be
            // lowercased here to match.
            owners = namespaceOwners.getOrDefault(namespace.toLowerCase(Locale.ROOT), Set.of());
        }

        // Several owners are reported together, for example "a.jar | b.jar", instead of one being
        // picked.
        var jarName = owners.isEmpty() ? "<unknown>" : String.join(" | ", owners);
        return new Resolution(source, jarName, namespace);
    }

    int scannedJars()
    {
        return this.scannedJars;
    }

    int indexedScripts()
    {
        return this.indexedScripts;
    }

    private void scanJars(Path modsDirectory)
    {
        // A missing mods directory only logs a warning and leaves the JAR entries empty; scan
        // still indexes the local kubejs directory afterwards.
        if (!Files.isDirectory(modsDirectory))
        {
            PalladiumAnimationProfiler.LOGGER.warn(
                    "{} Mods directory does not exist: {}",
                    PalladiumAnimationProfiler.PREFIX,
                    modsDirectory
            );
            return;
        }

        try (Stream<Path> files = Files.list(modsDirectory))
        {
            // Sorting keeps owner order inside each set stable between runs.
            files.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .forEach(this::scanJar);
        }
        catch (IOException exception)
        {
            PalladiumAnimationProfiler.LOGGER.warn(
                    "{} Failed to enumerate mod JARs in {}",
                    PalladiumAnimationProfiler.PREFIX,
                    modsDirectory,
                    exception
            );
        }
    }

    @SuppressWarnings("resource")
    private void scanJar(Path jarPath)
    {
        var jarName = jarPath.getFileName().toString();
        try (var zip = new ZipFile(jarPath.toFile()))
        {
            // The counter sits after the open, so a file that cannot be read as a zip is skipped
            // with a debug log and not counted.
            this.scannedJars++;
            zip.stream()
                    .filter(entry -> !entry.isDirectory())
                    .map(ZipEntry::getName)
                    .filter(SourceIndex::isScriptPath)
                    .forEach(path -> addPath(path, jarName));
        }
        catch (IOException exception)
        {
            PalladiumAnimationProfiler.LOGGER.debug(
                    "{} Could not scan {}",
                    PalladiumAnimationProfiler.PREFIX,
                    jarName,
                    exception
            );
        }
    }

    private void scanLocalScripts(Path kubeJsDirectory)
    {
        if (!Files.isDirectory(kubeJsDirectory))
        {
            return;
        }

        try (Stream<Path> files = Files.walk(kubeJsDirectory))
        {
            // Each .js file is stored as "kubejs/<relative path>", the form normalizeSource keeps
            // for kubejs sources; it is owned by a fixed label, not a JAR name.
            files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".js"))
                    .forEach(path ->
                    {
                        var relative = normalize(kubeJsDirectory.relativize(path).toString());
                        addPath("kubejs/" + relative, "<instance kubejs directory>");
                    });
        }
        catch (IOException exception)
        {
            PalladiumAnimationProfiler.LOGGER.debug(
                    "{} Could not scan local KubeJS directory {}",
                    PalladiumAnimationProfiler.PREFIX,
                    kubeJsDirectory,
                    exception
            );
        }
    }

    /**
     * Example: "assets/Foo/anim/a.js" is stored as "assets/foo/anim/a.js" with basename "a.js" and
     * namespace "foo"; a path like "kubejs/server_scripts/x.js" gets no namespace entry.
     */
    private void addPath(String rawPath, String owner)
    {
        var path = normalize(rawPath);
        this.pathOwners.computeIfAbsent(path, ignored -> new LinkedHashSet<>()).add(owner);
        var basename = basename(path);
        this.basenameOwners.computeIfAbsent(basename, ignored -> new LinkedHashSet<>()).add(owner);
        var namespace = namespaceFromPath(path);
        if (!namespace.isBlank())
        {
            this.namespaceOwners.computeIfAbsent(namespace.toLowerCase(Locale.ROOT), ignored -> new LinkedHashSet<>()).add(owner);
        }
        this.indexedScripts++;
    }

    /**
     * Returns the table's own set rather than a copy. Example: source "server_scripts/anim.js"
     * suffix-matches the indexed "kubejs/server_scripts/anim.js"; zero or several suffix matches
     * fall through to the file-name lookup, which may yield several owners.
     */
    private Set<String> findOwners(String source)
    {
        if (source.isBlank())
        {
            return Set.of();
        }

        var direct = this.pathOwners.get(source);
        if (direct != null)
        {
            return direct;
        }

        List<Map.Entry<String, Set<String>>> suffixMatches = new ArrayList<>();
        for (var entry : this.pathOwners.entrySet())
        {
            var path = entry.getKey();
            // Matches in either direction at a path separator, so a longer absolute source or a
            // shorter partial one can still hit an indexed path.
            if (source.endsWith("/" + path) || path.endsWith("/" + source))
            {
                suffixMatches.add(entry);
            }
        }
        if (suffixMatches.size() == 1)
        {
            return suffixMatches.get(0).getValue();
        }

        var byBasename = this.basenameOwners.get(basename(source));
        return byBasename == null ? Set.of() : byBasename;
    }

    /**
     * Accepts .js entries under a kubejs_scripts/ folder at any depth, under a top-level kubejs/
     * folder, or under any client_scripts/ or startup_scripts/ folder.
     * "assets/x/kubejs_scripts/a.js" passes; "scripts/a.js" does not.
     */
    private static boolean isScriptPath(String path)
    {
        var normalized = normalize(path);
        return normalized.endsWith(".js")
                && (normalized.contains("kubejs_scripts/")
                || normalized.startsWith("kubejs/")
                || normalized.contains("/client_scripts/")
                || normalized.contains("/startup_scripts/"));
    }

    /**
     * Strips, in order: an addonpack_ prefix, everything up to a JAR "!/" separator, any text
     * before the earliest assets/, data/ or kubejs/ segment, and a trailing :<digits>. Example:
     * "addonpack_mymod:animations/a.js:12" becomes "assets/mymod/animations/a.js", and
     * "jar:file:/m/x.jar!/assets/ns/a.js:40" becomes "assets/ns/a.js".
     */
    static String normalizeSource(String rawSource)
    {
        if (rawSource == null || rawSource.isBlank())
        {
            return "";
        }

        var source = normalize(rawSource.trim());
        if (source.startsWith("addonpack_"))
        {
            var colon = source.indexOf(':');
            // Requires a non-empty namespace and some text after the colon; otherwise the string
            // is left unchanged.
            if (colon > "addonpack_".length() && colon + 1 < source.length())
            {
                var namespace = source.substring("addonpack_".length(), colon);
                source = "assets/" + namespace + "/" + source.substring(colon + 1);
            }
        }

        var bang = source.indexOf("!/");
        if (bang >= 0 && bang + 2 < source.length())
        {
            source = source.substring(bang + 2);
        }

        var assets = source.indexOf("assets/");
        var data = source.indexOf("data/");
        var kubejs = source.indexOf("kubejs/");
        var start = firstNonNegative(assets, data, kubejs);
        // A path that already begins with one of the segments has start 0 and is kept; -1 means no
        // segment was found.
        if (start > 0)
        {
            source = source.substring(start);
        }

        var lineSuffix = source.lastIndexOf(':');
        // The check lineSuffix > 2 keeps a drive prefix such as "c:" intact; an empty tail after
        // the final colon also counts as all digits, so that colon is removed too.
        if (lineSuffix > 2 && source.substring(lineSuffix + 1).chars().allMatch(Character::isDigit))
        {
            source = source.substring(0, lineSuffix);
        }

        return source;
    }

    /**
     * Returns the smallest non-negative argument, or -1 when every argument is negative.
     */
    private static int firstNonNegative(int... values)
    {
        var result = Integer.MAX_VALUE;
        for (var value : values)
        {
            if (value >= 0 && value < result)
            {
                result = value;
            }
        }
        return result == Integer.MAX_VALUE ? -1 : result;
    }

    /**
     * Example: "data/ns/x.js" gives "ns", while "kubejs/a.js" and a single-segment path give "".
     */
    private static String namespaceFromPath(String path)
    {
        var parts = path.split("/");
        if (parts.length >= 2 && (parts[0].equals("assets") || parts[0].equals("data")))
        {
            return parts[1];
        }
        return "";
    }

    private static String basename(String path)
    {
        var slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String normalize(String value)
    {
        // Lowercasing here makes every lookup case-insensitive, because both indexed paths and
        // incoming sources pass through this method.
        var normalized = value.replace('\\', '/').toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/"))
        {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private static String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }
}
