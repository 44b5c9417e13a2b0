// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the game folder and the folders in it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static Path gameDirectory = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        gameDirectory = root.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDirectory.resolve(this.relative);
    }
}
