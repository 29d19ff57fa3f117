/*
 * Stand-in of Minecraft Forge's ForgeConfigSpec, for running the mod here without the game.
 */
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A config layout: sections and typed values with defaults, built by {@link Builder}. Once loaded
 * from a TOML file ({@code [section]} headers and {@code key = value} lines) the values can be
 * read and set; {@link #save()} writes them back with their comments.
 */
public class ForgeConfigSpec {
    /** Every value, in definition order. */
    private final List<ConfigValue<?>> values;
    /** Comments of sections, by dotted path. */
    private final Map<String, String[]> sectionComments;
    /** Current values by dotted path; null while not loaded. */
    private Map<String, Object> current;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Writes the current values to the file the config was loaded from. */
    public synchronized void save() {
        if (current == null || file == null) {
            throw new IllegalStateException("Cannot save config before it is loaded");
        }
        try {
            write();
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config " + file, e);
        }
    }

    /**
     * For the config loader: reads the values from that TOML file (missing or invalid entries
     * take their defaults) and keeps the file for {@link #save()}. The file is (re)written when
     * it is missing or something had to be corrected.
     */
    public synchronized void load(Path path) throws IOException {
        Map<String, String> raw = Files.isRegularFile(path) ? parse(Files.readAllLines(path, StandardCharsets.UTF_8))
                : null;
        Map<String, Object> read = new HashMap<>();
        boolean corrected = raw == null;
        for (ConfigValue<?> v : values) {
            String text = raw == null ? null : raw.get(v.key());
            Object value = text == null ? null : v.parse(text);
            if (value == null) {
                value = v.defaultValue;
                corrected = true;
            }
            read.put(v.key(), value);
        }
        current = read;
        file = path;
        if (corrected) {
            write();
        }
    }

    /** For the config loader: forgets the values, so reading them throws again. */
    public synchronized void unload() {
        current = null;
        file = null;
    }

    /** For the config loader: the file the config was loaded from, or null. */
    public synchronized Path getFile() {
        return file;
    }

    private synchronized Object read(ConfigValue<?> v) {
        if (current == null) {
            throw new IllegalStateException("Cannot get config value before config is loaded.");
        }
        return current.get(v.key());
    }

    private synchronized void store(ConfigValue<?> v, Object value) {
        if (current == null) {
            throw new IllegalStateException("Cannot set config value before config is loaded.");
        }
        current.put(v.key(), value);
    }

    /** Reads {@code [a.b]} headers and {@code key = value} lines into dotted path to raw text. */
    private static Map<String, String> parse(List<String> lines) {
        Map<String, String> out = new HashMap<>();
        String table = "";
        for (String line : lines) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            if (s.startsWith("[") && s.endsWith("]")) {
                table = s.substring(1, s.length() - 1).trim();
                continue;
            }
            int eq = s.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = s.substring(0, eq).trim();
            String value = s.substring(eq + 1).trim();
            out.put(table.isEmpty() ? key : table + "." + key, value);
        }
        return out;
    }

    /** Writes all values, grouped by section, with their comments. */
    private void write() throws IOException {
        Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        bySection.put("", new ArrayList<>());
        for (ConfigValue<?> v : values) {
            bySection.computeIfAbsent(v.section(), k -> new ArrayList<>()).add(v);
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<ConfigValue<?>>> e : bySection.entrySet()) {
            String section = e.getKey();
            if (e.getValue().isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            String indent = section.isEmpty() ? "" : "\t".repeat(section.split("\\.").length);
            if (!section.isEmpty()) {
                for (String c : sectionComments.getOrDefault(section, new String[0])) {
                    out.append(indent, 1, indent.length()).append('#').append(c).append('\n');
                }
                out.append(indent, 1, indent.length()).append('[').append(section).append("]\n");
            }
            for (ConfigValue<?> v : e.getValue()) {
                for (String c : v.comment) {
                    out.append(indent).append('#').append(c).append('\n');
                }
                if (v instanceof DoubleValue d) {
                    out.append(indent).append("#Range: ").append(d.min).append(" ~ ").append(d.max).append('\n');
                }
                out.append(indent).append(v.name()).append(" = ").append(current.get(v.key())).append('\n');
            }
        }
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    /** Builds a spec: {@code push}/{@code pop} open and close sections, {@code comment} notes the next entry. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String[]> sectionComments = new HashMap<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];
        private ForgeConfigSpec spec;

        /** Sets the comment lines of the next section or value. */
        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        /** Opens a section (dotted names open nested ones). */
        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (comment.length > 0) {
                sectionComments.put(String.join(".", path), comment);
            }
            comment = new String[0];
            return this;
        }

        /** Closes the innermost section. */
        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        /** A true/false value with its default. */
        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, key(name), defaultValue, comment));
        }

        /** A decimal value with its default and accepted range. */
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, key(name), defaultValue, min, max, comment));
        }

        /** The finished spec. */
        public ForgeConfigSpec build() {
            spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            return spec;
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    /** One typed value of a spec, read and set once the config is loaded. */
    public static class ConfigValue<T> {
        private final Builder builder;
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;

        ConfigValue(Builder builder, List<String> path, T defaultValue, String[] comment) {
            this.builder = builder;
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        /** The current value; throws IllegalStateException while the config is not loaded. */
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) spec().read(this);
        }

        /** Sets the value (in memory; the spec's save() writes it). */
        public void set(T value) {
            spec().store(this, value);
        }

        /** The value read from file text, or null when the text is not valid. */
        Object parse(String text) {
            return null;
        }

        private ForgeConfigSpec spec() {
            if (builder.spec == null) {
                throw new IllegalStateException("Cannot use a config value before its spec is built");
            }
            return builder.spec;
        }

        private String key() {
            return String.join(".", path);
        }

        private String section() {
            return String.join(".", path.subList(0, path.size() - 1));
        }

        private String name() {
            return path.get(path.size() - 1);
        }
    }

    /** A true/false value. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, List<String> path, boolean defaultValue, String[] comment) {
            super(builder, path, defaultValue, comment);
        }

        @Override
        Object parse(String text) {
            return switch (text) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                default -> null;
            };
        }
    }

    /** A decimal value within a range. */
    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Builder builder, List<String> path, double defaultValue, double min, double max,
                    String[] comment) {
            super(builder, path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Object parse(String text) {
            try {
                double d = Double.parseDouble(text);
                return d >= min && d <= max ? d : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
