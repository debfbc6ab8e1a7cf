/*
 * Client-only settings that control how a fading structure is drawn: whether alpha is changed at
 * all, which alpha is reached at full progress, and a switch for render-path diagnostic logging.
 * The static block defines all three values on one builder and freezes them into SPEC, which the
 * entry point registers as the CLIENT config.
 */
package com.evbetor;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 仅客户端侧的配置。
 */
public final class EvbeTorClientConfig {
    public static final ModConfigSpec SPEC;

    /** 是否启用虚化过程中的渐隐效果。默认开启，关闭后不再做任何 alpha 改动。 */
    public static final ModConfigSpec.BooleanValue ENABLE_TRANSPARENCY;

    /** 虚化进度达到 100% 时的 alpha 值。 */
    public static final ModConfigSpec.DoubleValue FINAL_ALPHA;

    /**
     * 渲染路径诊断日志。每 5 秒输出一次：
     *   - 见过的 RenderType 列表
     *   - 每个虚化结构每帧被绘制的次数
     */
    public static final ModConfigSpec.BooleanValue DEBUG_LOG_RENDER_PATHS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLE_TRANSPARENCY = b
                .comment("是否让正在虚化的物理结构真的变透明。默认开启。",
                        "关闭后，结构会保持正常外观直到被服务端删除。")
                .define("enableTransparency", true);
        // Values outside 0.0 to 1.0 fail the spec's range check; with the default 0.0, a structure
        // at full progress is drawn fully invisible.
        FINAL_ALPHA = b
                .comment("虚化进度达到 100% 时的 alpha 值。0.0 = 完全看不见，0.15 会留一点残影。")
                .defineInRange("finalAlpha", 0.0, 0.0, 1.0);
        DEBUG_LOG_RENDER_PATHS = b
                .comment("渲染路径诊断日志。默认关闭。",
                        "打开后每 5 秒输出一次：见过的 RenderType 列表，以及每个虚化结构每帧被绘制的次数。",
                        "仅在排查渲染问题时开启，排查完请关掉。")
                .define("debugLogRenderPaths", false);
        // Building comes last, so every value handle above is already defined when SPEC is frozen.
        SPEC = b.build();
    }

    private EvbeTorClientConfig() {}
}
