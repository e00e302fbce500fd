package sas.com.dfESP.api.pubsub;

/**
*
* clientFailureCodes enum error codes source/type
* 
* Error codes for <code>clientFailures</code>.
*/
public enum clientFailureCodes {
	/// no error occurred
	pubsubCode_NOERROR (0),  
	/// library not initialized
	pubsubCode_NOTINITIALIZED (-1),  
	/// invalid function parameter
	pubsubCode_INVALIDPARAMETER (-2),  
	/// call to malloc() failed
	pubsubCode_MALLOCFAIL (-3),  
	/// invalid URL
	pubsubCode_INVALIDURL (-4),  
	/// numeric hostname resolution failed
	pubsubCode_HOSTNAMERESOLVEFAILED (-5),  
	/// socket connect() failed
	pubsubCode_CONNECTFAILED (-6),  
	/// event block queued onto client for injection
	pubsubCode_CLIENTEVENTSQUEUED (-7),  
	/// internal use only
	pubsubCode_CLIENTCONNECTED (-8),  
	/// thread start failed
	pubsubCode_THREADSTARTFAILED (-9),  
	/// client is not a publisher
	pubsubCode_CLIENTNOTPUBLISHER (-10),  
	/// client publisher is not connected
	pubsubCode_CLIENTNOTCONNECTED (-11),  
	/// socket write() failed
	pubsubCode_WRITEFAILED (-12),  
	/// socket read() failed
	pubsubCode_READFAILED (-13),  
	/// invalid data from socket read()
	pubsubCode_BADREAD (-14),  
	/// subscription schema is incompatible
	pubsubCode_BADSCHEMA (-15),  
	/// subscription receieved bad event size
	pubsubCode_READEVENTSIZE (-16),  
	/// event size <= 0
	pubsubCode_BADEVENTSIZE (-17),  
	/// no more events in event block
	pubsubCode_NOEVENT (-18),  
	/// mem alloc failed for delete events
	pubsubCode_READEVENTS (-19),  
	/// bad event data sent to callback
	pubsubCode_BADEVENT (-20),  
	/// server did not return event block
	pubsubCode_NOESPEVENTBLOCK (-21),  
	/// error writing event block to socket
	pubsubCode_WRITEEVENTS (-22),  
	/// error reading event block endianness
	pubsubCode_BADENDIAN (-23),  
	/// functions called in wrong order
	pubsubCode_INVALIDFUNCTIONCALL (-24),  
	/// client library load failed
	pubsubCode_LIBRARYFAILED (-25),  
	/// GD server not running
	pubsubCode_GDSERVERFAIL (-26),  
	/// duplicate GD client ID
	pubsubCode_GDDUPLICATEID (-27),  
	/// GD publisher unknown to GD client
	pubsubCode_GDUNKNOWNPUB (-28),  
	/// no GD client configs loaded by GD client
	pubsubCode_GDNOPUBS (-29),  
	/// no GD publisher/subscriber id mappings
	pubsubCode_GDNOIDMAP (-30),  
	/// no GD subscriber config entries
	pubsubCode_GDNOCONFIG (-31),  
	/// incorrect GD subscriber config data
	pubsubCode_GDINVALIDCONFIG (-32),  
	/// GD publisher delivery retries limit exhausted
	pubsubCode_GDRETRIESEXHAUSTED (-33),  
	/// client is not a subscriber
	pubsubCode_CLIENTNOTSUBSCRIBER (-34);  
	
	/**
	 * The numeric code is stored apart from ordinal(), so reordering or inserting constants never
	 * changes what getCode returns. Every listed code is 0 or negative. Today the ordinal equals
	 * the negated code (pubsubCode_BADSCHEMA has ordinal 15 and code -15), but that holds only
	 * while the constants keep this order.
	 */
	private int	code;
	/**
	 * Enum constructors are implicitly private, so the set of codes is exactly the constants
	 * listed above.
	 */
	clientFailureCodes(int c) {
		code = c;
	}

	/**
	 * Only pubsubCode_NOERROR returns 0. Every other constant returns a distinct negative value
	 * from -1 to -34.
	 */
	public int getCode() {
		return code;
	}

}
