/*
 * Holds a QUIC ACK frame as a list of acknowledged packet-number ranges and converts between that
 * list and the wire form: largest, delay, range count, first range length, then gap and length
 * pairs. Decoding and encode use inverse arithmetic, so ranges must stay sorted highest first with
 * a gap between neighbours.
 */
package DaldaBex;

import java.util.Vector;

// ACK: ranges of packet numbers, highest first, as long[]{smallest, largest}.
public class AckFrame extends Frame
{
    Vector ranges = new Vector();
    long ackDelay;

    AckFrame(Vector ranges, long ackDelay)
    {
        super(2);
        this.ranges = ranges;
        this.ackDelay = ackDelay;
    }

    /**
     * Example: largest 10 with first length 3 gives 7-10; then gap 1 and length 2 give largest
     * 7-1-2=4 and range 2-4, which leaves 5 and 6 unacknowledged.
     */
    AckFrame(PacketBuffer in, int type)
    {
        super(type);
        long largest = in.readVarint();
        ackDelay = in.readVarint();
        long count = in.readVarint();
        long smallest = largest - in.readVarint();
        ranges.add(new long[] { smallest, largest });
        for (long i = 0; i < count; i++)
        {
            largest = smallest - in.readVarint() - 2;
            smallest = largest - in.readVarint();
            ranges.add(new long[] { smallest, largest });
        }
        // Type 3 carries three extra counts, which are read and dropped so the buffer position
        // ends after the frame.
        if (type == 3)
        {
            in.readVarint();
            in.readVarint();
            in.readVarint();
        }
    }

    long getLargest()
    {
        return ((long[]) ranges.get(0))[1];
    }

    boolean acks(long pn)
    {
        for (int i = 0; i < ranges.size(); i++)
        {
            long[] r = (long[]) ranges.get(i);
            if (pn >= r[0] && pn <= r[1])
                return true;
        }
        return false;
    }

    @Override
    void encode(PacketBuffer out)
    {
        long[] first = (long[]) ranges.get(0);
        // The frame is always written as type 2, so counts from a type 3 frame are not sent on.
        out.writeVarint(2);
        out.writeVarint(first[1]);
        out.writeVarint(ackDelay);
        out.writeVarint(ranges.size() - 1);
        out.writeVarint(first[1] - first[0]);
        long smallest = first[0];
        for (int i = 1; i < ranges.size(); i++)
        {
            long[] r = (long[]) ranges.get(i);
            // This inverts the decoding step: in the example above, 7-4-2 gives gap 1.
            out.writeVarint(smallest - r[1] - 2);
            out.writeVarint(r[1] - r[0]);
            smallest = r[0];
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("AckFrame(");
        for (int i = 0; i < ranges.size(); i++)
        {
            long[] r = (long[]) ranges.get(i);
            sb.append(i > 0 ? "," : "").append(r[0]).append('-').append(r[1]);
        }
        return sb.append(")").toString();
    }
}
