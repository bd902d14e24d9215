/*
 * Creates, looks up and retires a connection's streams. A local stream gets the next sequence
 * number of its kind while that number stays under the peer's limit. A peer stream is accepted by
 * its ID while it stays under the local limit. Each new stream gets its own FlowController, tied
 * to the connection's controller. Removed IDs are remembered so that a closed stream can be told
 * apart from one never opened.
 */
package DaldaBex;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

// The streams of a connection, their IDs (RFC 9000 §2.1) and the stream count limits of both sides.
public class StreamManager
{
    private QuicConnection connection;
    /**
     * Keeps insertion order, so getStreams lists the streams in the order they were added.
     */
    private LinkedHashMap<Long, QuicStream> streams = new LinkedHashMap<>();
    private HashSet<Long> closed = new HashSet<>();
    private long nextBidi = 0;
    private long nextUni = 0;
    /**
     * The peer limits start at 0, so createStream returns null until the setters are called.
     */
    private long bidiLimit = 0;
    private long uniLimit = 0;
    private long localBidiLimit = 100;
    private long localUniLimit = 100;

    public StreamManager(QuicConnection connection)
    {
        this.connection = connection;
    }

    public Vector getStreams()
    {
        return new Vector(streams.values());
    }

    // A locally initiated stream, or null when the peer's limit is reached. clientRole: QuicConnection.isClient().
    public QuicStream createStream(boolean bidi, boolean clientRole)
    {
        long n = bidi ? nextBidi : nextUni;
        // Compares the count already used with the limit. With a limit of 3, sequence numbers 0, 1
        // and 2 are allowed and the fourth call returns null.
        if (n >= (bidi ? bidiLimit : uniLimit))
            return null;
        if (bidi) nextBidi++;
        else nextUni++;
        // Example: a client's bidi stream with n=2 gets ID 8, and a server's uni stream with n=0
        // gets 0|2|1 = 3.
        long id = (n << 2) | (bidi ? 0 : 2) | (clientRole ? 0 : 1);
        TransportParams peer = connection.getPeerParams();
        long sendLimit = peer == null ? 0 : bidi ? peer.initialMaxStreamDataBidiRemote : peer.initialMaxStreamDataUni;
        return add(id, sendLimit, true, bidi);
    }

    private QuicStream add(long id, long sendLimit, boolean canSend, boolean canReceive)
    {
        FlowController conn = connection.getFlowController();
        FlowController flow = new FlowController(connection, id, conn.streamWindow, sendLimit, conn);
        QuicStream stream = new QuicStream(connection, id, flow, canSend, canReceive);
        streams.put(Long.valueOf(id), stream);
        return stream;
    }

    public QuicStream getStream(long id)
    {
        return streams.get(Long.valueOf(id));
    }

    // A stream the peer opened by sending on it, or null if it is ours or over the local limit.
    public QuicStream openStream(long id)
    {
        boolean bidi = (id & 2) == 0;
        // Rejects IDs whose initiator bit matches our own role, and sequence numbers (id >> 2) at
        // or over the local limit. For a server with the default limit of 100, client bidi ID 400
        // (n=100) returns null.
        if ((id & 1) == (connection.isClient() ? 0 : 1) || (id >> 2) >= (bidi ? localBidiLimit : localUniLimit))
            return null;
        TransportParams peer = connection.getPeerParams();
        // A unidirectional stream from the peer can't send, and its send limit is 0.
        return add(id, bidi && peer != null ? peer.initialMaxStreamDataBidiLocal : 0, bidi, true);
    }

    public void removeStream(long id)
    {
        if (streams.remove(Long.valueOf(id)) != null)
            closed.add(Long.valueOf(id));
    }

    public boolean isClosedStream(long id)
    {
        return closed.contains(Long.valueOf(id));
    }

    public long getBidiStreamLimit()
    {
        return bidiLimit;
    }

    public void setBidiStreamLimit(long limit)
    {
        bidiLimit = limit;
    }

    public long getUniStreamLimit()
    {
        return uniLimit;
    }

    public void setUniStreamLimit(long limit)
    {
        uniLimit = limit;
    }

    public void setLocalBidiStreamLimit(long limit)
    {
        localBidiLimit = limit;
    }

    public void setLocalUniStreamLimit(long limit)
    {
        localUniLimit = limit;
    }

    public void closeAll()
    {
        closed.addAll(streams.keySet());
        streams.clear();
    }
}
