package com.evbetor.client;

import com.evbetor.EvbeTorClientConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side store of per-sub-level fade progress.
 * <p>
 * The fade progress (0 = solid, 1 = fully faded) is the stored value; the render alpha
 * is derived from it and the config's {@code finalAlpha}.
 */
public final class ClientFadeCache {
    private static final Map<UUID, Float> PROGRESS = new HashMap<>();

    /** Apply a progress update. progress &lt;= 0 removes the entry. */
    public static void update(final UUID subLevelId, final float progress) {
        if (progress <= 0f) {
            PROGRESS.remove(subLevelId);
            return;
        }
        // Values above 1 are clamped so the derived alpha never drops below finalAlpha.
        PROGRESS.put(subLevelId, Math.min(1f, progress));
    }

    /**
     * @param subLevelId the sub-level to query
     * @return render alpha in [finalAlpha, 1]. Equals 1 for non-fading or unknown sub-levels.
     */
    public static float getAlpha(final UUID subLevelId) {
        // Fast path: nothing fading → nothing in the map → return 1.
        if (PROGRESS.isEmpty()) return 1f;
        final Float progress = PROGRESS.get(subLevelId);
        if (progress == null) return 1f;
        final float finalAlpha = EvbeTorClientConfig.FINAL_ALPHA.get().floatValue();
        // Linear blend from 1 to finalAlpha, e.g. progress 0.5 with finalAlpha 0.2 gives 1 - 0.5
        // * 0.8 = 0.6.
        return 1f - progress * (1f - finalAlpha);
    }

    /** @return whether any sub-level is currently being faded. */
    public static boolean isAnyFading() {
        return !PROGRESS.isEmpty();
    }

    /** Clear all cached data on logout / disconnect. */
    public static void clear() {
        PROGRESS.clear();
    }

    private ClientFadeCache() {}
}
