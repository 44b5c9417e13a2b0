// The stand-in client's launcher (it plays what Forge's boot and the Minecraft launcher do): boots Mixin with the
// stand-in service, adds the Mixin configs the mods' manifests name, builds the game class loader over the stand-in
// game and the mods' jars, and starts the client in it. Usage: java -jar <client jar> [--gameDir DIR]
package standin;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

    public static void main(String[] args) throws Exception {
        Path gameDirectory = Path.of(args.length >= 2 && args[0].equals("--gameDir") ? args[1] : "").toAbsolutePath().normalize();
        List<Path> modJars = modJars(gameDirectory.resolve("mods"));
        List<URL> urls = new ArrayList<>();
        urls.add(Launcher.class.getProtectionDomain().getCodeSource().getLocation());
        for (Path jar : modJars) {
            urls.add(jar.toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader());
        StandinMixinService.gameLoader = loader;

        MixinBootstrap.init();
        for (Path jar : modJars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                String configs = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    Mixins.addConfiguration(config.trim());
                    LOGGER.info("Added Mixin config {} from {}", config.trim(), jar.getFileName());
                }
            }
        }
        loader.transformer = StandinMixinService.createTransformer();

        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("net.minecraft.client.Minecraft", true, loader).getMethod("run", Path.class).invoke(null, gameDirectory);
    }

    /** The jars in the mods folder, in name order; the game side lists them through ModLoader.modJars. */
    public static List<Path> modJars(Path modsDirectory) throws IOException {
        if (!Files.isDirectory(modsDirectory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(modsDirectory)) {
            return files.filter(path -> path.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
    }

    private Launcher() {
    }
}
