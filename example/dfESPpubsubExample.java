/*
 * Example host of the client library: prints the server's model, subscribes to a window,
 * publishes the events of a CSV file to it and prints what the subscriber receives.
 *
 * java -cp target/classes example/dfESPpubsubExample.java dfESP://localhost:55555/trades/cq/src "id*:int64,symbol:string,price:double,qty:int32" example/trades.csv
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.pubsub.clientCallbacks;
import sas.com.dfESP.api.pubsub.clientFailureCodes;
import sas.com.dfESP.api.pubsub.clientFailures;
import sas.com.dfESP.api.pubsub.clientGDStatus;
import sas.com.dfESP.api.pubsub.dfESPclient;
import sas.com.dfESP.api.pubsub.dfESPclientHandler;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPevent;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPschema;
import sas.com.dfESP.api.server.eventblock.EventBlockType;

public class dfESPpubsubExample {
    public static void main(String[] args) throws Exception {
        // Arguments: the window URL, the schema spec used to parse every CSV line locally, and the
        // CSV path, which is read only after both clients connect.
        String url = args[0];
        dfESPschema schema = new dfESPschema(args[1]);
        // Written in the subscriber callback and read by the main thread's wait loop, so it must
        // be safe across threads.
        AtomicInteger received = new AtomicInteger();
        clientCallbacks callbacks = new clientCallbacks() {
            public void dfESPsubscriberCB_func(dfESPeventblock eb, dfESPschema ebSchema, Object context) {
                // Every event in the block is counted, even one whose CSV text could not be
                // produced, so the wait below compares events sent with events received.
                for (int i = 0; i < eb.getSize(); i++) {
                    try {
                        System.out.println("received " + eb.getEvent(i).toStringCSV(ebSchema, true, true));
                    } catch (dfESPException e) {
                        System.out.println(e.getMessage());
                    }
                    received.incrementAndGet();
                }
            }
            public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object context) {
                // The context is the name given to subscriberStart or publisherStart, so the
                // message says which client failed.
                System.out.println(context + ": " + code);
            }
            public void dfESPGDpublisherCB_func(clientGDStatus status, long id, Object context) {
            }
        };

        dfESPclientHandler handler = new dfESPclientHandler();
        handler.init(Level.WARNING);
        System.out.println("model " + handler.getModel(url.substring(0, url.indexOf('/', "dfESP://".length()))));
        dfESPclient sub = handler.subscriberStart(url, callbacks, "subscriber");
        dfESPclient pub = handler.publisherStart(url, callbacks, "publisher");
        // && connects the publisher only once the subscriber is connected, so the subscriber is in
        // place before the first event goes out. If either connect fails, nothing is published and
        // only shutdown runs.
        if (handler.connect(sub) && handler.connect(pub)) {
            int sent = 0;
            // Each CSV line goes out as its own one-event block. Lines that fail to parse are
            // reported and left out of sent, so the wait does not expect them.
            for (String line : Files.readAllLines(Paths.get(args[2]))) {
                ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
                try {
                    events.add(new dfESPevent(schema, line, ','));
                } catch (dfESPException e) {
                    System.out.println("skipped: " + e.getMessage());
                    continue;
                }
                handler.publisherInject(pub, new dfESPeventblock(events, EventBlockType.ebt_NORMAL));
                sent++;
            }
            // The publisher is stopped before waiting, while the subscriber stays connected to
            // take in what is still arriving.
            handler.stop(pub, true);
            // give the subscriber up to 5 seconds to receive what was sent
            for (int i = 0; i < 100 && received.get() < sent; i++) {
                Thread.sleep(50);
            }
            handler.stop(sub, true);
        }
        handler.shutdown();
    }
}
