package sas.com.dfESP.api.pubsub;

import java.net.Socket;

/**
 * This class is for the thread that handles a GD client publisher connection.
 * 
 */
class dfESPGDPubConnectionThread implements Runnable
{
	/**
	 * Both fields are final, so the thread that runs this Runnable sees the values set by the
	 * constructor without extra synchronization.
	 */
	private final dfESPclient _client;
	private final Socket _clientSocket;

	/**
	 * Each instance carries one socket, so each connection gets its own Runnable.
	 */
	dfESPGDPubConnectionThread(dfESPclient client,
							   Socket socket)
	{
		_client = client;
		_clientSocket = socket;
	}

	/**
	 * The code to run within the thread that handles a GD publisher connection.
	 */
	public void run()
	{
		// The thread's lifetime is exactly this call. Once GDPubConnection returns or throws, the
		// thread ends.
		_client.GDPubConnection(_clientSocket);
	}
}
