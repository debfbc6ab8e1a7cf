// Stand-in for Sable's VanillaSubLevelRenderDispatcher (host: Sable): draws every client sub-level
// for one chunk layer; a one-block sub-level takes the single-block path, the others the chunked one.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VanillaSubLevelRenderDispatcher {
    private final Supplier<Collection<ClientSubLevel>> subLevels;

    public VanillaSubLevelRenderDispatcher(Supplier<Collection<ClientSubLevel>> subLevels) {
        this.subLevels = subLevels;
    }

    public static boolean isSingleBlock(ClientSubLevel subLevel) {
        return subLevel.getBlocks().size() == 1;
    }

    public void renderSectionLayer(RenderType layer, ShaderInstance shader, Matrix4f modelView,
                                   double camX, double camY, double camZ) {
        for (ClientSubLevel subLevel : subLevels.get()) {
            if (isSingleBlock(subLevel)) {
                subLevel.getRenderData().drawBlocks(layer, modelView, camX, camY, camZ);
            } else {
                subLevel.getRenderData().renderChunkedSubLevel(layer, shader, modelView, camX, camY, camZ);
            }
        }
    }
}
