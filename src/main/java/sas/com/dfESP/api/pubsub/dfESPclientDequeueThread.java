package sas.com.dfESP.api.pubsub;

// this thread deals with giving data back to the user and handling callbacks.
class dfESPclientDequeueThread implements Runnable
{
    private final dfESPclient _client;
    
    dfESPclientDequeueThread(dfESPclient pclient)
    {
        _client = pclient;
    }
    
    public void run()
    {
        _client.dequeueEventBlocks();
    }
}
