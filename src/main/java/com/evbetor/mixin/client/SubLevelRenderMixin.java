/*
 * Mixes into the vanilla sub-level render dispatcher so that each chunked layer draw is scaled by
 * the per-structure alpha held in ClientFadeCache, keyed by the sub-level UUID. Every layer call
 * passes through one wrapper. Passes that are disabled or opaque call the original unchanged.
 * Faded passes are bracketed by beginFadeDraw and endFadeDraw, and non-translucent layers may be
 * skipped so that the translucent pass draws them all under one alpha.
 */
package com.evbetor.mixin.client;

import com.evbetor.EvbeTorClientConfig;
import com.evbetor.client.ClientFadeCache;
import com.evbetor.client.FadeRenderHelper;
import com.evbetor.client.RenderPathLog;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 客户端真正动手淡化结构的地方。
 * <p>{@link #evbetor$forceChunkedForSingleBlock} 让单块结构也走 chunked 渲染路径；
 * {@link #evbetor$fadeChunkedSubLevel} 包住 chunked 结构的逐层渲染，按透明度绘制。
 * <p>半透明层的 pass 中会在淡化状态下把其余区块层一并补画，非半透明层可延后时则跳过。
 * <p>读取配置或开启淡化状态出错时，退回原样渲染。
 */
@Mixin(VanillaSubLevelRenderDispatcher.class)
public abstract class SubLevelRenderMixin {

    @Unique
    private boolean evbetor$renderHookInstalled = true;

    /**
     * 强制 isSingleBlock 返回 false，所有结构都走 chunked 渲染。
     */
    @Inject(method = "isSingleBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private static void evbetor$forceChunkedForSingleBlock(final ClientSubLevel subLevel,
                                                            final CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD on a cancellable injection skips the original body.
        // require = 0 lets the game run without error if no target matches.
        cir.setReturnValue(false);
    }

    /**
     * 包住 renderSectionLayer 里对 renderChunkedSubLevel 的调用；
     * 透明度 >= 0.999 时原样渲染。
     */
    @WrapOperation(
            method = "renderSectionLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/render/vanilla/VanillaChunkedSubLevelRenderData;renderChunkedSubLevel(Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/ShaderInstance;Lorg/joml/Matrix4f;DDD)V"
            ),
            require = 0
    )
    private void evbetor$fadeChunkedSubLevel(final VanillaChunkedSubLevelRenderData instance,
                                              final RenderType renderType, final ShaderInstance shader,
                                              final Matrix4f modelView,
                                              final double camX, final double camY, final double camZ,
                                              final Operation<Void> original) {
        // Declared outside the try block because every path out of the catch returns, so both are
        // definitely assigned below.
        UUID id;
        float alpha;
        // 读取开关或透明度出错时按原样渲染
        try {
            // When transparency is off, this returns before the sub-level is touched at all.
            if (!EvbeTorClientConfig.ENABLE_TRANSPARENCY.get()) {
                original.call(instance, renderType, shader, modelView, camX, camY, camZ);
                return;
            }
            id = instance.getSubLevel().getUniqueId();
            alpha = ClientFadeCache.getAlpha(id);
        } catch (final Throwable ignored) {
            original.call(instance, renderType, shader, modelView, camX, camY, camZ);
            return;
        }

        try {
            // Runs for every enabled pass, including fully opaque ones, before the alpha check.
            FadeRenderHelper.noteLayer(renderType);
        } catch (final Throwable ignored) {
            // 记录渲染层失败不影响渲染
        }

        // 完全不透明时按原样渲染
        if (alpha >= 0.999f) {
            // Values from 0.999 upward count as opaque. For example, 0.9995 draws normally and
            // never enters the fade state.
            original.call(instance, renderType, shader, modelView, camX, camY, camZ);
            return;
        }

        if (EvbeTorClientConfig.DEBUG_LOG_RENDER_PATHS.get()) {
            RenderPathLog.record(renderType, id, alpha);
        }

        final boolean translucentLayer = FadeRenderHelper.isTranslucentLayer(renderType);

        // 非半透明层可延后时跳过，由半透明层的 pass 一并绘制
        if (!translucentLayer && FadeRenderHelper.canDefer()) {
            // Returning without calling original means this layer draws nothing in this pass. It
            // relies on the translucent pass for the same instance drawing it.
            return;
        }

        boolean fadeStatePushed;
        try {
            FadeRenderHelper.beginFadeDraw(alpha);
            fadeStatePushed = true;
        } catch (final Throwable t) {
            // endFadeDraw is called to undo any state that was partly pushed, and then the layer
            // is drawn unfaded so it does not disappear.
            RenderPathLog.recordFailure("beginFadeDraw", t);
            // 尽量还原淡化状态后按原样渲染
            try {
                FadeRenderHelper.endFadeDraw();
            } catch (final Throwable ignored) {
            }
            original.call(instance, renderType, shader, modelView, camX, camY, camZ);
            return;
        }

        try {
            // 半透明层的 pass 中补画其余区块层
            if (translucentLayer) {
                // For example, in the translucent pass every other chunk layer is drawn first, and
                // the translucent layer comes last through original, all at one alpha. Skipping
                // renderType avoids drawing it twice.
                for (final RenderType layer : FadeRenderHelper.chunkLayers()) {
                    if (layer == renderType) continue; // 当前层由 original 绘制
                    // This direct call is not the wrapped call site inside renderSectionLayer, so
                    // it does not pass through this wrapper again.
                    instance.renderChunkedSubLevel(layer, shader, modelView, camX, camY, camZ);
                }
            }
            original.call(instance, renderType, shader, modelView, camX, camY, camZ);
        } catch (final Throwable t) {
            // Drawing failures are only logged. The layer is not redrawn unfaded.
            RenderPathLog.recordFailure("renderChunkedSubLevel", t);
        } finally {
            if (fadeStatePushed) {
                try {
                    // In finally, so the fade state is popped even when drawing threw.
                    FadeRenderHelper.endFadeDraw();
                } catch (final Throwable t) {
                    RenderPathLog.recordFailure("endFadeDraw", t);
                }
            }
        }
    }


}
