// Stand-in for Minecraft's DimensionDataStorage (host: Minecraft 1.21.1): loads saved data from
// <world>/data/<name>.dat or creates it, and writes the dirty ones on save.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final Path dir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dir.resolve(n + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try {
                // A read failure throws here; Minecraft logs it and creates fresh data through the
                // constructor instead.
                return factory.deserializer().apply(CompoundTag.read(file), REGISTRIES);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() throws IOException {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            // Write errors propagate here; Minecraft logs them per file.
            e.getValue().save(new CompoundTag(), REGISTRIES).write(dir.resolve(e.getKey() + ".dat"));
            e.getValue().setDirty(false);
        }
    }
}
