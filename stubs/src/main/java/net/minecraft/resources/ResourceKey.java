// Stand-in for Minecraft's ResourceKey (host: Minecraft 1.21.1): a typed registry key.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
