// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Data kept in the world's data folder; written on save when marked dirty.
 */
public abstract class SavedData
{
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_()
    {
        dirty = true;
    }

    /**
     * Writes {data: ..., DataVersion: ...} gzip-compressed when dirty.
     */
    public void m_77757_(Path file)
    {
        if (!dirty)
            return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        try (OutputStream output = Files.newOutputStream(file))
        {
            NbtIo.m_128947_(root, output);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        dirty = false;
    }
}
