// Stand-in for the host, written from this project's callers.
package net.minecraft;

public class ResourceLocationException extends RuntimeException
{
    public ResourceLocationException(String message)
    {
        super(message);
    }
}
