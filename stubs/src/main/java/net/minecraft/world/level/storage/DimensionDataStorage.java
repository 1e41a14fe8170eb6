// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of one level: files &lt;name&gt;.dat in its data folder, loaded on first use.
 */
public class DimensionDataStorage
{
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder)
    {
        this.dataFolder = dataFolder;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name)
    {
        T data = m_164858_(load, name);
        if (data == null)
        {
            data = factory.get();
            cache.put(name, data);
        }
        return data;
    }

    /**
     * The cached data, else the data read from its file, else null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name)
    {
        SavedData data = cache.get(name);
        if (data == null && Files.isRegularFile(file(name)))
        {
            try (InputStream input = Files.newInputStream(file(name)))
            {
                data = load.apply(NbtIo.m_128939_(input).m_128469_("data"));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /**
     * Writes the loaded data that is dirty.
     */
    public void m_78151_()
    {
        try
        {
            Files.createDirectories(dataFolder);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }

    private Path file(String name)
    {
        return dataFolder.resolve(name + ".dat");
    }
}
