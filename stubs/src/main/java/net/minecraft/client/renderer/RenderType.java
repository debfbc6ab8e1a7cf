// Stand-in for Minecraft's RenderType (host: Minecraft 1.21.1): the five chunk layers, each setting
// up its blend state as the game does (solid and cutout layers unblended, translucent and tripwire
// with the standard alpha blend).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;

public final class RenderType {
    private static final RenderType SOLID = new RenderType("solid", false);
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", false);
    private static final RenderType CUTOUT = new RenderType("cutout", false);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", true);
    private static final RenderType TRIPWIRE = new RenderType("tripwire", true);

    private final String name;
    private final boolean blended;

    private RenderType(String name, boolean blended) {
        this.name = name;
        this.blended = blended;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public String name() {
        return name;
    }

    /**
     * Only blending is set up here. The game's render types also set the shader, textures, depth
     * test, culling, lightmap and other state shards.
     */
    public void setupRenderState() {
        if (!blended) {
            GlStateManager._disableBlend();
            return;
        }
        GlStateManager._enableBlend();
        GlStateManager._blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA.value,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value, GlStateManager.SourceFactor.ONE.value,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
