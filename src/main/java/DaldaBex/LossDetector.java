/*
 * Tracks the sent packets of the three packet number spaces in ascending number order and decides
 * when they are acknowledged or lost. onPacketSent records packets, and onAckReceived removes
 * acknowledged ones, takes an RTT sample, reports to the connection and runs loss detection.
 * setLossTimer turns the per-space loss deadlines, or else probe deadlines, into lossTime.
 * onLossTimeout either declares the overdue losses or fires a probe. Space 2 is treated specially:
 * its ack delay counts and it is probed only after the handshake is confirmed.
 */
package DaldaBex;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

// Loss detection and probe timeout (RFC 9002 §6) per packet number space; also hands out the packet numbers.
public class LossDetector
{
    /**
     * Packet number counters for the three spaces; nothing in this class reads or advances them.
     */
    public long nextInitialPn = 0;
    public long nextHandshakePn = 0;
    public long nextAppPn = 0;
    /**
     * Absolute millisecond deadline for onLossTimeout, or 0 when no timer is needed; setLossTimer
     * recomputes it.
     */
    public long lossTime = 0;

    private QuicConnection connection;
    /**
     * TreeMaps iterate by ascending packet number, which the break in detectLost and
     * getOldestUnacked rely on.
     */
    private TreeMap<Long, SentPacket>[] sent = new TreeMap[] { new TreeMap<Long, SentPacket>(), new TreeMap<Long, SentPacket>(), new TreeMap<Long, SentPacket>() };
    /**
     * -1 until an ACK arrives, so detectLost stops at the first packet of that space.
     */
    private long[] largestAcked = { -1, -1, -1 };
    /**
     * Earliest time a still-pending packet crosses the time threshold; 0 means none.
     */
    private long[] spaceLossTime = new long[3];
    private long[] lastAckElicitingTime = new long[3];
    /**
     * Consecutive probe timeouts; each one doubles the probe interval, up to 2^10.
     */
    private int ptoCount = 0;

    public LossDetector(QuicConnection connection)
    {
        this.connection = connection;
    }

    public void onPacketSent(Packet packet)
    {
        long now = System.currentTimeMillis();
        SentPacket sp = new SentPacket(packet, now);
        int space = packet.getSpace();
        // Packets that are neither ack-eliciting nor in flight are not tracked or counted for
        // congestion.
        if (sp.ackEliciting || sp.inFlight)
        {
            sent[space].put(Long.valueOf(packet.getPacketNumber()), sp);
            connection.getCongestionController().onPacketSent(sp);
        }
        if (sp.ackEliciting)
            lastAckElicitingTime[space] = now;
        setLossTimer();
    }

    public void onAckReceived(int space, AckFrame ack, long now)
    {
        // max keeps the largest acknowledged number from moving backwards on reordered ACKs.
        largestAcked[space] = Math.max(largestAcked[space], ack.getLargest());
        Vector acked = new Vector();
        SentPacket largest = null;
        for (Iterator<SentPacket> it = sent[space].values().iterator(); it.hasNext();)
        {
            SentPacket sp = it.next();
            if (ack.acks(sp.getPacket().getPacketNumber()))
            {
                it.remove();
                acked.add(sp);
                // With ascending iteration, largest ends up as the highest-numbered packet newly
                // acknowledged.
                largest = sp;
            }
        }
        if (acked.isEmpty())
            return;

        RttEstimator rtt = connection.getRttEstimator();
        // An RTT sample is taken only when the ACK's largest number is among the new acks and is
        // ack-eliciting.
        if (largest.getPacket().getPacketNumber() == ack.getLargest() && largest.ackEliciting)
        {
            TransportParams peer = connection.getPeerParams();
            // The delay is scaled by 2^exponent into microseconds, then into milliseconds; with no
            // peer parameters the exponent is 3, so an ackDelay of 1000 becomes 8 ms.
            long delay = space == 2 ? (ack.ackDelay << (peer == null ? 3 : peer.ackDelayExponent)) / 1000 : 0;
            if (peer != null && connection.isHandshakeConfirmed())
                delay = Math.min(delay, peer.maxAckDelay);
            rtt.onSample(now - largest.timeSent, delay, connection.isHandshakeConfirmed());
            if (connection.shouldLogRtt())
                connection.logDebug("RTT: " + rtt);
        }
        for (int i = 0; i < acked.size(); i++)
            connection.onPacketAcked((SentPacket) acked.get(i));
        connection.onAckReceived(acked);

        // Runs after the acknowledgements so that the updated largest number and RTT feed the
        // thresholds.
        Vector lost = detectLost(space, now);
        if (!lost.isEmpty())
            connection.onPacketsLost(lost);
        // Any processed ACK resets the probe backoff.
        ptoCount = 0;
        setLossTimer();
    }

    // Packets sent before the largest acknowledged are lost after 3 packets or 9/8 RTT (RFC 9002 §6.1).
    private Vector detectLost(int space, long now)
    {
        RttEstimator rtt = connection.getRttEstimator();
        // With smoothed 80 ms and latest 100 ms, the delay is 9*100/8 = 112 ms, with a floor of 1
        // ms.
        long lossDelay = Math.max(9 * Math.max(rtt.smoothedRtt, rtt.latestRtt) / 8, 1);
        Vector lost = new Vector();
        // Cleared and rebuilt from the packets that survive this pass.
        spaceLossTime[space] = 0;
        for (Iterator<SentPacket> it = sent[space].values().iterator(); it.hasNext();)
        {
            SentPacket sp = it.next();
            long pn = sp.getPacket().getPacketNumber();
            // Only packets at or below the largest acknowledged can be lost; ascending order lets
            // the loop stop here.
            if (pn > largestAcked[space])
                break;
            // With largest acknowledged 10, packet 7 is lost by count (10 >= 7+3), while packet 8
            // is lost only once it is older than lossDelay.
            if (sp.timeSent <= now - lossDelay || largestAcked[space] >= pn + 3)
            {
                it.remove();
                lost.add(sp);
            }
            else if (spaceLossTime[space] == 0 || sp.timeSent + lossDelay < spaceLossTime[space])
                spaceLossTime[space] = sp.timeSent + lossDelay;
        }
        if (!lost.isEmpty() && connection.shouldLogLoss())
            connection.logDebug("Lost " + lost.size() + " packet(s) in space " + space);
        return lost;
    }

    private void setLossTimer()
    {
        // Loss deadlines take precedence over probe deadlines; the earliest across the spaces
        // wins.
        lossTime = 0;
        for (int i = 0; i < 3; i++)
            if (spaceLossTime[i] > 0 && (lossTime == 0 || spaceLossTime[i] < lossTime))
                lossTime = spaceLossTime[i];
        if (lossTime > 0)
            return;
        TransportParams peer = connection.getPeerParams();
        for (int i = 0; i < 3; i++)
        {
            // Skips space 2 before the handshake is confirmed, and any space with no ack-eliciting
            // packet outstanding.
            if (i == 2 && !connection.isHandshakeConfirmed() || getOldestUnacked(i) == null)
                continue;
            // For a base of 300 ms and ptoCount 2, the interval is 1200 ms; only space 2 adds the
            // peer's max ack delay.
            long pto = connection.getRttEstimator().getPto(i == 2 && peer != null ? peer.maxAckDelay : 0) << Math.min(ptoCount, 10);
            long t = lastAckElicitingTime[i] + pto;
            if (lossTime == 0 || t < lossTime)
                lossTime = t;
        }
    }

    public void onLossTimeout()
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
        {
            // Handles only the first space whose loss deadline has passed; the return skips
            // probing.
            if (spaceLossTime[i] > 0 && spaceLossTime[i] <= now)
            {
                Vector lost = detectLost(i, now);
                if (!lost.isEmpty())
                    connection.onPacketsLost(lost);
                setLossTimer();
                return;
            }
        }
        // Probe timeout: probe the earliest space that has ack-eliciting packets in flight.
        int space = -1;
        // Picks the lowest-numbered eligible space that has an ack-eliciting packet outstanding.
        for (int i = 0; i < 3 && space < 0; i++)
            if (getOldestUnacked(i) != null && (i < 2 || connection.isHandshakeConfirmed()))
                space = i;
        // The count grows even when no space qualifies, which lengthens later intervals.
        ptoCount++;
        if (connection.shouldLogLoss())
            connection.logDebug("PTO fired (count " + ptoCount + ") for space " + space);
        if (space >= 0)
        {
            // Restarting the send time restarts that space's probe interval from now.
            lastAckElicitingTime[space] = now;
            connection.scheduleAction(space, true);
        }
        setLossTimer();
    }

    /**
     * Returns the lowest-numbered ack-eliciting packet of the space, or null.
     */
    public SentPacket getOldestUnacked(int space)
    {
        for (SentPacket sp : sent[space].values())
            if (sp.ackEliciting)
                return sp;
        return null;
    }

    // Removes the packets that carry STREAM frames of this stream (after STOP_SENDING they need no more tracking).
    public Vector takeStreamPackets(long streamId)
    {
        Vector taken = new Vector();
        // Only space 2 is searched; the break removes each packet once even if it has several
        // matching frames.
        for (Iterator<SentPacket> it = sent[2].values().iterator(); it.hasNext();)
        {
            SentPacket sp = it.next();
            for (Object f : sp.getPacket().getFrames())
            {
                if (f instanceof StreamFrame && ((StreamFrame) f).streamId == streamId)
                {
                    it.remove();
                    taken.add(sp);
                    break;
                }
            }
        }
        return taken;
    }

    public Vector discardSpace(int space)
    {
        // The copy is taken before clear so that the caller still gets the packets; the timers and
        // backoff then reset.
        Vector discarded = new Vector(sent[space].values());
        sent[space].clear();
        spaceLossTime[space] = 0;
        lastAckElicitingTime[space] = 0;
        ptoCount = 0;
        setLossTimer();
        return discarded;
    }
}
