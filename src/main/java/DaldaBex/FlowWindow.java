package DaldaBex;

import java.util.logging.Logger;

// Receive window: the peer may send up to limit; the window moves on as data is consumed, and grows (auto-tuning)
// when updates come faster than idleTimeout apart.
class FlowWindow
{
    static final long MAX_WINDOW = 16 * 1024 * 1024;

    protected long initialWindow;
    protected long windowLimit;
    protected long threshold;
    protected long idleTimeout;
    protected StreamConnection frameWriter;

    private long limit = -1;
    private long received = 0;
    private long consumed = 0;
    private long lastUpdate = 0;

    FlowWindow(StreamConnection connection)
    {
        frameWriter = connection;
    }

    private long limit()
    {
        if (limit < 0)
            limit = windowLimit;
        return limit;
    }

    // The application consumed this many bytes.
    public void updateWindow(long size)
    {
        consumed += size;
    }

    // This many more bytes arrived; more than the window allows is a flow control error.
    public void adjustWindow(long size)
    {
        if (received + size > limit())
            throw new CryptoException(3, "Flow control error: " + (received + size) + " bytes received, limit " + limit());
        received += size;
    }

    // Bytes the peer may still send.
    public long getWindowSize()
    {
        return limit() - received;
    }

    // An update is due: less than threshold of the window is left.
    public boolean needsWindowUpdate()
    {
        return limit() - consumed < threshold;
    }

    // The new limit to advertise (0 if it does not move); grows the window when updates come quickly.
    public long getPendingWindow()
    {
        long now = System.currentTimeMillis();
        if (lastUpdate > 0 && now - lastUpdate < idleTimeout && windowLimit < MAX_WINDOW)
        {
            windowLimit = Math.min(2 * windowLimit, MAX_WINDOW);
            log("Window grown to " + windowLimit);
        }
        lastUpdate = now;
        long newLimit = consumed + windowLimit;
        if (newLimit <= limit())
            return 0;
        limit = newLimit;
        return newLimit;
    }

    protected void log(String message)
    {
        Logger.getLogger("DaldaBex.FlowWindow").fine(this + ": " + message);
    }

    @Override
    public String toString()
    {
        return "Window(" + windowLimit + "), Limit(" + limit() + "), Received(" + received + "), Consumed(" + consumed + ")";
    }
}
