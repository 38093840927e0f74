// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: registers command trees and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs a command line (no leading slash): words separated by single spaces walk the tree, a literal
     * child wins over argument children; the node reached at the end of the line must have a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> end = walk(root, input, 0, args);
        if (end.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return end.getCommand().run(new CommandContext<>(source, args));
    }

    private CommandNode<S> walk(CommandNode<S> node, String in, int pos, Map<String, Object> args) throws CommandSyntaxException {
        if (pos >= in.length()) return node;
        if (node != root) pos++; // the space after the previous word
        int end = in.indexOf(' ', pos);
        if (end < 0) end = in.length();
        String word = in.substring(pos, end);
        CommandNode<S> literal = node.getChild(word);
        if (literal != null && literal.getType() == null) return walk(literal, in, end, args);
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null) continue;
            int stop = child.getType().greedy() ? in.length() : end;
            try {
                Map<String, Object> parsed = new HashMap<>(args);
                parsed.put(child.getName(), child.getType().parse(in.substring(pos, stop)));
                CommandNode<S> found = walk(child, in, stop, parsed);
                args.putAll(parsed);
                return found;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException((node == root ? "Unknown command: " : "Unknown argument: ") + word);
    }
}
