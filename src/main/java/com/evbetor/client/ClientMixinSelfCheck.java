package com.evbetor.client;

import com.evbetor.EvbeTor;

import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Self-check that the per-vehicle render injection (SubLevelRenderMixin) actually applied
 * to the loaded Sable jar. Warns when it did not, since the server-side vanish still works
 * but vehicles will not visually fade.
 */
public final class ClientMixinSelfCheck {
    /** Field added to the target class by the mixin; its presence means the mixin class applied. */
    private static final String UNIQUE_FIELD = "evbetor$renderHookInstalled";

    public static boolean isSubLevelRenderMixinApplied() {
        // Either marker counts as applied; logResult checks both separately to tell a partial
        // application from a missing one.
        return hasUniqueField() || hasEvbetorHandlerMethod();
    }

    public static boolean hasUniqueField() {
        try {
            for (final Field f : VanillaSubLevelRenderDispatcher.class.getDeclaredFields()) {
                if (UNIQUE_FIELD.equals(f.getName())) return true;
            }
            return false;
        } catch (final Throwable t) {
            return false;
        }
    }

    /** Look for a method whose name contains the mod's {@code evbetor$} prefix on the target class. */
    public static boolean hasEvbetorHandlerMethod() {
        try {
            for (final Method m : VanillaSubLevelRenderDispatcher.class.getDeclaredMethods()) {
                // Matches on a substring because injected handler names may carry extra prefixes
                // or suffixes around the mod's prefix.
                if (m.getName().contains("evbetor$")) return true;
            }
            return false;
        } catch (final Throwable t) {
            return false;
        }
    }

    public static void logResult() {
        final boolean uniqueField = hasUniqueField();
        final boolean handlerMethod = hasEvbetorHandlerMethod();
        // One concise diagnostic line.
        EvbeTor.LOGGER.debug("[evbetor] 渲染注入自检：Mixin类已应用={}  WrapOperation注入点已生效={}",
                uniqueField, handlerMethod);

        // Only the case where both markers are present stays quiet; every other combination warns
        // and dumps the members below.
        if (uniqueField && handlerMethod) {
            // All good — nothing else to emit.
            return;
        }
        if (uniqueField && !handlerMethod) {
            EvbeTor.LOGGER.warn(
                    "[evbetor] 自检部分失败：Mixin 类应用成功，但 @WrapOperation 注入点没有生效。"
                            + "服务端的虚化与删除不受影响，但物理结构不会出现逐渐变透明的视觉效果。");
        } else {
            EvbeTor.LOGGER.warn(
                    "[evbetor] 自检失败：SubLevelRenderMixin 完全没有应用。服务端的虚化与删除不受影响，"
                            + "但物理结构不会出现逐渐变透明的视觉效果。");
        }
        // Dump every method/field on VanillaSubLevelRenderDispatcher so we can see exactly
        // what is actually there.
        try {
            // Member names are listed so the log shows what the loaded dispatcher class actually
            // declares when injection did not match.
            final StringBuilder methods = new StringBuilder();
            for (final Method m : VanillaSubLevelRenderDispatcher.class.getDeclaredMethods()) {
                methods.append(m.getName()).append(' ');
            }
            EvbeTor.LOGGER.warn("[evbetor] 诊断 - VanillaSubLevelRenderDispatcher 方法列表: {}", methods);
            final StringBuilder fields = new StringBuilder();
            for (final Field f : VanillaSubLevelRenderDispatcher.class.getDeclaredFields()) {
                fields.append(f.getName()).append(' ');
            }
            EvbeTor.LOGGER.warn("[evbetor] 诊断 - VanillaSubLevelRenderDispatcher 字段列表: {}", fields);
        } catch (final Throwable ignored) {}
    }

    private ClientMixinSelfCheck() {}
}
