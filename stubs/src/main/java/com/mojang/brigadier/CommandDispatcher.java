// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers command trees and runs typed commands.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Appends the builder as another root and returns nothing, where Brigadier merges it into an
     * existing root of the same name and returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        this.roots.add(command);
    }

    /** Walks the tree word by word, literals before arguments, and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = this.roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(children);
            ordered.sort(Comparator.comparing(child -> child instanceof LiteralArgumentBuilder ? 0 : 1));
            for (ArgumentBuilder<S, ?> child : ordered) {
                if (child.accepts(word, arguments)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            children = next.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
