package sas.com.dfESP.api.pubsub;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;

/**
* dfESPclientHandler interface, creates instances of type dfESPclient, a client connector.
* 
* <pre>
* The dfESPclientHandler interface is, intended to be implemented as a message queue listener.
* Create instances of dfESPclientHandler and use its methods to publish and subscribe ESP event blocks to and from ESP servers directly, 
* or use it to support Guaranteed Delivery to and from ESP servers with two other methods.<p>
* 
* dfESPclientHandler is a factory class to create clients of dfESPclient type which are ESP
* connectors to different ESP servers (ESEs), to use for passing events to and getting events from those servers
* in different roles such as publishers or subscribers to feed an ESP application thru direct publisher/subscriber clients, or another 
* possibility is to support redundant connectivity for GD use case.<p> 
* Typical use of dfESPclient instances is to have a client playing role of a publisher to pass events into ESP application or a
* subscriber to get processed events back from ESP app. 
* Instances of dfESPclient use asynchronous callbacks which must be implemented by user and passed to connector:
* dfESPsubscriberCB to receive output event blocks from the ESP app,
* dfESPpubsubErrorCB to handle errors from connector itself.
* user provides these callbacks thru clientCallbacks interface implementation when subscriber or publisher client is started
* all of which are defined in clientCallbacks interface.<p> 
* 
* Some URL types are supported, such as mmap:, mmapmulti: types are used to interact with ESP C libraries.
* Connectivity thru "dfESP:" RPC URL type is enabled from Java API, such as "dfESP://host:port".<p>
* 
* Also there is specific use case of Dynamic Modeling enabled in Java API thru *RequestManager() API methods 
* which also enable Guaranteed Delivery to and from ESP.<p>
*  
* Guaranteed Delivery support via dfESPclientHandler interface:<br>
* GDpublisherStart() method:
* - for GD publishers on ESP servers. This method is used to create GD publisher client of dfESPclient type that handles GD communications to 
* other servers using port set with config file passed as input to it.   
* GDsubscriberStart() method:
* - for GD subscribers on ESP servers. This method is used to create GD subscriber client of dfESPclient type
* that handles GD communications to this ESE using port set with config file passed as input to it.
* These clients are used to support Guaranteed Delivery of events between ESP servers. 
* Config file is in a json format.
* 
* Once GDpublisherStart, GDsubscriberStart is called, GDpublisherConnect or GDsubscriberConnect can't be used on 
* their created client.<p>
* 
* dfESPclientHandler interface usage pre-steps: <p>
* 
* 1) Create instance of user type which implements clientCallbacks interface to pass to ESP subscriber/publisher client start methods later below. If user provides it at all, optional user object gets back into these callbacks when they getting called by connector.<br>
* 2) Call init() method.<br>
* 3) Create publisher client(publisherStart()) and even subscriber or redundant(paired) or GD client if needed, see below for GD use case specifics. Repeat for more clients as needed. Argument for RPC URL requires RpcPort setting either passed in advance as "port" query parameter with RPC URL and this setting might be skipped here, or it should be set to queried value if was queried from "dfESP:" server earlier and if not then use "0" here to initiate query first.<br>
* 3a) queryMeta() or getModel() must be called here to query ESP server for values needed to initialize subscriber or publisher clients: schema and RpcPort if they were requested by clients. Query is passed to server as URL of "dfESP" catalog, see ESP user manual for URL: "dfESP://host:port". getModel here returns array list of strings with model metadata which is the same as in dfESPengine getModelMeta(). from this array list user should get output schema if subscriber client must be created, parse it out from "<ArrayOf_dfESPschema>"(name can change in future) string into "<ArrayOf_dfESPschemaWrap>" string and use it in deserializeSchemaArray() from dfESPobjConverter to extract all project/query output schemas in array of schemas.<br>
* 4) Start publisher or subscriber clients with subscriberStart(), publisherStart(), GD clients with GDpublisherStart(), GDsubscriberStart() here, pass callbacks, schemas, other conf params there as needed. subscriberStart here may also pass a type of subscriber RPC that server should serve this subscriber over: full or lite.   
* For GD clients make sure that you set external IP and port (_pubServerIP, _pubServerPort) to GD server running on this ESP server thru config file first. unique, int, GD ID gets assigned by publisher GD client to events it publishes with GDpublisherPublish and same GD ID is used for acknowledging events on GDsubscriberAck for ESP servers that act like GD acking subscribers in GD flow.<br>
* 5) Make user's thread call GDpublisherConnect, GDsubscriberConnect on GD client here to start its GD servers. GD client allocates internal queues for this, buffer size sets it. <br>
* 6) Make user's thread call connect() to make publisher or subscriber clients connect and start threads which handle callbacks and monitor connection. Check return.<br>
* Call connect() again to restart with queried model(getModel()) if model gets changed on server, i.e. after altering schemas, queries, etc... and user should inject only after getModel if model changed.<br>
* 7) call publish() method or stop() to trigger these threads to continue or come to stop. User's thread may go into publish() method for this publisher client to start publishing, see dfESPclient. Direct publisher or GD publisher clients can't publish until connected from step 6. <br>
* 8) Call shutdown() when done. All clients and GD servers must be stopped first for this.<p>
* 
* The dfESPclient methods require at least one subscriber or publisher client handler instance to be created with publisherStart or subscriberStart first, depending on direction of data flow you choose.<p>
* 
* URL, RpcPort query params:<br> 
* RPC URL can be set to be full or lite RPC via "rpc" query parameter passed in URL to subscriberStart, set full for full or any other value for lite.
* Default is lite RPC if RpcType field is not set thru Protobuf messages in protobuffers layer.
*
* For shared memory RPC "mmap:" and "mmapmulti:" URL types are used, see ESP C libraries developer manual for help.<br>
* 
* Other URL types like "wss:","ws:", "dfESP:" should be used for RPC communication over different networks where "mmap" and "mmapmulti" are usually not supported, where direct IP address and PORT numbers are needed from user.<br>
* 
* "dfESP" RPC URL type includes ESP server query via RPC on URL to receive target RPC server port as JobID or attached RpcPort parameter, which is not used in API calls or serialization of protobuffers on this type of API.<br> 
* 
* Server query in RPC "dfESP:" URL type can also be done upfront, in this case RPC URL passed here for API calls should have RpcPort parameter set to 0 in URL, i.e. "dfESP://host:port?RpcPort=0", this will trigger query for RPC port on C ESP servers and user should set it to RpcPort param of URL from queryMeta() result from "<rpcPort>"(name can change in future) in it for subsequent use of "dfESP://host:port?RpcPort=NNN" URL, otherwise it will be treated as regular server name URL with 0 port: example: "dfESPhttp://host:port?RpcPort=NNN" and it should be used then without "0" RpcPort URL query. Simple "dfESPhttp://host:port" URL is treated as server name URL and also can be used instead of query on C ESP servers, but with the knowledge of specific RpcPort passed via this URL, "CmdURL" works similarly to "dfESP:" URL type except with special query. see User Guide for details.
* </pre>
*/
public interface clientHandler {
	/**
	 * This function must be called before other message listener threads are launched.
	 * 
	 * @param level java.util.logging.Level log level, Level.SEVERE recommended
	 * @return boolean if API init was successful.
	 */
	boolean init(Level level);
	/**
	 * This function must be called after message listener threads complete.  Re-initialization is not
	 * allowed after this call.
	 */
	void shutdown();

	/**
	 * Creates an API client thread to process publisher output.  This is used to create a
	 * <code>dfESPclient</code> used for creating subsequent publisher clients with same parameters that were passed here. This is same as publisherStart except that it sets client model to be model of subscriber type.
	 * Alternative way to subscribe to output is to create a message queue bus client with dfESPmQbusClient in clientHandlerMQ.
	 * 
	 * @see dfESPmQbusClient
	 * 
	 * @param pubsubURL String url that specifies publisher URL for where this process will subscribe data from.
	 * See example URLs above. URL type "dfESP:" requires query step of RPC URL first if "port" value not passed, if present then it will be used as RPC port setting.
	 * @param pubsubCB clientCallbacks callback methods to process subscriber data in user thread.  
	 * Must implement clientCallbacks interface.
	 * @param pubsubCBuserContext Object user provided info will be passed back into subscriber callback as useContext.
	 * See pubsubCB_func.
	 * 
	 * @return dfESPclient client handler of this pub/sub, without connecting to ESP server.
	 */
	dfESPclient subscriberStart(String pubsubURL, clientCallbacks pubsubCB, Object pubsubCBuserContext);
	/**
	 * Creates an API client thread to publish events to.  This is used to create a publisher
	 * <code>dfESPclient</code> used for publishing.  Err callback mechanics is available here for dfESPclient.GetErrorCB.   
	 * See publisherInject() for details. Alternative way to publish is to create a message queue bus client with dfESPmQbusClient in clientHandlerMQ.
	 * 
	 * @see dfESPmQbusClient

	 * @param pubsubURL String name of the publisher URL. See example URLs above. RPC URL type "dfESP:" requires query step of RPC URL first if "port" value not passed to errorCB_func if set here.
	 * @param errorCB clientCallbacks callback methods to process errors in user thread.  
	 * Must implement clientCallbacks interface.
	 * @param errorCBuserContext Object user provided info will be passed back into err callback as useContext.
	 * See errorCB_func.
	 * 
	 * @return dfESPclient client handler of this pub/sub, without connecting to ESP server.
	 */
	dfESPclient publisherStart(String pubsubURL, clientCallbacks errorCB, Object errorCBuserContext);
	/**
	 * This function connects this client to a publisher.
	 * 
	 * @param client dfESPclient pub/sub client to connect.
	 * 
	 * @return boolean if both connect, start threads were successful.
	 * 
	 * @throws SocketException,UnknownHostException 
	 */
	boolean connect(dfESPclient client) throws SocketException, UnknownHostException;	
	/**
	 * This function closes this client to the publisher and attempts to cancel the queryId client.
	 * 
	 * @param client dfESPclient User provided dfESPclient client struct.
	 * @param disconnect_only boolean 1 calls disconnect() 0 calls unsubscribe()
	 * 
	 * @return boolean if operation was actually performed.
	 */
	boolean disconnect(dfESPclient client, boolean disconnect_only);

	/**
	 * This function calls request_disconnect() in effect, which signals api client
	 * thread to disconnect, cancels queryId on close of this client. Use this method to shutdown pub/sub client.
	 * 
	 * @param client dfESPclient User provided dfESPclient client struct.
	 * @param stop_only boolean 1 calls stopThread(), 0 calls stop().
	 * 
	 * @return boolean if operation was actually performed.
	 */
	boolean stop(dfESPclient client, boolean stop_only);
	/**
	 * This function injects event blocks directly into dfESP server using the specified queryId and target.
	 * 
	 * <pre>
	 * Use this call if you do not wish to use the automatic thread to publish events, i.e. in case you got pubsubSchema for events set from queryMeta() 
	 * and you created Project and continuous query with dfESPengine methods and so already know what your schema is and want to use this schema for events published with event 
	 * block provided by dfESPengine.newEventBlock() for them. See dfESPengine newEventBlock() for more details.
	 * So, user publishes event blocks that were created separately(dfESPengine.newEventBlock()) thru this method. Event blocks will be delivered into publisherCB_func of specific server that loaded this client.
	 * 
	 * Typically dfESPclient gets started in separate threads and blocks on publish() when its queue is empty. In its turn this calls on its loaded dfESPclientHandlerMQ 
	 * allocate, release of buffers, so control dfESPclient for non stop flows. Think about stopping in this case too.
	 * Alternatively, you can control buffer handling directly by allocating/freeing the buffer momentarily and delivery your own dfESPeventblock buffers 
	 * using injectBlock_mem.  This is applicable to user's own dfESPclientHandlerMQ implementation when used on client.
	 * If a user allocated buffer is injected, there is no internal queue building, so throughput is much better.
	 * If for some reason, like slow publication, this dfESPclient queue builds up, the dfESPeventblockFactory will begin to fail. 
	 * Typically the memory growth is exponential under high load, so you may not have a lot of warning there.
	 * Client handler, which handles RPC communication with publisher, uses dfESPobject of Dynamic Modeling Java API to work with ESP engine.
	 * 
	 * Main goal of this method is to publish event blocks thru publisher client, it accepts only one event block at each call.
	 * It doesn't split event block into many when calling to callback after that, all event blocks published here thru publisher client to ESP 
	 * server will be delivered  into pubsub callback(s) of subscriber client(s) with same pubServerIP(ip or server name passed into URL), pubServerPort if they were loaded by client handler(subscriberStart()) of different type than publisher client for the same query in same project.
	 * If you pass new schema format event block here, then it will be used in ESP and may be changed there when delivered into pubsub callbacks of different client handlers.
	 * All data must be filled in for the particular schema this publisher is publishing.  All bad or no data will be left to zero.
	 * Publication will fail of event block schema is not strict subset the schema of ESP query found for this publisher client, if event block schema is different from expected on initialization then use setSchema to change internal thread schema of publisher client for its further operation.
	 * 
	 * User should provide deallocate call to use for deallocating this event block.
	 * This publisher client must be loaded with specific loadClientHandler() for proxy based client of below dfESPclientHandler type, for ESP specific user code use dfESPengine's injection there..
	 * </pre>
	 * 
	 * @see injectBlock_mem
	 * @see dfESPeventblockFactory
	 * @see dfESPclientHandlerMQ
	 * 
	 * @param pubClient dfESPclient publisher client from direct publisher, for QueryId and such data valid valid handle of publisher dfESPclient here or during initialization of its client in clientHandler via publisherStart() and added to this user publisher msgBus client via its loadClientHandler().
	 * @param injectBlock dfESPeventblock eventBlockInContainer to send to server with specific handle of query on this associated publisher client.
	 * 
	 * @return boolean Failed publishes are returned.
	 * 
	 * @see dfESPeventblock
	 */
	boolean publisherInject(dfESPclient pubClient, dfESPeventblock injectBlock);
	
	ArrayList<String> queryMeta(String pubsubURL) throws UnknownHostException; // "dfESP" CmdURL on ESP server
	
	/**
	 * Per the interface contract, the returned strings hold the same model metadata as dfESPengine
	 * getModelMeta(), and output schemas are parsed out of them for subscriber clients. If the
	 * model changes on the server, call this again before reconnecting or injecting, so clients
	 * don't run with a stale schema.
	 */
	ArrayList<String> getModel(String pubsubURL) throws UnknownHostException; // "dfESP" CmdURL on ESP server
	/**
	 * The only checked exception is UnknownHostException, so any other failure to persist surfaces
	 * only through the false return or an unchecked exception.
	 */
	boolean persistModel(String Project, String path) throws UnknownHostException; // "dfESP" CmdURL on ESP server
	/**
	 * Like persistModel, success is reported only through the boolean, and the only checked
	 * exception is an unresolved host.
	 */
	boolean quiesceProject(String Project, dfESPclient errorCBContext) throws UnknownHostException; // "dfESP" CmdURL on ESP server
     /**
     * This function creates a guaranteed delivery packages publishing
     * client.  It is expected that the transport will be handled by the user in the callback errorCB_func.
     * <p>
     * GDpublisherStart is launched detached to handle GD Client server events (GD ACKs and NACKs) from peer GD servers and must be called first just like for other dfESPclient publisher and subscriber clients for same project.<br>
     * Event delivery to GD servers from GD publisher client is done with GDpublisherPublish() to publish(events) to them or even better with dfESPeventCache via GDpublisherGetCache then GDpublisherPublishFromCache() for events of specific GD ID.<p>
     * <p>
     * Config file with GD sourceWindow and its URL properties is mandatory here, config file must contain publisher's IP:Port properties for unique publisher identification by GD server subsystem.
     * GD publisher client of type dfESPclient created with GDpublisherStart then connected ONLY with GDpublisherConnect to receive GD ACKs/NACKs on specific GD ID and various GD info from peer GD servers serviced by it.
     * URL of peer ESP server should be queried in advance to get pubServerIP, pubServerPort set in config file, unique, int, GD servers info for this publisher.
     * Params, such as peers subscriberCB callbacks, pubsubCBuserContext are not used on (are ignored for) GDpublisherClient, please pass NULL if don't have it: init it would Java default and not to be used later on. 
     *
     * @param peerURL String url that specifies ESP server for where this process will subscribe GD acking data from on the other side (server A) of peer links.
     * See example URLs above. URL type "dfESP:" requires query step of RPC URL first if "port" value not passed. 
     * @param errorCB clientCallbacks callback methods to process errors, GDpublisherCB_func in user thread.  
     * Must implement clientCallbacks interface.
     * @param errorCBuserContext Object user provided info will be passed back into GD err callback as useContext.
     * See errorCB_func.
  	 * @param templatePath String template pathname for jet template files for processing and config generation (projectName, windowName, type, schema) and jet_cclFile are placed in it.
     *
     * @return client typed dfESPclient handle on this API side on this call.
     */
    dfESPclient GDpublisherStart(String peerURL, clientCallbacks errorCB,
                                  Object errorCBuserContext, String templatePath) throws FileNotFoundException;

    /**
     * This function returns client's GD ID for publisher ACKs.
     * This is set in publisherCB_func()
     *
     */
    long GDpublisherGetID();

    /**
     * This function creates a guaranteed delivery packages subscribing
     * client.  It is expected that the transport will be handled by the user in the callback errorCB_func.
     * <p>
     * Config file with GD flowId, sourceWindow, GD info is mandatory here, config file must contain subscriber's GD info(flows info) for unique subscriber identification by GD servers.
     * GD subscriber client of type dfESPclient created with GDsubscriberStart then connected with GDsubscriberConnect. 
     * GDsubscriberStart creates queue of events to receive via this client on this ESE.
     * Subscriber client for GD passes this queue out via dfESPpubsubCB, user should then propagate queued events this way by change of its queryId in dfESPeventblock to original from correspondent publisher client on same GD ID and publishes on its own publisher client thru connected to same target query on previous ESE. 
     * Client gets queue from here and proceeds to deliver it via callbacks. It has to receive GACKs on this event block with specific same queryId and GD ID to then NULL reference back to this queue on its side. Client may receive GNACKs on some events, it must then republish events in same event block on callback for their GD ID, and thru same publisher client of same target query and ESE as original publisher client of these events was thru for further delivery on same GD ID.
     * Peer GD server may return its pubServerIP and pubServerPort to this client in a GD ACK packet. If if was not set from query upfront it will be returned back and will be used for next ACKs into publisherCB_func(). This setting must be used for all sends from publisher client then.
     * The only publisher query connections from this GD subscriber then would be with same publisher IP:Port of original publisher for peer GD servers. 
     * Added events via this subscriber GD client should later compare their GD ID and queryId values with same attributes they receive from original publisher event for this. C code specifically for these publisher ID and query ID must also be used on implementing this on this subscriber for incoming original events into it. 
     * GD subscriber client of dfESPclient type  ACKs any incoming event block with object via GDsubscriberAck().<p>
     * Peer GD server must be compatible with corresponding GD subscriber client due API changes from it.<p>
     * Only specific URL type is supported here by peer GD client and peer GD server: "wss:" or "ws:", no parameters in it are used or relevant but its presence. This is different for other pub/sub.<p>
     * Params, such as pubsubCB,publisherCBuserContext are not used by GDsubscriberClient, please pass NULL if don't have it: init it would Java default and not to be used later. 
     * </p>
     * @param peerURL String url that specifies ESP server for where this process will subscribe GD acking data from on this side (server B) of peer links, only GD server must be there for this at this peer.
     * See example URLs above. URL type "dfESP:" requires query step of RPC URL first if "port" value not passed. 
     * @param errorCB clientCallbacks callback methods to process errors, GDsubscriberCB_func in user thread.  
     * Must implement clientCallbacks interface.
     * @param errorCBuserContext Object user provided info will be passed back into GD err callback as useContext.
     * See errorCB_func.
     * @param templatePath String template pathname for jet template files for processing and config generation (projectName, windowName, type, schema) and jet_cclFile are placed in it.
     * 
     * @return client typed dfESPclient handle on this API side on this call.
     */
    dfESPclient GDsubscriberStart(String peerURL, clientCallbacks errorCB,
                                  Object errorCBuserContext, String templatePath) throws FileNotFoundException;

    /**
     * Call this function to ack a GD event sent by a GD subscriber
     * client.  This function has to be called from dfESPpublisherCB for this acking to work.
     * User must keep all event block info as is without modifications of any event data. 
     * You can alter queryId for events to simply route them back to original publisher client. Be sure to be done away with event block when ready to deliver ack to client, i.e. free it there with dfESPmempool_free()
     *
     * @param client dfESPclient handle.
     * @param eb dfESPeventblock pointer to entire struct.
     *
     */
    boolean GDsubscriberAck(dfESPclient client, dfESPeventblock eb);

    // set receive buffer size. 
    boolean setBufferSize(dfESPclient client, int buffSize);
}
