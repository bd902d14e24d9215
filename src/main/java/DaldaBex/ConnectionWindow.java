/*
 * Applies FlowWindow accounting to the whole connection. updateWindow lets the base class record
 * the change, then sends a window update through frameWriter when needsWindowUpdate reports one is
 * due. growWindow only ever raises windowLimit, capped at MAX_WINDOW, and logs each increase.
 */
package DaldaBex;

// The connection-level receive window that all stream windows count into.
class ConnectionWindow extends FlowWindow
{
    ConnectionWindow(StreamConnection connection, long initialWindowSize, long threshold, long idleTimeout)
    {
        super(connection);
        initialWindow = initialWindowSize;
        windowLimit = initialWindowSize;
        this.threshold = threshold;
        this.idleTimeout = idleTimeout;
    }

    @Override
    public void updateWindow(long size)
    {
        super.updateWindow(size);
        if (needsWindowUpdate())
            frameWriter.sendWindowUpdate(false, 0);
    }

    public void growWindow(long minimumWindow)
    {
        if (windowLimit < minimumWindow)
        {
            windowLimit = Math.min(minimumWindow, MAX_WINDOW);
            log("Connection window grown to " + windowLimit);
        }
    }
}
