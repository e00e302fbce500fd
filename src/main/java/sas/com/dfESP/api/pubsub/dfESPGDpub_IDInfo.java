package sas.com.dfESP.api.pubsub;

/**
 * This internal class is for tracking info about GD events published by each known ID.
 * 
 */
public class dfESPGDpub_IDInfo
{
	/**
	 * These fields are package-private and are read and updated directly by classes in this
	 * package.
	 */
	int _numAcksReceived;
	long _secsElapsed;

	/**
	 * Every counter starts at zero, which is also Java's field default.
	 */
	dfESPGDpub_IDInfo()
	{
		_numAcksReceived = 0;
		_secsElapsed = 0;
	}
}
