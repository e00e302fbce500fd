package sas.com.dfESP.api.pubsub;

import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPschema;

/**
* clientCallbacks class interface
* 
* <pre>
* Connector callback methods.
* 
* User must create <code>clientCallbacks</code> interface implementation to receive callbacks from ESP connector to 
* subscriber clients with <code>dfESPsubscriberCB</code> and <code>dfESPpubsubErrorCB</code> or publisher clients with 
* <code>dfESPpubsubErrorCB</code> to process them.    
* Please reference specific subscriber or publisher client handler methods on which callbacks user passes as input. <p>
* 
* Each callback has userContext for user to pass specific object to connector and get it back from callback for use in processing. 
* </pre>
*/
public interface clientCallbacks {
	/**
	 * Call this callback to process received output event blocks. <p>
	 * 
	 * Callback must be implemented by subscriber clients with subscriber callback passed as pubsubCB in <code>subscriberStart</code>. 
	 * If you want message bus client then use <code>dfESPenvelope.parseAsEvent()</code> to parse events out of it in your callback method 
	 * implementation.   
	 *  
	 * @param eventBlock dfESPeventblock received output event block with events on Subscriber client. 
	 * @param  eb_schema dfESPschema provided to this callback with single event block schema, see <code>publishSchema</code>. 
	 * @param userObject Object provided by this callback from subscriber pubsubCBuserContext passed as input into <code>subscriberStart</code>. 
	 * 
	 */
	void dfESPsubscriberCB_func(dfESPeventblock eventBlock, dfESPschema eb_schema, Object userObject);
	/**
	 * Call this callback to process subscriber/publisher clients errors. <p>
	 * 
	 * Callback must be implemented by subscriber/publisher clients to handle errors from this client. 
	 * Optional user object could be provided as errorCBuserContext to <code>subscriberStart</code> or <code>publisherStart</code>. 
	 * 
	 * @param failure clientFailures type of failure occurred.
	 * @param failureCode clientFailureCodes failure code to identify specific error origin.
	 * @param userObject Object provided by this callback from publisher errorCBuserContext passed as input into <code>publisherStart</code>. 
	 */
	void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes failureCode, Object userObject);
	/**
	 * Call this callback to process Guaranteed Delivery callbacks on publisher clients. <p>
	 * 
	 * Callback must be implemented by GD publisher clients with errorCB_func as last piece of initialization with dfESPsubscriberCBuserContext passed as input into <code>GDpublisherStart</code> to process GD events published on specific GD ID. <br>
	 * When publishing GD events on publisher client user first calls esp_GD_READY which marks transition to GD by publisher and gives user GD ID for this publisher, user then uses this GD ID to tag event blocks with it on publishing. <br> 
	 * After end of GD publishing user must call GDpublisherDisconnect or GDpublisherStop method and passes result of it as output param to this callback: esp_GD_ACK if it was successful, esp_GD_NACK if unsuccessful. <br>
	 * GDpublisherGetID method returns ID which is valid if you received esp_GD_ACK from this callback. <p>
	 * 
	 * Must be called from the same thread as start() was called.  Must be used only to publish events.
	 * 
	 * @param status clientGDStatus is first parameter.  
	 * @param id long is second parameter. Valid GD ID or -1 is passed to this callback
	 * @param userObject Object provided by this callback from publisher dfESPsubscriberCBuserContext passed as input into <code>publisherStart</code>. 
	 */
	void dfESPGDpublisherCB_func(clientGDStatus status, long id, Object userObject);
}
