package DaldaBex;

import java.security.SecureRandom;
import java.util.Hashtable;

// Connection IDs: the local one, the peer's current one, and the random first destination ID (for Retry checks).
public class ConnectionIdManager
{
    static final int CID_LENGTH = 8;
    private static final SecureRandom random = new SecureRandom();

    private byte[] localId = randomId();
    private byte[] originalPeerId = randomId();
    private byte[] peerId = originalPeerId;
    private Hashtable peerIds = new Hashtable();

    private static byte[] randomId()
    {
        byte[] id = new byte[CID_LENGTH];
        random.nextBytes(id);
        return id;
    }

    public byte[] getLocalConnectionId()
    {
        return localId;
    }

    public byte[] getPeerConnectionId()
    {
        return peerId;
    }

    public byte[] getOriginalPeerConnectionId()
    {
        return originalPeerId;
    }

    public void setPeerConnectionId(byte[] cid)
    {
        peerId = cid;
        peerIds.put(Long.valueOf(0), cid);
    }

    // Spare IDs from NEW_CONNECTION_ID, by sequence number.
    public void addPeerConnectionId(byte[] cid, long sequenceNumber)
    {
        peerIds.put(Long.valueOf(sequenceNumber), cid);
    }
}
