// Stand-in for Brigadier's CommandDispatcher, which no registry serves: registers literal trees,
// executes a command line for a source and suggests completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Throws IllegalArgumentException when the line is unknown, incomplete or badly formed. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String word : words(input)) {
            node = child(node, word, source, arguments);
        }
        // Brigadier throws CommandSyntaxException for an unknown or incomplete line; this stub
        // throws IllegalArgumentException instead.
        if (node == root || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Names of the nodes that may follow the complete words of the line and start with its last word. */
    public List<String> suggest(String input, S source) {
        List<String> words = words(input);
        String last = input.endsWith(" ") || words.isEmpty() ? "" : words.remove(words.size() - 1);
        CommandNode<S> node = root;
        for (String word : words) {
            node = child(node, word, source, new HashMap<>());
        }
        List<String> result = new ArrayList<>();
        for (CommandNode<S> next : follow(node).getChildren()) {
            String name = next.getType() == null ? next.getName() : '<' + next.getName() + '>';
            if (next.canUse(source) && name.startsWith(last)) {
                result.add(name);
            }
        }
        return result;
    }

    private CommandNode<S> child(CommandNode<S> node, String word, S source, Map<String, Object> arguments) {
        Iterable<CommandNode<S>> children = follow(node).getChildren();
        for (CommandNode<S> next : children) {
            if (next.getType() == null && next.getName().equals(word) && next.canUse(source)) {
                return next;
            }
        }
        // Takes the first usable argument child and lets its parse error escape, where Brigadier
        // tries every matching child and keeps the best parse.
        for (CommandNode<S> next : children) {
            if (next.getType() != null && next.canUse(source)) {
                arguments.put(next.getName(), next.getType().parse(word));
                return next;
            }
        }
        throw new IllegalArgumentException("Unknown or incomplete command: " + word);
    }

    private CommandNode<S> follow(CommandNode<S> node) {
        return node.getRedirect() == null ? node : node.getRedirect();
    }

    private static List<String> words(String input) {
        List<String> words = new ArrayList<>();
        for (String word : input.trim().split(" +")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
