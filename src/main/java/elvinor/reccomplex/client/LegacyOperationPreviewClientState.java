/*
 * Holds the latest operation preview received from the server in one static field. set stores the
 * message's preview, clear stores the preview of OperationPreviewSyncMessage.empty(), and
 * preview() returns whatever was stored last.
 */
package elvinor.reccomplex.client;

import elvinor.reccomplex.network.OperationPreviewSyncMessage;

import java.util.Optional;

public final class LegacyOperationPreviewClientState
{
    private static Optional<OperationPreviewSyncMessage.Preview> preview = Optional.empty();

    private LegacyOperationPreviewClientState()
    {
    }

    public static void set(OperationPreviewSyncMessage message)
    {
        preview = message.preview();
    }

    public static void clear()
    {
        set(OperationPreviewSyncMessage.empty());
    }

    public static Optional<OperationPreviewSyncMessage.Preview> preview()
    {
        return preview;
    }
}
