// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: the source of a command, a type only.
package net.minecraft.commands;

public class CommandSourceStack {
}
