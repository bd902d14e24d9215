/*
 * Tracks bytes in flight against a congestion window counted in bytes, which starts at ten
 * 1200-byte datagrams. Sent packets marked in flight add to the count; acked, lost and discarded
 * ones subtract from it, never going below zero. An ack grows the window by the full packet size
 * in slow start and by a fraction of a datagram afterwards. A loss newer than the current recovery
 * start halves the window, with a floor of two datagrams, and begins a new recovery period.
 */
package DaldaBex;

import java.util.Vector;

// NewReno congestion control (RFC 9002 §7, Appendix B), in bytes.
public class CongestionController
{
    private static final long MAX_DATAGRAM = 1200;
    private QuicConnection connection;
    private long window = 10 * MAX_DATAGRAM;
    private long bytesInFlight = 0;
    private long ssthresh = Long.MAX_VALUE;
    private long recoveryStart = 0;

    public CongestionController(QuicConnection connection)
    {
        this.connection = connection;
    }

    public long getAvailableWindow()
    {
        // Can be negative after a loss shrinks the window below the bytes already in flight.
        return window - bytesInFlight;
    }

    void onPacketSent(SentPacket p)
    {
        if (p.inFlight)
            bytesInFlight += p.size;
    }

    // Acked bytes are counted by onPacketsAcked; this only logs the single packet.
    public void onAcked(long size)
    {
        if (connection.shouldLogCongestion())
            connection.logDebug("Acked " + size + " bytes, window " + window + ", in flight " + bytesInFlight);
    }

    public void onPacketsAcked(Vector acked)
    {
        for (int i = 0; i < acked.size(); i++)
        {
            SentPacket p = (SentPacket) acked.get(i);
            if (!p.inFlight)
                continue;
            bytesInFlight = Math.max(0, bytesInFlight - p.size);
            // Packets sent before the recovery start free their bytes but do not grow the window.
            if (p.timeSent <= recoveryStart)
                continue;
            if (window < ssthresh)
                window += p.size;
            else window += MAX_DATAGRAM * p.size / window;
        }
    }

    public void onPacketsLost(Vector lost)
    {
        long latest = 0;
        for (int i = 0; i < lost.size(); i++)
        {
            SentPacket p = (SentPacket) lost.get(i);
            if (p.inFlight)
                bytesInFlight = Math.max(0, bytesInFlight - p.size);
            latest = Math.max(latest, p.timeSent);
        }
        // Only a loss of a packet sent after the last recovery start reduces the window, so a
        // burst of losses halves it only once.
        if (latest > recoveryStart)
        {
            recoveryStart = System.currentTimeMillis();
            // A window of 12000 drops to 6000. A window of 3000 would drop to 1500 but stops at
            // the 2400 floor.
            ssthresh = Math.max(window / 2, 2 * MAX_DATAGRAM);
            window = ssthresh;
            if (connection.shouldLogCongestion())
                connection.logDebug("Congestion: window reduced to " + window);
        }
    }

    public void onPacketsDiscarded(Vector discarded)
    {
        for (int i = 0; i < discarded.size(); i++)
        {
            SentPacket p = (SentPacket) discarded.get(i);
            if (p.inFlight)
                bytesInFlight = Math.max(0, bytesInFlight - p.size);
        }
    }
}
