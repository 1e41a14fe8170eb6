// Stand-in for the host, written from this project's callers.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

// namespace:path; a bare path is in the "minecraft" namespace.
public class ResourceLocation
{
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path)
    {
        if (!namespace.matches("[a-z0-9_.-]+"))
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!path.matches("[a-z0-9/._-]*"))
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location)
    {
        this(location.indexOf(':') > 0 ? location.substring(0, location.indexOf(':')) : "minecraft", location.substring(location.indexOf(':') + 1));
    }

    // tryParse: null when invalid
    public static ResourceLocation m_135820_(String location)
    {
        try
        {
            return new ResourceLocation(location);
        }
        catch (ResourceLocationException e)
        {
            return null;
        }
    }

    public String m_135827_()
    {
        return namespace;
    }

    public String m_135815_()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ResourceLocation other && other.namespace.equals(namespace) && other.path.equals(path);
    }

    @Override
    public int hashCode()
    {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
