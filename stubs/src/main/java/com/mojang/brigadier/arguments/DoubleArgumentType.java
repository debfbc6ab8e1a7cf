// Stand-in for Brigadier's DoubleArgumentType (host: Minecraft 1.21.1): a decimal number with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;

    private DoubleArgumentType(double minimum) {
        this.minimum = minimum;
    }

    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    /**
     * Rejects the whole word on any character but digits, '.' or '-'; Brigadier's reader stops
     * before such a character instead.
     */
    @Override
    public Double parse(String word) throws CommandSyntaxException {
        double value;
        try {
            // As the host's reader: a number is made of digits, '.' and '-' only.
            if (!word.matches("[0-9.-]+")) throw new NumberFormatException(word);
            value = Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid double '" + word + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Double must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
