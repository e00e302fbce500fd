package sas.com.dfESP.api.pubsub;

/**
*
* clientFailures enum error source/type
* 
* Failure type for callback.
*/
public enum clientFailures {
		///  API call failure
		pubsubFail_APIFAIL,      
		///  Thread Failure
		pubsubFail_THREADFAIL,   
		///  Client Disconnected
		pubsubFail_SERVERDISCONNECT  
	}
