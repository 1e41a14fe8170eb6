/*
 * Static entry points that link browser network messages to the client's structure browser screen.
 * openBrowser installs a new RCStructureBrowserScreen, and the two handlers forward a response or
 * status message to that screen only when it is the one currently held in f_91080_.
 */
package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;

import net.minecraft.client.Minecraft;

public final class RCBrowserClientHooks
{
    private RCBrowserClientHooks()
    {
    }

    public static void openBrowser()
    {
        Minecraft.m_91087_().m_91152_(new RCStructureBrowserScreen());
    }

    public static void handleResponse(BrowserResponseMessage message)
    {
        // A message that arrives after the browser was closed or replaced is dropped instead of
        // reopening the screen.
        if (Minecraft.m_91087_().f_91080_ instanceof RCStructureBrowserScreen screen)
        {
            screen.acceptResponse(message);
        }
    }

    public static void handleStatus(BrowserStatusMessage message)
    {
        if (Minecraft.m_91087_().f_91080_ instanceof RCStructureBrowserScreen screen)
        {
            screen.acceptStatus(message);
        }
    }
}
