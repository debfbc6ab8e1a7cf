// Stand-in for Minecraft's ShaderInstance (host: Minecraft 1.21.1): the chunk shader handed through
// the render calls; the stand-in renderer draws with the fixed pipeline, so it holds nothing.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
