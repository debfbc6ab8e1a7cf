/*
 * Registers the permission-gated "fade" Brigadier command tree and implements each subcommand as a
 * static executor. Commands that act on structures call FadeManager.get on the executor's
 * ServerLevel and use collect(level) to get the list of FadeEntry objects. A structure is picked
 * by its 1-based position in that list, and every call collects the list again. Setter commands
 * write a value into EvbeTorConfig and then go through saveAndReply, which persists the config and
 * reports success or failure. Each executor returns 1 or a count on success and 0 when it rejects
 * the input or fails.
 */
package com.evbetor.command;

import com.evbetor.EvbeTor;
import com.evbetor.EvbeTorConfig;
import com.evbetor.fade.FadeEntry;
import com.evbetor.fade.FadeManager;
import com.evbetor.fade.MixinSelfCheck;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * /fade 命令树 & 子命令实现
 *
 * 【权限】权限等级 >= 2（服主 / OP）。
 * 【作用范围】条目管理类命令（reset / force）操作执行者所在维度的物理结构；
 *             配置类命令全局生效。
 * 【持久化】凡是 set / on / off 的配置值，都直接调用 SPEC.save() 写入配置文件。
 *
 * 树形：
 *   /fade status
 *   /fade on | /fade off
 *   /fade why <index>
 *   /fade list                      （= list all）
 *   /fade list all | waiting | fading
 *   /fade set enabled <bool> | idle <s> | duration <s> | massthreshold <kpg>
 *           | interrupt <blockchange|playerstanding|movement> <bool>
 *   /fade reset all | <index>
 *   /fade force fade <index>|all
 *   /fade force delete <index>|all
 */
public final class FadeCommand {

    /** 命令最低权限等级：2 = 服主 / OP */
    private static final int PERMISSION_LEVEL = 2;

    /**
     * Selects which of the three interrupt config values setInterrupt writes, so one executor
     * serves all three "set interrupt" literals.
     */
    private enum Interrupt { BLOCK_CHANGE, PLAYER_STANDING, MOVEMENT }

    /**
     * Filter for /fade list; matches maps ALL to every entry and defers WAITING and FADING to the
     * entry's own waiting() and fading() flags.
     */
    private enum ListFilter { ALL, WAITING, FADING }

    /** list 列表最多完整展示的条目数，超出的只在末尾提示未显示的条数 */
    private static final int MAX_LIST = 20;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private FadeCommand() {}

    /**
     * The requires check sits on the root literal, and Brigadier applies a node's requirement to
     * everything beneath it, so sources below level 2 cannot reach any subcommand. Argument
     * minimums are enforced at parse time: indices start at 1, idle accepts 0, duration needs at
     * least 1 and the mass threshold is at least 0. "on", "off" and "set enabled <bool>" all end
     * in setEnabled.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("fade")
                // ---- 权限：仅 OP / 服主（权限等级 >= 2）可用 ----
                .requires(src -> src.hasPermission(PERMISSION_LEVEL))
                // ---- /fade status ----
                .then(literal("status")
                        .executes(FadeCommand::status))
                // ---- /fade on | /fade off （总开关）----
                .then(literal("on").executes(ctx -> setEnabled(ctx, true)))
                .then(literal("off").executes(ctx -> setEnabled(ctx, false)))
                // ---- /fade why <index> ----
                .then(literal("why")
                        .then(argument("index", IntegerArgumentType.integer(1))
                                .executes(FadeCommand::why)))
                // ---- /fade list [all|waiting|fading] ----
                .then(literal("list")
                        .executes(ctx -> list(ctx, ListFilter.ALL))
                        .then(literal("all").executes(ctx -> list(ctx, ListFilter.ALL)))
                        .then(literal("waiting").executes(ctx -> list(ctx, ListFilter.WAITING)))
                        .then(literal("fading").executes(ctx -> list(ctx, ListFilter.FADING))))
                // ---- /fade set ... ----
                .then(literal("set")
                        .then(literal("enabled")
                                .then(argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> setEnabled(ctx, BoolArgumentType.getBool(ctx, "value")))))
                        .then(literal("idle")
                                .then(argument("seconds", IntegerArgumentType.integer(0))
                                        .executes(FadeCommand::setIdle)))
                        .then(literal("duration")
                                .then(argument("seconds", IntegerArgumentType.integer(1))
                                        .executes(FadeCommand::setDuration)))
                        .then(literal("massthreshold")
                                .then(argument("value", DoubleArgumentType.doubleArg(0))
                                        .executes(FadeCommand::setMassThreshold)))
                        .then(literal("interrupt")
                                .then(interruptBranch("blockchange", Interrupt.BLOCK_CHANGE))
                                .then(interruptBranch("playerstanding", Interrupt.PLAYER_STANDING))
                                .then(interruptBranch("movement", Interrupt.MOVEMENT))))
                // ---- /fade reset all | <index> ----
                .then(literal("reset")
                        .then(literal("all").executes(FadeCommand::resetAll))
                        .then(argument("index", IntegerArgumentType.integer(1))
                                .executes(FadeCommand::resetOne)))
                // ---- /fade force fade|delete ----
                .then(literal("force")
                        .then(literal("fade")
                                .then(literal("all").executes(ctx -> force(ctx, true, true)))
                                .then(argument("index", IntegerArgumentType.integer(1))
                                        .executes(ctx -> force(ctx, true, false))))
                        .then(literal("delete")
                                .then(literal("all").executes(ctx -> force(ctx, false, true)))
                                .then(argument("index", IntegerArgumentType.integer(1))
                                        .executes(ctx -> force(ctx, false, false))))));
    }

    /**
     * Every branch names its boolean argument "value", which is the name setInterrupt reads; the
     * Interrupt constant is captured in the lambda.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> interruptBranch(String name, Interrupt which) {
        return literal(name)
                .then(argument("value", BoolArgumentType.bool())
                        .executes(ctx -> setInterrupt(ctx, which)));
    }

    // ======================================================================
    // /fade status
    // ======================================================================

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Reads every config value fresh on each call and sends each line with broadcast false, so
        // only the caller sees the report; always returns 1.
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("=== 航空学：虚化 / 当前配置 ===")
                .withStyle(ChatFormatting.GOLD), false);

        // 总开关
        boolean enabled = EvbeTorConfig.isEnabled();
        // The value is copied into an effectively final local because sendSuccess takes a supplier
        // lambda.
        src.sendSuccess(() -> Component.literal("总开关：")
                .append(Component.literal(enabled ? "已启用" : "已关闭（不虚化、不删除）")
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        // The total shown is idle plus fade; with idle 300 and fade 60 the line reports 360
        // seconds before deletion.
        long idle = EvbeTorConfig.IDLE_SECONDS.get();
        long fade = EvbeTorConfig.FADE_SECONDS.get();
        src.sendSuccess(() -> Component.literal(
                "时间线：最后互动后 %d 秒开始虚化，再过 %d 秒被删除（合计 %d 秒）"
                        .formatted(idle, fade, idle + fade)), false);

        double mass = EvbeTorConfig.MASS_THRESHOLD.get();
        // Any value above 0 is printed with one decimal, so 12.34 shows as "12.3"; 0, the lowest
        // value the set command accepts, shows the disabled text.
        src.sendSuccess(() -> Component.literal(mass > 0
                        ? "质量阈值：%.1f kpg（达到或超过则不虚化）".formatted(mass)
                        : "质量阈值：已关闭（0）—— 任何大小的结构都会虚化"), false);

        src.sendSuccess(() -> Component.literal("打断虚化的行为："), false);
        // The three lines appear in the same order as the Interrupt constants and the set
        // interrupt literals.
        sendInterrupt(src, "方块被放置/破坏",   EvbeTorConfig.INTERRUPT_ON_BLOCK_CHANGE.get());
        sendInterrupt(src, "玩家站在结构上",   EvbeTorConfig.INTERRUPT_ON_PLAYER_STANDING.get());
        sendInterrupt(src, "结构自身发生运动", EvbeTorConfig.INTERRUPT_ON_MOVEMENT.get());

        src.sendSuccess(() -> Component.literal("铭牌校验：%s（每 %d 刻扫描一次）".formatted(
                EvbeTorConfig.REQUIRE_NAMEPLATE_BLOCK.get() ? "开启" : "关闭",
                EvbeTorConfig.NAMEPLATE_SCAN_INTERVAL_TICKS.get())), false);

        // 服务端 Mixin 自检
        boolean mixinOk = MixinSelfCheck.isServerPlotMixinApplied();
        // Result of MixinSelfCheck is shown in green when applied and red otherwise, with the note
        // that only block changes stop counting as interaction.
        src.sendSuccess(() -> Component.literal("服务端 Mixin：")
                .append(Component.literal(mixinOk
                                ? "已注入"
                                : "未注入 —— 「方块变化」将不再算作互动，其余功能正常")
                        .withStyle(mixinOk ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        return 1;
    }

    /**
     * Shared formatter for one interrupt flag: green "可以打断" when on, dark gray "不打断" when off.
     */
    private static void sendInterrupt(CommandSourceStack src, String label, boolean on) {
        src.sendSuccess(() -> Component.literal("  · " + label + "：")
                .append(Component.literal(on ? "可以打断" : "不打断")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)), false);
    }

    // ======================================================================
    // /fade list
    // ======================================================================

    private static int list(CommandContext<CommandSourceStack> ctx, ListFilter filter) {
        // Works only on structures in the executor's current dimension, taken from the source's
        // level.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();

        // A single collect result feeds both the summary counts and the numbered lines, so numbers
        // inside one reply are consistent with each other.
        List<FadeEntry> all = FadeManager.get(level).collect(level);

        int waiting = 0, fading = 0, exempt = 0, matched = 0;
        for (FadeEntry e : all) {
            // Each entry lands in exactly one bucket with fading taking precedence over exempt, so
            // the three counts always sum to the total; an entry that is both fading and exempt
            // counts as fading.
            if (e.fading()) fading++;
            else if (e.exempt()) exempt++;
            else waiting++;
            // Matching is counted separately from the buckets because the WAITING filter uses
            // e.waiting(), not the "neither fading nor exempt" bucket.
            if (matches(e, filter)) matched++;
        }

        // Final copies are needed because the loop counters are mutated and cannot be captured by
        // the message lambda.
        final int totalCount = all.size(), w = waiting, f = fading, ex = exempt;
        src.sendSuccess(() -> Component.literal(
                        "=== 物理结构：共 %d（等待虚化 %d / 正在虚化 %d / 被豁免 %d）==="
                                .formatted(totalCount, w, f, ex))
                .withStyle(ChatFormatting.GOLD), false);

        // An empty result returns 0, which Brigadier reports as a command result of zero.
        if (matched == 0) {
            src.sendSuccess(() -> Component.literal("  （没有符合条件的结构）")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        // 条目需要带 1 起始的编号 —— 这里按“全量列表里的序号”编号，
        // 过滤后条目的编号不变，这样 /fade why 用 list 里看到的编号永远对得上
        int shown = 0;
        int overflow = 0;
        int order = 0;
        // order advances before the filter check, so it is the position in the full list; with
        // entry 1 waiting and entry 2 fading, "list fading" prints the second as [2].
        for (FadeEntry e : all) {
            order++;
            if (!matches(e, filter)) continue;
            // After MAX_LIST lines are shown, further matches are only counted; 25 matches give 20
            // lines plus "还有 5 条".
            if (shown >= MAX_LIST) {
                overflow++;
                continue;
            }
            shown++;
            // Snapshot of order for the lambda, since order keeps changing in the loop.
            final int no = order;
            src.sendSuccess(() -> Component.literal(formatEntry(no, e)), false);
        }
        if (overflow > 0) {
            final int more = overflow;
            src.sendSuccess(() -> Component.literal("  …还有 %d 条未显示（编号仍以全量列表为准）".formatted(more))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // Returns the number of matching entries, not the number printed, so it can exceed
        // MAX_LIST.
        return matched;
    }

    /**
     * Exhaustive switch expression over the enum; a new ListFilter constant will not compile until
     * a case is added here.
     */
    private static boolean matches(FadeEntry e, ListFilter filter) {
        return switch (filter) {
            case ALL -> true;
            case WAITING -> e.waiting();
            case FADING -> e.fading();
        };
    }

    /**
     * Builds "[no] name  pos=…" and then one status suffix, checked in order: master switch off,
     * exempt, fading, waiting.
     */
    private static String formatEntry(int no, FadeEntry e) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(no).append("] ").append(e.displayName());
        sb.append("  pos=").append(e.posText());
        // With the master switch off the status and recent-reset notes are skipped entirely.
        if (!EvbeTorConfig.isEnabled()) {
            sb.append("  —— 总开关已关闭");
            return sb.toString();
        }
        if (e.exempt()) {
            sb.append("  —— 豁免（").append(e.exemptReason()).append("）");
        } else if (e.fading()) {
            // progress is multiplied by 100 and rounded to a whole number, so 0.456 prints as
            // "46%".
            sb.append("  —— 正在虚化 ").append(String.format("%.0f%%", e.progress() * 100));
            sb.append("，约 ").append(String.format("%.0f", e.remainingSeconds())).append(" 秒后消失");
        } else {
            sb.append("  —— 等待中，约 ").append(String.format("%.0f", e.remainingSeconds())).append(" 秒后开始虚化");
        }
        // 刚刚被重置的，顺带附上原因
        if (e.lastResetAgoTicks() != Long.MIN_VALUE && e.lastResetAgoTicks() <= 200) {
            // Only added when a reset is recorded (Long.MIN_VALUE marks none) and happened at most
            // 200 ticks ago, i.e. 10 seconds at the 20 ticks per second that why also assumes.
            sb.append("  ← 刚刚被重置：").append(e.lastResetReason().description());
            // Player names are appended only when at least one player is tracked on the structure.
            if (e.trackingPlayers() > 0) {
                sb.append("（").append(e.trackingPlayerNames()).append("）");
            }
        }
        return sb.toString();
    }

    // ======================================================================
    // /fade set ...  写入配置文件
    // ======================================================================

    private static int setIdle(CommandContext<CommandSourceStack> ctx) {
        // The in-memory value is set before saving, so it stays in effect even if the file write
        // fails; 0 is accepted by the parser.
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        EvbeTorConfig.IDLE_SECONDS.set(seconds);
        return saveAndReply(ctx, "已设置：最后互动后 %d 秒开始虚化（已写入配置文件）".formatted(seconds));
    }

    private static int setDuration(CommandContext<CommandSourceStack> ctx) {
        // The parser rejects 0, so the fade phase is configured to last at least one second.
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        EvbeTorConfig.FADE_SECONDS.set(seconds);
        return saveAndReply(ctx, "已设置：从开始虚化到被删除耗时 %d 秒（已写入配置文件）".formatted(seconds));
    }

    private static int setMassThreshold(CommandContext<CommandSourceStack> ctx) {
        double value = DoubleArgumentType.getDouble(ctx, "value");
        EvbeTorConfig.MASS_THRESHOLD.set(value);
        // The argument's minimum is 0, so this branch is only reached with exactly 0, which
        // disables the threshold.
        if (value <= 0) {
            return saveAndReply(ctx, "质量阈值已关闭（0）—— 任何大小的结构都会虚化");
        }
        return saveAndReply(ctx, "已设置质量阈值：达到或超过 %.1f kpg 的结构不会虚化（已写入配置文件）".formatted(value));
    }

    private static int setEnabled(CommandContext<CommandSourceStack> ctx, boolean value) {
        // Shared by /fade on, /fade off and /fade set enabled; the disabled reply tells the
        // operator that countdowns stop accumulating while off.
        EvbeTorConfig.ENABLED.set(value);
        if (value) {
            return saveAndReply(ctx, "总开关：虚化功能已【启用】（已写入配置文件）");
        }
        return saveAndReply(ctx, "总开关：虚化功能已【关闭】—— 不再虚化、不再删除任何结构。"
                + "所有倒计时也同时停止累计，所以重新启用时不会突然被清空。");
    }

    private static int setInterrupt(CommandContext<CommandSourceStack> ctx, Interrupt which) {
        boolean value = BoolArgumentType.getBool(ctx, "value");
        // The switch expression writes the chosen config value and yields the label used in the
        // reply.
        String label = switch (which) {
            case BLOCK_CHANGE -> {
                EvbeTorConfig.INTERRUPT_ON_BLOCK_CHANGE.set(value);
                yield "方块被放置/破坏";
            }
            case PLAYER_STANDING -> {
                EvbeTorConfig.INTERRUPT_ON_PLAYER_STANDING.set(value);
                yield "玩家站在结构上";
            }
            case MOVEMENT -> {
                EvbeTorConfig.INTERRUPT_ON_MOVEMENT.set(value);
                yield "结构自身发生运动";
            }
        };
        return saveAndReply(ctx, "已设置：%s —— %s（已写入配置文件）".formatted(
                label, value ? "可以打断虚化" : "不再打断虚化"));
    }

    // ======================================================================
    // /fade why <index>
    // ======================================================================

    private static int why(CommandContext<CommandSourceStack> ctx) {
        int index = IntegerArgumentType.getInteger(ctx, "index");
        // resolve already sends the out-of-range message, so a null result just returns 0.
        FadeEntry e = resolve(ctx, index);
        if (e == null) return 0;

        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("=== [%d] %s 的虚化判定 ===".formatted(index, e.displayName()))
                .withStyle(ChatFormatting.GOLD), false);

        line(src, "位置", e.posText());
        line(src, "质量", "%.1f kpg".formatted(e.mass()));
        line(src, "铭牌", e.named() ? "有 → 豁免虚化" : "无");
        // Shows the configured threshold and whether this entry's mass meets it, or "已关闭" when the
        // threshold is disabled.
        line(src, "质量阈值", EvbeTorConfig.massThresholdEnabled()
                ? "%.1f kpg%s".formatted(EvbeTorConfig.MASS_THRESHOLD.get(),
                e.massExempt() ? " → 已达到，豁免" : " → 未达到")
                : "已关闭（0）");
        line(src, "总开关", EvbeTorConfig.isEnabled() ? "启用" : "关闭");
        // Ticks are divided by 20 to get seconds, so 1250 idle ticks show as "62.5 秒".
        line(src, "空闲时长", "%.1f 秒".formatted(e.idleTicks() / 20.0));
        line(src, "站在结构上的玩家", e.trackingPlayers() == 0
                ? "无"
                : "%d 人（%s）".formatted(e.trackingPlayers(), e.trackingPlayerNames()));
        // A negative value means no reset has been recorded and selects the placeholder text.
        double ago = e.lastResetAgoSeconds();
        line(src, "最近一次重置", ago < 0
                ? "（还没有记录）"
                : "%.1f 秒前 —— %s".formatted(ago, e.lastResetReason().description()));

        String verdict;
        // Verdict precedence is master switch, nameplate, mass exemption, fading, then waiting; a
        // named structure reports the nameplate even if it is also heavy enough.
        if (!EvbeTorConfig.isEnabled()) {
            verdict = "总开关已关闭，不做任何虚化";
        } else if (e.named()) {
            verdict = "被铭牌豁免，永远不会虚化";
        } else if (e.massExempt()) {
            verdict = "质量达到阈值，被豁免";
        } else if (e.fading()) {
            verdict = "正在虚化，约 %.0f 秒后消失".formatted(e.remainingSeconds());
        } else {
            verdict = "等待中，约 %.0f 秒后开始虚化".formatted(e.remainingSeconds());
        }
        src.sendSuccess(() -> Component.literal("结论：")
                .append(Component.literal(verdict).withStyle(ChatFormatting.YELLOW)), false);

        // 有人站在结构上且「玩家站在结构上」会打断虚化时，额外提示
        if (e.trackingPlayers() > 0 && EvbeTorConfig.INTERRUPT_ON_PLAYER_STANDING.get()) {
            // Shown only when players are on the structure and the player-standing interrupt is
            // enabled, explaining why the remaining time does not decrease.
            src.sendSuccess(() -> Component.literal("⚠ 有人站在结构上，而「玩家站在结构上」正在打断虚化 —— "
                            + "这就是剩余时间不动的原因。想让它虚化，请走开，或执行 /fade set interrupt playerstanding false")
                    .withStyle(ChatFormatting.RED), false);
        }
        return 1;
    }

    private static void line(CommandSourceStack src, String key, String value) {
        // Sends one indented "key：value" line to the caller only.
        src.sendSuccess(() -> Component.literal("  %s：%s".formatted(key, value)), false);
    }

    // ======================================================================
    // /fade reset
    // ======================================================================

    private static int resetAll(CommandContext<CommandSourceStack> ctx) {
        // Counts only the structures for which resetTimer reported success, so the number can be
        // lower than the structure count.
        ServerLevel level = ctx.getSource().getLevel();
        FadeManager mgr = FadeManager.get(level);

        int count = 0;
        for (FadeEntry e : mgr.collect(level)) {
            if (mgr.resetTimer(level, e.id())) count++;
        }
        return reply(ctx, "已重置 %d 个结构的虚化倒计时".formatted(count));
    }

    private static int resetOne(CommandContext<CommandSourceStack> ctx) {
        // The result of resetTimer is ignored here, so the success reply is sent whatever it
        // returns.
        FadeEntry e = resolve(ctx, IntegerArgumentType.getInteger(ctx, "index"));
        if (e == null) return 0;

        ServerLevel level = ctx.getSource().getLevel();
        FadeManager.get(level).resetTimer(level, e.id());
        return reply(ctx, "已重置「%s」的虚化倒计时".formatted(e.displayName()));
    }

    // ======================================================================
    // /fade force fade|delete
    // ======================================================================

    /**
     * @param fade true = 立即进入虚化阶段；false = 立即删除
     * @param all  true = 作用于当前维度的所有结构；false = 只作用于指定编号
     */
    private static int force(CommandContext<CommandSourceStack> ctx, boolean fade, boolean all) {
        // The manager and level are fetched once and used for both the all and single-index paths.
        ServerLevel level = ctx.getSource().getLevel();
        FadeManager mgr = FadeManager.get(level);

        // ---- force all ----
        if (all) {
            int count = 0;
            for (FadeEntry e : mgr.collect(level)) {
                // 立即虚化时跳过被豁免的结构
                if (fade && e.exempt()) continue;
                // In the all path exempt structures are skipped only for fade; delete removes
                // every structure regardless of exemption, and only successful calls are counted.
                boolean ok = fade ? mgr.startFadingNow(level, e.id()) : mgr.deleteNow(level, e.id());
                if (ok) count++;
            }
            return reply(ctx, fade
                    ? "已让 %d 个结构立即进入虚化阶段".formatted(count)
                    : "已立即删除 %d 个结构".formatted(count));
        }

        // ---- force <index> ----
        FadeEntry e = resolve(ctx, IntegerArgumentType.getInteger(ctx, "index"));
        if (e == null) return 0;

        // A single exempt structure is refused for fade with the reason, nameplate if named() and
        // otherwise mass, and the reply points to force delete, which does not check exemption.
        if (fade && e.exempt()) {
            ctx.getSource().sendFailure(Component.literal(
                    "「%s」被豁免（%s），不会虚化。要强制删除请用 /fade force delete".formatted(
                            e.displayName(), e.named() ? "有铭牌" : "质量超过阈值")));
            return 0;
        }

        UUID structureId = e.id();
        // The entry comes from a fresh collect, but the manager can still return false, which is
        // reported as a failure with result 0.
        boolean ok = fade
                ? mgr.startFadingNow(level, structureId)
                : mgr.deleteNow(level, structureId);
        if (!ok) {
            ctx.getSource().sendFailure(Component.literal("操作失败：结构可能刚刚被移除了"));
            return 0;
        }
        // The fade reply quotes the current FADE_SECONDS value as the time until deletion.
        return reply(ctx, fade
                ? "「%s」已进入虚化阶段，约 %d 秒后消失".formatted(e.displayName(), EvbeTorConfig.FADE_SECONDS.get())
                : "「%s」已被立即删除".formatted(e.displayName()));
    }

    // ======================================================================
    // 工具
    // ======================================================================

    /** 按 /fade list 里的序号解析结构；越界时给出有用的提示 */
    private static FadeEntry resolve(CommandContext<CommandSourceStack> ctx, int index) {
        // Collects the list again, so the index refers to the current order rather than the one a
        // previous /fade list showed; index 3 returns all.get(2).
        ServerLevel level = ctx.getSource().getLevel();
        List<FadeEntry> all = FadeManager.get(level).collect(level);
        // Both bounds are checked here as well, so the method returns null instead of throwing for
        // any index outside 1..size.
        if (index >= 1 && index <= all.size()) {
            return all.get(index - 1);
        }
        ctx.getSource().sendFailure(Component.literal(
                "索引 %d 超出范围（当前共有 %d 个结构，用 /fade list 查看）".formatted(index, all.size())));
        return null;
    }

    private static int saveAndReply(CommandContext<CommandSourceStack> ctx, String message) {
        // Catches any Throwable from the save, so a write failure never escapes the command: it is
        // logged as a warning, the caller gets a failure message, and 0 is returned without the
        // success reply.
        try {
            EvbeTorConfig.SPEC.save();
        } catch (Throwable t) {
            // 配置已在内存生效，但写入文件失败
            EvbeTor.LOGGER.warn("[evbetor] 保存配置文件失败：{}", t.toString());
            ctx.getSource().sendFailure(Component.literal(
                    "配置已在本局生效，但写入文件失败：" + t.getMessage()));
            return 0;
        }
        return reply(ctx, message);
    }

    /**
     * Sends the message in green with broadcast true, logs it at debug level and returns 1 as the
     * success result.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, String message) {
        // true = 同时广播给其他 OP
        ctx.getSource().sendSuccess(
                () -> Component.literal(message).withStyle(ChatFormatting.GREEN), true);
        EvbeTor.LOGGER.debug("[evbetor] /fade: {}", message);
        return 1;
    }
}
