// Stand-in for the host, written from this project's callers.
package net.minecraftforge.eventbus.api;

public class Event
{
    private boolean canceled;
    private Result result = Result.DEFAULT;

    public boolean isCanceled()
    {
        return canceled;
    }

    public void setCanceled(boolean canceled)
    {
        this.canceled = canceled;
    }

    public Result getResult()
    {
        return result;
    }

    public void setResult(Result result)
    {
        this.result = result;
    }

    /**
     * This stub has only DENY and DEFAULT, unlike Forge, whose Result also has ALLOW.
     */
    public enum Result
    {
        DENY,
        DEFAULT
    }
}
