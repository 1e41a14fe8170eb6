// Stand-in for the host, written from this project's callers.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * The values a Builder defined, kept in a TOML file once loaded. A missing or invalid value in
 * the file is set to its default, and the file is written back.
 */
public class ForgeConfigSpec
{
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values)
    {
        this.values = values;
    }

    public boolean isLoaded()
    {
        return config != null;
    }

    /** Launcher side (ModLoadingContext.loadConfigs): reads the file, writing it first if absent. */
    public void load(Path file)
    {
        try
        {
            Files.createDirectories(file.getParent());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        loaded.load();
        boolean changed = !Files.exists(file);
        for (ConfigValue<?> value : values)
        {
            if (!value.valid.test(loaded.get(value.path)))
            {
                loaded.set(value.path, value.defaultValue);
                changed = true;
            }
            if (value.comment != null)
            {
                loaded.setComment(value.path, value.comment);
            }
        }
        if (changed)
        {
            loaded.save();
        }
        config = loaded;
    }

    public static class Builder
    {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name)
        {
            section.add(name);
            return this;
        }

        public Builder pop()
        {
            section.remove(section.size() - 1);
            return this;
        }

        /** The comment of the next value defined. */
        public Builder comment(String comment)
        {
            this.comment = " " + comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue)
        {
            return add(new BooleanValue(), name, defaultValue, Boolean.class::isInstance);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max)
        {
            comment = (comment == null ? "" : comment + "\n") + " Range: " + min + " ~ " + max;
            return add(new IntValue(), name, defaultValue,
                    value -> value instanceof Integer number && number >= min && number <= max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max)
        {
            comment = (comment == null ? "" : comment + "\n") + " Range: " + min + " ~ " + max;
            return add(new DoubleValue(), name, defaultValue,
                    value -> value instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator)
        {
            return add(new ConfigValue<>(), name, defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ForgeConfigSpec build()
        {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Predicate<Object> valid)
        {
            value.path = new ArrayList<>(section);
            value.path.add(name);
            value.defaultValue = defaultValue;
            value.valid = valid;
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T>
    {
        List<String> path;
        T defaultValue;
        Predicate<Object> valid;
        String comment;
        ForgeConfigSpec spec;

        /** The loaded file's value; before loading, the default. */
        public T get()
        {
            // Before build, when spec is still null, this stub returns the default, unlike Forge,
            // whose get fails on a value whose spec has not been built.
            return spec == null || spec.config == null ? defaultValue : convert(spec.config.get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object value)
        {
            return (T) value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean>
    {
    }

    public static class IntValue extends ConfigValue<Integer>
    {
    }

    public static class DoubleValue extends ConfigValue<Double>
    {
        /** A whole number in the file reads as an integer. */
        @Override
        Double convert(Object value)
        {
            return ((Number) value).doubleValue();
        }
    }
}
