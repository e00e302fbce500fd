package sas.com.dfESP.api.pubsub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPlibrary;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPmessages;
import sas.com.dfESP.api.server.eventblock;

public class dfESPclientHandler implements clientHandler {
	/** Protocol prefix of every ESP URL */
	private static final String s_dfESPprotocol = "dfESP://";
	/** List of clients running on this handler */
	private final Vector<dfESPclient> _clientList;
	/** Initialized flag */
	private boolean _initialized;
	/** Reference implementation library */
	private final dfESPlibrary library;
	
	public dfESPclientHandler() {
		_clientList = new Vector<dfESPclient>();
		_initialized = false;
		library = dfESPlibrary.getInstance();
	}
	
	public boolean init(Level level) {
		// Calling init again after success returns true without reinitializing, so a different
		// level is ignored until shutdown().
		if (!_initialized) {
			if (!library.clientInitialize(level)) {
				String msg = "init(): ESP library initialization failed, level = " + level.toString();
				System.err.println(msg);
				return false;
			}
			_initialized = true;
		}
		
		return true;
	}
	
	public void shutdown() {
		if (_initialized) {
			// Iterate over a copy, since stop() removes the client from the list.
			Iterator<dfESPclient> iter = new ArrayList<dfESPclient>(_clientList).iterator();
			while (iter.hasNext()) {
				dfESPclient client = iter.next();
				// Clients are stopped without waiting for their queues to drain.
				stop(client, false);
			}
			// The library shuts down only after every client is stopped. Clearing the flag lets
			// init() run again.
			library.clientShutdown();
			_initialized = false;
		}
	}
	
	public dfESPclient subscriberStart(String serverURL, clientCallbacks userCallbacks, Object userContext) {
		return start(serverURL, userCallbacks, false, userContext);
	}
	
	public dfESPclient publisherStart(String serverURL, clientCallbacks userCallbacks, Object userContext) {
		return start(serverURL, userCallbacks, true, userContext);
	}
	
	private dfESPclient start(String serverURL, clientCallbacks userCallbacks, boolean publisher, Object userContext) {
		// The null check comes before the init check so the user's callback still hears about a
		// null URL. Before init the library logger is not used, so the message goes to stderr.
		if (serverURL == null) {
			if (_initialized) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "start", "serverURL");
			} else {
				System.err.println("start(): Parameter serverURL is null");
			}
			if (userCallbacks != null) {
				userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_INVALIDPARAMETER, userContext);
			}
			return null;
		}
		if (!_initialized) {
			System.err.println("start(): ESP client library is not initialized");
			if (userCallbacks != null) {
				userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_NOTINITIALIZED, userContext);
			}
			return null;
		}
		// With no callbacks there is no one to notify, so only a log message is written.
		if (userCallbacks == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "start", "userCallbacks");
			return null;
		}
		
		// The URL should not have a server generated extension. An extension of "?snapshot=..."
		// is allowed for a subscriber
		int extIndex = serverURL.indexOf("?");
		if (extIndex != -1) {
			if (publisher) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "start()", serverURL, "extension");
				userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_INVALIDURL, userContext);
				return null;
			}
			
			extIndex++;
			// The match ignores case: "?snapshot=true" and "?SNAPSHOT=false" both pass, and the
			// text after "snapshot=" is not checked here. Protocol, host and port are checked
			// later, in connect().
			if (!serverURL.regionMatches(true, extIndex, "snapshot=", 0, "snapshot=".length())) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "start()", serverURL, "extension");
				userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_INVALIDURL, userContext);
				return null;
			}
		}
		
		// Create an ESP client
		dfESPclient client = new dfESPclient(serverURL, userCallbacks, publisher, userContext);
		
		// Put the ESP client on the ESP handler's client list
		_clientList.add(client);
		// Set the started flag to true
		client._started = true;
		
		return client;
	}
	
	//
	// Connect to the ESP client specified by the URL
	//
	private boolean connectToURL(String url, dfESPclient client)
	throws UnknownHostException {
		// Set the initial offset to after the "dfESP://"
		int offset = s_dfESPprotocol.length();
		// Look for the colon
		int colonIndex = url.indexOf(":", offset);
		if (colonIndex == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connectToURL()", url, "hostname");
			if (client._userCallbacks != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			}
			return false;
		}
		// Get the hostname.
		String hostname = url.substring(offset, colonIndex);
		// Set the offset to after the colon
		offset = colonIndex + 1;
		// Look for the slash or a question mark after the port
		int slashIndex = url.indexOf("/", offset);
		int questIndex = url.indexOf("?", offset);
		if ((slashIndex == -1) && (questIndex == -1)) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connectToURL()", url, "port");
			if (client._userCallbacks != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			}
			return false;
		}
		if (slashIndex == -1) {
			slashIndex = questIndex;
		} else if ((slashIndex != -1) && (questIndex != -1)) {
			slashIndex = slashIndex > questIndex ? questIndex : slashIndex;
		}
		// Get the port.
		// A port that is not a number is rejected below as bad.
		int port = 0;
		try {
			port = Integer.parseInt(url.substring(offset, slashIndex));
		} catch (NumberFormatException nfe) { }
		if (port < 1024) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0001, "connectToURL()", port);
			if (client._userCallbacks != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			}
			return false;
		}
		// Open a socket connection to the project.
		try {
			client._clientSocket = new Socket(hostname, port);
			client._socketDataOut = new DataOutputStream(client._clientSocket.getOutputStream());
			client._socketDataIn = new DataInputStream(client._clientSocket.getInputStream());
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "connectToURL()",
				"trying to connect to address " + hostname + ":" + port, ioe.getMessage());
			if (client._userCallbacks != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_CONNECTFAILED, client._userContext);
			}
			return false;
		}
		
		// Do the client handshake, to determine endianness.
		try {
			client._needByteSwap = client.doClientHandshake(client._socketDataIn, client._socketDataOut);
		} catch (IOException ioe) {
			// The handshake has already reported the failure and closed the socket.
			return false;
		}
		// Write the client library version to the server.
		try {
			// The version is sent right after the handshake and before any command.
			client._socketDataOut.writeInt(libraryVersion);
			client._socketDataOut.flush();
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "connectToURL()",
					"trying to write ESP version", ioe.getMessage());
			if (client._userCallbacks != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_WRITEFAILED, client._userContext);
			}
			return false;
		}
		
		return true;
	}
	
	//
	// Block until the specified ESP client's enqueue and dequeue threads empty their work queues.
	//
	private void pubsubBlockForQueues(dfESPclient client) {
		// If the client is a publisher, we will wait until its GD ID map is empty.
		boolean emptyFlag = true;
		// A publisher returns once this block is done and never polls the work queues. A non-GD
		// publisher has no ID map, so it returns right after doPubEndOfStream().
		if (client._publisher) {
			if (!client.doPubEndOfStream()) {
				return;
			}
			client._GDpub_IDMapLock.lock();
			if (client._GDpub_IDMap != null) {
				while (!client._GDpub_IDMap.isEmpty()) {
					// Unlock the mutex for one-tenth of a second, to give other threads a chance
					// to empty the map.
					client._GDpub_IDMapLock.unlock();
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) { }
					client._GDpub_IDMapLock.lock();
				}
			}
			client._GDpub_IDMapLock.unlock();
			return;
		}
		
		// If emptyFlag indicates that at least one of the work queues is not empty, release the
		// work queue lock and then sleep one-tenth of a second, to give the threads time to empty the queues.
		while (emptyFlag) {
			client._queueLock.lock();
			// Queue sizes are read under _queueLock. A subscriber polls every 100 ms, with no
			// upper bound on the total wait.
			emptyFlag = false;
			// Check the queues
			if ((client._enqueueWorkQueue.size() > 0) || (client._dequeueWorkQueue.size() > 0)) {
				// The queues are not empty. Set the loop flag so we will execute this loop again.
				emptyFlag = true;
				// Unlock the work queue lock to allow the threads time to empty the queues.
				client._queueLock.unlock();
				// Now try sleeping.
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					dfESPlibrary.logMessage(dfESPmessages.PubSub_0041, "pubsubBlockForQueues()", ie.getMessage());
				}
			} else {
				client._queueLock.unlock();
			}
		}
	}
	
	// Disconnect from the ESP client.
	public boolean disconnect(dfESPclient client, boolean waitForQueues) {
		if (!_initialized) {
			System.err.println("disconnect(): ESP client library is not initialized");
			if (client != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_NOTINITIALIZED, client._userContext);
			}
			return false;
		}
		if (client == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "disconnect()", "client");
			return false;
		}
		if (!client._started) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "disconnect()");
			return false;
		}
		
		// Set the "stop enqueueing" flag true. This will cause publisherInject() to ignore further event blocks.
		client._stopEnqueueing = true;
		
		// If requested, block until the enqueue and dequeue threads empty their work queues.
		if (waitForQueues) {
			pubsubBlockForQueues(client);
		}
		
		// Close the client socket if it's connected.
		if (client._clientSocket != null && client._clientSocket.isConnected()) {
			try {
				client._clientSocket.close();
			} catch (IOException ioe) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()",
					"trying to close client socket", ioe.getMessage());
			}
		}
		
		// Stop the dequeue thread.
		client.stopDequeueThread();
		
		// Now stop the guaranteed delivery machinery, if it's active.
		if (client.isGD()) {
			// Stop the client's GD timer.
			client.stopGDMonitorTimer();
			
			// Close the GD publisher listen socket, if there is one.
			if (client._GDpub_listenSocket != null) {
				if (!client._GDpub_listenSocket.isClosed()) {
					try {
						client._GDpub_listenSocket.close();
					} catch (IOException ioe) {
						dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()",
							"trying to close GD server socket", ioe.getMessage());
					}
					client._GDpub_listenSocket = null;
				}
			}
			
			// Close any GD publisher connections to subscribers.
			client._GDpub_connLock.lock();
			if (!client._GDpub_connections.isEmpty()) {
				Iterator<Socket> connIter = client._GDpub_connections.iterator();
				while (connIter.hasNext()) {
					try {
						connIter.next().close();
					} catch (IOException ioe) {
						dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()",
							"trying to close GD pub client socket", ioe.getMessage());
					}
				}
			}
			client._GDpub_connLock.unlock();
			client._GDpub_numSubsConnected = 0;
			
			// Empty the GD publisher ID map.
			client._GDpub_IDMapLock.lock();
			if (client._GDpub_IDMap != null) {
				client._GDpub_IDMap.clear();
			}
			client._GDpub_IDMapLock.unlock();
			
			// Close all of the GD subscriber's publisher sockets.
			client._GDsub_pubMapLock.lock();
			if (client._GDsub_pubMap != null) {
				Long key;
				dfESPGDsub_pubInfo pubInfo;
				Enumeration<Long> keys = client._GDsub_pubMap.keys();
				
				while (keys.hasMoreElements()) {
					key = keys.nextElement();
					pubInfo = client._GDsub_pubMap.get(key);
					if (pubInfo._pubSocket != null) {
						if (pubInfo._pubSocket.isConnected()) {
							try {
								pubInfo._pubSocket.close();
							} catch (IOException ioe) {
								dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()",
									"trying to close GD sub client socket", ioe.getMessage());
							}
							// Entries are kept but marked as having no socket, with elapsed
							// seconds and retries cleared; stop() later empties the map.
							pubInfo._pubSocket = null;
							pubInfo._secsElapsed = 0;
							pubInfo._retries = 0;
						}
					}
				}
			}
			client._GDsub_pubMapLock.unlock();
		}
		
		return true;
	}
	
	// Connect to the ESP client.
	public boolean connect(dfESPclient client)
	throws SocketException, UnknownHostException {
		if (!_initialized) {
			System.err.println("start(): ESP client library is not initialized");
			if (client != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_NOTINITIALIZED, client._userContext);
			}
			return false;
		}
		if (client == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "connect()", "client");
			return false;
		}
		if (!client._started) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "connect()");
			return false;
		}
		
		// Validate the URL:
		// - Check for the correct protocol.
		// - Check for a hostname.
		// - Check for a port.
		// - Check for a project.
		
		// Check for the correct protocol
		if (client._serverURL.indexOf(s_dfESPprotocol) != 0) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "protocol");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			return false;
		}
		
		// Check for a hostname.
		int colonIndex = client._serverURL.indexOf(":", s_dfESPprotocol.length());
		if (colonIndex == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "hostname");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			return false;
		}
		
		// Check for a port.
		int slashAfterPort = client._serverURL.indexOf("/", colonIndex + 1);
		if (slashAfterPort == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "port");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			return false;
		}
		
		// Check for a project by doing an ephemeral port query.
		int slashAfterProject = client._serverURL.indexOf("/", slashAfterPort + 1);
		if (slashAfterProject == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "project");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			return false;
		}
		// The port query should return a single string, containing the ephemeral port number the project
		// is running on.
		ArrayList<String> replyList = queryMeta(client._serverURL.substring(0, slashAfterProject).concat("?get=port"));
		if (replyList == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "project");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDURL, client._userContext);
			return false;
		}
		// Convert the user URL to the ephemeral URL.
		client._ephemeralServerURL = client._serverURL.substring(0, colonIndex + 1);
		client._ephemeralServerURL = client._ephemeralServerURL.concat(replyList.get(0));
		client._ephemeralServerURL = client._ephemeralServerURL.concat("/");
		client._ephemeralServerURL = client._ephemeralServerURL.concat(client._serverURL.substring(slashAfterPort + 1));
		
		// Connect to the ESP client.
		if (!connectToURL(client._ephemeralServerURL, client)) {
			return false;
		}
		// Set some socket options.
		client._clientSocket.setTcpNoDelay(true);
		client._clientSocket.setSendBufferSize(1048576);
		client._clientSocket.setReceiveBufferSize(1048576);
		
		// Start the ESP client's threads.
		if (!client.startClient()) {
			// If the threads fail to start, the socket is closed but the client stays started and
			// on the list.
			disconnect(client, false);
			return false;
		}
		
		return true;
	}
	
	// Stop the ESP client.
	public boolean stop(dfESPclient client, boolean waitForQueues) {
		if (!_initialized) {
			System.err.println("stop(): ESP client library is not initialized");
			if (client != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_NOTINITIALIZED, client._userContext);
			}
			return false;
		}
		if (client == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "stop()", "client");
			return false;
		}
		if (!client._started) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "stop()");
			return false;
		}
		
		// Disconnect from the client.
		boolean retcode = disconnect(client, waitForQueues);
		if (!retcode) {
			return retcode;
		}
		
		// If this is a GD subscriber, then empty the subscriber's publisher map
		client._GDsub_pubMapLock.lock();
		if (client._GDsub_pubMap != null) {
			client._GDsub_pubMap.clear();
		}
		client._GDsub_pubMapLock.unlock();
		
		// Remove the ESP client from the ESP handler's client list
		_clientList.remove(client);
		// Set the started flag to false
		client._started = false;
		
		return true;
	}
	
	// Inject an event block.
	public boolean publisherInject(dfESPclient client, dfESPeventblock eb) {
		if (!_initialized) {
			System.err.println("publisherInject(): ESP client library is not initialized");
			if (client != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_NOTINITIALIZED, client._userContext);
			}
			return false;
		}
		if (client == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "publisherInject()", "client");
			return false;
		}
		if (!client._started) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "publisherInject()");
			return false;
		}
		if (eb == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "publisherInject()", "event block");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDPARAMETER, client._userContext);
			return false;
		}
		if (!client._publisher) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0023, "publisherInject()");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_CLIENTNOTPUBLISHER, client._userContext);
			return false;
		}
		if (client._clientSocket == null || !client._clientSocket.isConnected()) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0022, "publisherInject()");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_CLIENTNOTCONNECTED, client._userContext);
			return false;
		}
		// If this flag is set, then the client is in the process of being disconnected,
		// so ignore the event block injection request.
		if (client._stopEnqueueing) {
			return true;
		}
		
		// If the publisher is a GD publisher, set the originator IP address and port in the event block,
		// to be used by the subscribers to identify the publisher.
        // If the subscribers have not all connected, issue a warning.
        if (client.isGD()) {
        	if (!client._GDpub_subsReady) {
        		dfESPlibrary.logMessage(dfESPmessages.PubSub_0049, "publisherInject()",
        				client._GDpub_numSubsRequired, client._GDpub_numSubsConnected);
        	}
        	// The local address is the origin system. GDsubscriberAck() rebuilds its lookup key from
        	// this value and the origin port.
        	eb.setOrigSystem(GDaddressToInt(client._GDpub_localHost));
        	eb.setOrigPort(client._GDpub_localPort);
        	
        	// Put an entry for the event block ID on the client's ID map.
        	long eb_id = eb.getMessageID();
        	client._GDpub_IDMapLock.lock();
        	if (client._GDpub_IDMap == null) {
        		client._GDpub_IDMapLock.unlock();
        		dfESPlibrary.logMessage(dfESPmessages.PubSub_0053, "publisherInject()");
        		client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
        				clientFailureCodes.pubsubCode_GDNOIDMAP, client._userContext);
        		return false;
        	}
        	// Make sure the event block ID is unique.
        	if (client._GDpub_IDMap.get(eb_id) != null) {
        		client._GDpub_IDMapLock.unlock();
        		dfESPlibrary.logMessage(dfESPmessages.PubSub_0048, "publisherInject()", eb_id);
        		client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
        				clientFailureCodes.pubsubCode_GDDUPLICATEID, client._userContext);
        		return false;
        	}
        	dfESPGDpub_IDInfo gInfo = new dfESPGDpub_IDInfo();
        	client._GDpub_IDMap.put(eb_id, gInfo);
        	client._GDpub_IDMapLock.unlock();
        }
		
		// Get the type of the event block
        eventblock.EventBlockType type = eb.getType();
		
		// Snapshot event blocks must have their event block type set to ebt_NORMAL.
		if ((type == eventblock.EventBlockType.ebt_SNAPSHOT) ||
		    (type == eventblock.EventBlockType.ebt_SNAPSHOT_LAST)) {
			eb.setType(eventblock.EventBlockType.ebt_NORMAL);
		}
		
		// Make a copy of the event block so the user's event block can be modified without
		// affecting the injected event block.
		dfESPeventblock copyBlock = eb.copy();
		if (copyBlock == null) {
			return false;
		}
		
		// Put the copied event block on the client's enqueueWorkQueue.
		client.enqueueEventBlock(copyBlock);
		
		return true;
	}
	
	// Suspend the calling application's thread until the described ESP client's enqueue and dequeue threads
	// empty their work queues.
	public void wait(dfESPclient client) {
		if (client == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "wait()", "client");
			return;
		}
		if (!client._started) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "wait()");
			return;
		}
		
		// For a publisher this also sends end of stream, through pubsubBlockForQueues().
		pubsubBlockForQueues(client);
	}
	
	// Return a project model for the specified ESP instance.
	public ArrayList<String> getModel(String url)
	throws UnknownHostException {
		if (!_initialized) {
			System.err.println("getModel(): ESP client library is not initialized");
			return null;
		}
		if (url == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "getModel()", "query URL");
			return null;
		}
		// Check for the correct protocol
		if (url.indexOf(s_dfESPprotocol) != 0) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "getModel()", url, "protocol");
			return null;
		}
		
		// Check to see if the URL has a project and/or query name embedded in it
		int offset = s_dfESPprotocol.length();
		// Skip over the hostname
		int colonIndex = url.indexOf(":", offset);
		if (colonIndex == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "getModel()", url, "hostname");
			return null;
		}
		int slashIndex = url.indexOf("/", colonIndex + 1);
		String project = null;
		String query = null;
		if (slashIndex != -1) {
			// Pick out the base dfESP:// URL, containing the hostname and port
			String baseURL = url.substring(0, slashIndex);
			// Pick out the project
			int secondSlashIndex = url.indexOf("/", slashIndex + 1);
			if (secondSlashIndex != -1) {
				project = url.substring(slashIndex + 1, secondSlashIndex);
				query = url.substring(secondSlashIndex + 1);
			} else {
				project = url.substring(slashIndex + 1);
			}
			// Set the URL to the base url
			url = baseURL;
		}
			
		// Allocate an array list to hold the result
		ArrayList<String> retList = new ArrayList<String>();
		
		// The guaranteed path for determining a project model without having to create a client is
		// 1) Determine the list of projects on the instance
		// 2) For each project, get the list of queries
		// 3) For each query, get the list of windows
		// 4) For each window, get the list of edges.
		
		// First, get the list of projects.
		ArrayList<String> projList = queryMeta(url.concat("?get=projects"));
		if (projList != null) {
			// We have a list of projects. For each project, get the list of queries.
			for (int projIdx = 0; projIdx < projList.size(); projIdx++) {
				// Project and query filters compare without regard to case.
				if ((project != null) && (!project.equalsIgnoreCase(projList.get(projIdx)))) {
					continue;
				}
				ArrayList<String> queryList = queryMeta(url + "/" + projList.get(projIdx) + "?get=queries");
				if (queryList != null) {
					for (int queryIdx = 0; queryIdx < queryList.size(); queryIdx++) {
						if ((query != null) && (!query.equalsIgnoreCase(queryList.get(queryIdx)))) {
							continue;
						}
						// We have a list of queries. For each query, get the list of windows.
						ArrayList<String> windowList = queryMeta(url + "/" + projList.get(projIdx) +
							"/" + queryList.get(queryIdx) + "?get=windows");
						if (windowList != null) {
							for (int windowIdx = 0; windowIdx < windowList.size(); windowIdx++) {
								// We have a list of windows. For each window, get the list of edges.
								String tmpStr = projList.get(projIdx) + "/" + queryList.get(queryIdx) +
									"/" + windowList.get(windowIdx);
								ArrayList<String> edgeList = queryMeta(url + "/" + tmpStr + "?get=edges");
								if (edgeList != null) {
									for (int edgeIdx = 0; edgeIdx < edgeList.size(); edgeIdx++) {
										// Each window gives one line such as "p/cq/w: e1, e2", or
										// just "p/cq/w" when it has no edges.
										tmpStr = tmpStr + ((edgeIdx == 0) ? ": " : ", ") + edgeList.get(edgeIdx);
									}
								}
								retList.add(tmpStr);
							}
						}
					}
				}
			}
		}
		
		// Returns null, not an empty list, when nothing matched.
		return retList.isEmpty() ? null : retList;
	}
	
	// Persist a project.
	public boolean persistModel(String url, String filepath)
	throws UnknownHostException {
		if (!_initialized) {
			System.err.println("persistModel(): ESP client library is not initialized");
			return false;
		}
		if (url == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "persistModel()", "host_port URL");
			return false;
		}
		// Check for the correct protocol
		if (url.indexOf(s_dfESPprotocol) != 0) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "persistModel()", url, "protocol");
			return false;
		}
		// Check for the hostname
		int colonIndex = url.indexOf(":", s_dfESPprotocol.length());
		if (colonIndex == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "persistModel()", url, "hostname");
			return false;
		}
		
		// Concatenate the persist action to the URL
		url = url.concat("?action=persist path=" + filepath);
		
		// Connect to the server
		dfESPclient client = new dfESPclient(null, null, false, 0);
		if (!connectToURL(url, client)) {
			// connectToURL() will have already logged a message.
			return false;
		}
		
		// Now write the command to the server and get the server's return value.
		int messageSize;
		int returnValue;
		try {
			// Write the size of the command
			messageSize = url.length();
			// A length prefix, then one byte per char (writeBytes keeps the low 8 bits of each
			// char), so url.length() equals the number of bytes sent.
			client._socketDataOut.writeInt(messageSize);
			// Write the command itself
			client._socketDataOut.writeBytes(url);
			client._socketDataOut.flush();
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "persistModel()", "trying to write action", ioe.getMessage());
			return false;
		}
		// Read the return code
		try {
			returnValue = client._socketDataIn.readInt();
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "persistModel()", "trying to read return code", ioe.getMessage());
			return false;
		}
		if (client._needByteSwap) {
			returnValue = Integer.reverseBytes(returnValue);
		}
		
		// Disconnect from the server
		if (client._clientSocket.isConnected()) {
			try {
				client._clientSocket.close();
			} catch (IOException ioe) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "persistModel()", "trying to close socket", ioe.getMessage());
			}
		}
		
		// Any nonzero return code counts as success.
		return returnValue == 0 ? false : true;
	}
	
	// Quiesce the described project, projectURL.
	public boolean quiesceProject(String projectURL, dfESPclient client)
	throws UnknownHostException {
		if (!_initialized) {
			System.err.println("quiesceProject(): ESP client library is not initialized");
			return false;
		}
		if (projectURL == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "quiesceProject()", "project URL");
			return false;
		}
		// Check for the correct protocol
		if (projectURL.indexOf(s_dfESPprotocol) != 0) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "quiesceProject()", projectURL, "protocol");
			return false;
		}
		// Check for the hostname
		int slashIndex = projectURL.indexOf(":", s_dfESPprotocol.length());
		if (slashIndex == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "quiesceProject()", projectURL, "hostname");
			return false;
		}
		// Check for a slash after the port
		slashIndex = projectURL.indexOf("/", slashIndex);
		if (slashIndex == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "quiesceProject()", projectURL, "port");
			return false;
		}
		
		// If a publisher client handle has been passed in, send its end of stream first.
		if (client != null) {
			if (client._publisher) {
				if (!client.doPubEndOfStream()) {
					return false;
				}
			}
		}
		
		// Concatenate the quiesce action to the URL
		projectURL = projectURL.concat("?action=quiesce");
		
		// Connect to the server
		dfESPclient actionClient = new dfESPclient(null, null, false, 0);
		if (!connectToURL(projectURL, actionClient)) {
			// connectToURL() will have already logged a message.
			return false;
		}
		
		// Now write the command to the server and get the server's return value.
		int messageSize;
		int returnValue;
		try {
			// Write the size of the command
			messageSize = projectURL.length();
			actionClient._socketDataOut.writeInt(messageSize);
			// Write the command itself
			actionClient._socketDataOut.writeBytes(projectURL);
			actionClient._socketDataOut.flush();
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "quiesceProject()", "trying to write action", ioe.getMessage());
			return false;
		}
		// Read the return code
		try {
			returnValue = actionClient._socketDataIn.readInt();
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "quiesceProject()", "trying to read return code", ioe.getMessage());
			return false;
		}
		if (actionClient._needByteSwap) {
			returnValue = Integer.reverseBytes(returnValue);
		}
		
		// Disconnect from the server
		if (actionClient._clientSocket.isConnected()) {
			try {
				actionClient._clientSocket.close();
			} catch (IOException ioe) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "quiesceProject()", "trying to close socket", ioe.getMessage());
			}
		}
		
		return returnValue == 0 ? false : true;
	}
	
	// Return the query results for the specified ESP instance.
	public ArrayList<String> queryMeta(String url)
	throws UnknownHostException {
		if (!_initialized) {
			System.err.println("queryMeta(): ESP client library is not initialized");
			return null;
		}
		if (url == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "queryMeta()", "query URL");
			return null;
		}
		// Check for the correct protocol
		if (url.indexOf(s_dfESPprotocol) != 0) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "queryMeta()", url, "protocol");
			return null;
		}
		// Check for the guaranteed query criteria
		int offset = url.indexOf("?");
		if (offset == -1) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "queryMeta()", url, "extension");
			return null;
		}
		offset++;
		if (!url.regionMatches(true, offset, "get", 0, "get".length())) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "queryMeta()", url, "extension");
			return null;
		}
		
		// Connect to the server
		dfESPclient client = new dfESPclient(null, null, false, 0);
		if (!connectToURL(url, client)) {
			// connectToURL() will have already logged a message.
			return null;
		}
		
		// Now write the command to the server and get the server's reply.
		int messageSize;
		try {
			// Write the size of the command
			messageSize = url.length();
			client._socketDataOut.writeInt(messageSize);
			// Write the command itself
			client._socketDataOut.writeBytes(url);
			client._socketDataOut.flush();
		} catch (IOException ioe) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to write query", ioe.getMessage());
			return null;
		}
		
		// Now read the server's reply
		ArrayList<String> retList = new ArrayList<String>();
		while (true) {
			// Read the message size
			try {
				messageSize = client._socketDataIn.readInt();
			} catch (IOException ioe) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to read query reply size", ioe.getMessage());
				return null;
			}
			if (client._needByteSwap) {
				messageSize = Integer.reverseBytes(messageSize);
			}
			// A message size of zero ends the reply
			if (messageSize == 0) {
				break;
			}
			if (messageSize < 0) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to read query reply size",
					"invalid size " + messageSize);
				return null;
			}
			// Read the reply message
			byte buffer[];
			try {
				buffer = readReplyMessage(client._socketDataIn, messageSize);
			} catch (IOException ioe) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to read query reply", ioe.getMessage());
				return null;
			}
			// Decode the reply message, dropping its trailing byte
			String replyStr = new String(buffer, 0, messageSize - 1);
			retList.add(replyStr);
		}
		
		// Disconnect
		if (client._clientSocket.isConnected()) {
			try {
				client._clientSocket.close();
			} catch (IOException ioe) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "queryMeta()", "trying to close socket", ioe.getMessage());
			}
		}
		
		// Callers get null both for a failure and for an empty reply; an empty list is never
		// returned.
		return retList.isEmpty() ? null : retList;
	}
	
	// Read a reply message of the given size, growing the buffer only as data arrives.
	private static byte[] readReplyMessage(DataInputStream in, int size) throws IOException {
		// The working buffer is capped at 64 KiB, so a large announced size is not allocated up
		// front; memory grows only as bytes arrive. A size of 100000 is read as 65536 and then
		// 34464 bytes. readFully throws EOFException if the stream ends early.
		byte chunk[] = new byte[Math.min(size, 65536)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	// Return an error string corresponding to the passed in level.
	public String decodeFailure(clientFailures failure) {
		// Failures with no case here give null.
		switch(failure) {
		default:
		    return null;
		case pubsubFail_APIFAIL:
			return "Client api failed.";
		case pubsubFail_THREADFAIL:
			return "Client thread failed.";
		case pubsubFail_SERVERDISCONNECT:
			return "Server disconnected.";
		}
	}
	
	// Return an error string corresponding to the passed in error code.
	public String decodeFailureCode(clientFailureCodes code) {
		// Codes with no case here give null; several codes share the same text.
		switch(code) {
		default:
		    return null;
	    case pubsubCode_NOERROR:
	    	return "No error.";
	    case pubsubCode_NOTINITIALIZED:
	    	return "C_dfESPpubsubInit() has not been called.";
	    case pubsubCode_INVALIDPARAMETER:
	    	return "Invalid api function parameter.";
	    case pubsubCode_MALLOCFAIL:
	    	return "Memory allocation failure.";
	    case pubsubCode_INVALIDURL:
	    	return "Invalid URL.";
	    case pubsubCode_HOSTNAMERESOLVEFAILED:
	    	return "Could not resolve host name.";
	    case pubsubCode_CONNECTFAILED:
	    	return "Connect failed.";
	    case pubsubCode_CLIENTEVENTSQUEUED:
	    	return "Client is busy dequeueing event blocks.";
	    case pubsubCode_CLIENTCONNECTED:
	    	return "Client is already connected.";
	    case pubsubCode_THREADSTARTFAILED:
	    	return "Thread invocation failure.";
	    case pubsubCode_CLIENTNOTPUBLISHER:
	    	return "Api function invalid for non-publisher client.";
	    case pubsubCode_CLIENTNOTCONNECTED:
	    	return "Client is not connected.";
	    case pubsubCode_WRITEFAILED:
	    	return "Socket write failed.";
	    case pubsubCode_READFAILED:
	    	return "Socket read failed.";
	    case pubsubCode_BADREAD:
	    	return "Incorrect number of bytes received.";
	    case pubsubCode_BADSCHEMA:
	    	return "Could not create schema.";
	    case pubsubCode_READEVENTSIZE:
	    	return "Socket read failed.";
	    case pubsubCode_BADEVENTSIZE:
	    	return "Incorrect number of bytes received.";
	    case pubsubCode_NOEVENT:
	    	return "Event buffer allocation failed.";
	    case pubsubCode_READEVENTS:
	    	return "Socket read failed.";
	    case pubsubCode_BADEVENT:
	    	return "Incorrect number of bytes received.";
	    case pubsubCode_NOESPEVENTBLOCK:
	    	return "Event block allocation failed.";
	    case pubsubCode_WRITEEVENTS:
	    	return "Socket write failed.";
	    case pubsubCode_BADENDIAN:
	    	return "Could not decode endianness.";
	    case pubsubCode_INVALIDFUNCTIONCALL:
	    	return "Invalid function call.";
	    case pubsubCode_LIBRARYFAILED:
	    	return "ESP library failure.";
	    case pubsubCode_GDSERVERFAIL:
	    	return "Guaranteed delivery publisher server failure.";
	    case pubsubCode_GDDUPLICATEID:
	    	return "Guaranteed delivery duplicate event block ID.";
	    case pubsubCode_GDUNKNOWNPUB:
	    	return "Guaranteed delivery unknown publisher.";
	    case pubsubCode_GDNOPUBS:
	    	return "Guaranteed delivery subscriber has no publishers.";
	    case pubsubCode_GDNOIDMAP:
	    	return "Guaranteed delivery publisher has no ID map.";
	    case pubsubCode_GDNOCONFIG:
	    	return "Guaranteed delivery client could not open config file.";
	    case pubsubCode_GDINVALIDCONFIG:
	    	return "Invalid guaranteed delivery config file.";
	    case pubsubCode_GDRETRIESEXHAUSTED:
	    	return "Guaranteed delivery subscriber has exhausted its connection retries.";
	    case pubsubCode_CLIENTNOTSUBSCRIBER:
	    	return "Api function invalid for non-subscriber client.";
		}
	}
	
	// Establish a guaranteed delivery publisher on an ESP stream.
	public dfESPclient GDpublisherStart(String serverURL, clientCallbacks userCallbacks, Object userContext,
			String cfgPath)
	throws FileNotFoundException {
		// Call the normal publisher start function
		dfESPclient client = start(serverURL, userCallbacks, true, userContext);
		if (client == null) {
			// start() will have already called the user's error callback.
			return null;
		}
		
		// Load the guaranteed delivery configuration file.
		FileInputStream cfgFile = new FileInputStream(cfgPath);
		// Read the configuration from a BufferedReader.
		BufferedReader br = new BufferedReader(new InputStreamReader(cfgFile));
		boolean portFlag = false;
		boolean timeoutFlag = false;
		boolean numSubsFlag = false;
		// Reading stops once all three keys have been seen, so later lines are not read. Unknown
		// lines are skipped, and a key repeated before that point overrides the earlier value. End
		// of file or a read error before all three are found fails with GDINVALIDCONFIG. Values
		// must be plain integers, or parseInt throws NumberFormatException.
		while ((!portFlag) || (!timeoutFlag) || (!numSubsFlag)) {
			String line = null;
			try {
				line = br.readLine();
			} catch (IOException ioe) { }
			if (line == null) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0044, "GDpublisherStart()", cfgPath);
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_GDINVALIDCONFIG, client._userContext);
				return null;
			}
			
			String GDpubPortStr = "GDpub_port=";
			String GDpubTimeoutStr = "GDpub_timeout=";
			String GDpubNumSubsStr = "GDpub_numSubs=";
			if (line.startsWith(GDpubPortStr)) {
				portFlag = true;
				client._GDpub_port = Integer.parseInt(line.substring(GDpubPortStr.length()));
			} else if (line.startsWith(GDpubTimeoutStr)) {
				timeoutFlag = true;
				client._GDpub_timeout = Integer.parseInt(line.substring(GDpubTimeoutStr.length()));
			} else if (line.startsWith(GDpubNumSubsStr)) {
				numSubsFlag = true;
				client._GDpub_numSubsRequired = Integer.parseInt(line.substring(GDpubNumSubsStr.length()));
			}
		}
		
		// Allocate and init the GD ID map.
		client._GDpub_IDMapLock.lock();
		// The map is created before enableGD(), so publisherInject() finds it for a GD client.
		client._GDpub_IDMap = new Hashtable<Long, dfESPGDpub_IDInfo>();
		client._GDpub_IDMapLock.unlock();
		
		// Enable GD on the publisher client.
		client.enableGD();
		
		return client;
	}
	
	// Get a guaranteed delivery ID number. This simply returns a random 64-bit ID number.
	public long GDpublisherGetID() {
		// A new Random is made on each call. Nothing here keeps IDs distinct; publisherInject()
		// rejects only an ID still pending in the ID map.
		Random rand = new Random();
		return rand.nextLong();
	}
	
	// Establish a guaranteed delivery subscriber on an ESP stream.
	public dfESPclient GDsubscriberStart(String serverURL, clientCallbacks userCallbacks, Object userContext,
			String cfgPath)
	throws FileNotFoundException {
		// Call the normal subscriber start function
		dfESPclient client = start(serverURL, userCallbacks, false, userContext);
		if (client == null) {
			// start() will have already called the user's error callback.
			return null;
		}
		
		// Load the guaranteed delivery configuration file.
		FileInputStream cfgFile = new FileInputStream(cfgPath);
		// Read the configuration from a BufferedReader.
		BufferedReader br = new BufferedReader(new InputStreamReader(cfgFile));
		// The map is created before parsing because each GDsub_pub= line adds an entry to it.
		client._GDsub_pubMapLock.lock();
		client._GDsub_pubMap = new Hashtable<Long, dfESPGDsub_pubInfo>();
		client._GDsub_pubMapLock.unlock();
		boolean pubFlag = false;
		boolean retryIntFlag = false;
		boolean maxRetriesFlag = false;
		// Unlike the publisher, the whole file is read, so GDsub_pub= may appear any number of
		// times, one publisher per line. A read error ends reading early, and the flag check below
		// then decides the result; a host name that cannot be resolved fails the start.
		while (true) {
			String line = null;
			try {
				line = br.readLine();
			} catch (IOException ioe) {
				break;
			}
			if (line == null) {
				break;
			}
			
			String GDsubPubStr = "GDsub_pub=";
			String GDsubRetryIntStr = "GDsub_retryInt=";
			String GDsubMaxRetriesStr = "GDsub_maxRetries=";
			if (line.startsWith(GDsubPubStr)) {
				pubFlag = true;
				
				// Extract the publisher and port from the string.
				String subStr = line.substring(GDsubPubStr.length());
				// Each entry has the form host:port, e.g. "GDsub_pub=pubhost:5559"; the host may
				// be a name or an address.
				int portIndex = subStr.indexOf(':');
				if (portIndex == -1) {
					dfESPlibrary.logMessage(dfESPmessages.PubSub_0043, "GDsubscriberStart()", cfgPath);
					client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
							clientFailureCodes.pubsubCode_GDINVALIDCONFIG, client._userContext);
					return null;
				}
				String pubStr = subStr.substring(0, portIndex);
				String portStr = subStr.substring(portIndex + 1);
				
				// Map the publisher's name to an InetAddress.
				InetAddress pubHost = null;
				try {
					pubHost = InetAddress.getByName(pubStr);
				} catch (IOException ioe) {
					dfESPlibrary.logMessage(dfESPmessages.PubSub_0045, "GDsubscriberStart()", subStr);
					client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
							clientFailureCodes.pubsubCode_HOSTNAMERESOLVEFAILED, client._userContext);
					return null;
				}
				
				// Pack the address into the high 32 bits of a Long and the port into the low ones, and
				// use it as a hash key. The address int is the one publisherInject() sends.
				Long key = (long)GDaddressToInt(pubHost) << 32 | Integer.parseInt(portStr);
				// To prevent duplicates, validate the key isn't already present in the hashtable.
				client._GDsub_pubMapLock.lock();
				if (client._GDsub_pubMap.get(key) != null) {
					client._GDsub_pubMapLock.unlock();
					dfESPlibrary.logMessage(dfESPmessages.PubSub_0045, "GDsubscriberStart()", subStr);
					client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
							clientFailureCodes.pubsubCode_GDINVALIDCONFIG, client._userContext);
					return null;
				}
				// Allocate a new GD pub info struct.
				dfESPGDsub_pubInfo pubInfo = new dfESPGDsub_pubInfo(pubStr, portStr);
				client._GDsub_pubMap.put(key, pubInfo);
				client._GDsub_pubMapLock.unlock();
			} else if (line.startsWith(GDsubRetryIntStr)) {
				retryIntFlag = true;
				client._GDsub_retryInt = Integer.parseInt(line.substring(GDsubRetryIntStr.length()));
			} else if (line.startsWith(GDsubMaxRetriesStr)) {
				maxRetriesFlag = true;
				client._GDsub_maxRetries = Integer.parseInt(line.substring(GDsubMaxRetriesStr.length()));
			}
		}
		
		// All of the required configuration entries must have been found.
		if ((!pubFlag) || (!retryIntFlag) || (!maxRetriesFlag)) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0044, "GDsubscriberStart()", cfgPath);
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_GDINVALIDCONFIG, client._userContext);
			return null;
		}
		
		// Enable GD on the subscriber client, then we're done.
		client.enableGD();
		return client;
	}
	
	// The first four bytes of a GD publisher's address shifted into one int, first byte
	// uppermost, each taken unsigned.
	private static int GDaddressToInt(InetAddress host) {
		byte[] addr = host.getAddress();
		return (addr[0] & 0xff) << 24 | (addr[1] & 0xff) << 16 | (addr[2] & 0xff) << 8 | (addr[3] & 0xff);
	}
	
	// Acknowledge an event block.
	public boolean GDsubscriberAck(dfESPclient client, dfESPeventblock eb) {
		if (!_initialized) {
			System.err.println("GDsubscriberAck(): ESP client library is not initialized");
			if (client != null) {
				client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
						clientFailureCodes.pubsubCode_NOTINITIALIZED, client._userContext);
			}
			return false;
		}
		if (client == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "GDsubscriberAck()", "client");
			return false;
		}
		if (!client._started) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "GDsubscriberAck()");
			return false;
		}
		if (eb == null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "GDsubscriberAck()", "event block");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_INVALIDPARAMETER, client._userContext);
			return false;
		}
		if (client._publisher) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0023, "GDsubscriberAck()");
			client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
					clientFailureCodes.pubsubCode_CLIENTNOTSUBSCRIBER, client._userContext);
			return false;
		}
		// Get the type of the event block.
		eventblock.EventBlockType type = eb.getType();
		// Snapshot blocks are not acknowledged.
		if ((type == eventblock.EventBlockType.ebt_SNAPSHOT) ||
		    (type == eventblock.EventBlockType.ebt_SNAPSHOT_LAST)) {
			return true;
		}
		
        // Get the address and port of the publisher for this event block.
		client._GDsub_pubMapLock.lock();
        if (client._GDsub_pubMap == null) {
        	client._GDsub_pubMapLock.unlock();
        	dfESPlibrary.logMessage(dfESPmessages.PubSub_0052, "GDsubscriberAck()");
    		client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
    				clientFailureCodes.pubsubCode_GDNOPUBS, client._userContext);
    		return false;
        }
        // The key is rebuilt from the block's origin system (high 32 bits) and port (low 32 bits),
        // which the GD publisher set in publisherInject().
        long key = (long)eb.getOrigSystem() << 32 | eb.getOrigPort();
        // A block whose publisher is not in the config returns false with a log message but no
        // user callback. A missing connection below is handled the same way.
        dfESPGDsub_pubInfo pubInfo = client._GDsub_pubMap.get(key);
        if (pubInfo == null) {
            client._GDsub_pubMapLock.unlock();
        	dfESPlibrary.logMessage(dfESPmessages.PubSub_0051, "GDsubscriberAck()",
        		eb.getOrigSystem(), eb.getOrigPort());
        	return false;
        }
        // Check to see if the socket used to connect to this publisher is still valid.
        if (pubInfo._pubSocket == null || !pubInfo._pubSocket.isConnected()) {
        	client._GDsub_pubMapLock.unlock();
        	dfESPlibrary.logMessage(dfESPmessages.PubSub_0022, "GDsubscriberAck()");
        	return false;
        }
        
        // Write the event block ID to the socket.
        long id = eb.getMessageID();
        try {
        	pubInfo._socketOut.writeLong(id);
        	pubInfo._socketOut.flush();
        } catch (IOException ioe) {
            // If the socket is no longer connected, reset its publisher entry.
            if (!pubInfo._pubSocket.isConnected()) {
            	// Close the socket, if it's not already closed. Set its client socket pointer null.
            	// Set the seconds elapsed and number of retries to zero.
            	try {
            		pubInfo._pubSocket.close();
            	} catch (IOException ioe2) {
            		dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "GDsubscriberAck()",
            			"trying to close socket", ioe2.getMessage());
            	}
            	pubInfo._pubSocket = null;
            	pubInfo._secsElapsed = 0;
            	pubInfo._retries = 0;
            }
            client._GDsub_pubMapLock.unlock();
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDsubscriberAck()",
            	"trying to write event block ID", ioe.getMessage());
    		client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
    				clientFailureCodes.pubsubCode_WRITEFAILED, client._userContext);
    		return false;
        }
		client._GDsub_pubMapLock.unlock();
		
        return true;
	}
	
	public boolean setBufferSize(dfESPclient client, int size) {
		// The buffer size can be set only before connect() opens the socket; after that the
		// request is refused. client must not be null.
		if (client._clientSocket != null) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0056, "setBufferSize()");
			return false;
		}
		client.setBufSize(size);
		return true;
	}

	/** libraryVersion - version of the client library to send to the server */
	private static final int    libraryVersion = 131074;
}
