package DaldaBex;

import java.util.TreeSet;
import java.util.Vector;

// Remembers the packet numbers received in each space and builds the ACK frames for them.
public class AckScheduler
{
    private TreeSet<Long>[] received = new TreeSet[] { new TreeSet<Long>(), new TreeSet<Long>(), new TreeSet<Long>() };
    private boolean[] ackPending = new boolean[3];
    private long[] oldestUnacked = new long[3];
    private long[] largestTime = new long[3];

    public AckScheduler(QuicConnection connection)
    {
    }

    public void onPacketReceived(Packet packet)
    {
        int space = packet.getSpace();
        long now = System.currentTimeMillis();
        received[space].add(Long.valueOf(packet.getPacketNumber()));
        if (packet.getPacketNumber() == received[space].last().longValue())
            largestTime[space] = now;
        if (packet.isAckEliciting())
        {
            if (!ackPending[space])
                oldestUnacked[space] = now;
            ackPending[space] = true;
        }
    }

    // An ACK of all received ranges when an ack-eliciting packet is waiting for one, else null.
    public AckFrame getAckFrame(int space, boolean consume)
    {
        if (!ackPending[space] || received[space].isEmpty())
            return null;
        Vector ranges = new Vector();
        long high = -1;
        long low = -1;
        for (Long pn : received[space].descendingSet())
        {
            if (high < 0)
                high = low = pn.longValue();
            else if (pn.longValue() == low - 1)
                low--;
            else
            {
                ranges.add(new long[] { low, high });
                high = low = pn.longValue();
            }
        }
        ranges.add(new long[] { low, high });
        if (consume)
        {
            ackPending[space] = false;
            oldestUnacked[space] = 0;
        }
        // Ack delay in microseconds, shifted by the default exponent 3.
        long delay = space == 2 ? (System.currentTimeMillis() - largestTime[space]) * 1000 >> 3 : 0;
        return new AckFrame(ranges, delay);
    }

    public long getOldestAckElicitingTime()
    {
        long oldest = 0;
        for (int i = 0; i < 3; i++)
            if (oldestUnacked[i] > 0 && (oldest == 0 || oldestUnacked[i] < oldest))
                oldest = oldestUnacked[i];
        return oldest;
    }

    // The peer has our ACK: the packet numbers up to its largest need no more acknowledging.
    public void onAckAcked(int space, AckFrame ack)
    {
        received[space].headSet(Long.valueOf(ack.getLargest()), false).clear();
    }
}
