// Stand-in for Minecraft's ServerPlayer (host: Minecraft 1.21.1): a player with a name, a position,
// a spectator flag, a permission level, the sub-level it rides, and a connection to its client
// (null for none).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.io.PrintStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;

public class ServerPlayer {
    private final GameProfile profile;
    private final ServerLevel level;
    private final int permissionLevel;
    public final Connection connection;
    private double x, y, z;
    private boolean spectator;
    private Object vehicle;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel, Connection connection) {
        this.profile = new GameProfile(name);
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.connection = connection;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** The sub-level (or other vehicle) this player rides, or null. */
    public Object getVehicle() {
        return vehicle;
    }

    public void startRiding(Object vehicle) {
        this.vehicle = vehicle;
    }

    public CommandSourceStack createCommandSourceStack(PrintStream out) {
        return new CommandSourceStack(level, permissionLevel, out);
    }
}
