package DaldaBex;

// Flow control (RFC 9000 §4) of the connection, or of one stream (then it also counts into the connection's).
// Send side: the peer's limit and what was sent. Receive side: our advertised limit, the window and what arrived.
public class FlowController
{
    private QuicConnection connection;
    private FlowController parent = null;
    private long streamId = -1;
    long streamWindow;
    private long window;
    private long receiveLimit;
    private long received = 0;
    private long sendLimit = 0;
    private long sent = 0;
    private boolean waiting = false;
    private long reportedLimit = -1;

    // Connection level: streamWindow is the receive window each new stream gets.
    public FlowController(QuicConnection connection, long streamWindow, long connWindow)
    {
        this.connection = connection;
        this.streamWindow = streamWindow;
        this.window = connWindow;
        this.receiveLimit = connWindow;
    }

    FlowController(QuicConnection connection, long streamId, long window, long sendLimit, FlowController parent)
    {
        this(connection, window, window);
        this.streamId = streamId;
        this.sendLimit = sendLimit;
        this.parent = parent;
    }

    public void updateSendLimit(long limit)
    {
        if (limit > sendLimit)
            sendLimit = limit;
    }

    public long getSendCredit()
    {
        return Math.max(0, sendLimit - sent);
    }

    public long getSendLimit()
    {
        return sendLimit;
    }

    void onDataSent(long bytes)
    {
        sent += bytes;
    }

    // Data waits for credit: noted so that isBlocked() reports it.
    void setWaiting(boolean waiting)
    {
        this.waiting = waiting;
    }

    // True once for each limit the sender is blocked at (DATA_BLOCKED / STREAM_DATA_BLOCKED is due).
    public boolean isBlocked()
    {
        if (!waiting || getSendCredit() > 0 || reportedLimit == sendLimit)
            return false;
        reportedLimit = sendLimit;
        return true;
    }

    // More than half the receive window is used up.
    public boolean needsWindowUpdate()
    {
        return receiveLimit - received < window / 2;
    }

    // Moves the receive limit to what was received plus the window; the value for MAX_DATA / MAX_STREAM_DATA.
    public long getReceiveLimit()
    {
        receiveLimit = Math.max(receiveLimit, received + window);
        return receiveLimit;
    }

    public void onDataReceived(long bytes)
    {
        received += bytes;
        if (connection.shouldLogFlow())
            connection.logDebug("Flow (" + streamId + "): received " + received + " of " + receiveLimit);
        if (parent != null)
            parent.onDataReceived(bytes);
        if (needsWindowUpdate())
            connection.sendWindowUpdate(streamId >= 0, streamId);
    }
}
