package DaldaBex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

// Shared UDP socket for connections created with a config: they send through it.
public class QuicConfig
{
    private final DatagramSocket socket;

    public QuicConfig(DatagramSocket socket)
    {
        this.socket = socket;
    }

    void send(byte[] datagram, String host, int port)
    {
        try
        {
            socket.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress(host, port)));
        }
        catch (Exception ex)
        {
            throw new CryptoException(ex);
        }
    }
}
