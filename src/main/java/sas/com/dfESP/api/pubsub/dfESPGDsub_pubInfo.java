package sas.com.dfESP.api.pubsub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * This internal class is for tracking info about peer ESEs that are being serviced by the GD client subscriber.
 * 
 */
public class dfESPGDsub_pubInfo
{
	/**
	 * This constructor records only the address. No socket is opened here.
	 */
	String _host; // of the ESE to serve
	String _port; // of the ESE to serve (can be "nnn" or "server-name:nnn")
	Socket _pubSocket; // the socket to that ESE
	DataOutputStream _socketOut; // to that ESE
	DataInputStream _socketIn; // from that ESE
	boolean _needByteSwap; // true if byte swapping needed for that ESE
	long _secsElapsed; // since package was sent by that ESE
	int _retries; // remaining for that ESE

	/**
	 * All connection state starts empty, so the socket and both streams stay null until a
	 * connection is made. Code using them must handle the not-yet-connected case.
	 */
	dfESPGDsub_pubInfo(String host,
					   String port)
	{
		_host = host;
		_port = port;
		// The socket and the two streams are set and cleared together, because the streams belong
		// to this socket.
		_pubSocket = null;
		_socketOut = null;
		_socketIn = null;
		// Starts as no byte swapping until the peer's byte order is known.
		_needByteSwap = false;
		_secsElapsed = 0;
		// Starts at zero remaining retries until a retry budget is assigned.
		_retries = 0;
	}
}
