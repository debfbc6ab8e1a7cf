package com.evbetor.fade;

import java.util.UUID;

/**
 * 一个子载具虚化状态的快照记录。
 *
 * @param id                  子载具 UUID
 * @param name                子载具名（可能为空，显示时用 UUID 前 8 位兜底）
 * @param x                   x 坐标
 * @param y                   y 坐标
 * @param z                   z 坐标
 * @param mass                质量
 * @param named               是否有铭牌
 * @param massExempt          质量是否豁免
 * @param fading              是否已进入渐变
 * @param progress            当前渐变进度
 * @param idleTicks           距上次互动的 tick
 * @param remainingTicks      剩余 tick（Long.MAX_VALUE = 永不）
 * @param lastResetReason     上次互动理由
 * @param lastResetAgoTicks   上次互动距今 tick（Long.MIN_VALUE = 未互动过）
 * @param trackingPlayers     当前追踪该子载具的玩家数
 * @param trackingPlayerNames 追踪玩家名
 */
public record FadeEntry(UUID id, String name, double x, double y, double z,
                        double mass, boolean named, boolean massExempt,
                        boolean fading, float progress,
                        long idleTicks, long remainingTicks,
                        ResetReason lastResetReason, long lastResetAgoTicks,
                        int trackingPlayers, String trackingPlayerNames) {

    public boolean exempt() {
        return named || massExempt;
    }

    /**
     * Waiting means counting down toward fading: neither fading yet nor exempt by name or mass.
     */
    public boolean waiting() {
        return !fading && !exempt();
    }

    public String displayName() {
        if (name != null && !name.isBlank()) return name;
        // The first 8 characters of the UUID string are its first hex group, e.g. "1f3a9c2b".
        return id.toString().substring(0, 8);
    }

    public String posText() {
        return String.format("%.1f, %.1f, %.1f", x, y, z);
    }

    public double remainingSeconds() {
        // Ticks are converted at 20 per second, so 600 ticks gives 30.0; -1 signals "never" for
        // the Long.MAX_VALUE sentinel.
        return remainingTicks == Long.MAX_VALUE ? -1 : remainingTicks / 20.0;
    }

    public double lastResetAgoSeconds() {
        // -1 stands for the Long.MIN_VALUE "never interacted" sentinel; otherwise 40 ticks gives
        // 2.0 seconds.
        return lastResetAgoTicks == Long.MIN_VALUE ? -1 : lastResetAgoTicks / 20.0;
    }

    public String exemptReason() {
        if (named && massExempt) return "有铭牌 + 质量 %.1f kpg".formatted(mass);
        if (named) return "有铭牌";
        if (massExempt) return "质量 %.1f kpg".formatted(mass);
        // Empty string when the entry is not exempt.
        return "";
    }
}
