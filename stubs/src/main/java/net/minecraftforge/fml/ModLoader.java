// Stand-in for Forge's mod loading (net.minecraftforge.fml.ModLoader): the mod list, the @Mod classes constructed
// with their mod buses, the event subscribers, the configs, and the mod-bus steps of the client's start.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import standin.Launcher;

public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    public static void loadMods(List<KeyMapping> keyMappings) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Set<String> modIds = new HashSet<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            try (InputStream stream = url.openStream()) {
                List<Config> mods = new TomlParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).get("mods");
                mods.forEach(mod -> modIds.add(mod.get("modId")));
            }
        }
        ModList.set(modIds);

        List<IEventBus> modBuses = new ArrayList<>();
        for (Path jar : modJars()) {
            IEventBus modBus = new EventBus();
            modBuses.add(modBus);
            List<ClassNode> classes = readClasses(jar);
            for (ClassNode node : classes) {
                AnnotationNode mod = annotation(node, MOD);
                if (mod != null) {
                    ModLoadingContext.begin((String) value(mod, "value"), modBus);
                    Class.forName(node.name.replace('/', '.'), true, loader).getDeclaredConstructor().newInstance();
                }
            }
            for (ClassNode node : classes) {
                AnnotationNode subscriber = annotation(node, SUBSCRIBER);
                Object dists = subscriber == null ? null : value(subscriber, "value");
                // The modid attribute is ignored here, whereas Forge registers the class only for
                // the mod whose id matches.
                if (subscriber != null && (dists == null || dists.toString().contains("CLIENT"))) {
                    Object bus = value(subscriber, "bus");
                    boolean onModBus = bus instanceof String[] names && names[1].equals("MOD");
                    (onModBus ? modBus : MinecraftForge.EVENT_BUS).register(Class.forName(node.name.replace('/', '.'), true, loader));
                }
            }
        }

        for (ModConfig config : ModConfig.CONFIGS) {
            config.spec().load(FMLPaths.CONFIGDIR.get().resolve(config.fileName()));
        }
        // One RegisterEvent with no registry key is posted on each mod bus, whereas Forge posts
        // one per registry.
        modBuses.forEach(bus -> bus.post(new RegisterEvent()));
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent(keyMappings);
        modBuses.forEach(bus -> bus.post(keys));
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.VANILLA_TABS) {
            BuildCreativeModeTabContentsEvent contents = new BuildCreativeModeTabContentsEvent(tab);
            modBuses.forEach(bus -> bus.post(contents));
            if (!contents.getEntries().isEmpty()) {
                System.out.println("[CREATIVE] " + tab.location() + ": " + String.join(", ",
                        contents.getEntries().stream().map(item -> String.valueOf(ForgeRegistries.ITEMS.getKey(item))).toList()));
            }
        }
    }

    /** The jars in the mods folder, in name order. */
    public static List<Path> modJars() throws IOException {
        return Launcher.modJars(FMLPaths.MODSDIR.get());
    }

    /** Reads the classes of a jar without loading them: a mixin class must never be loaded directly. */
    private static List<ClassNode> readClasses(Path jar) throws IOException {
        List<ClassNode> classes = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().endsWith(".class") && !entry.getName().endsWith("module-info.class")) {
                    try (InputStream stream = zip.getInputStream(entry)) {
                        ClassNode node = new ClassNode();
                        new ClassReader(stream).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                        classes.add(node);
                    }
                }
            }
        }
        return classes;
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        return node.visibleAnnotations == null ? null
                : node.visibleAnnotations.stream().filter(annotation -> annotation.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                Object value = annotation.values.get(i + 1);
                return value instanceof List<?> list ? list.stream().map(item -> item instanceof String[] pair ? pair[1] : item).toList() : value;
            }
        }
        return null;
    }

    private ModLoader() {
    }
}
