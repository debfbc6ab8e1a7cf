// Stand-in for Sable's VanillaChunkedSubLevelRenderData (host: Sable): draws a client sub-level's
// blocks of one chunk layer, a flat quad a block placed by its position, with whatever GL state it
// finds.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class VanillaChunkedSubLevelRenderData {
    private final ClientSubLevel subLevel;

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public ClientSubLevel getSubLevel() {
        return subLevel;
    }

    public void renderChunkedSubLevel(RenderType layer, ShaderInstance shader, Matrix4f modelView,
                                      double camX, double camY, double camZ) {
        drawBlocks(layer, modelView, camX, camY, camZ);
    }

    public void drawBlocks(RenderType layer, Matrix4f modelView, double camX, double camY, double camZ) {
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadMatrixf(modelView.get(new float[16]));
        // Blocks move by the pose's position only; the orientation, which Sable applies when
        // drawing a sub-level, is left out in this stub.
        var at = subLevel.logicalPose().position();
        GL11.glBegin(GL11.GL_QUADS);
        subLevel.getBlocks().forEach((pos, state) -> {
            if (!state.layer().equals(layer.name())) return;
            float x = (float) (at.x + pos.x() - camX), y = (float) (at.y + pos.y() - camY), z = (float) (at.z + pos.z() - camZ);
            int rgb = state.rgb();
            GL11.glColor4f((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, 1f);
            GL11.glVertex3f(x, y, z);
            GL11.glVertex3f(x + 1, y, z);
            GL11.glVertex3f(x + 1, y + 1, z);
            GL11.glVertex3f(x, y + 1, z);
        });
        GL11.glEnd();
    }
}
