package sas.com.dfESP.api.pubsub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPlibrary;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPmessages;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPschema;

/**
 * This is the base class for the publish/subscribe clients, both publishers and subscribers.
 * Clients are responsible for the socket level work between the client and server, and
 * report received content and failures back to the user through callbacks.
 */

public class dfESPclient {
	
    final                 String                             	_serverURL;                  // URL to connect to
    String                        		_ephemeralServerURL;         // URL to use when actually making connection to server
    final clientCallbacks                                  	_userCallbacks;              // user supplied UCF callback functions
    final boolean                                          	_publisher;                  // whether publisher or subscriber
    final Object                                           	_userContext;                // user supplied client context

    Socket                                                 	_clientSocket;               // this client's socket connection to the server
    DataOutputStream                                      	_socketDataOut;              // output stream for client socket (for byte swapping)
    DataInputStream                                       	_socketDataIn;               // input stream for client socket (for byte swapping)
    BufferedOutputStream                                  	_socketBufferedOut;          // buffered output stream for client socket
    BufferedInputStream                                   	_socketBufferedIn;           // buffered input stream for client socket
    boolean                                                	_needByteSwap;               // whether or not to byteswap fields in conversations
    private dfESPclientConnThread                         	_connThread;                 // for the conversation between the client and the server
    dfESPclientDequeueThread                              	_dequeueThread;              // for the conversation between the client and the user

    final Lock                                             	_queueLock = new ReentrantLock(); // protects access to the work queue
    private final Condition                                	_queueTrigger = _queueLock.newCondition();   // triggers the dequeue thread

    dfESPschema                                        		_schema;                     // server supplied schema provides field type and size
    dfESPpubsubReaderWriter                            		_readerWriter;               // low level reader and writer
    boolean                                            		_stopEnqueueing;

    private final Queue<dfESPeventblock>                   	_workQueue1;
    private final Queue<dfESPeventblock>                   	_workQueue2;
    Queue<dfESPeventblock>                                 	_enqueueWorkQueue;
    Queue<dfESPeventblock>                                 	_dequeueWorkQueue;
    private volatile Thread                                	_dequeueBlinker;
    private final AtomicBoolean                            	_queueNotEmpty = new AtomicBoolean(false);
    
    private static final int                               	_pubsubMagicNumber	= 0x89ABCDEF;  // Use to verify same endian at both ends

    boolean                                                	_started;
    private int                                            	_pubsubStreamBufSize = 0;         // tcp buffer size (# bytes) for buffered streams between API and server
    private boolean                                        	_GDclient;        // Is guaranteed delivery enabled?
    Timer                                                  	_GDMonitorTimer;                 // Timer to fire once/second to do all GD client work
    private CountDownLatch                                 	_GDMonitorLatch;               // Used to know if GD timer task is currently running

    // fields for GD publisher clients
    int                                                    	_GDpub_port;               // Port for pub to listen on
    int                                                    	_GDpub_timeout;            // # of client seconds to wait for ack from all subscribers
    int                                                    	_GDpub_numSubsRequired;    // # of subscribers to wait for
    int                                                    	_GDpub_numSubsConnected;   // # of subscribers that have connected so far
    int                                                    	_GDpub_localPort;          // port number publisher is running on by OS
    InetAddress                                            	_GDpub_localHost;          // local address of publisher
    Hashtable<Long, dfESPGDpub_IDInfo>                     	_GDpub_IDMap;              // GD IDs awaiting acks from subscribers
    final Lock                                             	_GDpub_IDMapLock = new ReentrantLock();
    boolean                                                	_GDpub_subsReady;          // all subscribers ready for GD
    ServerSocket                                           	_GDpub_listenSocket;       // socket pub will listen on for GD subs
    Vector<Socket>                                         	_GDpub_connections;        // all socket connections from GD subscribers
    final Lock                                             	_GDpub_connLock = new ReentrantLock();

    // fields for GD subscriber clients
    Hashtable<Long, dfESPGDsub_pubInfo>                    	_GDsub_pubMap;             // Pubs to connect to and reconnect to
    final Lock                                             	_GDsub_pubMapLock = new ReentrantLock();
    int                                                       _GDsub_retryInt;           // # of client seconds between attempts to
                                                            // establish GD connection with pubs
    int                                                    	_GDsub_maxRetries;         // Max # of GD connection retries

    dfESPclient(String serverurl, clientCallbacks cb, boolean publisher, Object context)
    {
        _serverURL = serverurl;
        _ephemeralServerURL = null;
        _userCallbacks = cb;
        _publisher = publisher;
        _userContext = context;

        _clientSocket = null;
        _socketDataOut = null;
        _socketDataIn = null;
        _socketBufferedOut = null;
        _socketBufferedIn = null;
        _needByteSwap = false;
        _schema = null;
        _readerWriter = null;
        _stopEnqueueing = false;
        _workQueue1 = new LinkedList<dfESPeventblock>();
        _workQueue2 = new LinkedList<dfESPeventblock>();
        _enqueueWorkQueue = _workQueue1;
        _dequeueWorkQueue = _workQueue2;

        _GDclient = false;

        _GDpub_port = 0;
        _GDpub_timeout = 0;
        _GDpub_numSubsRequired = 0;
        _GDpub_numSubsConnected = 0;
        _GDpub_localHost = null;
        _GDpub_localPort = 0;
        _GDpub_IDMap = null;
        _GDpub_subsReady = false;

        _GDsub_pubMap = null;
        _GDsub_retryInt = 0;
        _GDsub_maxRetries = 0;

        _GDMonitorTimer = null;
        _GDMonitorLatch = null;

        _GDpub_connLock.lock();
        _GDpub_connections = new Vector<Socket> ();
        _GDpub_connLock.unlock();

        _started = false;
    }

    // Using the URL the user gave us, call out to the server and get it connected to the server
    boolean startClient()
    {
        String        temp;
        int           rc;
        int           len;
        String    schemaString;
        int       schemaSize;
        byte[]    schemaBytes;

        if (!_publisher)
        {
            _dequeueThread = new dfESPclientDequeueThread(this);
            new Thread(_dequeueThread).start();
        }
        
        if (_publisher)
            temp = "?type=pub";
        else
            temp = "?type=sub";

        // Send the URL to the server
        len = _ephemeralServerURL.length() + temp.length();
        try
        {
            _socketDataOut.writeInt(len);
            _socketDataOut.writeBytes(_ephemeralServerURL + temp);
            _socketDataOut.flush();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to write url",
                                    e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEFAILED, _userContext);
            return(false);
        }

        try
        {
            schemaSize = _socketDataIn.readInt();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to read schema size",
                                    e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
            return(false);
        }

        if (_needByteSwap)
        {
            schemaSize = Integer.reverseBytes(schemaSize);
        }

        // If schemaSize < 0 it is really an error code
        if (schemaSize < 0)
        {
            if (schemaSize == -1)
            {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0035, "startClient()", _ephemeralServerURL);
            }
            else if (schemaSize == -2)
            {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0036, "startClient()", _ephemeralServerURL);
            }
            else if (schemaSize == -3)
            {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0037, "startClient()", _ephemeralServerURL);
            }
            else if (schemaSize == -4)
            {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0038, "startClient()", _ephemeralServerURL);
            }
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_INVALIDURL, _userContext);
            return(false);
        }

        try
        {
            schemaBytes = readBytes(_socketDataIn, schemaSize);
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to read schema",
                                    e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
            return(false);
        }

        schemaString = new String(schemaBytes);

        try
        {
            _schema = new dfESPschema(schemaString);
            rc = 0;
        }
        catch (dfESPException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "caught dfESPException",
                                    e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_LIBRARYFAILED, _userContext);
            rc = 1;
        }

        try
        {
            _socketDataOut.writeByte(rc);
            _socketDataOut.flush();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to write return code",
                                    e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEFAILED, _userContext);
            return(false);
        }

        if (rc != 0)
        {
            return(false);
        }

        // Release unneeded open socket streams
        _socketDataOut = null;

        // Replace them with buffered streams
        try
        {
            if (_publisher)
            {
                if (_pubsubStreamBufSize > 0)
                    _socketBufferedOut = new BufferedOutputStream(_clientSocket.getOutputStream(), _pubsubStreamBufSize);
                else
                    _socketBufferedOut = new BufferedOutputStream(_clientSocket.getOutputStream());

                _socketDataOut = new DataOutputStream(_socketBufferedOut);
            } 
            else
            {
                _socketDataIn = null;

                if (_pubsubStreamBufSize > 0)
                    _socketBufferedIn = new BufferedInputStream(_clientSocket.getInputStream(), _pubsubStreamBufSize);
                else
                    _socketBufferedIn = new BufferedInputStream(_clientSocket.getInputStream());

                _socketDataIn = new DataInputStream(_socketBufferedIn);
            }
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to create socket streams",
                                    e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_MALLOCFAIL, _userContext);
            return(false);
        }

        // Create the reader/writer
        _readerWriter = new dfESPpubsubReaderWriter(this);

        // Fire up the reader/writer
        _connThread = new dfESPclientConnThread(this);
        new Thread(_connThread).start();

        if (_GDclient)
        {
            // create the publisher server if needed
            if (_publisher)
            {
                dfESPGDPubServerThread thread = new dfESPGDPubServerThread(this);
                new Thread(thread).start();
            }

            _GDMonitorTimer = new Timer();

            // now, set up the timer task which will be doing all the GD work
            _GDMonitorTimer.schedule(new dfESPGDMonitorTimer(this), 1000L, 1000L);
        }

        return(true);
    }

    // Read exactly size bytes, growing the buffer only as data actually arrives
    private static byte[] readBytes(DataInputStream in, int size) throws IOException
    {
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0)
        {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    void enqueueEventBlock(dfESPeventblock eb)
    {
        boolean wasEmpty = false;

        _queueLock.lock();

        try
        {
            if (_enqueueWorkQueue.peek() == null)
                wasEmpty = true;

            _enqueueWorkQueue.add(eb);

            if (wasEmpty)
            {
                _queueNotEmpty.set(true);
                _queueTrigger.signalAll();
            }
        }
        finally
        {
            _queueLock.unlock();
        }
    }
    
    void dequeueEventBlocks()
    {
        dfESPeventblock pebvec;
        boolean currentProcessingStopped = false;
        boolean lastReadinessCall;
        int numqueuedebs;

        Thread thisThread = Thread.currentThread();
        _dequeueBlinker = thisThread;

        while (_dequeueBlinker == thisThread)
        {
            Queue<dfESPeventblock> tempEbVec;

            _queueLock.lock();

            try
            {
                // Wait until we have work to do
                while (!_queueNotEmpty.get())
                {
                    try
                    {
                        _queueTrigger.await();
                    }
                    catch (InterruptedException e)
                    {
                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0041, "dequeueEventBlocks()", e.getMessage());
                    }
                }
                _queueNotEmpty.set(false);

                // Swap pointers to the enqueue and dequeue queues
                tempEbVec = _enqueueWorkQueue;
                _enqueueWorkQueue = _dequeueWorkQueue;
            }
            finally
            {
                // Let enqueueEventBlocks() go back to user's thread
                _queueLock.unlock();
            }
            _dequeueWorkQueue = tempEbVec;

            lastReadinessCall = false;

            // Process event blocks one-at-a-time, removing each once it is handled
            while ((numqueuedebs = _dequeueWorkQueue.size()) > 0)
            {
                if (numqueuedebs == 1)
                    lastReadinessCall = true;

                pebvec = _dequeueWorkQueue.peek();

                if (_publisher)
                {
                    // Write the event block to the server
                    if (_readerWriter.writer(pebvec, lastReadinessCall))
                    {
                        // We aren't blocked so free the "current" eventblock
                        _dequeueWorkQueue.remove();
                    }
                    else
                    {
                        // The write failed, so stop processing altogether
                        _dequeueWorkQueue.remove();
                        currentProcessingStopped = true;
                        break;
                    }
                }
                else
                {
                    // We have to do the callback to the user's subscriber
                    _userCallbacks.dfESPsubscriberCB_func(pebvec, _schema, _userContext);

                    // We aren't blocked so free the "current" eventblock
                    _dequeueWorkQueue.remove();
                }
            }

            if (currentProcessingStopped)
                break;
        }

        _stopEnqueueing = true;

        // Clear out the workqueues:
        while (_enqueueWorkQueue.poll() != null) ;
        while (_dequeueWorkQueue.poll() != null) ;
    }

    // From the publish side only, queue an EOS marker for the server and wait for its end-of-stream response
    boolean doPubEndOfStream()
    {
        int  rc;

        if (!_clientSocket.isConnected())
        {
            // If the socket is no longer connected report an error if there are event blocks not pushed to the server
            if ((_enqueueWorkQueue.size() > 0) ||
                (_dequeueWorkQueue.size() > 0))
            {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0022, "doPubEndOfStream()");
                _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_CLIENTNOTCONNECTED, _userContext);
                return(false);
            }
        }

        enqueueEventBlock(null);  // EOS marker

        try
        {
            rc = _socketDataIn.readInt();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doPubEndOfStream()", "trying to read end-of-stream response",e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
            return(false);
        }

        if (rc != -1)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doPubEndOfStream()", "trying to read end-of-stream response",
                                    "Invalid end-of-stream response");
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
            return(false);
        }

        return(true);
    }

    void stopDequeueThread()
    {
        _dequeueBlinker = null;
        _queueLock.lock();
        _queueNotEmpty.set(true);
        _queueTrigger.signalAll();
        _queueLock.unlock();
    }

    // Do a guaranteed delivery callback and clean up that part of the GD publisher
    // data structures
    void doGDCallback(long id, clientGDStatus stat)
    {
        _userCallbacks.dfESPGDpublisherCB_func(stat, id, _userContext);

        // Remove bookkeeping info
        _GDpub_IDMap.remove(id);
    }

    // Stop the monitor timer.  Does not return until currently running gd timer task
    // is done or not running
    void stopGDMonitorTimer()
    {
        if (_GDMonitorTimer != null)
        {
            _GDMonitorTimer.cancel(); // Stops future runs.  If we are currently running 
            // an gd timer task though, that is left to finish
            if (_GDMonitorLatch != null)
            {
                try
                {
                    _GDMonitorLatch.await();
                }
                catch (InterruptedException e)
                { }
            }
        }
    }

    // Exchange magic numbers; returns true only when the peer uses the opposite byte order. A
    // failed exchange is reported, closes the connection and throws, so no caller keeps it.
    boolean doClientHandshake(DataInputStream din, DataOutputStream dout) throws IOException
    {
        int  magicNumber;

        // Write the magic number
        try
        {
            dout.writeInt(_pubsubMagicNumber);
            dout.flush();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doClientHandshake()", "trying to write magic number",
                                    e.getMessage());
            if (_userCallbacks != null)
                _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEFAILED, _userContext);
            din.close();
            throw e;
        }

        // Read the magic number
        try
        {
            magicNumber = din.readInt();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doClientHandshake()", "trying to read magic number",
                                    e.getMessage());
            if (_userCallbacks != null)
                _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
            din.close();
            throw e;
        }

        if (magicNumber != _pubsubMagicNumber)
        {
            if (Integer.reverseBytes(magicNumber) != _pubsubMagicNumber)
            {
                String logMsg = dfESPlibrary.logMessage(dfESPmessages.PubSub_0030, "doClientHandshake()");
                if (_userCallbacks != null)
                {
                    _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_BADENDIAN, _userContext);
                }
                din.close();
                throw new IOException(logMsg);
            }
            else
            {
                return(true);
            }
        }
        else
        {
            return(false);
        }
    }

    // Timer to do all the GD work
    // 1.  Connect to pubs for sub clients
    // 2.  Reconnect to pubs for sub clients
    // 3.  Timeout all old GD ID's for publisher clients
    void GDMonitorTimer()
    {
        long                             id;
        Enumeration<Long>                e;
        dfESPGDsub_pubInfo               info;
        dfESPGDpub_IDInfo                info2;
        int                              port;

        _GDMonitorLatch = new CountDownLatch(1);

        // do GD connects (and reconnects) if we are in sub mode...
        _GDsub_pubMapLock.lock();
        if (_GDsub_pubMap != null)
        {
            e = _GDsub_pubMap.keys();
            while (e.hasMoreElements())
            {
                id = e.nextElement();
                info = _GDsub_pubMap.get(id);
                if (info._pubSocket == null)
                {
                    if ((info._retries != 0) &&
                        ((info._secsElapsed < _GDsub_retryInt) || (info._retries >= _GDsub_maxRetries)))
                    {
                        if (info._retries >= _GDsub_maxRetries)
                        {
                            // The max connection retries is exceeded, notify user via callback
                            dfESPlibrary.logMessage(dfESPmessages.PubSub_0054, "GDMonitorTimer()", _GDsub_maxRetries);
                            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_GDRETRIESEXHAUSTED, _userContext);
                        }
                        else
                            info._secsElapsed++;
                    }
                    else
                    {
                        port = Integer.parseInt(info._port);

                        try
                        {
                            info._pubSocket = new Socket(info._host, port);
                            info._pubSocket.setTcpNoDelay(true);
                            info._pubSocket.setSoLinger(true, 0);
                            info._socketOut = new DataOutputStream(info._pubSocket.getOutputStream());
                            info._socketIn = new DataInputStream(info._pubSocket.getInputStream());

                            info._needByteSwap = doClientHandshake(info._socketIn, info._socketOut);
                        }
                        catch (IOException e2)
                        {
                            dfESPlibrary.logMessage(dfESPmessages.PubSub_0050, "GDMonitorTimer()", info._host, info._port);
                            info._pubSocket = null;
                            info._secsElapsed = 0;
                            info._retries++;
                        }
                    }
                }
            }
        }
        _GDsub_pubMapLock.unlock();

        // do GD ID timeouts if we are in pub mode...
        _GDpub_IDMapLock.lock();
        if (_GDpub_IDMap != null)
        {
            e = _GDpub_IDMap.keys();
            while (e.hasMoreElements())
            {
                id = e.nextElement();
                info2 = _GDpub_IDMap.get(id);
                info2._secsElapsed++;
                if (info2._secsElapsed >= _GDpub_timeout)
                {
                    doGDCallback(id, clientGDStatus.esp_GD_NACK);
                }
            }
        }
        _GDpub_IDMapLock.unlock();

        _GDMonitorLatch.countDown();
        _GDMonitorLatch = null;
    }

    // needed only for GD publishers - accepts connections from GD subscribers
    // (one socket connection per client-publisher pair)
    void GDPubServer()
    {
        Socket                       connsock;

        try
        {
            _GDpub_listenSocket = new ServerSocket(_GDpub_port);

            _GDpub_listenSocket.setReuseAddress(true);

            while (true)
            {
                connsock = _GDpub_listenSocket.accept();

                if (_GDpub_numSubsConnected < _GDpub_numSubsRequired)
                {
                    connsock.setTcpNoDelay(true);
                    connsock.setSoLinger(true, 0);
                    _GDpub_localHost = connsock.getLocalAddress();
                    _GDpub_localPort = connsock.getLocalPort();

                    _GDpub_connLock.lock();
                    _GDpub_connections.add(connsock);
                    _GDpub_connLock.unlock();

                    // spin a thread to handle this client-publisher GD connection
                    dfESPGDPubConnectionThread connthread = new dfESPGDPubConnectionThread(this, connsock);
                    new Thread(connthread).start();
                }
                else
                    // more GD subs than were expected - this is bad (at least for GD pubs)
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0049, "GDPubServer", _GDpub_numSubsRequired, _GDpub_numSubsConnected);
            }
        }
        catch (IOException e)
        {
            if (!"Socket closed".equals(e.getMessage()))
            {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDPubServer()", "caught IOException",
                                        e.getMessage());
            }
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
        }
    }

    void GDPubConnection(Socket connsock)
    {
        int                          swap;
        long                         id;
        DataOutputStream             socketOut;
        DataInputStream              socketIn;
        int                          magicNumber;

        try
        {
            socketOut = new DataOutputStream(connsock.getOutputStream());
            socketIn = new DataInputStream(connsock.getInputStream());

            // need to read magic number here, so can set swap
            magicNumber = socketIn.readInt();
            if (magicNumber != _pubsubMagicNumber)
            {
                if (Integer.reverseBytes(magicNumber) != _pubsubMagicNumber)
                {
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0030, "GDPubConnection()");
                    _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_BADENDIAN, _userContext);
                    _GDpub_connLock.lock();
                    _GDpub_connections.remove(connsock);
                    _GDpub_connLock.unlock();
                    connsock.close();
                    return;
                }
                else
                    swap = 1;
            }
            else
                swap = 0;

            // now write magic number
            socketOut.writeInt(_pubsubMagicNumber);
            socketOut.flush();
        }
        catch (IOException e)
        {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDPubConnection()", "caught IOException",
                                    e.getMessage());

            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEFAILED, _userContext);

            // Delete this socket connection
            _GDpub_connLock.lock();
            _GDpub_connections.remove(connsock);
            _GDpub_connLock.unlock();

            return;
        }

        dfESPlibrary.logMessage(dfESPmessages.PubSub_0047, "GDPubConnection()", _GDpub_localPort);

        // Connection threads run at once, so the count changes under the connection lock.
        _GDpub_connLock.lock();
        _GDpub_numSubsConnected++;
        if (_GDpub_numSubsConnected >= _GDpub_numSubsRequired)
        {
            // fire the GD user callback for initializing since enough subs have connected
            _userCallbacks.dfESPGDpublisherCB_func(clientGDStatus.esp_GD_READY, 0, _userContext);
            _GDpub_subsReady = true;
        }
        _GDpub_connLock.unlock();

        while (true)
        {
            try
            {
                id = socketIn.readLong();
                if (swap != 0)
                    id = Long.reverseBytes(id);
            }
            catch (IOException e)
            {
                if (!"Socket closed".equals(e.getMessage()))
                {
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDPubConnection()", "caught IOException",
                                            e.getMessage());
                }
                _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);

                // Delete this socket connection
                _GDpub_connLock.lock();
                _GDpub_connections.remove(connsock);
                _GDpub_numSubsConnected--;
                _GDpub_connLock.unlock();

                return;
            }

            _GDpub_IDMapLock.lock();
            dfESPGDpub_IDInfo info = _GDpub_IDMap.get(id);
            if (info != null)
            {
                info._numAcksReceived++;
                if (info._numAcksReceived >= _GDpub_numSubsRequired)
                    doGDCallback(id, clientGDStatus.esp_GD_ACK);
            }
            else
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0046, "GDPubConnection()", id);
            _GDpub_IDMapLock.unlock();
        }
    }

    void setBufSize(int megabytes)
    {
        _pubsubStreamBufSize = megabytes * 1024 * 1024;
    }

    public boolean isGD()
    {
        return(_GDclient);
    }

    void enableGD()
    {
        _GDclient = true;
    }
}
