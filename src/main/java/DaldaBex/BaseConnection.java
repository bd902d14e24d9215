/*
 * Wraps one UDP socket for a connection. setOpen(true) binds it to the configured local host and
 * port and starts a receive thread, which copies each datagram and passes it to onPacketReceived
 * while holding lock. Settings are read or changed through config, sends go to the destination
 * host and port, and errors are reported to onError. Subclasses override the empty hooks and wait
 * through doEvents, which gives up the lock so the receive thread can deliver.
 */
package DaldaBex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

// UDP transport base: one socket, a receive thread that hands each datagram on under the lock, options and events.
public abstract class BaseConnection
{
    /**
     * Guards the socket state and serializes packet delivery with configuration calls and
     * callbacks; doEvents waits on it.
     */
    protected final Object lock = new Object();
    protected int logLevel = 1;
    /**
     * Read only when the receive thread is created, so a change takes effect at the next open.
     */
    protected boolean daemon = true;

    /**
     * Non-null exactly while the connection is open; isOpen tests this field alone.
     */
    private DatagramSocket socket = null;
    private Thread receiveThread = null;
    private String remoteHost = "";
    private int remotePort = 0;
    private String localHost = "";
    private int localPort = 0;
    private int timeout = 60;
    private String alpn = "";

    public BaseConnection(Object owner, Object manager)
    {
        // The owner and manager are not needed by the transport.
    }

    // Public configuration entry: "Name" reads a setting, "Name=Value" sets it and returns "".
    public String config(String request)
    {
        synchronized (lock)
        {
            return getOrSetOption(new ConfigOption(request));
        }
    }

    /**
     * Example: "Timeout=30" stores 30 and returns "", and then "Timeout" returns "30". Names that
     * are not matched throw CryptoException 1006.
     */
    protected String getOrSetOption(ConfigOption option) throws CryptoException
    {
        if (option.is("Timeout")) {
            if (option.isGet()) return timeout + "";
            timeout = option.getInt();
        } else if (option.is("LogLevel")) {
            if (option.isGet()) return logLevel + "";
            logLevel = option.getInt();
        } else if (option.is("LocalHost")) {
            // While the socket is open, the bound address is reported instead of the setting.
            // Setting LocalHost or LocalPort does not rebind an open socket; the new value applies
            // at the next open.
            if (option.isGet()) return socket == null ? localHost : socket.getLocalAddress().getHostAddress();
            localHost = option.getString();
        } else if (option.is("LocalPort")) {
            // With LocalPort 0 the system picks a port, and the open socket reports which one it
            // chose.
            if (option.isGet()) return (socket == null ? localPort : socket.getLocalPort()) + "";
            localPort = option.getInt();
        } else if (option.is("ALPN")) {
            if (option.isGet()) return alpn;
            alpn = option.getString();
        } else throw new CryptoException(1006, "Unknown configuration setting: " + option.getName());
        return "";
    }

    // Application protocols offered in the TLS handshake, comma separated.
    public String getAlpn()
    {
        return alpn;
    }

    // The transport itself keeps no timers; subclasses add theirs.
    void checkTimeouts(int now) throws CryptoException
    {
    }

    public void onPacketReceived(byte[] data, String srcHost, int srcPort)
    {
    }

    public void onError(int code, String text)
    {
    }

    void setRemoteHost(String host)
    {
        remoteHost = host;
    }

    void setRemotePort(int port)
    {
        remotePort = port;
    }

    String getRemoteHost()
    {
        return remoteHost;
    }

    int getRemotePort()
    {
        return remotePort;
    }

    String getDestinationHost()
    {
        return remoteHost;
    }

    int getDestinationPort()
    {
        return remotePort;
    }

    int getTimeout()
    {
        return timeout;
    }

    int getLogLevel()
    {
        return logLevel;
    }

    // Nothing is kept between actions (errors are reported as they happen).
    void prepareAction()
    {
    }

    void handleException(Exception ex)
    {
        // Turns the exception into an error code and a text and passes both to onError.
        onError(CryptoException.getErrorCode(ex), CryptoException.describe(ex));
    }

    boolean isOpen()
    {
        return socket != null;
    }

    void setOpen(boolean open)
    {
        synchronized (lock)
        {
            // Opening an open connection or closing a closed one does nothing.
            if (open == isOpen())
                return;
            if (!open)
            {
                // Closing makes the blocked receive fail; the thread then sees the socket closed
                // and exits without reporting an error.
                socket.close();
                socket = null;
                receiveThread = null;
                return;
            }
            try
            {
                // An empty LocalHost gives a null address, which binds the wildcard address.
                InetAddress local = localHost.isEmpty() ? null : InetAddress.getByName(localHost);
                socket = new DatagramSocket(new InetSocketAddress(local, localPort));
            }
            catch (Exception ex)
            {
                // When the bind fails, socket stays null, so the connection stays closed.
                throw new CryptoException(ex);
            }
            // The thread keeps its own socket reference, so after a close and reopen an old thread
            // cannot deliver datagrams from the new socket.
            final DatagramSocket s = socket;
            receiveThread = new Thread(() -> receiveLoop(s), "UDP-Receive-Thread");
            receiveThread.setDaemon(daemon);
            receiveThread.start();
        }
    }

    private void receiveLoop(DatagramSocket s)
    {
        // A 64 KiB buffer holds the largest UDP payload and is reused for every receive, which is
        // why each datagram is copied out before delivery.
        byte[] buf = new byte[65536];
        while (!s.isClosed())
        {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try
            {
                s.receive(p);
            }
            catch (Exception ex)
            {
                synchronized (lock)
                {
                    // A failure after the socket was closed is the expected way the loop ends, so
                    // it is not reported.
                    if (!s.isClosed())
                        handleException(ex);
                }
                return;
            }
            byte[] data = java.util.Arrays.copyOf(buf, p.getLength());
            synchronized (lock)
            {
                // Drops a datagram that arrived while this socket was being closed or replaced.
                if (socket == s)
                    onPacketReceived(data, p.getAddress().getHostAddress(), p.getPort());
            }
        }
    }

    void sendData(byte[] buf, int off, int len)
    {
        // The field is read once without the lock, so a close during the send makes it fail with
        // an exception instead of a null dereference.
        DatagramSocket s = socket;
        if (s == null)
            throw new CryptoException(1006, "The connection is not open.");
        try
        {
            // The destination is resolved on every send through the overridable getters.
            s.send(new DatagramPacket(buf, off, len, new InetSocketAddress(getDestinationHost(), getDestinationPort())));
        }
        catch (Exception ex)
        {
            throw new CryptoException(ex);
        }
    }

    // Lets the other threads run for a moment (releases the lock if held), then checks the timeouts.
    void doEvents()
    {
        try
        {
            // wait releases the monitor so the receive thread can deliver, but it may only be
            // called by the thread that holds the lock; any other thread sleeps instead.
            if (Thread.holdsLock(lock))
                lock.wait(5);
            else Thread.sleep(5);
        }
        catch (InterruptedException ex)
        {
            // Ignored: the caller loops on its own condition.
        }
        // Seconds since the epoch, truncated to int.
        checkTimeouts((int) (System.currentTimeMillis() / 1000));
    }

    // Events are delivered synchronously, so nothing is queued.
    void flushEvents()
    {
    }
}
