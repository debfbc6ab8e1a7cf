// Stand-in for Brigadier's CommandDispatcher (host: Minecraft 1.21.1): walks a typed line word by
// word through the registered tree (fixed words before arguments, each node's requirement checked)
// and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> parsed = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        // Splits the line on spaces and follows the first argument node that parses, while
        // Brigadier reads with a StringReader, so a quoted argument may hold spaces, and it parses
        // every argument node that applies before picking one.
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argumentError = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                        && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (next != null) break;
                if (!(child instanceof RequiredArgumentBuilder<?, ?> argument) || !child.getRequirement().test(source)) continue;
                try {
                    parsed.put(argument.getName(), argument.getType().parse(word));
                    next = child;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
            if (argumentError != null && next == null) throw argumentError;
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
        return node.getCommand().run(new CommandContext<>(source, parsed));
    }
}
