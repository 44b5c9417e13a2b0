// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: typed config values with comments, read from and
// written to a TOML file with night-config. A missing or invalid value takes its default.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Reads every value from the file, then writes the file back with every value and comment. */
    public void load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().build()) {
            config.load();
            for (ConfigValue<?> value : this.values) {
                value.set(config.get(value.path));
                config.set(value.path, value.value);
                config.setComment(value.path, value.comment);
            }
            this.sectionComments.forEach(config::setComment);
            config.save();
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            this.currentPath.add(name);
            if (this.comment != null) {
                this.sectionComments.put(List.copyOf(this.currentPath), this.comment);
            }
            this.comment = null;
            return this;
        }

        public Builder pop() {
            this.currentPath.remove(this.currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), this.comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), (this.comment == null ? "" : this.comment + "\n") + "Range: " + min + " ~ " + max, defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(this.values), Map.copyOf(this.sectionComments));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(this.currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            this.values.add(value);
            this.comment = null;
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            // Before loading, this returns the default here, whereas Forge's get throws because
            // the config is not loaded yet.
            return this.value;
        }

        /** The value read, or null when it is not a valid one. */
        abstract T valid(Object raw);

        void set(Object raw) {
            T read = valid(raw);
            this.value = read == null ? this.defaultValue : read;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        Boolean valid(Object raw) {
            return raw instanceof Boolean bool ? bool : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer valid(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) {
                return null;
            }
            long number = ((Number) raw).longValue();
            // An out-of-range number falls back to the default here, whereas Forge clamps it to
            // the nearest bound. For example, 150 in range 0 ~ 100 gives the default here but 100
            // in Forge.
            return number >= this.min && number <= this.max ? (int) number : null;
        }
    }
}
