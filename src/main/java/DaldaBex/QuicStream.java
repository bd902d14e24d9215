package DaldaBex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

// One QUIC stream: a bounded send buffer cut into STREAM frames (lost ones go again), and in-order reassembly.
public class QuicStream
{
    static final int SEND_BUFFER_SIZE = 1024 * 1024;

    private QuicConnection connection;
    private long id;
    private FlowController flow;
    private boolean canSend;
    private boolean canReceive;

    private ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
    private long sendOffset = 0;
    private boolean finWritten = false;
    private boolean finSent = false;
    private boolean finAcked = false;
    private int lastWritten = 0;
    private Vector unacked = new Vector();
    private Vector lost = new Vector();
    private Vector controlFrames = new Vector();
    private boolean reset = false;

    private TreeMap<Long, byte[]> received = new TreeMap<>();
    private long readOffset = 0;
    private long finalSize = -1;

    QuicStream(QuicConnection connection, long id, FlowController flow, boolean canSend, boolean canReceive)
    {
        this.connection = connection;
        this.id = id;
        this.flow = flow;
        this.canSend = canSend;
        this.canReceive = canReceive;
    }

    public long getId()
    {
        return id;
    }

    public FlowController getFlowControl()
    {
        return flow;
    }

    // Takes as much as the send buffer holds; throws 135 when it holds nothing more.
    public void write(byte[] data, int off, int len, boolean fin)
    {
        if (!canSend || finWritten || reset)
            throw new CryptoException(202, "The stream cannot be written to");
        lastWritten = Math.min(len, SEND_BUFFER_SIZE - sendBuffer.size());
        if (lastWritten == 0 && len > 0)
            throw new CryptoException(135, "The send buffer is full");
        sendBuffer.write(data, off, lastWritten);
        if (fin && lastWritten == len)
            finWritten = true;
    }

    public int getLastWritten()
    {
        return lastWritten;
    }

    public boolean isSendBufferEmpty()
    {
        return sendBuffer.size() == 0;
    }

    public boolean hasDataToSend()
    {
        return !reset && (sendBuffer.size() > 0 || !lost.isEmpty() || finWritten && !finSent);
    }

    // Unsent or unacknowledged data remains.
    public boolean isFlushing()
    {
        return !reset && (hasDataToSend() || !unacked.isEmpty() || finWritten && !finAcked);
    }

    // Credit for new data: the stream's and the connection's, whichever is less (the sender skips a stream without).
    public long getSendCredit()
    {
        return Math.min(flow.getSendCredit(), connection.getFlowController().getSendCredit());
    }

    // Lost frames first, then new data within the stream's and the connection's credit.
    public StreamFrame nextFrame(int maxBytes)
    {
        if (reset)
            return null;
        if (!lost.isEmpty() && ((StreamFrame) lost.get(0)).getSize() <= maxBytes)
        {
            StreamFrame f = (StreamFrame) lost.remove(0);
            unacked.add(f);
            return f;
        }
        FlowController conn = connection.getFlowController();
        long credit = getSendCredit();
        int overhead = 1 + PacketBuffer.varintSize(id) + PacketBuffer.varintSize(sendOffset) + 2;
        int n = (int) Math.min(Math.min(sendBuffer.size(), maxBytes - overhead), credit);
        boolean waiting = sendBuffer.size() > 0 && credit == 0;
        flow.setWaiting(waiting);
        conn.setWaiting(waiting);
        if (n < 0 || n == 0 && (sendBuffer.size() > 0 || !finWritten || finSent))
            return null;

        byte[] all = sendBuffer.toByteArray();
        sendBuffer.reset();
        sendBuffer.write(all, n, all.length - n);
        boolean fin = finWritten && sendBuffer.size() == 0;
        StreamFrame f = new StreamFrame(id, sendOffset, Arrays.copyOf(all, n), fin);
        sendOffset += n;
        finSent |= fin;
        flow.onDataSent(n);
        conn.onDataSent(n);
        unacked.add(f);
        return f;
    }

    public void onFrameAcked(StreamFrame f)
    {
        unacked.remove(f);
        if (f.isFin())
            finAcked = true;
    }

    public void onFrameLost(StreamFrame f)
    {
        if (unacked.remove(f) && !reset)
            lost.add(f);
    }

    // Stores the frame's data and returns the bytes that are now in order (null if none).
    public byte[] receive(StreamFrame f)
    {
        if (f.isFin())
            finalSize = f.offset + f.data.length;
        if (f.offset + f.data.length > readOffset)
            received.merge(f.offset, f.data, (a, b) -> a.length >= b.length ? a : b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!received.isEmpty() && received.firstKey() <= readOffset)
        {
            long off = received.firstKey();
            byte[] data = received.remove(off);
            int skip = (int) (readOffset - off);
            if (skip < data.length)
            {
                out.write(data, skip, data.length - skip);
                readOffset += data.length - skip;
            }
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    // Bit 1: the sending part is done (FIN sent); bit 2: the receiving part is done. 3 = closed.
    public int getState()
    {
        boolean sendDone = !canSend || finSent || reset;
        boolean recvDone = !canReceive || finalSize >= 0 && readOffset >= finalSize;
        return (sendDone ? 1 : 0) | (recvDone ? 2 : 0);
    }

    public boolean canReset()
    {
        return canSend && !reset && !finAcked;
    }

    public boolean isReset()
    {
        return reset;
    }

    public void reset(long errorCode)
    {
        reset = true;
        sendBuffer.reset();
        lost.clear();
        controlFrames.add(new ResetStreamFrame(id, errorCode, sendOffset));
    }

    // Pending RESET_STREAM frames; taken by the caller.
    public Vector getControlFrames()
    {
        Vector frames = controlFrames;
        controlFrames = new Vector();
        return frames;
    }

    // The peer abandoned its side: nothing more will arrive.
    public void onResetStream(ResetStreamFrame f)
    {
        finalSize = readOffset;
        received.clear();
    }

    // The peer wants no more data: stop sending with RESET_STREAM (RFC 9000 §3.5).
    public void onStopSending(StopSendingFrame f)
    {
        if (canReset())
            reset(f.errorCode);
        Vector frames = getControlFrames();
        for (int i = 0; i < frames.size(); i++)
            connection.queueControlFrame((Frame) frames.get(i));
    }
}
