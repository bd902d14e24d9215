/*
 * Runs a QUIC connection on top of BaseConnection. Public calls such as connect, disconnect,
 * stream writes and stream resets store their arguments in fields and go through runAction, which
 * holds `lock`, starts a sender thread and calls doEvents until the wanted state is reached.
 * Incoming datagrams pass through onPacketReceived to processPacket, which hands each frame to the
 * stream manager, loss detector, ACK scheduler, flow and congestion controllers or the TLS
 * context. The sender thread loops under the same lock and drains three queues: pendingPackets for
 * Initial and Handshake packets, controlFrames, and the round-robin streamsToSend. resetState
 * rebuilds every helper and empties these queues, so it runs at construction and again at the
 * start of every connect.
 */
package DaldaBex;

import java.util.Hashtable;
import java.util.Vector;

public class QuicConnection extends BaseConnection
{
    /**
     * Null makes isClient() return true, and only then are incoming datagrams parsed; a non-null
     * config also makes sendPacket hand datagrams to config.send instead of sendData.
     */
    private QuicConfig config = null;
    /**
     * Created by the first resetState and reused afterwards through tls.reset(); every parse and
     * encode uses it for packet protection keys.
     */
    private TlsContext tls = null;
    /**
     * Replaced by resetState. The peer id is overwritten from Initial and Retry source ids and
     * becomes the destination of every packet the build methods create.
     */
    private ConnectionIdManager connectionIds = new ConnectionIdManager();
    /**
     * Besides loss detection it holds the next packet number of each space (nextInitialPn,
     * nextHandshakePn, nextAppPn), which the build methods and onPacketsLost post-increment; a
     * Retry replaces it with a fresh instance.
     */
    private LossDetector lossDetector = null;
    private AckScheduler ackScheduler = null;
    private RttEstimator rttEstimator = new RttEstimator();
    private CongestionController congestionController = null;
    private FlowController flowController = null;
    /**
     * Holds one of the QUIC_STATE_* values; setting it to QUIC_STATE_NONE is also the signal that
     * ends senderLoop.
     */
    private int state = QUIC_STATE_NONE;
    /**
     * Set only in onHandshakeDone; it enables application-space sending in senderLoop, stops the
     * separate Initial/Handshake ACK packets and switches computeSendDelay to its ACK-based delay.
     */
    private boolean handshakeConfirmed = false;
    /**
     * Set when an ACK arrives in space 1; lets canSendAppData report true on the config-less side
     * before the handshake is confirmed.
     */
    private boolean ackedHandshake = false;
    /**
     * Used as a set of stream ids, so that enqueueStream never adds the same stream to
     * streamsToSend twice; the entry is removed when buildShortPacket or STOP_SENDING takes the
     * stream off the queue.
     */
    private Hashtable pendingStreamMap = new Hashtable();
    /**
     * Streams that still have data or reset frames to send; buildShortPacket takes one from the
     * front and appends it again at the back while it has more, giving round-robin order.
     */
    private Vector streamsToSend = new Vector();
    /**
     * Application-space frames waiting for a short packet: ACKs, MAX_DATA, blocked frames and
     * non-stream frames from lost packets. buildShortPacket and sendQueuedAck scan it from the
     * end.
     */
    private Vector controlFrames = new Vector();
    /**
     * Initial and Handshake packets waiting to be sent by sendPtoProbe; discardKeys removes the
     * entries of a discarded space.
     */
    private Vector pendingPackets = new Vector();
    private boolean initialKeyDiscarded = false;
    private boolean handshakeKeyDiscarded = false;
    /**
     * Milliseconds of the last activity; a value of 0 or less turns off both the idle-timeout
     * check and the keep-alive probe.
     */
    private long lastActivityTime = -1;
    /**
     * Sent in every Initial packet; a Retry replaces it with the server's token until the next
     * resetState.
     */
    private byte[] token = Constants.DEFAULT_TOKEN;
    private boolean keepAlive = false;
    /**
     * Reassemble CRYPTO frames by offset, one buffer per long-header space, before the bytes go to
     * TLS; onHandshakeDone and resetState empty them.
     */
    private CryptoBuffer initialCryptoBuffer = new CryptoBuffer();
    private CryptoBuffer handshakeCryptoBuffer = new CryptoBuffer();
    /**
     * Each entry is the rest of a datagram, from the first packet that could not yet be decrypted;
     * onKeyAvailable replays the entries once the matching keys exist.
     */
    private Vector queuedHandshakePackets = new Vector();
    private Vector queuedAppPackets = new Vector();
    /**
     * Arguments for the write and reset actions, stored here because runAction takes only an
     * action code; runAction reads them straight after they are set.
     */
    private long pendingStreamId = 0;
    private byte[] pendingData = null;
    private int pendingOffset = 0;
    private int pendingLength = 0;
    private boolean pendingFin = false;
    /**
     * True only for the length of writeStreamSync, which makes runAction use sendNow even when a
     * timeout is configured.
     */
    private boolean inWriteCall = false;
    private long pendingResetCode = 0;
    /**
     * Set when a TLS alert code arrives during the handshake; the connect loop rethrows it in
     * preference to the generic closed error.
     */
    private CryptoException handshakeError = null;

    public QuicConnection(Object connection, Object manager, QuicConfig quicConfig)
    {
        super(connection, manager);
        this.config = quicConfig;
        // Field initializers, including those declared further down, run before this body, so
        // resetState already sees transportParams and the initial window sizes.
        resetState();
    }

    private long version = 1;
    private boolean initialized = false;
    private TransportParams transportParams = new TransportParams();
    private TransportParams peerTransportParams = null;

    //  State Information
    private StreamManager streamManager = null;

    /**
     * The StreamManager is replaced on every connect, so this reflects only streams of the current
     * connection.
     */
    public Vector getActiveStreams()
    {
        return streamManager.getStreams();
    }

    private boolean closed = false;

    /* *************************************************************************
        Public methods
     **************************************************************************/
    public boolean isConnected()
    {
        return state == QUIC_STATE_CONNECTED;
    }

    public void setServerName(String serverName)
    {
        tls.setServerName(serverName);
    }

    public int getMaxBidiStreams()
    {
        // Reports the locally configured transport parameter, not a limit received from the peer.
        return transportParams.maxBidiStreams;
    }

    public long getStreamWindow()
    {
        // Returns the stored 512 KiB default; no code in this class assigns it, and the
        // FlowController is built from initialStreamWindow instead.
        return streamWindowLimit;
    }

    public long getConnWindow()
    {
        // Returns the stored 6 MiB default; the FlowController receives initialConnWindow at
        // resetState.
        return connWindowLimit;
    }

    public void disconnect()
    {
        // Disconnecting while not connected returns silently instead of raising an error.
        if (!isConnected())
            return;

        this.runAction(QUIC_ACTION_DISCONNECT);
    }

    public long openBidiStream()
    {
        // The direction comes from the UseBidirectionalStream option: when that option is false,
        // this creates a unidirectional stream. A null result means the stream limit is reached,
        // reported as error 202.
        QuicStream stream = streamManager.createStream(useBidirectionalStream, isClient());
        if (stream == null)
            throw new CryptoException(202, "The number of streams created exceeded the maximum allowed value");

        return stream.getId();
    }

    public long openUniStream()
    {
        // Null from the stream manager means the unidirectional stream limit is reached.
        QuicStream stream = streamManager.createStream(false, isClient());
        if (stream == null)
            throw new CryptoException(202, "The number of streams created exceeded the maximum allowed value");

        return stream.getId();
    }

    public void writeStream(long streamId, byte[] data, int dataOffset, int length)
    {
        // A null or empty buffer returns before any stream lookup, so an unknown stream id raises
        // no error here, and this path never sends FIN.
        if (data == null || data.length == 0)
            return;

        //  Assign the data that need to send to the local field;
        queueStreamWrite(streamId, data, dataOffset, length, false);
        return;
    }

    public void queueStreamWrite(long streamId, byte[] data, int offset, int length, boolean fin)
    {
        // These fields are read by the QUIC_ACTION_STREAM_WRITE case. With a positive timeout and
        // outside writeStreamSync the write blocks until the stream has flushed; otherwise sendNow
        // returns once every byte is in the send buffer.
        pendingStreamId = streamId;
        pendingData = data;
        pendingOffset = offset;
        pendingLength = length;
        pendingFin = fin;

        this.runAction(QUIC_ACTION_STREAM_WRITE);
    }

    public void writeStreamSync(long streamId, byte[] data, int dataOffset, int length, boolean fin)
    {
        // The finally block clears the flag even when the write throws, so later writeStream calls
        // go back to the timeout-based path.
        inWriteCall = true;
        try
        {
            queueStreamWrite(streamId, data, dataOffset, length, fin);
        }
        finally
        {
            inWriteCall = false;
        }
    }

    public void resetStream(long streamId, long errorCode)
    {
        // The pending stream id field is shared with the write action; the reset case reads it
        // together with pendingResetCode.
        pendingStreamId = streamId;
        pendingResetCode = errorCode;

        this.runAction(QUIC_ACTION_STREAM_RESET);
    }

    public void connect(String address, int port)
    {
        // Returns at once when already connected; otherwise blocks inside runAction until
        // connected, closed by the peer or timed out.
        if (this.isConnected())
            return;

        setRemoteHost(address);
        setRemotePort(port);

        this.runAction(QUIC_ACTION_CONNECT);
    }

    /* *************************************************************************
        Internal/IO methods
     **************************************************************************/
    /**
       Checks the base timeouts, then the idle timeout.
       */
    @Override
    void checkTimeouts(int now) throws CryptoException
    {
        // The idle check below uses the system clock rather than the `now` argument. Example:
        // idleTimeoutMs 30000 and lastActivityTime T raise error 1005 at any check after T +
        // 30000.
        super.checkTimeouts(now);

        if (idleTimeoutMs > 0)
        {
            if (lastActivityTime > 0 && (idleTimeoutMs + lastActivityTime) < System.currentTimeMillis())
            {
                // Clearing the activity time makes the timeout fire once; later checks skip it
                // because lastActivityTime is no longer positive.
                lastActivityTime = 0;
                throw new CryptoException(1005, "Idle timeout");
            }
        }
    }

    @Override
    protected String getOrSetOption(ConfigOption option) throws CryptoException
    {
        // Each branch returns the current value on a get; a set stores the value and falls through
        // to the empty-string return at the end.
        if (option.is("ConnectionTimeout")){
            if (option.isGet()) return connectionTimeout + "";
            connectionTimeout = option.getInt();
        } else if (option.is("IdleTimeout")){
            // Stored in the local transport parameters, so it reaches the peer in the next
            // ClientHello, and resetState copies it into idleTimeoutMs on the next connect.
            if (option.isGet()) return transportParams.idleTimeout + "";
            transportParams.idleTimeout = option.getInt();
        } else if( option.is("KeepAlive")) {
            if(option.isGet()) return keepAlive? "True" : "False";
            keepAlive = option.getBoolean();
        } else if (option.is("LogCongestionControl")) {
            if (option.isGet()) return logCongestionControl ? "True" : "False";
            logCongestionControl = option.getBoolean();
        } else if (option.is("LogFlowControl")) {
            if (option.isGet()) return logFlowControl ? "True" : "False";
            logFlowControl = option.getBoolean();
        } else if (option.is("LogRTT")) {
            if (option.isGet()) return logRtt ? "True" : "False";
            logRtt = option.getBoolean();
        } else if (option.is("LogLossDetection")) {
            if (option.isGet()) return logLossDetection ? "True" : "False";
            logLossDetection = option.getBoolean();
        } else if (option.is("LogReceivedPackets")) {
            if (option.isGet()) return logReceivedPackets ? "True" : "False";
            logReceivedPackets = option.getBoolean();
        } else if (option.is("UseBidirectionalStream")) {
            if (option.isGet()) return useBidirectionalStream ? "True" : "False";
            useBidirectionalStream = option.getBoolean();
        } else if (option.is("MaxCloseDelay")) {
            if (option.isGet()) return maxCloseDelay + "";
            //  Negative: wait 3 * PTO. Otherwise wait at most this many seconds.
            maxCloseDelay = option.getInt();
        } else if (option.isGet() && (option.is("SSLNegotiatedVersion") ||
                option.is("SSLNegotiatedCipher") ||
                option.is("SSLNegotiatedCipherEncAlg") ||
                option.is("SSLNegotiatedCipherSuite") ||
                option.is("SSLNegotiatedKeySize") ||
                option.is("SSLNegotiatedKeyExchange") ||
                option.is("SSLNegotiatedKeyExchangeSize")))
        {
            // These negotiated TLS values can only be read. A set of one of these names fails the
            // isGet test and goes to the base class. Without a TLS context or a negotiated entry
            // the result is "".
            Hashtable tlsInfo = null;
            if (tls != null) tlsInfo = tls.getNegotiatedInfo();
            if (tlsInfo == null) return "";
            // SSLNegotiatedCipherEncAlg has no entry of its own and returns the
            // SSLNegotiatedCipher value.
            if (option.is("SSLNegotiatedCipherEncAlg") && tlsInfo.containsKey("SSLNegotiatedCipher"))
            {
                return (String) Utils.hashGet(tlsInfo, "SSLNegotiatedCipher");

            } else if(!tlsInfo.containsKey(option.getName()))
            {
                return "";
            } else return (String) Utils.hashGet(tlsInfo, option.getName());
        } else return super.getOrSetOption(option);

        return "";
    }

    /**
     * Check whether the connection was created without a config.
     *
     * @return true if no config was given, false otherwise.
     */
    protected boolean isClient()
    {
        return config == null;
    }

    @Override
    public void onPacketReceived(byte[] data, String srcAddr, int srcPort)
    {
        try
        {
            // A datagram can carry several coalesced packets, so the loop below parses packet
            // after packet until the buffer is used up.
            PacketBuffer buffer = new PacketBuffer(data);
            // Each datagram updates the remote endpoint, so replies go to the address the last
            // datagram came from.
            setRemoteHost(srcAddr);
            setRemotePort(srcPort);

            // Only the config-less side parses anything; with a config the datagram is accepted
            // and dropped.
            if (isClient())
            {
                while (buffer.remaining() > 0)
                {
                    //  If the handshake is not confirmed, check the received packet type.
                    if (!handshakeConfirmed)
                    {
                        // Before confirmation, packets of type 224 without handshake keys, or type
                        // 64 without application keys, are saved from the current position to the
                        // end of the datagram, and this pass stops, so any packets after them wait
                        // in the saved bytes as well.
                        int type = Packet.peekType(buffer);
                        if (type == 224){
                            if (!tls.hasHandshakeKeys()) {
                                //  Save the packet, decode it later.
                                queuedHandshakePackets.add(java.util.Arrays.copyOfRange(data, buffer.getPosition(), data.length));
                                logDebug("Queueing handshake packet (" + data.length +  "bytes) for later decryption");
                                return;
                            }
                        }
                        else if (type == 64){
                            if (!tls.hasAppKeys())
                            {
                                //  Save the packet, decode it later.
                                queuedAppPackets.add(java.util.Arrays.copyOfRange(data, buffer.getPosition(), data.length));
                                logDebug("Queueing app packet (" + data.length+ "bytes) for later decryption");
                                return;
                            }
                        }
                    }

                    Packet packet = null;
                    try {
                        // A parse failure reports the error and drops the rest of the datagram,
                        // because the boundary of the next packet is unknown.
                        packet = Packet.parse(buffer, tls);
                    } catch (Exception e) {
                        reportError(CryptoException.getErrorCode(e), "Failed to parse the received packet: " + CryptoException.describe(e));
                        return;
                    }
                    // Runs frame handling for one packet; an exception from it, such as a peer
                    // CONNECTION_CLOSE, leaves the loop and goes to the catch below.
                    processPacket(packet);
                }
            }
        }
        catch (Exception ex)
        {
            // The base class handles every exception first; only then is the alert case checked.
            this.handleException(ex);
            // A TLS alert in the handshake: CONNECTION_CLOSE with it to the peer, and connect() fails with it.
            int code = CryptoException.getErrorCode(ex);
            // Codes 0x100 to 0x1ff while not yet connected count as handshake alerts: the error is
            // kept for connect, a CONNECTION_CLOSE with frame type 0x1c carrying the code is sent
            // in a Handshake packet, and the CLOSED state ends the connect loop.
            if (!isConnected() && code >= 0x100 && code < 0x200)
            {
                handshakeError = (CryptoException) ex;
                sendPacket(buildHandshakeWith(new ConnectionCloseFrame(0x1c, code, ex.getMessage(), 6)));
                state = QUIC_STATE_CLOSED;
            }
        }
    }

    private void runAction(int actionCode)
    {
        // Every public action is serialized on `lock`, the same monitor senderLoop takes on each
        // pass.
        synchronized (lock)
        {
            prepareAction();

            switch (actionCode)
            {
                case QUIC_ACTION_CONNECT:
                {
                    // A second check inside the lock covers a connect that completed while this
                    // call was waiting.
                    if (this.isConnected())
                        return;

                    logInfo("Start to connect to the remote server");

                    //  Clear and initialize the packet and send buffer.
                    resetState();
                    // The deadline defaults to 60 s. connectionTimeout, in seconds, takes priority
                    // over getTimeout(). Example: connectionTimeout 10 gives now + 10000 ms; with
                    // 0 and getTimeout() 5 the deadline is now + 5000.
                    long timeout = System.currentTimeMillis() + QUIC_CONNECT_TIMEOUT;
                    if (connectionTimeout > 0)
                        timeout = System.currentTimeMillis() + connectionTimeout * 1000;
                    else if (getTimeout() > 0)
                        timeout = System.currentTimeMillis() + getTimeout() * 1000;

                    // The state must be set before sendCryptoData, which picks the packet to build
                    // from it; INITIAL builds the ClientHello.
                    state = QUIC_STATE_INITIAL;
                    // The thread is started only when the connection is not open yet; senderLoop
                    // keeps running until state becomes NONE.
                    if (!isOpen())
                    {
                        setOpen(true);
                        startSenderThread();
                    }

                    // Queues the first Initial packet in pendingPackets; the sender thread sends
                    // it on its next pass.
                    sendCryptoData(null);

                    try
                    {
                        // Processing continues until HANDSHAKE_DONE sets CONNECTED, a close or
                        // alert sets CLOSED, or the deadline passes.
                        while (!isConnected() && state != QUIC_STATE_CLOSED && System.currentTimeMillis() < timeout)
                            doEvents();

                        // The alert check comes first because the alert path also sets CLOSED, and
                        // the alert code explains more than the generic error 1006.
                        if (handshakeError != null)
                            throw handshakeError;
                        if (state == QUIC_STATE_CLOSED)
                            throw new CryptoException(1006, "The connection was closed by the peer");

                        if (!isConnected())
                            throw new CryptoException(201, "Connection timeout");
                    }
                    catch (CryptoException ex)
                    {
                        // Stopping the thread and clearing the open flag means the next connect
                        // starts a new sender thread.
                        stopSenderThread();
                        setOpen(false);
                        throw ex;
                    }

                    logInfo("Connected to the remote server successfully");
                    break;
                }
                case QUIC_ACTION_DISCONNECT:
                {
                    logInfo("Start to disconnect from the remote server");
                    // Closes locally with a CONNECTION_CLOSE of frame type 29, error code 0 and an
                    // empty reason; this call waits out the closing period.
                    closeConnection(true, new ConnectionCloseFrame(29, 0L, "", 0));
                    logInfo("Disconnect from the remote server successfully");
                    break;
                }
                case QUIC_ACTION_STREAM_WRITE:
                {
                    if (!this.isConnected())
                    {
                        throw new CryptoException(1006, "Action impossible while not connected.");
                    }

                    QuicStream stream = streamManager.getStream(pendingStreamId);
                    if (stream == null)
                        throw new CryptoException(202, "invalid stream id");

                    // With a positive timeout the write also waits for the stream to flush; inside
                    // writeStreamSync or with no timeout it returns as soon as the data is
                    // buffered.
                    if (!inWriteCall && getTimeout() > 0)
                    {
                        sendOnStream(stream, pendingData, pendingOffset, pendingLength, pendingFin);
                    }else{
                        sendNow(stream, pendingData, pendingOffset, pendingLength, pendingFin);
                    }
                    break;
                }
                case QUIC_ACTION_STREAM_RESET:
                {
                    logInfo("Close stream: " + pendingStreamId  + ", Error: " + pendingResetCode);

                    QuicStream stream = streamManager.getStream(pendingStreamId);
                    if (stream == null)
                        throw new CryptoException(202, "invalid stream id");

                    // A stream that can be reset is queued for sending and the loop waits until
                    // buildShortPacket has sent its reset frames and removed it from the stream
                    // manager; otherwise the stream is just dropped with nothing sent.
                    if(stream.canReset())
                    {
                        stream.reset(pendingResetCode);
                        enqueueStream(stream);
                        // Wait for the RESET_STREAM frame sent
                        while(streamManager.getStream(stream.getId()) != null)
                            doEvents();
                    }
                    streamManager.removeStream(stream.getId());
                    break;
                }
            }
        }
    }

    /**
     * getLastWritten reports how many bytes the last write took. Error 135 (buffer full) waits for
     * the send buffer to empty and then tries again; once all bytes are in, or the stream is
     * reset, the method waits until isFlushing() turns false. Example: 2.5 MiB against a 1 MiB
     * buffer takes three writes of 1, 1 and 0.5 MiB.
     */
    private void sendOnStream(QuicStream stream, byte[] data, int dataOffset, int length, boolean fin)
    {
        // Write piece by piece, then wait until the stream has flushed its data.
        int sent = 0;
        while (true)
        {
            if (sent < length && !stream.isReset())
            {
                try
                {
                    // Queuing the stream before writing lets the sender thread pick it up during
                    // the waits that follow.
                    enqueueStream(stream);
                    stream.write(data, dataOffset + sent, length - sent, fin);
                }
                catch (CryptoException ex)
                {
                    if (ex.getCode() != 135)
                        throw ex;

                    // Wait until the stream can accept data again.
                    while(!stream.isSendBufferEmpty())
                        doEvents();
                }
                sent += stream.getLastWritten();
                continue;
            }

            if (!stream.isFlushing())
                return;

            doEvents();
        }
    }

    /**
     * Unlike sendOnStream this does not wait for the flush. Each later piece waits for the send
     * buffer to empty completely, then queues the stream again, because buildShortPacket takes a
     * drained stream off streamsToSend.
     */
    private void sendNow(QuicStream stream, byte[] data, int dataOffset, int length, boolean fin)
    {
        enqueueStream(stream);
        stream.write(data, dataOffset, length, fin);
        // The send buffer holds 1 MiB: the rest goes in as it empties.
        for (int sent = stream.getLastWritten(); sent < length; sent += stream.getLastWritten())
        {
            while (!stream.isSendBufferEmpty())
                doEvents();
            enqueueStream(stream);
            stream.write(data, dataOffset + sent, length - sent, fin);
        }
    }

    private void logFailure(String message)
    {

    }

    private void closeConnection(boolean fromLocal, ConnectionCloseFrame close)
    {
        try
        {
            // The state is read first because stopSenderThread sets it to NONE, after which
            // isConnected() is false.
            boolean connected = isConnected();
            // Stopping the sender first lets the close packet and the waiting loop below run on
            // this thread alone.
            stopSenderThread();

            // A close from the peer throws its error code and reason, but only if the connection
            // was established; the finally block still runs first and fires onDisconnected.
            if (!fromLocal)
            {
                //  Connection is closed remotely.
                if (!connected) return;
                throw new CryptoException((int) close.errorCode, close.getReason());
            }

            //  Send CONNECTION_CLOSE frame.
            sendPacket(buildShortWith(close));
            state = QUIC_STATE_CLOSING;

            // The wait is 3 × PTO, where PTO includes the peer's max_ack_delay once peer
            // parameters exist, capped at maxCloseDelay seconds. Example: PTO 400 ms gives 1200
            // ms, below the default 3000 ms cap; maxCloseDelay 0 gives no wait, and a negative
            // value removes the cap.
            long waitTime = 3 * rttEstimator.getPto(getPeerParams() == null? 0 : getPeerParams().maxAckDelay);
            if (maxCloseDelay >= 0 && waitTime > maxCloseDelay * 1000)
                waitTime = maxCloseDelay * 1000;

            //  Wait 3 * PTO, limited by maxCloseDelay seconds.
            long timeout = waitTime + System.currentTimeMillis();

            while (System.currentTimeMillis() < timeout && state != QUIC_STATE_CLOSED)
                doEvents();
        }
        finally
        {
            // onDisconnected fires only if the state was not already CLOSED, so a close that
            // something else already completed reports no second disconnect.
            boolean wasClosed = state == QUIC_STATE_CLOSED;
            try
            {
                // Failures while closing streams or the socket are swallowed, so the state always
                // ends as CLOSED.
                streamManager.closeAll();
            }
            catch (Exception ex)
            {
                //  Ignored while closing.
            }

            try
            {
                super.setOpen(false);
            }
            catch (Exception ex)
            {
                //  Ignored while closing.
            }

            state = QUIC_STATE_CLOSED;
            if (!wasClosed)
                onDisconnected((int) close.errorCode, ByteUtils.bytesToString(close.reasonBytes));
        }
    }

    private void processPacket(Packet packet)
    {
        if (getLogLevel() >= LOG_LEVEL_VERBOSE)
            logVerbose("<==" + packet.toString());

        // Initial packets with no frames, or arriving after the Initial keys were discarded, are
        // dropped; otherwise the peer's source id becomes the destination for all later packets.
        if (packet instanceof InitialPacket)
        {
            if (packet.getFrameCount() == 0)
            {
                logVerbose("Receive Initial packet without any frames, drop it");
                return;
            }

            if (initialKeyDiscarded)
            {
                logVerbose("Receive Initial packet after the InitialKey has been discarded, drop it");
                return;
            }

            InitialPacket initialPacket = (InitialPacket)packet;
            connectionIds.setPeerConnectionId(initialPacket.getSourceConnectionId());
        }
        else if (packet instanceof RetryPacket)
        {
            RetryPacket retry = (RetryPacket)packet;

            // Only a Retry received in the INITIAL state is handled; a second Retry arrives in
            // INIT_RETRY and is reported and ignored.
            if (state != QUIC_STATE_INITIAL)
            {
                reportError(1002, "Ignore duplicated RETRY packet.");
                return;
            }

            // The integrity tag is recomputed over the pseudo packet using the original
            // destination id; on a mismatch the method returns and the state and token stay as
            // they were.
            byte[] pseudoRetryPacket = retry.getPseudoPacket();
            byte[] receivedTag = retry.getIntegrityTag();
            byte[] originalPeerConnectionId = connectionIds.getOriginalPeerConnectionId();
            byte[] expectedTag = tls.computeRetryTag(originalPeerConnectionId, pseudoRetryPacket);

            if (!CryptoUtil.bytesEqual(receivedTag, expectedTag))
            {
                logFailure("Failed to verify RETRY INTEGRITY TAG. Abort the connection.");
                return;
            }

            // A new LossDetector replaces the one that tracked the first Initial. The server's id
            // and token take effect and INIT_RETRY makes sendCryptoData queue a fresh ClientHello
            // carrying the token.
            lossDetector = new LossDetector(this);
            connectionIds.setPeerConnectionId(retry.getSourceConnectionId());
            token = retry.getToken();
            state = QUIC_STATE_INIT_RETRY;
            sendCryptoData(null);
            return;
        }
        else if (packet instanceof HandshakePacket)
        {
            //  Filter packet here if it is too old to process.
            if (handshakeKeyDiscarded)
            {
                logVerbose("Receive Handshake packet after the HandshakeKey has been discarded, drop it");
                return;
            }

            // Any accepted Handshake packet sets the state to HANDSHAKE before its frames are
            // handled.
            state = QUIC_STATE_HANDSHAKE;
        }
        else if (packet instanceof ShortPacket){
            ;
        }
        else if (packet instanceof VersionNegotiationPacket)
        {
            // Reports and throws; onPacketReceived's catch receives the exception, so the connect
            // loop keeps waiting until its deadline.
            reportError(0, "Version negotiate is not supported, drop the connect");
            throw new CryptoException(QUIC_ERROR_VERSION_MISMATCH, "Unsupported QUIC version");
        }

        Vector frames = packet.getFrames();
        for (int i = 0; i < frames.size(); i++)
        {
            Frame frame = (Frame)frames.get(i);

            //  Post data to the right space.
            switch (frame.getType())
            {
                case 2: // ACK
                {
                    // An ACK in space 1 means the peer has received Handshake data, which
                    // canSendAppData accepts in place of confirmation.
                    if (packet.getSpace() == 1)
                    {
                        ackedHandshake = true;
                    }

                    lossDetector.onAckReceived(packet.getSpace(), (AckFrame) frame, System.currentTimeMillis());
                    break;
                }
                case 3: // ACK_ECN
                    reportError(1999, "Receive unsupported frame: ACK_ECN");
                    break;
                case 4: // RESET_STREAM
                {
                    ResetStreamFrame resetStreamFrame = (ResetStreamFrame)frame;
                    QuicStream stream = streamManager.getStream(resetStreamFrame.streamId);
                    if (stream == null)
                    {
                        reportError(1001,
                                "Received a RESET_STREAM for an unknow stream: " + resetStreamFrame.streamId);
                        break;
                    }
                    stream.onResetStream(resetStreamFrame);
                    break;
                }
                case 5: // STOP_SENDING
                {
                    StopSendingFrame stopSendingFrame = (StopSendingFrame)frame;
                    // The stream's packets still in flight are taken from the loss detector and
                    // treated as acknowledged, so they are neither retransmitted nor left in the
                    // congestion window; the stream is then taken out of the send queue and its id
                    // out of pendingStreamMap.
                    Vector acked = lossDetector.takeStreamPackets(stopSendingFrame.streamId);
                    QuicStream stream = streamManager.getStream(stopSendingFrame.streamId);
                    if (stream == null)
                    {
                        reportError(1001,
                                "Received a STOP_SENDING for an unknow stream: " + stopSendingFrame.streamId);
                        break;
                    }
                    onAckReceived(acked);
                    stream.onStopSending(stopSendingFrame);
                    pendingStreamMap.remove(Long.valueOf(stream.getId()));
                    for (int j = 0; j < streamsToSend.size(); j++)
                    {
                        if (((QuicStream)streamsToSend.get(j)).getId() == stream.getId())
                        {
                            streamsToSend.removeElementAt(j);
                            break;
                        }
                    }
                    break;
                }
                case 6: // CRYPTO
                {
                    CryptoFrame cryptoFrame = (CryptoFrame)frame;

                    if (packet instanceof InitialPacket || packet instanceof HandshakePacket)
                    {
                        // CryptoBuffer.add returns -1 for data already seen and 1 for data past a
                        // gap, which stays buffered; any other result means contiguous bytes can
                        // be read and passed to TLS in order.
                        CryptoBuffer cryptoBuffer = packet instanceof InitialPacket? initialCryptoBuffer : handshakeCryptoBuffer;
                        int ret = cryptoBuffer.add(cryptoFrame.offset, cryptoFrame.data);
                        if (ret == -1)
                        {
                            logVerbose("Duplicated Crypto frame: " + cryptoFrame.toString());
                        }else if(ret == 1)
                        {
                            logVerbose("Out of order Crypto frame: " + cryptoFrame.toString());
                        }else{
                            byte[] cryptoData = cryptoBuffer.read();
                            tls.processCryptoData(cryptoData);

                            // When the buffer's length equals the bytes just read, handshake keys
                            // are announced, which replays any queued Handshake packets from
                            // within this frame loop.
                            if (packet instanceof InitialPacket && initialCryptoBuffer.getLength() == cryptoData.length)
                            {
                                onKeyAvailable(1);
                            }

                            if (packet instanceof HandshakePacket)
                            {
                                /* Get the peer transport parameters. */
                                onTransportParamsReceived();
                            }
                        }
                    }else if(packet instanceof ShortPacket){
                        ;
                    }

                    if (packet instanceof ZeroRttPacket)
                    {
                        onError(1001,
                                "Ignore CRYPTO frame in the 0RTT packet.");
                    }
                    break;
                }
                case 7: // NEW_TOKEN
                    // The config-less side ignores NEW_TOKEN and does not store the token; the
                    // other side reports it as an error.
                    if (isClient())
                    {
                        logVerbose("Receive NEW_TOKEN frame, ignore it");
                        break;
                    }

                    onError(1001, "Ignore NEW_TOKEN frame sent by the client.");
                    break;
                case 8: // STREAM
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                {
                    StreamFrame streamFrame = (StreamFrame)frame;
                    QuicStream stream = streamManager.getStream(streamFrame.streamId);
                    // An unknown stream id that was closed before is ignored; any other unknown id
                    // opens a new stream unless the stream manager refuses it.
                    if (stream == null)
                    {
                        if (streamManager.isClosedStream(streamFrame.streamId))
                        {
                            logVerbose("Recv STREAM frame for an old stream: " + streamFrame.streamId + ", ignore it");
                            break;
                        }

                        logVerbose("Open stream: " + streamFrame.streamId);
                        stream = streamManager.openStream(streamFrame.streamId);
                        if (stream == null)
                        {
                            logVerbose("Cannot create the stream for '" + streamFrame.streamId + "'");
                            break;
                        }
                    }

                    // onStreamOpened fires for every frame without an offset or at offset 0,
                    // including repeated ones.
                    if (!streamFrame.hasOffset() || streamFrame.offset == 0)
                    {
                        this.onStreamOpened(streamFrame.streamId);
                    }

                    // The stream returns the bytes that can be delivered; a null result delivers
                    // nothing. Flow control is charged the full frame length either way.
                    if (streamFrame.data.length > 0 || streamFrame.isFin())
                    {
                        byte[] received = stream.receive(streamFrame);
                        if (received != null)
                            this.onStreamData(streamFrame.streamId, received, 0, received.length);
                        // Account the received bytes in the stream's flow control.
                        stream.getFlowControl().onDataReceived(streamFrame.data.length);
                    }

                    // When getState() returns 3 the stream is reported finished and removed; later
                    // frames for it take the closed-stream branch above.
                    if (stream.getState() == 3)
                    {
                        this.onStreamFinished(streamFrame.streamId);
                        this.streamManager.removeStream(streamFrame.streamId);
                    }
                    break;
                }
                case 16: // MAX_DATA
                {
                    MaxDataFrame maxDataFrame = (MaxDataFrame)frame;
                    flowController.updateSendLimit(maxDataFrame.maximumData);
                    break;
                }
                case 17: // MAX_STREAM_DATA
                {
                    MaxStreamDataFrame maxStreamDataFrame = (MaxStreamDataFrame)frame;
                    QuicStream stream = streamManager.getStream(maxStreamDataFrame.streamId);
                    // MAX_STREAM_DATA for an unknown stream is ignored without an error.
                    if (stream != null)
                        stream.getFlowControl().updateSendLimit(maxStreamDataFrame.maximumData);
                    break;
                }
                case 18: // MAX_STREAMS (bidirectional)
                {
                    MaxStreamsFrame maxStreamsFrame = (MaxStreamsFrame)frame;
                    // Stream limits only grow: a MAX_STREAMS that is not larger than the current
                    // limit is logged and ignored.
                    if (maxStreamsFrame.maximumStreams > streamManager.getBidiStreamLimit())
                    {
                        streamManager.setBidiStreamLimit(maxStreamsFrame.maximumStreams);
                    }else{
                        logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");
                    }
                    break;
                }
                case 19: // MAX_STREAMS (unidirectional)
                {
                    MaxStreamsFrame maxStreamsFrame = (MaxStreamsFrame)frame;
                    if (maxStreamsFrame.maximumStreams > streamManager.getUniStreamLimit())
                    {
                        streamManager.setUniStreamLimit(maxStreamsFrame.maximumStreams);
                    }else{
                        logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");
                    }
                    break;
                }
                case 20: // DATA_BLOCKED
                {
                    // A MAX_DATA goes out only if the flow controller says the receive window
                    // needs raising; the frame is queued for the next short packet.
                    if (flowController.needsWindowUpdate())
                    {
                        sendWindowUpdate(false, -1);
                    }else{
                        logVerbose("Received a DATA_BLOCKED frame, but the receive window is large enough, ignore it");
                    }
                    break;
                }
                case 21: // STREAM_DATA_BLOCKED
                {
                    StreamDataBlockedFrame blockedFrame = (StreamDataBlockedFrame)frame;
                    QuicStream stream = streamManager.getStream(blockedFrame.streamId);
                    if (stream == null)
                    {
                        reportError(1001, "Received a STREAM_DATA_BLOCKED for an unknow stream: " + blockedFrame.streamId);
                        break;
                    }
                    // Same rule per stream: MAX_STREAM_DATA only when that stream's receive window
                    // needs raising.
                    if (stream.getFlowControl().needsWindowUpdate())
                    {
                        sendWindowUpdate(true, blockedFrame.streamId);
                    }else{
                        logVerbose("Received a STREAM_DATA_BLOCKED frame for stream: " + blockedFrame.streamId + ", but the receive window is large enough, ignore it");
                    }
                    break;
                }
                case 22: // STREAMS_BLOCKED (bidirectional)
                    onError(1999, "Received STREAMS_BLOCKED frame");
                    break;
                case 23: // STREAMS_BLOCKED (unidirectional)
                    onError(1999, "Received STREAMS_BLOCKED frame");
                    break;
                case 24: // NEW_CONNECTION_ID
                {
                    NewConnectionIdFrame newConnectionIdFrame = (NewConnectionIdFrame)frame;
                    // Stores the peer's extra connection id with its sequence number.
                    connectionIds.addPeerConnectionId(newConnectionIdFrame.connectionId, newConnectionIdFrame.sequenceNumber);
                    break;
                }
                case 25: // RETIRE_CONNECTION_ID
                    reportError(1999, "Receive unsupported frame: RETIRE_CONN_ID");
                    break;
                case 26: // PATH_CHALLENGE
                    reportError(1999, "Receive unsupported frame: PATH_CHALLENGE");
                    break;
                case 27: // PATH_RESPONSE
                    reportError(1999, "Receive unsupported frame: PATH_RESPONSE");
                    break;
                case 28: // CONNECTION_CLOSE
                case 29:
                {
                    // With an established connection this throws, so the packet's remaining frames
                    // are skipped and onPacketReceived handles the error.
                    closeConnection(false, (ConnectionCloseFrame)frame);
                    break;
                }
                case 30: // HANDSHAKE_DONE
                {
                    // On the config-less side, confirming the handshake discards the handshake
                    // keys, and CONNECTED ends the connect loop; the other side reports the frame
                    // as an error.
                    if (isClient())
                    {
                        onHandshakeDone();
                        state = QUIC_STATE_CONNECTED;
                        this.onConnected(0, "OK");
                        break;
                    }else{
                        onError(1001, "Ignore HANDSHAKE_DONE frame sent by the client.");
                        break;
                    }
                }
            }
        }

        //  Insert ACK.
        ackScheduler.onPacketReceived(packet);

        // Receiving a packet refreshes the idle clock and sets lastAckElicitingSent, which lets
        // sendPacket refresh it once more on the next ack-eliciting packet sent.
        if (idleTimeoutMs > 0)
            lastActivityTime = lastAckElicitingSent = System.currentTimeMillis();
    }

    public void reportError(int code, String reason)
    {
        // The error callback runs before logging, so an override sees the error even when the log
        // level is below INFO.
        this.onError(code, reason);
        logInfo("ERROR: " + reason);
    }

    public void logDebug(String message)
    {
        // Levels grow with detail: DEBUG (3) also shows VERBOSE (2) and INFO (1) messages.
        if (getLogLevel() >= LOG_LEVEL_DEBUG)
            this.onLog(LOG_LEVEL_DEBUG, message, "DEBUG");
    }

    public void logVerbose(String message)
    {
        if (getLogLevel() >= LOG_LEVEL_VERBOSE)
        {
            this.onLog(LOG_LEVEL_VERBOSE, message, "VERB");
        }
    }

    public void logInfo(String message)
    {
        if (getLogLevel() >= LOG_LEVEL_INFO)
            this.onLog(LOG_LEVEL_INFO, message, "INFO");
    }

    public boolean shouldLogCongestion()
    {
        // Each of these checks needs DEBUG level and its own option flag; every flag defaults to
        // true, so DEBUG level alone turns them all on.
        return (logLevel >= LOG_LEVEL_DEBUG) && logCongestionControl;
    }

    public boolean shouldLogFlow()
    {
        return (logLevel >= LOG_LEVEL_DEBUG) && logFlowControl;
    }

    public boolean shouldLogRtt()
    {
        return (logLevel >= LOG_LEVEL_DEBUG) && logRtt;
    }

    public boolean shouldLogLoss()
    {
        return (logLevel >= LOG_LEVEL_DEBUG) && logLossDetection;
    }

    public boolean shouldLogReceived()
    {
        return (logLevel >= LOG_LEVEL_DEBUG) && logReceivedPackets;
    }

    private Thread senderThread = null;
    private int nextSendAction = QUIC_TRY_SEND_NONE;

    private void startSenderThread()
    {
        // The thread only runs senderLoop, which clears senderThread when it ends;
        // stopSenderThread waits for that.
        senderThread = new Thread()
        {
            @Override
            public void run()
            {
                senderLoop();
            }
        };

        // `daemon` decides whether this thread keeps the JVM alive.
        senderThread.setDaemon(daemon);
        senderThread.setName("QUIC-Sender-Thread");
        senderThread.start();
    }

    private void stopSenderThread()
    {
        // Setting NONE before taking the lock makes senderLoop leave its while loop after the
        // current pass; this method then processes events until the thread has cleared
        // senderThread.
        state = QUIC_STATE_NONE;
        synchronized (lock)
        {
            while (senderThread != null)
                doEvents();
        }
    }

    private void senderLoop()
    {
        // Each pass, under the lock, queues blocked frames and ACKs, fires an expired loss timer,
        // sends from one space, then waits a short time if nothing went out.
        while (state != QUIC_STATE_NONE)
        {
            synchronized (lock)
            {
                //  Queue DATA_BLOCKED / STREAM_DATA_BLOCKED frames.
                this.queueBlockedFrames();
                //  Insert ACK frames.
                sendAckFrames();
                //  Fire the loss timer if it expired.
                checkLossTimer();

                //  Check if there's data need to be sent.
                boolean needMoreWait = true;

                switch(nextSendAction)
                {
                    case QUIC_TRY_SEND_NONE:
                    {
                        // By default, queued Initial and Handshake packets go first; application
                        // data is sent only after confirmation, and before that only a queued ACK
                        // can go out in a short packet.
                        boolean sentHandshake = trySendLevel(0, false) || trySendLevel(1, false);
                        if (handshakeConfirmed)
                        {
                            needMoreWait = !(sentHandshake || trySendLevel(2, false));
                            break;
                        }
                        needMoreWait = !(sentHandshake || sendQueuedAck());
                        break;
                    }
                    // These cases are set by scheduleAction and force a send in one space, falling
                    // back to a PING probe when nothing is queued.
                    case QUIC_TRY_SEND_INITIAL:
                        needMoreWait = !trySendLevel(0, true);
                        break;
                    case QUIC_TRY_SEND_HANDSHAKE:
                        needMoreWait = !trySendLevel(1, true);
                        break;
                    case QUIC_TRY_SEND_APPLICATION:
                        needMoreWait = !trySendLevel(2, true);
                        break;
                }

                // Reset after every pass, so a forced send happens once.
                nextSendAction = QUIC_TRY_SEND_NONE;

                // Keep-alive: when the idle deadline is less than a second away, an application
                // packet is forced. Example: idle 30000 ms, last activity at T, a pass at T +
                // 29500 sees 500 ms left and sends.
                if (needMoreWait && idleTimeoutMs > 0 && lastActivityTime > 0 && keepAlive)
                {
                    long timeleft = idleTimeoutMs + lastActivityTime - System.currentTimeMillis();
                    if (timeleft > 0 && timeleft < 1000)
                    {
                        needMoreWait = !trySendLevel(2, true);
                    }
                }

                if (needMoreWait)
                {
                    // The wait on `lock` lets public actions and received packets take the lock
                    // between passes.
                    int delayMs = computeSendDelay();
                    if (delayMs > 0)
                    {
                        Utils.waitOn(lock, delayMs);
                    }
                }
            }
        }

        logDebug("Sender thread exited.");
        senderThread = null;
    }

    private int computeSendDelay()
    {
        // Before confirmation the sender polls every 5 ms. Afterwards it waits 20 ms when no
        // ack-eliciting packet is waiting for an ACK, otherwise min(20, ms since the oldest).
        // Example: oldest sent 7 ms ago gives 7 ms; 0 ms gives no wait at all.
        int waitTime = 5;

        if (handshakeConfirmed)
        {
            /*  Find the oldest ack-eliciting packet without ack. */
            long ackElicitingTime = ackScheduler.getOldestAckElicitingTime();
            if (ackElicitingTime == 0)
            {
                waitTime = 20;
            }
            else
            {
                long elapsed = System.currentTimeMillis() - ackElicitingTime;
                /* At most 20 */
                waitTime = Math.min(20, (int)elapsed);
            }
        }
        return waitTime;
    }

    private boolean trySendLevel(int space, boolean sendAnyway)
    {
        // Spaces 0 and 1 send from pendingPackets; space 2 builds a short packet from control
        // frames and stream data.
        boolean result = false;
        switch (space)
        {
            case 0:
            case 1:
                result = sendPtoProbe(space, sendAnyway);
                break;
            case 2:
                result = sendShortPacket();
                break;
        }

        if (result)
            return true;

        // When not forced, a space with nothing to send reports false so the caller can try the
        // next space or wait.
        if(!sendAnyway)
            return false;

        /*
            Nothing to resend: send a probe packet instead.
         */
        sendPingProbe(space);
        // A forced send always reports success, because the PING probe always goes out.
        return true;
    }

    private boolean sendQueuedAck()
    {
        // Only the most recently queued ACK is taken; older ACK frames stay in controlFrames.
        AckFrame ack = null;
        for (int i = controlFrames.size() - 1; i >= 0; i--)
        {
            Frame frame = (Frame)controlFrames.get(i);
            if (frame instanceof AckFrame)
            {
                ack = (AckFrame)frame;
                controlFrames.removeElementAt(i);
                break;
            }
        }
        if(ack == null)
            return false;

        sendPacket(buildShortWith(ack));
        return true;
    }

    private boolean sendPtoProbe(int space, boolean sendAnyway)
    {
        /*
            Check if an unacked packet is already present for the space.
        */
        int index = findPacketIndex(pendingPackets, space);
        // A non-forced call sends only a packet already queued for the space; a forced call with
        // none queued rebuilds the oldest unacknowledged packet of that space.
        if (index < 0)
        {
            if (!sendAnyway)
                return false;

            /*
                Find the oldest packet that requires an ACK and copy it into pendingPackets.
             */
            SentPacket sentPacket = lossDetector.getOldestUnacked(space);
            if (sentPacket == null)
                return false;

            //  Remove the ACK frame!
            index = pendingPackets.size();

            // The last ACK frame is dropped before the frames are reused, and the rebuild takes
            // the next packet number of its space.
            Vector frames = sentPacket.getPacket().getFrames();
            for (int i = frames.size() - 1; i >= 0; i--)
            {
                if (frames.get(i) instanceof AckFrame)
                {
                    frames.removeElementAt(i);
                    break;
                }
            }

            Packet packet = space == 0 ? buildInitial(frames) : buildHandshake(frames);

            if (shouldLogLoss())
                logDebug("PTO timeout during handshake, resent an unacked packet: " + sentPacket.getPacket().toString());

            pendingPackets.add(packet);
        }

        //  Resent the packet.
        Packet packet = (Packet)pendingPackets.get(index);
        // A packet leaves pendingPackets as soon as it is sent; any later retransmission comes
        // from onPacketsLost or a forced probe.
        pendingPackets.removeElementAt(index);
        sendPacket(packet);
        return true;
    }

    private boolean sendShortPacket()
    {
        ShortPacket packet = buildShortPacket();
        if (packet == null)
            return false;

        sendPacket(packet);
        return true;
    }

    private ShortPacket buildShortPacket()
    {
        // The size budget starts at 1200 bytes and shrinks to the available congestion window.
        // Example: 800 bytes left gives an 800-byte budget; 0 or less allows one ACK frame and
        // nothing else.
        int maxPacketSize = 1200;
        int packetSize = 0;
        Vector frames = new Vector();
        // Restrict to ACK frames only when the congestion window is used up
        boolean ackOnly = false;

        // Check if sending is allowed, and then find out the allowed size.
        long congestionWindow = congestionController.getAvailableWindow();
        if (congestionWindow <= 0)
        {
            ackOnly = true;
        }
        else if (congestionWindow < maxPacketSize)
        {
            maxPacketSize = (int)congestionWindow;
        }

        //  Send out control frames (even when congestion control is full).
        for (int i = controlFrames.size() - 1; i >= 0; i--)
        {
            Frame controlFrame = (Frame)controlFrames.get(i);

            // Only ACK frames get sent when fc only is enabled
            if (ackOnly && !(controlFrame instanceof AckFrame))
                continue;

            int frameSize = controlFrame.getSize();
            // Scanning stops at the first frame that does not fit, so a smaller frame behind it
            // waits for a later packet.
            if (packetSize + frameSize > maxPacketSize)
                break;

            frames.add(controlFrame);
            packetSize += frameSize;
            // Removal is done from the end backwards, so the indexes still to be visited stay
            // valid.
            controlFrames.removeElementAt(i);

            // Only a single ACK frame when fc only is enabled
            if(ackOnly)
                break;
        }

        // Stream data needs connection-level credit, and a new stream frame is tried only while at
        // least 128 bytes of the budget remain. Example: 1100 bytes used of 1200 stops the loop.
        if (flowController.getSendCredit() > 0 && !ackOnly)
        {
            //  Frames are sent in round-robin order.
            while (streamsToSend.size() > 0 && packetSize + 128 <= maxPacketSize)
            {
                //  Find the first stream that still has send credit.
                int i = 0;
                QuicStream stream = (QuicStream)streamsToSend.get(i);
                // Streams without stream-level credit are skipped; if none has credit, the loop
                // ends and they stay queued.
                while ((stream.getSendCredit() == 0))
                {
                    if (++i >= streamsToSend.size())
                        break;

                    stream = (QuicStream)streamsToSend.get(i);
                }

                if (i >= streamsToSend.size())
                    break;

                // The stream leaves the queue before its frame is built and is appended again at
                // the end if it has more to send, which gives round-robin order.
                streamsToSend.removeElementAt(i);

                StreamFrame sf = stream.nextFrame(maxPacketSize - packetSize);
                if (sf != null)
                {
                    frames.add(sf);
                    packetSize += sf.getSize();
                }else if(stream.isReset())
                {
                    //  Append the stream's control frames to the output.
                    Vector streamFrames = stream.getControlFrames();
                    for (int j = 0; j < streamFrames.size(); j++)
                    {
                        Frame f = (Frame)streamFrames.get(j);
                        frames.add(f);
                        packetSize += f.getSize();
                    }
                    onStreamReset(stream.getId());
                    this.streamManager.removeStream(stream.getId());
                }

                //  If there are still some frames, add it to the end of the stream queue.
                if ((stream.hasDataToSend() && !stream.isReset()) || (stream.isReset() && sf != null))
                {
                    streamsToSend.add(stream);
                }else{
                    pendingStreamMap.remove(Long.valueOf(stream.getId()));
                }
            }
        }

        if (frames.size() == 0)
            return null;

        // buildShort may add a pending application ACK to these frames.
        return buildShort(frames);
    }

    private void sendPingProbe(int space)
    {
        Vector frames = new Vector();
        frames.add(new PingFrame());
        Packet packet = null;

        switch (space)
        {
            case 0:
            {
                // The padding sizes are fixed: 1199 for an Initial probe and 3 for Handshake and
                // short probes.
                frames.add(new PaddingFrame(1199));
                packet = buildInitial(frames);
                break;
            }
            case 1:
            {
                frames.add(new PaddingFrame(3));
                packet = buildHandshake(frames);
                break;
            }
            case 2:
            {
                frames.add(new PaddingFrame(3));
                packet = buildShort(frames);
                break;
            }
        }
        // Goes straight out on the calling thread, bypassing the send queues.
        sendPacket(packet);
    }

    private void queueBlockedFrames()
    {
        //  Send DATA_BLOCKED frame if needed.
        if(flowController.isBlocked())
        {
            // Checked on every sender pass, so while the connection stays blocked a new
            // DATA_BLOCKED frame is queued each pass.
            queueControlFrame(new DataBlockedFrame(flowController.getSendLimit()));
        }

        // Send STREAM_DATA_BLOCKED if needed
        for(int i = 0; i < streamsToSend.size(); i ++)
        {
            QuicStream stream = (QuicStream)streamsToSend.get(i);
            if(stream.getFlowControl().isBlocked()){
                queueControlFrame(new StreamDataBlockedFrame(
                        stream.getId(), stream.getFlowControl().getSendLimit()));
            }
        }
    }

    private void sendAckFrames()
    {
        // Before confirmation, Initial and Handshake ACKs each get their own packet in
        // pendingPackets; the Initial one is padded to 1200 bytes minus the ACK size.
        if (!handshakeConfirmed)
        {
            //  Bundle CRYPTO and ACK frames here.
            AckFrame ackFrame = ackScheduler.getAckFrame(0, true);
            if (ackFrame != null)
            {
                pendingPackets.add(buildInitialWith(ackFrame));
            }

            ackFrame = ackScheduler.getAckFrame(1, true);
            if (ackFrame != null)
            {
                pendingPackets.add(buildHandshakeWith(ackFrame));
            }
        }

        // Application ACKs wait in controlFrames and leave with the next short packet.
        AckFrame ackFrame = ackScheduler.getAckFrame(2, true);
        if (ackFrame != null)
        {
            queueControlFrame(ackFrame);
        }
    }

    private void checkLossTimer()
    {
        // A loss time of 0 or less means no timer is armed.
        long timer = lossDetector.lossTime;

        if (timer > 0 && System.currentTimeMillis() > timer)
        {
            lossDetector.onLossTimeout();
        }
    }

    public void sendCryptoData(byte[] data)
    {
        Packet packet = null;
        byte[] clientHello = null;
        Vector frames = null;

        // The packet built depends on the state: a ClientHello in INITIAL and INIT_RETRY, the
        // given bytes in a Handshake packet in HANDSHAKE, an empty short packet in CONNECTED. The
        // data argument is used only in the HANDSHAKE case.
        switch (state)
        {
            case QUIC_STATE_INITIAL:
            case QUIC_STATE_INIT_RETRY:
            {
                frames = new Vector();

                //  Store the Connection Id in transport parameters.
                transportParams.sourceConnectionId = connectionIds.getLocalConnectionId();
                logVerbose("Transport Parameter: " + transportParams.toString());
                //  Append Transport parameters
                clientHello = tls.createClientHello(transportParams);
                frames.add(new CryptoFrame(0, clientHello));

                //  Append an ACK frame
                AckFrame ack = ackScheduler.getAckFrame(0, true);
                if (ack != null)
                    frames.add(ack);

                //  Append a padding frame to make the packet size up to 1200 bytes
                frames.add(new PaddingFrame(1200 - clientHello.length - (ack == null? 0 : ack.getSize())));
                InitialPacket initialPacket = buildInitial(frames);

                // Initial keys come from the destination id of this packet and are derived before
                // the packet is queued, because sendPacket encodes it with them.
                tls.deriveInitialKeys(initialPacket.getDestinationConnectionId());
                pendingPackets.add(initialPacket);
                break;
            }
            case QUIC_STATE_HANDSHAKE:
            {
                //  Construct a handshake packet.
                frames = new Vector();
                frames.add(new CryptoFrame(0, data));

                //  Append an ACK frame
                AckFrame ack = ackScheduler.getAckFrame(1, true);
                if (ack != null)
                    frames.add(ack);
                //  Append a padding frame to make the packet size up to 1200 bytes
                frames.add(new PaddingFrame(1200 - data.length - (ack == null? 0 : ack.getSize())));

                packet = buildHandshake(frames);
                pendingPackets.add(packet);

                // On the config-less side, sending Handshake data discards the Initial space
                // together with its queued and in-flight packets.
                if (isClient())
                    discardKeys(0);
                break;
            }
            case QUIC_STATE_CONNECTED:
            {
                //  Send a short packet without frames.
                ShortPacket shortPacket = new ShortPacket();
                // This case sends the packet at once, not through pendingPackets.
                shortPacket.setDestinationConnectionId(connectionIds.getPeerConnectionId());
                shortPacket.setPacketNumber(lossDetector.nextAppPn ++);
                shortPacket.setDestinationConnectionId(connectionIds.getPeerConnectionId());
                sendPacket(shortPacket);

                break;
            }
        }
    }

    private void sendPacket(Packet packet)
    {
        try
        {
            // One shared buffer is reused for every packet; it is reset, filled by encode and sent
            // before the next call.
            packetBuffer.reset();
            packet.encode(packetBuffer, tls);
            // The packet is recorded before transmission, so a failure in the send step leaves it
            // tracked, while a failure in encode leaves it untracked.
            lossDetector.onPacketSent(packet);

            if (getLogLevel() >= LOG_LEVEL_VERBOSE)
                logVerbose("==>" + packet.toString());

            /* Connections with a config send through it */
            if (config != null)
            {
                // config.send gets its own copy of the bytes; the other path passes the shared
                // buffer with its length.
                config.send(packetBuffer.toByteArray(), getDestinationHost(), getDestinationPort());
            }
            else
            {
                sendData(packetBuffer.getBuffer(), 0, packetBuffer.getLength());
            }

            // The idle clock moves forward on the first ack-eliciting packet sent after a receive;
            // clearing the marker keeps later sends from moving it further until another packet
            // arrives.
            if (lastAckElicitingSent > 0 && packet.isAckEliciting())
            {
                lastActivityTime = System.currentTimeMillis();
                lastAckElicitingSent = 0;
            }
        }
        catch (Exception ex)
        {
            // Any exception becomes error 508 through onError; nothing is thrown to the caller.
            this.onError(508, "Failed to send packet.");
        }
    }

    private int findPacketIndex(Vector vector, int space)
    {
        if (vector == null || vector.size() == 0)
            return -1;

        int index = 0;
        while (index < vector.size())
        {
            Packet packet = (Packet)vector.get(index);
            // Space 0 matches Initial packets, 1 Handshake packets and 2 short packets; any other
            // value matches the first element.
            if (space == 0 ? packet instanceof InitialPacket
                    : space == 1 ? packet instanceof HandshakePacket
                    : space != 2 || packet instanceof ShortPacket)
                break;
            index ++;
        }

        if(index >= vector.size())
            return -1;

        return index;
    }

    private InitialPacket buildInitialWith(Frame frame)
    {
        Vector frames = new Vector();
        frames.add(frame);
        // Padding brings the packet to 1200 bytes minus the frame size, as for the ClientHello.
        frames.add(new PaddingFrame(1200 - frame.getSize()));
        return buildInitial(frames);
    }

    private InitialPacket buildInitial(Vector frames)
    {
        InitialPacket packet = new InitialPacket();
        packet.setVersion(version);
        packet.setSourceConnectionId(connectionIds.getLocalConnectionId());
        packet.setDestinationConnectionId(connectionIds.getPeerConnectionId());
        // Each build post-increments its space's packet number, so every packet gets a fresh
        // number even when frames are reused.
        packet.setPacketNumber(lossDetector.nextInitialPn ++);
        // After a Retry this is the server's token; otherwise the default token.
        packet.setToken(token);

        for (int i = 0; i < frames.size(); i++)
            packet.addFrame((Frame)frames.get(i));

        return packet;
    }

    private HandshakePacket buildHandshakeWith(Frame frame)
    {
        Vector frames = new Vector();
        frames.add(frame);
        return buildHandshake(frames);
    }

    private HandshakePacket buildHandshake(Vector frames)
    {
        HandshakePacket packet = new HandshakePacket();
        packet.setVersion(version);
        packet.setSourceConnectionId(connectionIds.getLocalConnectionId());
        packet.setDestinationConnectionId(connectionIds.getPeerConnectionId());
        // Handshake packets carry no token; the ids come from the same manager as for Initial
        // packets.
        packet.setPacketNumber(lossDetector.nextHandshakePn ++);
        packet.setSourceConnectionId(connectionIds.getLocalConnectionId());
        packet.setDestinationConnectionId(connectionIds.getPeerConnectionId());

        for (int i = 0; i < frames.size(); i++)
            packet.addFrame((Frame)frames.get(i));

        return packet;
    }

    private ShortPacket buildShortWith(Frame frame)
    {
        Vector frames = new Vector();
        frames.add(frame);
        return buildShort(frames);
    }

    private ShortPacket buildShort(Vector frames)
    {
        //  Piggyback a pending ACK frame.
        AckFrame ack = ackScheduler.getAckFrame(2, true);
        if (ack != null)
            frames.add(ack);

        ShortPacket packet = new ShortPacket();
        // Short packets carry only the destination id.
        packet.setDestinationConnectionId(connectionIds.getPeerConnectionId());
        packet.setPacketNumber(lossDetector.nextAppPn ++);
        packet.setDestinationConnectionId(connectionIds.getPeerConnectionId());

        for (int i = 0; i < frames.size(); i++)
            packet.addFrame((Frame)frames.get(i));

        return packet;
    }

    public boolean canSendAppData()
    {
        // The config-less side may send application data once the handshake is confirmed or the
        // peer has acknowledged Handshake data; the other side always may.
        if(this.isClient())
        {
            return handshakeConfirmed || ackedHandshake;
        }else {
            return true;
        }
    }

    public boolean isHandshakeConfirmed()
    {
        return handshakeConfirmed;
    }

    public boolean hasPendingStreams()
    {
        return false;
    }

    public boolean isActive()
    {
        return active;
    }

    public TlsContext getTls()
    {
        return tls;
    }

    public RttEstimator getRttEstimator()
    {
        return rttEstimator;
    }

    public FlowController getFlowController()
    {
        return flowController;
    }

    public CongestionController getCongestionController()
    {
        return congestionController;
    }

    CryptoBuffer handshakeCryptoBuffer()
    {
        return handshakeCryptoBuffer;
    }

    public TransportParams getPeerParams()
    {
        return peerTransportParams;
    }

    public long getSendWindow()
    {
        // Without the active flag the window is 0. Otherwise it is the smaller limit. Example:
        // congestion window 5000 and peer credit 2000 give 2000.
        if (!isActive())
            return 0;

        /*
            send window = min(congestion window, peer flow-control credit)
         */
        return Math.min(congestionController.getAvailableWindow(), flowController.getSendCredit());
    }

    public void onPacketAcked(SentPacket packet)
    {
        // Feeds a single acknowledged packet's size to the congestion controller.
        congestionController.onAcked(packet.size);
    }

    //  Acked is a list of sent packets
    public void onAckReceived(Vector acked)
    {
        // The congestion controller sees every acknowledged packet; only short packets are opened
        // further. Their stream frames release the stream's buffered data, and their ACK frames
        // let the scheduler stop repeating ranges the peer has seen.
        congestionController.onPacketsAcked(acked);

        for (int i = 0; i < acked.size(); i ++)
        {
            Packet ackedPacket = ((SentPacket)acked.get(i)).getPacket();
            if (ackedPacket instanceof ShortPacket)
            {
                Vector frames = ackedPacket.getFrames();
                //  Wipe out all the StreamData within the packet.
                for (int j = 0; j < frames.size(); j ++)
                {
                    Frame frame = (Frame)frames.get(j);
                    if (frame instanceof StreamFrame)
                    {
                        StreamFrame streamFrame = (StreamFrame)frame;
                        QuicStream stream = streamManager.getStream(streamFrame.streamId);
                        if (stream != null)
                        {
                            stream.onFrameAcked(streamFrame);
                        }else{
                            logVerbose("Discard Ack Frames: " + streamFrame.toString());
                            continue;
                        }
                    }
                    else if (frame instanceof AckFrame)
                    {
                        ackScheduler.onAckAcked(ackedPacket.getSpace(), (AckFrame)frame);
                    }
                }
            }
        }
    }

    public void onPacketsLost(Vector lost)
    {
        //  Update the congestion controller
        congestionController.onPacketsLost(lost);

        for (int i = 0; i < lost.size(); i ++)
        {
            Packet packet = ((SentPacket)lost.get(i)).getPacket();
            long originalPn = packet.getPacketNumber();
            // Lost Initial and Handshake packets are queued again whole, with a new packet number
            // from their own space. Example: Initial packet 3 lost with nextInitialPn 5 is resent
            // as number 5.
            if (packet instanceof InitialPacket)
            {
                packet.setPacketNumber(lossDetector.nextInitialPn ++);
                pendingPackets.add(packet);
                logVerbose("Retransmit packet: OldPkNum(" + originalPn + "), NewPkNum(" + packet.getPacketNumber() + ")");
            }else if (packet instanceof HandshakePacket)
            {
                packet.setPacketNumber(lossDetector.nextHandshakePn ++);
                pendingPackets.add(packet);
                logVerbose("Retransmit packet: OldPkNum(" + originalPn + "), NewPkNum(" + packet.getPacketNumber() + ")");
            }else if (packet instanceof ShortPacket)
            {   //  Push all the frames back.
                // A lost short packet is taken apart: stream frames go back to their streams,
                // which are queued again, and every other frame, ACKs included, returns to
                // controlFrames for the next short packet.
                Vector frames = packet.getFrames();
                for(int j = 0; j < frames.size(); j ++)
                {
                    Frame frame = (Frame)frames.get(j);
                    if (frame instanceof StreamFrame){
                        StreamFrame streamFrame = (StreamFrame)frame;
                        QuicStream stream = streamManager.getStream(streamFrame.streamId);
                        // Frames of streams that no longer exist are dropped.
                        if (stream == null)
                            continue;
                        stream.onFrameLost(streamFrame);
                        enqueueStream(stream);
                    }else
                    {
                        controlFrames.add(frame);
                    }
                }
            }else{
                reportError(-1, "Unhandled loss packet for: " + packet.getTypeName());
            }
        }
    }

    public void scheduleAction(int space, boolean shouldSendAck)
    {
        synchronized (lock)
        {
            // A forced application send with shouldSendAck false is reported and ignored.
            if(!shouldSendAck && space == 2)
            {
                reportError(-1, "Error: Required to sending APP ack eliciting packet when it's not PTO timeout");
                return;
            }
            switch (space)
            {
                case 0:
                    nextSendAction = QUIC_TRY_SEND_INITIAL;
                    break;
                case 1:
                    nextSendAction = QUIC_TRY_SEND_HANDSHAKE;
                    break;
                case 2:
                    nextSendAction = QUIC_TRY_SEND_APPLICATION;
                    break;
            }
        }
    }

    public void onHandshakeTick()
    {
    }

    public void discardKeys(int space)
    {
        //  Remove loss packets from the Congestion Controller Subsystem.
        Vector discarded = lossDetector.discardSpace(space);
        congestionController.onPacketsDiscarded(discarded);

        //  Remove packets in the given space from to-be-sent packets.
        for (int i = pendingPackets.size() - 1; i >= 0; i--)
        {
            if (((Packet)pendingPackets.get(i)).getSpace() == space)
                pendingPackets.removeElementAt(i);
        }

        // The flags make processPacket drop any later packet of the discarded space.
        if(space == 0)
        {
            initialKeyDiscarded = true;
            logVerbose("Discard Initial Key");
        }else if(space == 1)
        {
            handshakeKeyDiscarded = true;
            logVerbose("Discard Handshake Key");
        }
    }

    public void sendWindowUpdate(boolean streamLevel, long streamId)
    {
        // The frame carries the controller's current receive limit and waits in controlFrames for
        // the next short packet.
        if (!streamLevel)
            queueControlFrame(new MaxDataFrame(flowController.getReceiveLimit()));
        else{
            QuicStream stream = streamManager.getStream(streamId);
            // The stream is looked up without a null check; the only caller in this class checks
            // it first.
            queueControlFrame(new MaxStreamDataFrame(streamId, stream.getFlowControl().getReceiveLimit()));
        }
    }

    public void onTransportParamsReceived()
    {
        //  Parse peer transport parameter
        peerTransportParams = tls.getPeerTransportParams();
        if (peerTransportParams == null)
            return;
        logVerbose("Transport Parameter (Peer): " + peerTransportParams.toString());

        //  Update Connectionflow Window
        flowController.updateSendLimit(peerTransportParams.initialMaxData);

        //  Set the idle timeout to be the minimum of two transport params.
        if (peerTransportParams.idleTimeout == 0 && transportParams.idleTimeout == 0)
            idleTimeoutMs = 0;
        else if (peerTransportParams.idleTimeout == 0 || transportParams.idleTimeout == 0)
            idleTimeoutMs = Math.max(peerTransportParams.idleTimeout, transportParams.idleTimeout);
        else
            idleTimeoutMs = peerTransportParams.idleTimeout < transportParams.idleTimeout? peerTransportParams.idleTimeout : transportParams.idleTimeout;

        //  Apply the stream limits of both sides
        streamManager.setLocalBidiStreamLimit(transportParams.initialMaxStreamsBidi);
        streamManager.setLocalUniStreamLimit(transportParams.initialMaxStreamsUni);
        streamManager.setBidiStreamLimit(peerTransportParams.initialMaxStreamsBidi);
        streamManager.setUniStreamLimit(peerTransportParams.initialMaxStreamsUni);
    }

    public void onHandshakeFinished()
    {
        // Application keys replay queued application packets; the side with a config confirms the
        // handshake at once.
        onKeyAvailable(2);
        if (!this.isClient())
            onHandshakeDone();
    }

    public void onHandshakeDone()
    {
        //  Make the handshake confirmed
        handshakeConfirmed = true;

        // The crypto buffers are no longer needed once confirmed, and the Handshake space is
        // discarded in both directions.
        initialCryptoBuffer.reset();
        handshakeCryptoBuffer.reset();

        discardKeys(1);
    }

    public void queueControlFrame(Frame frame)
    {
        // Frames are only queued here; the sender thread sends them in the next short packet.
        controlFrames.add(frame);
    }

    public void onKeyAvailable(int space)
    {
        switch(space)
        {
            case 0:
                //  Nothing is queued for the Initial space.
                break;
            case 1:
                logDebug("Handshake key is available");

                /*  Check if there are any pending handshake packets. */
                if (queuedHandshakePackets.size() > 0)
                {
                    logDebug("Pending Handshake packets count: " + queuedHandshakePackets.size() + ", try to decrypt them");

                    // Each saved remainder goes through onPacketReceived again. The size is read
                    // on every pass, so entries added during the replay are also visited; errors
                    // are reported per entry and the queue is emptied only after all of them.
                    for (int i = 0; i < queuedHandshakePackets.size(); i++)
                    {
                        try
                        {
                            onPacketReceived((byte [])queuedHandshakePackets.get(i), getRemoteHost(), getRemotePort());
                            flushEvents();
                        }catch (Exception ex)
                        {
                            reportError(CryptoException.getErrorCode(ex), "Failed to parse the queued handshake packet: " + CryptoException.describe(ex));
                        }
                    }
                    queuedHandshakePackets.clear();
                }
                break;
            case 2:
                logDebug("App key is available");

                /* Check if there are any pending app packets. */
                if (queuedAppPackets.size() > 0)
                {
                    logDebug("Pending App packets count: " + queuedAppPackets.size() + ", try to decrypt them");

                    for (int i = 0; i < queuedAppPackets.size(); i++)
                    {
                        try
                        {
                            onPacketReceived((byte [])queuedAppPackets.get(i), getRemoteHost(), getRemotePort());
                            flushEvents();
                        }catch (Exception ex)
                        {
                            reportError(CryptoException.getErrorCode(ex), "Failed to parse the queued App packet: " + CryptoException.describe(ex));
                        }
                    }
                    queuedAppPackets.clear();
                }
                break;
        }
    }

    private void enqueueStream(QuicStream stream)
    {
        // Adds the stream only if its id is not yet in pendingStreamMap, so a stream appears at
        // most once in streamsToSend.
        if (Utils.hashGet(pendingStreamMap, Long.valueOf(stream.getId())) == null)
        {
            Utils.hashPut(pendingStreamMap, Long.valueOf(stream.getId()), Long.valueOf(stream.getId()));
            streamsToSend.add(stream);
        }
    }

    private void resetState()
    {
        // The TLS context is reused across connects, while every other helper is built again
        // below.
        if (tls == null) tls = new TlsContext(this);
        else tls.reset();

        peerTransportParams = null;
        handshakeError = null;
        connectionIds = new ConnectionIdManager();
        streamManager = new StreamManager(this);
        lossDetector = new LossDetector(this);
        ackScheduler = new AckScheduler(this);
        rttEstimator = new RttEstimator();
        congestionController = new CongestionController(this);
        // The flow controller takes the initial stream and connection windows, not the stream and
        // connection limits that the getters return.
        flowController = new FlowController(this, initialStreamWindow, initialConnWindow);
        nextSendAction = QUIC_TRY_SEND_NONE;
        handshakeConfirmed = false;
        ackedHandshake = false;
        pendingStreamMap = new Hashtable();
        streamsToSend = new Vector();
        controlFrames = new Vector();
        pendingPackets = new Vector();
        initialKeyDiscarded = false;
        handshakeKeyDiscarded = false;
        // Until the peer's parameters arrive, the local idle timeout is in force.
        idleTimeoutMs = transportParams.idleTimeout;
        lastAckElicitingSent = -1;
        // The idle clock starts when the connect begins.
        lastActivityTime = System.currentTimeMillis();
        token = Constants.DEFAULT_TOKEN;

        // The crypto buffers and the queued-packet vectors are emptied in place, not replaced.
        initialCryptoBuffer.reset();
        handshakeCryptoBuffer.reset();

        queuedHandshakePackets.clear();
        queuedAppPackets.clear();
    }

    //  Callbacks
    public void onConnected(int err, String reason) {}

    /**
     * The callbacks are empty hooks; a subclass overrides them to observe events, so with none of
     * them overridden errors and logs go nowhere.
     */
    public void onDisconnected(int err, String reason) {}

    @Override
    public void onError(int errorCode, String errorPhrase) {}

    public void onLog(int level, String msg, String prefix) {}

    public void onStreamOpened(long streamId) {}

    public void onStreamFinished(long streamId) {}

    public void onStreamData(long streamId, byte[] data, int offset, int length) {}

    public void onStreamReset(long streamId) {}

    public void onLogMessage(String message) {}

    public void onPeerCertificate(byte[] data, String name, String algorithm,
                                  String signature, boolean[] acceptFlag)
    {

    }

    public void onPeerCertificateChain(String compression, byte[] data, String name,
                                       String algorithm, String signature, boolean[] acceptFlag)
    {
    }

    public void onSetting(String key, String value) {}

    public void onHandshakeInfo(String protocolVersion, String cipherSuite, String keyExchangeSize, int[] algorithmIds, String[] clientCompressionMethod,
                                String[] clientCipherSuite, String[] committedVersion)
    {
    }

    /* *************************************************************************
        Quic Connection variables
     **************************************************************************/
    private static final int LOG_LEVEL_VERBOSE = 2;
    /**
     * Higher values log more: DEBUG (3) is the most detailed level.
     */
    private static final int LOG_LEVEL_INFO = 1;
    private static final int LOG_LEVEL_DEBUG = 3;

    /**
     * A value of NONE also stops the sender loop; CLOSING marks the wait after a local
     * CONNECTION_CLOSE.
     */
    private static final int QUIC_STATE_NONE = 0;
    private static final int QUIC_STATE_INITIAL = 1;
    private static final int QUIC_STATE_INIT_RETRY = 2;
    private static final int QUIC_STATE_HANDSHAKE = 3;
    private static final int QUIC_STATE_CONNECTED = 4;
    private static final int QUIC_STATE_CLOSING = 5;
    private static final int QUIC_STATE_CLOSED = 7;

    /**
     * Values of nextSendAction: NONE sends in the default order, the others force a send in one
     * space.
     */
    private static final int QUIC_TRY_SEND_NONE = 0;
    private static final int QUIC_TRY_SEND_INITIAL = 1;
    private static final int QUIC_TRY_SEND_HANDSHAKE = 2;
    private static final int QUIC_TRY_SEND_APPLICATION = 3;

    private static final int QUIC_ACTION_CONNECT = 0;
    private static final int QUIC_ACTION_DISCONNECT = 1;
    private static final int QUIC_ACTION_STREAM_WRITE = 2;
    private static final int QUIC_ACTION_STREAM_RESET = 4;

    /**
     * Default connect deadline of 60 s, in milliseconds.
     */
    private static final long QUIC_CONNECT_TIMEOUT = 60 * 1000;

    /**
     * The same code as the unsupported-frame errors.
     */
    private static final int QUIC_ERROR_VERSION_MISMATCH = 1999;

    private boolean active = true;

    /**
     * Holds one encoded packet at a time, 1500 bytes.
     */
    private PacketBuffer packetBuffer = new PacketBuffer(new byte[1500]);

    /**
     * Milliseconds; resetState seeds it from the local parameter and onTransportParamsReceived
     * sets the effective value, where 0 or less disables idle handling.
     */
    private long idleTimeoutMs = -1;
    /**
     * Positive only between a received packet and the next ack-eliciting packet sent.
     */
    private long lastAckElicitingSent = -1;
    /**
     * Initial receive windows given to the FlowController at resetState: 512 KiB per stream, 15
     * MiB for the connection.
     */
    private long initialStreamWindow = 512 * 1024;
    private long initialConnWindow = 15 * 1024 * 1024;
    /**
     * Values returned by getStreamWindow and getConnWindow.
     */
    private long streamWindowLimit = 512 * 1024;
    private long connWindowLimit = 6 * 1024 * 1024;

    private boolean logCongestionControl = true;
    private boolean logFlowControl = true;
    private boolean logRtt = true;
    private boolean logLossDetection = true;
    private boolean logReceivedPackets = true;

    private boolean useBidirectionalStream = true;
    private int connectionTimeout = 0;
    /**
     * In seconds; a negative value waits a full 3 × PTO when closing.
     */
    private int maxCloseDelay = 3;
}
