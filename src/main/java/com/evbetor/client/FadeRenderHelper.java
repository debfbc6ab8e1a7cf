package com.evbetor.client;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.RenderType;

import org.lwjgl.opengl.GL14;

/**
 * Holds the chunk render layer list, tracks when translucent layers were last drawn,
 * and sets up / restores the blend state used to draw a fading sub-level.
 */
public final class FadeRenderHelper {
    /** Chunk render layers a sub-level is drawn through. */
    private static final List<RenderType> CHUNK_LAYERS = List.of(
            RenderType.solid(),
            RenderType.cutoutMipped(),
            RenderType.cutout(),
            RenderType.translucent(),
            RenderType.tripwire());

    /**
     * Deferring is allowed only while the last translucent layer draw lies at most this many
     * layer draws back.
     */
    private static final long DEFER_CONFIDENCE_DRAWS = 600L;

    /**
     * Counts layer draws across all frames and is never reset; lastTranslucentAt stays 0 until the
     * first translucent draw, which keeps canDefer false.
     */
    private static long drawCounter;
    private static long lastTranslucentAt;

    public static List<RenderType> chunkLayers() {
        return CHUNK_LAYERS;
    }

    /**
     * Accepts vanilla's {@link RenderType#translucent()} or any render type whose name
     * contains "translucent".
     */
    public static boolean isTranslucentLayer(final RenderType type) {
        if (type == null) return false;
        if (type == RenderType.translucent()) return true;
        // The name check catches modded or variant translucent types that are not the vanilla
        // instance.
        final String name = String.valueOf(type).toLowerCase(Locale.ROOT);
        return name.contains("translucent");
    }

    /** Record a chunk-layer draw, remembering when a translucent layer was last drawn. */
    public static void noteLayer(final RenderType type) {
        drawCounter++;
        if (isTranslucentLayer(type)) {
            lastTranslucentAt = drawCounter;
        }
    }

    /**
     * @return whether a translucent layer has been drawn and lies no more than
     *         {@link #DEFER_CONFIDENCE_DRAWS} layer draws back.
     */
    public static boolean canDefer() {
        // For example, with drawCounter 1000 and lastTranslucentAt 500, the gap of 500 is within
        // 600, so deferring is allowed; at 1101 it is not.
        return lastTranslucentAt > 0L
                && (drawCounter - lastTranslucentAt) <= DEFER_CONFIDENCE_DRAWS;
    }

    /**
     * Set up blending with a constant alpha so everything drawn afterwards is faded by
     * {@code alpha}, for both the colour and alpha channels.
     */
    public static void beginFadeDraw(final float alpha) {
        // The blend colour's alpha becomes the constant factor used below, so source weight is
        // alpha and destination weight is 1 - alpha.
        GL14.glBlendColor(1F, 1F, 1F, alpha);
        GlStateManager._enableBlend();
        GlStateManager._blendFuncSeparate(
                GlStateManager.SourceFactor.CONSTANT_ALPHA.value,
                GlStateManager.DestFactor.ONE_MINUS_CONSTANT_ALPHA.value,
                GlStateManager.SourceFactor.CONSTANT_ALPHA.value,
                GlStateManager.DestFactor.ONE_MINUS_CONSTANT_ALPHA.value);
    }

    /** Restore the standard alpha blend function. */
    public static void endFadeDraw() {
        // Callers must pair this with beginFadeDraw; it does not disable blending and does not
        // reset the blend colour.
        GlStateManager._blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA.value,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value,
                GlStateManager.SourceFactor.ONE.value,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value);
    }

    /** Stable short label for render-layer logging. */
    public static String describe(final RenderType type) {
        if (type == null) return "null";
        final StringBuilder sb = new StringBuilder(type.getClass().getSimpleName());
        // Identity comparison against the vanilla singletons; any other type gets the unknown
        // label.
        if (type == RenderType.solid()) sb.append("(solid)");
        else if (type == RenderType.cutout()) sb.append("(cutout)");
        else if (type == RenderType.cutoutMipped()) sb.append("(cutoutMipped)");
        else if (type == RenderType.translucent()) sb.append("(translucent)");
        else if (type == RenderType.tripwire()) sb.append("(tripwire)");
        else sb.append("(未知类型！)");
        return sb.toString();
    }

    private FadeRenderHelper() {}
}
