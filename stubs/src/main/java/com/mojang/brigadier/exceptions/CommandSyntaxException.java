// Stand-in for Brigadier's CommandSyntaxException (host: Minecraft 1.21.1): a typed line that does
// not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
