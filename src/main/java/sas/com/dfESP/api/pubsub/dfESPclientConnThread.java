package sas.com.dfESP.api.pubsub;

// this thread deals with actually reading and writing the network sockets.
class dfESPclientConnThread implements Runnable
{
    private final dfESPclient _client;

    dfESPclientConnThread(dfESPclient pclient)
    {
        _client = pclient;
    }

    public void run()
    {
        if (_client._publisher)
            _client.dequeueEventBlocks();

       else
            _client._readerWriter.reader();
    }
}
