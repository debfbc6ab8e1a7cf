// Stand-in for Minecraft's BlockPos (host: Minecraft 1.21.1): an integer block position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
