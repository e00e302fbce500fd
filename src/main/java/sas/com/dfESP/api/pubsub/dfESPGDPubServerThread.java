package sas.com.dfESP.api.pubsub;

/**
 * This class is for the thread that begins GD client publisher communications.
 * 
 */
class dfESPGDPubServerThread implements Runnable
{
	/**
	 * The field is final, so the starting thread's value is visible to the new thread without
	 * synchronization.
	 */
	private final dfESPclient _client;

	dfESPGDPubServerThread(dfESPclient client)
	{
		_client = client;
	}

	/**
	 * The code to run within the thread that begins GD client publisher communications.
	 */
	public void run()
	{
		// The thread lives only as long as GDPubServer runs, and it ends when that call returns or
		// throws.
		_client.GDPubServer();
	}
}
