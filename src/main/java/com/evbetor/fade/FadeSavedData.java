package com.evbetor.fade;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists each structure's last-interaction tick per level, so idle fading survives a server
 * restart and live states can be recreated cleanly.
 */
public class FadeSavedData extends SavedData {

    /**
     * Storage key for this data in the level's data storage; renaming it orphans the data already
     * saved.
     */
    public static final String ID = "evbetor";
    private static final String TAG_ROOT = "LastInteraction";

    private final Map<UUID, Long> lastInteraction = new HashMap<>();

    private static final SavedData.Factory<FadeSavedData> FACTORY =
            new SavedData.Factory<>(FadeSavedData::new, FadeSavedData::load);

    /** The fade saved data for a level (loaded from / created in the level's data storage). */
    public static FadeSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    private static FadeSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        FadeSavedData data = new FadeSavedData();
        // A missing root compound reads as empty, so a fresh save loads no entries.
        CompoundTag map = tag.getCompound(TAG_ROOT);
        for (String key : map.getAllKeys()) {
            try {
                // A key that is not a valid UUID throws, and that entry is dropped while the rest
                // load.
                data.lastInteraction.put(UUID.fromString(key), map.getLong(key));
            } catch (IllegalArgumentException ignored) {
                // Skip corrupt entries.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag map = new CompoundTag();
        // UUID strings become the NBT keys, which load parses back.
        lastInteraction.forEach((id, time) -> map.putLong(id.toString(), time));
        tag.put(TAG_ROOT, map);
        return tag;
    }

    /** Read a last-interaction tick: the persisted tick if present, else the supplied fallback. */
    public long getLastInteraction(UUID id, long fallback) {
        Long value = lastInteraction.get(id);
        // The fallback is used only for ids with no saved entry.
        return value != null ? value : fallback;
    }

    /** Write a last-interaction tick and mark dirty only on a real change. */
    public void setLastInteraction(UUID id, long time) {
        Long prev = lastInteraction.put(id, time);
        // Unboxed compare; Long objects compared with != would test identity, not value.
        if (prev == null || prev != time) setDirty();
    }

    /** Drop a structure's entry; marks dirty only when it was present. */
    public void remove(UUID id) {
        // Removing an absent id leaves the data clean, so nothing is rewritten.
        if (lastInteraction.remove(id) != null) setDirty();
    }
}
