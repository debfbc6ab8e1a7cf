// Stand-in for Brigadier's IntegerArgumentType (host: Minecraft 1.21.1): a whole number with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    /**
     * Rejects the whole word on any character but digits, '.' or '-'; Brigadier's reader stops
     * before such a character instead.
     */
    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        int value;
        try {
            // As the host's reader: a number is made of digits, '.' and '-' only.
            if (!word.matches("[0-9.-]+")) throw new NumberFormatException(word);
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
