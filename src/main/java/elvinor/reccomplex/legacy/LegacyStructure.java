package elvinor.reccomplex.legacy;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/// Legacy structure data with its vanilla-NBT payload.
///
/// @param source         where the structure was loaded from
/// @param id             structure id
/// @param structureJson  raw structure metadata JSON
/// @param worldData      vanilla structure NBT
public record LegacyStructure(String source, String id, String structureJson, CompoundTag worldData)
{
    /**
     * All four components are required. A null throws NullPointerException, with the message
     * naming that component.
     */
    public LegacyStructure
    {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(structureJson, "structureJson");
        Objects.requireNonNull(worldData, "worldData");
    }
}
