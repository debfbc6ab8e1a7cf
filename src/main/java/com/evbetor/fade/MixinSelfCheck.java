package com.evbetor.fade;

import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.lang.reflect.Field;

/**
 * Runtime check whether the {@link ServerLevelPlot} mixin was applied, detected by the presence of
 * the {@code evbetor$loadingFromDisk} field it injects.
 */
public final class MixinSelfCheck {

    /** Field the mixin injects on {@link ServerLevelPlot}. */
    private static final String UNIQUE_FIELD = "evbetor$loadingFromDisk";

    /**
     * @return true if the injected field is present on {@link ServerLevelPlot}
     */
    public static boolean isServerPlotMixinApplied() {
        // Field names are compared by reflection because the mixin adds the field only at runtime,
        // so code cannot refer to it directly.
        try {
            for (Field f : ServerLevelPlot.class.getDeclaredFields())
                if (UNIQUE_FIELD.equals(f.getName()))
                    return true;
            return false;
        } catch (Throwable t) {
            // Any reflective failure reads as not applied, so this method never throws.
            return false; // unreadable => treated as not applied
        }
    }

    /**
     * Static utility; never instantiated.
     */
    private MixinSelfCheck() {
    }
}
