// Stand-in for Minecraft's CommandSourceStack (host: Minecraft 1.21.1): who runs a command, in which
// level, with which permission level; feedback is printed to its output.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final ServerLevel level;
    private final int permissionLevel;
    private final PrintStream output;

    public CommandSourceStack(ServerLevel level, int permissionLevel, PrintStream output) {
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.println(message.getString());
    }
}
