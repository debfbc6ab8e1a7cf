/*
 * Server-side settings for the fade mechanism. They are split into the sections general, timing,
 * interrupt, nameplate, mass, linkage and misc by matching push and pop calls on one builder. Each
 * field is a static handle into the SERVER config that the entry point registers. The helpers at
 * the end convert second counts to ticks at 20 per second and decide whether the mass threshold
 * applies.
 */
package com.evbetor;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 服务端配置规范。
 */
public final class EvbeTorConfig {
    /**
     * Assigned only after every section has been defined and popped, at the end of the static
     * block.
     */
    public static final ModConfigSpec SPEC;

    // ===== 总开关 =====
    public static final ModConfigSpec.BooleanValue ENABLED;

    // ===== 虚化节奏 =====
    /** 闲置多长时间（秒）后才开始虚化。0 = 无闲置期。 */
    public static final ModConfigSpec.IntValue IDLE_SECONDS;
    /** 渐隐多长时间（秒）后完全透明并销毁。 */
    public static final ModConfigSpec.IntValue FADE_SECONDS;
    /** 服务端多少 tick 扫描一次所有结构 (20 tick = 1 s)。 */
    public static final ModConfigSpec.IntValue CHECK_INTERVAL_TICKS;

    // ===== 中断条件 =====
    public static final ModConfigSpec.BooleanValue INTERRUPT_ON_BLOCK_CHANGE;
    public static final ModConfigSpec.BooleanValue INTERRUPT_ON_PLAYER_STANDING;
    public static final ModConfigSpec.BooleanValue INTERRUPT_ON_MOVEMENT;
    /** 判定移动的位置阈值（方块）。仅在 onMovement 开启时生效。 */
    public static final ModConfigSpec.DoubleValue MOVEMENT_TRANSLATION_TOLERANCE;
    /** 判定旋转的角度阈值。仅在 onMovement 开启时生效。 */
    public static final ModConfigSpec.DoubleValue MOVEMENT_ROTATION_TOLERANCE;

    // ===== 铭牌校验 =====
    public static final ModConfigSpec.BooleanValue REQUIRE_NAMEPLATE_BLOCK;
    public static final ModConfigSpec.IntValue NAMEPLATE_SCAN_INTERVAL_TICKS;

    // ===== 质量阈值 =====
    /** 质量达到或超过阈值的结构不会虚化。0 = 禁用此功能。 */
    public static final ModConfigSpec.DoubleValue MASS_THRESHOLD;

    // ===== 几何联动 =====
    /** 与被豁免结构接触（停放/贴靠）的结构也一并豁免。 */
    public static final ModConfigSpec.BooleanValue PROPAGATE_ON_CONTACT;
    /** 位于被豁免结构内部（或把它包在里面）的结构也一并豁免。 */
    public static final ModConfigSpec.BooleanValue PROPAGATE_ON_ENVELOPE;
    /** 判定「接触」的包围盒间距容差（方块）。 */
    public static final ModConfigSpec.DoubleValue CONTACT_TOLERANCE;

    // ===== 杂项 =====
    /** 同步：即使进度没动，也每隔这么久向客户端重发一次当前状态（tick）。 */
    public static final ModConfigSpec.IntValue RESYNC_INTERVAL_TICKS;
    /** 向结构周围多大半径内的玩家同步虚化进度（方块）。 */
    public static final ModConfigSpec.DoubleValue SYNC_RADIUS;
    /** 是否在日志里记录虚化相关事件（默认关）。 */
    public static final ModConfigSpec.BooleanValue LOG_FADE_EVENTS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each push opens a named section carrying the comment given just before it, and each
        // section is closed by a pop before the next one opens; a missing pop would nest every
        // later key inside the previous section.
        b.comment("总开关。关掉之后本模组完全不做任何虚化与删除，",
                  "所有结构的倒计时也停止累计（不会出现「关了一周再打开，一夜之间全被删光」）。")
         .push("general");
        ENABLED = b
                .comment("是否启用虚化功能。默认 true。",
                         "也可以用游戏内指令 /fade set enabled <true|false> 直接切换。")
                .define("enabled", true);
        b.pop();

        b.comment("虚化节奏。",
                  "一个「物理结构」= 一个 Sable 子维度(SubLevel) / 物理载具。")
         .push("timing");
        // The lower bound of 0 allows having no idle period. The upper bound of Integer.MAX_VALUE
        // is usable because idleTicks does its multiplication in long.
        IDLE_SECONDS = b
                .comment("多久没有任何互动之后，开始虚化（秒）。默认 600 秒 = 10 分钟。")
                .defineInRange("idleSecondsBeforeFade", 600, 0, Integer.MAX_VALUE);
        // A minimum of 1 second keeps fadeTicks at 20 or more, so a fade never has zero length.
        FADE_SECONDS = b
                .comment("从「开始虚化」到「完全透明并被删除」的时长（秒）。默认 300 秒 = 5 分钟。",
                         "所以默认情况下，一个结构从最后一次互动算起，15 分钟后会消失。")
                .defineInRange("fadeDurationSeconds", 300, 1, Integer.MAX_VALUE);
        // The upper bound of 72000 ticks equals one hour at 20 ticks per second.
        CHECK_INTERVAL_TICKS = b
                .comment("服务端多久检查一次所有物理结构（tick）。默认 20 = 1 秒。",
                         "调大可省性能，调小则虚化进度更平滑。")
                .defineInRange("checkIntervalTicks", 20, 1, 72000);
        b.pop();

        b.comment("哪些行为可以打断虚化（并立刻把进度重置为 0）。",
                  "默认只开启「放置/破坏方块」和「玩家站在结构上」两种；",
                  "「运动」默认关闭，因为停在水面上的船会一直轻微晃动，开了就等于永不虚化。")
         .push("interrupt");
        INTERRUPT_ON_BLOCK_CHANGE = b
                .comment("结构上的方块发生变化时打断虚化。默认开启。",
                         "注意：这条不区分是玩家操作还是运转中的机械 —— 这是刻意的，",
                         "因为「机械还在动」本身就说明这个结构还活着，不该删。",
                         "反例：风车 / 水车 / 创造马达不需要燃料，废弃了也不会停，",
                         "遇到这种情况把本项关掉（只靠「玩家站在结构上」判定）。")
                .define("onBlockChange", true);
        INTERRUPT_ON_PLAYER_STANDING = b
                .comment("有玩家站在（或骑在）物理结构上时打断虚化。默认开启。")
                .define("onPlayerStanding", true);
        INTERRUPT_ON_MOVEMENT = b
                .comment("物理结构自身发生位移或旋转时打断虚化。默认关闭。")
                .define("onMovement", false);
        MOVEMENT_TRANSLATION_TOLERANCE = b
                .comment("判定「发生了移动」的位移阈值（方块）。仅在 onMovement 开启时有效。")
                .defineInRange("movementTranslationTolerance", 0.05, 0.0, 64.0);
        // Both movement tolerances are read only when INTERRUPT_ON_MOVEMENT is on, and 0.0 is
        // allowed at their lower bound.
        MOVEMENT_ROTATION_TOLERANCE = b
                .comment("判定「发生了旋转」的角度阈值。仅在 onMovement 开启时有效。")
                .defineInRange("movementRotationTolerance", 0.02, 0.0, 3.15);
        b.pop();

        b.comment("铭牌（Nameplate）相关的判定。").push("nameplate");
        REQUIRE_NAMEPLATE_BLOCK = b
                .comment("是否额外确认「铭牌方块真的还在结构上」。默认开启。",
                         "原版实现：铭牌被编辑时会把名字写进子维度(SubLevel.setName)，",
                         "但铭牌被破坏时并不会把名字清掉 —— 也就是说名字会变成「幽灵名字」。",
                         "开启本项后，本模组会定期扫描结构，确认确实存在一个带名字的铭牌方块；",
                         "如果铭牌已经被打掉，结构就会重新开始虚化倒计时。",
                         "关闭它可以省掉这次扫描，但被打掉铭牌的结构将永远不会虚化。")
                .define("verifyNameplateStillExists", true);
        // The minimum of 20 ticks limits this scan to at most once per second.
        NAMEPLATE_SCAN_INTERVAL_TICKS = b
                .comment("上面的扫描多久做一次（tick）。默认 100 = 5 秒。")
                .defineInRange("nameplateScanIntervalTicks", 100, 20, 72000);
        b.pop();

        b.comment("质量阈值：质量达到或超过阈值的结构不会虚化。",
                  "【0 = 此功能关闭】，也就是默认行为：",
                  "不管多大的结构，只要没铭牌、太久没互动，一样会虚化消失。")
         .push("mass");
        // 0.0 is the off state. Any positive value turns the check on, because
        // massThresholdEnabled compares strictly against zero.
        MASS_THRESHOLD = b
                .comment("质量阈值（单位 kpg，和 Sable 的 sable:mass 同一单位）。",
                         "0 表示关闭这个功能（默认）。",
                         "参考：Sable 里一个普通方块的默认质量是 1.0 kpg。")
                .defineInRange("massThreshold", 0.0, 0.0, Double.MAX_VALUE);
        b.pop();

        b.comment("几何联动：与被豁免的结构接触或互相包络的结构，也一并豁免。",
                  "例如停在被命名大船甲板上的小艇，或停进机库内部的载具。")
         .push("linkage");
        PROPAGATE_ON_CONTACT = b
                .comment("与被豁免的结构接触（停放/贴靠）时一并豁免。默认开启。")
                .define("propagateOnContact", true);
        PROPAGATE_ON_ENVELOPE = b
                .comment("位于被豁免的结构内部（包络），或把它整个包在里面时一并豁免。默认开启。")
                .define("propagateOnEnvelope", true);
        // By the description, a tolerance of 0.5 makes two boxes with a gap of 0.3 on each axis
        // count as touching, while a gap of 0.6 on any one axis does not.
        CONTACT_TOLERANCE = b
                .comment("判定「接触」的包围盒间距容差（方块）。默认 0.5。",
                         "两个包围盒在三个轴上的间隙都不超过这个值，就算接触。")
                .defineInRange("contactTolerance", 0.5, 0.0, 64.0);
        b.pop();

        b.comment("杂项。").push("misc");
        // The minimum of 20 ticks means a state is resent at most once per second.
        RESYNC_INTERVAL_TICKS = b
                .comment("即使进度没变化，也每隔这么久向客户端重发一次状态（tick）。",
                         "用于让后进入视野 / 后登录的玩家也能看到正确的透明度。默认 200 = 10 秒。")
                .defineInRange("resyncIntervalTicks", 200, 20, 72000);
        // The radius is limited to between 64 and 4096 blocks.
        SYNC_RADIUS = b
                .comment("向结构周围多大半径内的玩家同步虚化进度（方块）。")
                .defineInRange("syncRadius", 512.0, 64.0, 4096.0);
        LOG_FADE_EVENTS = b
                .comment("是否在日志里记录「开始虚化 / 结构被删除 / 倒计时被重置」这类事件。",
                         "默认【关闭】—— 本模组的定位是「装上之后几乎感觉不到它存在」，",
                         "服务器上每天清理垃圾如果都写日志，控制台会被刷满。",
                         "需要排查时再打开，或者用 /fade list 与 /fade why 按需查看。")
                .define("logFadeEvents", false);
        b.pop();

        SPEC = b.build();
    }

    // === 便捷计算 ===
    public static boolean isEnabled() {
        return ENABLED.get();
    }
    public static long idleTicks() {
        // Multiplying by 20L widens the value to long before the product, so the maximum of
        // Integer.MAX_VALUE seconds gives 42949672940 ticks without int overflow. The default of
        // 600 s gives 12000 ticks.
        return IDLE_SECONDS.get() * 20L;
    }
    public static long fadeTicks() {
        // The default of 300 s gives 6000 ticks, and the minimum of 1 s gives 20 ticks.
        return FADE_SECONDS.get() * 20L;
    }
    public static boolean massThresholdEnabled() {
        // Returns false for the default 0.0 and true for any positive threshold.
        return MASS_THRESHOLD.get() > 0.0;
    }

    /**
     * The private constructor leaves this class as a holder of static settings only.
     */
    private EvbeTorConfig() {}
}
