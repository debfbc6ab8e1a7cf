// Stand-in for Minecraft's ChatFormatting (host: Minecraft 1.21.1): the text colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, RED, YELLOW, GOLD
}
