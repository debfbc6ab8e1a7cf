// Stand-in for NeoForge's ModConfigSpec (host: NeoForge 21.1): records each value with its section
// path, comments, default and range; the loader reads the spec's TOML file with night-config,
// writes a missing file with defaults and comments, and replaces a missing, mistyped or
// out-of-range value by its default; save() writes the current values back.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ModConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Ties the spec to its file and reads it, correcting and rewriting what is missing or invalid. */
    public void load(Path file) {
        // NeoForge's spec has no such method, since its config tracker opens the file and hands
        // the spec the loaded config; here the spec reads and rewrites its file itself.
        this.file = file;
        CommentedConfig read = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING);
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            Object raw = read.get(value.path);
            if (!value.accepts(raw)) {
                if (raw != null) LOGGER.warn("Config {}: {} = {} is invalid, using the default {}", file, String.join(".", value.path), raw, value.defaultValue);
                raw = value.defaultValue;
                corrected = true;
            }
            value.setRaw(raw);
        }
        if (corrected) save();
    }

    public void save() {
        CommentedConfig out = TomlFormat.newConfig();
        for (ConfigValue<?> value : values) {
            out.set(value.path, value.get());
            out.setComment(value.path, value.comment);
        }
        sectionComments.forEach(out::setComment);
        try {
            Files.createDirectories(file.getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(out, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment + "\n Range: " + min + " ~ " + max, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), comment + "\n Range: " + min + " ~ " + max, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            // Returns the default before load; NeoForge throws IllegalStateException when a value
            // is read before its config is loaded.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        abstract boolean accepts(Object raw);

        abstract T convert(Object raw);

        void setRaw(Object raw) {
            value = convert(raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        boolean accepts(Object raw) {
            // Only a TOML boolean passes; NeoForge also accepts the strings "true" and "false" in
            // any case.
            return raw instanceof Boolean;
        }

        @Override
        Boolean convert(Object raw) {
            return (Boolean) raw;
        }
    }

    /** A number within a range; whole numbers only for an int value. */
    abstract static class RangedValue<T extends Number> extends ConfigValue<T> {
        private final double min, max;
        private final boolean whole;

        RangedValue(List<String> path, String comment, T defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
            this.whole = defaultValue instanceof Integer;
        }

        @Override
        boolean accepts(Object raw) {
            // An out-of-range number falls back to the default here, where NeoForge clamps it to
            // the nearest bound; for example, 150 in 0 ~ 100 gives the default, not 100.
            return raw instanceof Number n && (!whole || raw instanceof Integer || raw instanceof Long)
                    && n.doubleValue() >= min && n.doubleValue() <= max;
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, min, max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, min, max);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
