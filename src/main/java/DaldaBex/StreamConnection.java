package DaldaBex;

// A connection whose streams have receive windows: it owns the connection-level window and sends the window updates.
interface StreamConnection
{
    ConnectionWindow getConnectionWindow();

    // streamLevel: a stream's window (MAX_STREAM_DATA) rather than the connection's (MAX_DATA).
    void sendWindowUpdate(boolean streamLevel, long streamId);
}
