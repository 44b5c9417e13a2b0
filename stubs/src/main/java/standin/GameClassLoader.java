// The stand-in client's game class loader: it defines the stand-in game's classes and the mods' classes, each passed
// through the Mixin transformer; the launcher and the libraries (the jars beside the client jar) come from the
// launcher's own loader.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends URLClassLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameClassLoader.class);
    IMixinTransformer transformer;

    GameClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL own = findResource(name.replace('.', '/') + ".class");
        if (own == null || name.startsWith("standin.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try (InputStream stream = own.openStream()) {
                    byte[] original = stream.readAllBytes();
                    bytes = this.transformer.transformClassBytes(name, name, original);
                    if (bytes != original) {
                        LOGGER.info("Mixins applied to {}", name);
                    }
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
