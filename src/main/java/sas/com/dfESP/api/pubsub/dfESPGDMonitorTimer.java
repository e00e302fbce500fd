package sas.com.dfESP.api.pubsub;

import java.util.TimerTask;

/**
 * This class is for the GD "monitor" timer.
 * 
 */
class dfESPGDMonitorTimer extends TimerTask
{
	/**
	 * A TimerTask can be scheduled only once, and scheduling it again throws
	 * IllegalStateException. Restarting the monitor therefore needs a new instance, though it can
	 * be bound to the same client.
	 */
	private final dfESPclient _client;

	dfESPGDMonitorTimer(dfESPclient client)
	{
		_client = client;
	}

	/**
	 * The code to run within the "monitor" timer.
	 */
	@Override
	public void run()
	{
		// This runs on the Timer's single background thread. A slow GDMonitorTimer delays every
		// other task on that Timer, and an exception escaping here kills the thread and cancels
		// all of its tasks.
		_client.GDMonitorTimer();
	}
}
