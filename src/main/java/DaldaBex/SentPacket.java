package DaldaBex;

// A packet in the loss detector's books: its encoded size, when it was sent, and whether it counts in flight.
public class SentPacket
{
    public int size;
    long timeSent;
    boolean ackEliciting;
    boolean inFlight;
    private Packet packet;

    SentPacket(Packet packet, long timeSent)
    {
        this.packet = packet;
        this.size = packet.size;
        this.timeSent = timeSent;
        this.ackEliciting = packet.isAckEliciting();
        this.inFlight = ackEliciting || packet.getFrames().stream().anyMatch(f -> f instanceof PaddingFrame);
    }

    public Packet getPacket()
    {
        return packet;
    }
}
