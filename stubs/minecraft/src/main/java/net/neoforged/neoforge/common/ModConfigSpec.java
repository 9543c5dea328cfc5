// Stand-in for NeoForge's ModConfigSpec: typed config values saved to and loaded from a TOML file (night-config).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public boolean isLoaded() { return loaded; }

    /** Stand-in: the file given to load, or null. */
    public Path file() { return file; }

    /** Stand-in: reads the file if present; missing or invalid values take their default; writes the file back. */
    public synchronized void load(Path file) {
        this.file = file;
        CommentedConfig read = TomlFormat.newConfig();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read = new TomlParser().parse(reader);
            } catch (Exception unreadable) {
                // An unreadable file is replaced by the defaults.
            }
        }
        for (ConfigValue<?> value : values) value.load(read.get(List.of(value.path)));
        loaded = true;
        save();
    }

    /** Stand-in: the host unloads SERVER configs when its server stops. */
    public void unload() { loaded = false; }

    public synchronized void save() {
        if (file == null) throw new IllegalStateException("Config is not loaded yet");
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object current = value.get();
            out.set(List.of(value.path), current instanceof Enum<?> e ? e.name() : current);
            if (value.spec.getComment() != null) out.setComment(List.of(value.path), " " + value.spec.getComment().replace("\n", "\n "));
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(out, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, comment, min, max));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, comment, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path, defaultValue, comment));
        }

        /** Invalid elements are dropped when the file is read. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path, defaultValue, comment,
                    raw -> raw instanceof List<?> list ? (List<? extends T>) List.copyOf(list.stream().filter(elementValidator).toList()) : null));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ValueSpec {
        private final String comment;

        ValueSpec(String comment) { this.comment = comment; }

        public String getComment() { return comment; }
    }

    public static class ConfigValue<T> {
        final String path;
        final ValueSpec spec;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private volatile T value;

        /** {@code reader} converts a raw file value, returning null when it is invalid. */
        ConfigValue(String path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.spec = new ValueSpec(comment);
            this.reader = reader;
            this.value = defaultValue;
        }

        void load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read != null ? read : defaultValue;
        }

        /**
         * Before load this returns the default and set works without a loaded file, while NeoForge
         * throws when a value is read before its config is loaded.
         */
        public T get() { return value; }

        public void set(T value) { this.value = value; }

        public T getDefault() { return defaultValue; }

        public ValueSpec getSpec() { return spec; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, String comment, double min, double max) {
            // A number outside min to max gives the default here, while NeoForge clamps it to the
            // nearest bound; for example, with range 0 to 1 a value of 5 reads as the default, not
            // 1.
            super(path, defaultValue, comment, raw -> raw instanceof Number n && n.doubleValue() >= min
                    && n.doubleValue() <= max ? n.doubleValue() : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, String comment, int min, int max) {
            // An out-of-range whole number also gives the default rather than the nearest bound as
            // in NeoForge, and a number with a fraction, such as 2.5, gives the default too.
            super(path, defaultValue, comment, raw -> raw instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max ? n.intValue() : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> {
                for (T constant : defaultValue.getDeclaringClass().getEnumConstants())
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw))) return constant;
                return null;
            });
        }
    }
}
