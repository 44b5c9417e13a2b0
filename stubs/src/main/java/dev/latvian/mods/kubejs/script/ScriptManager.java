// Stand-in for KubeJS's client script loading: runs the instance's kubejs/client_scripts and the kubejs_scripts of
// each mod jar with Rhino, in interpreted mode, each with the event in its scope.
package dev.latvian.mods.kubejs.script;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;

public final class ScriptManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern ADDON_SCRIPT = Pattern.compile("assets/([^/]+)/(kubejs_scripts/.+\\.js)");

    /** Runs every client script; a script that fails is logged with its source name, and the others still run. */
    public static void runClientScripts(Object event) throws IOException {
        Map<String, String> scripts = new LinkedHashMap<>();
        Path local = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("client_scripts");
        if (Files.isDirectory(local)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(local)) {
                files = walk.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".js")).sorted().toList();
            }
            for (Path file : files) {
                scripts.put("kubejs/client_scripts/" + local.relativize(file).toString().replace('\\', '/'), Files.readString(file));
            }
        }
        for (Path jar : ModLoader.modJars()) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                List<String> names = Collections.list(zip.entries()).stream().map(ZipEntry::getName).sorted().toList();
                for (String name : names) {
                    Matcher matcher = ADDON_SCRIPT.matcher(name);
                    if (matcher.matches()) {
                        try (InputStream stream = zip.getInputStream(zip.getEntry(name))) {
                            scripts.put("addonpack_" + matcher.group(1) + ":" + matcher.group(2), new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }

        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            for (Map.Entry<String, String> script : scripts.entrySet()) {
                try {
                    Scriptable scope = context.initStandardObjects();
                    ScriptableObject.putProperty(scope, "event", Context.javaToJS(event, scope));
                    context.evaluateString(scope, script.getValue(), script.getKey(), 1, null);
                    LOGGER.info("Loaded script {}", script.getKey());
                } catch (RuntimeException exception) {
                    LOGGER.error("Error in script {}: {}", script.getKey(), exception.getMessage());
                }
            }
        } finally {
            Context.exit();
        }
    }

    private ScriptManager() {
    }
}
