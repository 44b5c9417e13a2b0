// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist: the two kinds of game a mod can run in.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
