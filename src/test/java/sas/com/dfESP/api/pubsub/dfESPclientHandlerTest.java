/*
 * Drives dfESPclientHandler's non-GD calls against a dfESPserver that serves stubs/model.txt on a
 * free port, started before and closed after each test. Metadata queries, model listing,
 * persisting and quiescing are one-shot requests. Publishers and subscribers are started,
 * connected, fed event blocks and stopped. Each case checks both the returned values and the
 * failure codes gathered by dfESPtestCallbacks. block builds event blocks from CSV lines in SCHEMA
 * and is also used by dfESPGDTest.
 */
package sas.com.dfESP.api.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sas.com.dfESP.api.server.ReferenceIMPL.dfESPevent;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPschema;
import sas.com.dfESP.api.server.eventblock.EventBlockType;
import stubs.dfESPserver;

class dfESPclientHandlerTest {
    /**
     * The schema the tests expect the src and filtered windows to report, and the one block parses
     * every CSV line with.
     */
    static final String SCHEMA = "id*:int64,symbol:string,price:double,qty:int32";

    dfESPserver server;
    String base;
    dfESPclientHandler handler = new dfESPclientHandler();
    dfESPtestCallbacks callbacks = new dfESPtestCallbacks();

    @BeforeEach
    void startServer() throws Exception {
        server = new dfESPserver(0, "stubs/model.txt").start();
        base = "dfESP://localhost:" + server.getPort();
        handler.init(Level.OFF);
    }

    @AfterEach
    void stopServer() throws Exception {
        handler.shutdown();
        server.close();
    }

    /**
     * Each CSV line becomes one event of a single ebt_NORMAL block, in order, and a line that
     * fails to parse throws out of the helper.
     */
    static dfESPeventblock block(String... lines) throws Exception {
        ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
        for (String line : lines) {
            events.add(new dfESPevent(new dfESPschema(SCHEMA), line, ','));
        }
        return new dfESPeventblock(events, EventBlockType.ebt_NORMAL);
    }

    @Test
    void queryMetaAndGetModelDescribeTheServer() throws Exception {
        // Project names come back in the order the model file lists them.
        assertEquals(Arrays.asList("trades", "risk"), handler.queryMeta(base + "?get=projects"));
        assertEquals(Arrays.asList(String.valueOf(server.getPort())), handler.queryMeta(base + "/trades?get=port"));
        // For an unknown project the server sends no reply lines, which queryMeta returns as null
        // rather than an empty list.
        assertNull(handler.queryMeta(base + "/nope?get=port"));
        // getModel lists every window and follows a window with its edge targets after a colon, as
        // trades/cq/src leads to filtered. A project path narrows the list to that project.
        assertEquals(Arrays.asList("trades/cq/src: filtered", "trades/cq/filtered", "risk/limits/accounts"),
                handler.getModel(base));
        assertEquals(Arrays.asList("risk/limits/accounts"), handler.getModel(base + "/risk"));
    }

    @Test
    void subscribersOnTheWindowAndAlongItsEdgesReceiveWhatIsPublished() throws Exception {
        dfESPtestCallbacks filtered = new dfESPtestCallbacks();
        dfESPclient subSrc = handler.subscriberStart(base + "/trades/cq/src", callbacks, null);
        // The filtered subscriber receives what is published to src because the server forwards
        // each frame to every window reached through src's edges. snapshot=true is accepted for a
        // subscriber.
        dfESPclient subFiltered = handler.subscriberStart(base + "/trades/cq/filtered?snapshot=true", filtered, null);
        dfESPclient pub = handler.publisherStart(base + "/trades/cq/src", callbacks, null);
        assertTrue(handler.connect(subSrc));
        assertTrue(handler.connect(subFiltered));
        assertTrue(handler.connect(pub));
        // The second line has a quoted comma in its string and an empty qty. The CSV output below
        // upper-cases opcode and flag, writes A,B without quotes and leaves qty empty.
        String[] lines = { "i,n,1,IBM,101.5,100", "u,n,2,\"A,B\",55.25," };
        assertTrue(handler.publisherInject(pub, block(lines)));
        for (dfESPtestCallbacks cb : Arrays.asList(callbacks, filtered)) {
            dfESPtestCallbacks.await(() -> cb.blocks.size() == 1);
            dfESPeventblock got = cb.blocks.get(0);
            assertEquals(SCHEMA, cb.schema.serialize());
            assertEquals("I,N,1,IBM,101.5,100", got.getEvent(0).toStringCSV(cb.schema, true, true));
            assertEquals("U,N,2,A,B,55.25,", got.getEvent(1).toStringCSV(cb.schema, true, true));
        }
        assertTrue(handler.stop(pub, true));
        // end of stream was answered: doPubEndOfStream() reports nothing
        assertEquals(Collections.emptyList(), callbacks.failures);
        // A stopped publisher refuses to inject. The pause gives any stray frame time to arrive,
        // yet each subscriber still holds only one block.
        assertFalse(handler.publisherInject(pub, block(lines)));
        Thread.sleep(300);
        assertEquals(1, callbacks.blocks.size());
        assertEquals(1, filtered.blocks.size());
    }

    @Test
    void persistWritesTheModelAndQuiesceKnowsItsProjects(@TempDir File dir) throws Exception {
        File file = new File(dir, "model.txt");
        // The server writes each window back as its parts joined by single spaces. The comparison
        // therefore holds only while stubs/model.txt has no blank lines and one space between
        // parts.
        assertTrue(handler.persistModel(base, file.getPath()));
        ArrayList<String> model = new ArrayList<String>(Files.readAllLines(new File("stubs/model.txt").toPath()));
        model.removeIf(line -> line.startsWith("#"));
        assertEquals(model, Files.readAllLines(file.toPath()));
        // The server's failed write into a missing directory comes back as false.
        assertFalse(handler.persistModel(base, new File(dir, "no/such/dir").getPath()));
        // Quiesce succeeds only for a URL naming exactly one existing project.
        assertTrue(handler.quiesceProject(base + "/trades", null));
        assertFalse(handler.quiesceProject(base + "/nope", null));
    }

    @Test
    void startAndConnectReportBadUrlsAndOrder() throws Exception {
        dfESPclientHandler uninitialized = new dfESPclientHandler();
        // A handler without init refuses to start clients and reports pubsubCode_NOTINITIALIZED.
        assertNull(uninitialized.publisherStart(base + "/trades/cq/src", callbacks, null));
        // Publishers cannot take snapshot=true, so start returns null.
        assertNull(handler.publisherStart(base + "/trades/cq/src?snapshot=true", callbacks, null));
        // For a missing window, query or project the server answers -3, -2 or -1 instead of a
        // schema, and each ends as pubsubCode_INVALIDURL.
        for (String url : new String[] { "/trades/cq/nope", "/trades/nope/src", "/nope/cq/src" }) {
            assertFalse(handler.connect(handler.subscriberStart(base + url, callbacks, null)), url);
        }
        // A URL without a port and one on port 80 both end as INVALIDURL too.
        assertFalse(handler.connect(handler.publisherStart("dfESP://localhost/trades/cq/src", callbacks, null)));
        assertFalse(handler.connect(handler.publisherStart("dfESP://localhost:80/trades/cq/src", callbacks, null)));
        ArrayList<clientFailureCodes> expected = new ArrayList<clientFailureCodes>();
        expected.add(clientFailureCodes.pubsubCode_NOTINITIALIZED);
        // One NOTINITIALIZED, then six INVALIDURL: the snapshot publisher, the three missing names
        // and the two localhost URLs.
        expected.addAll(Collections.nCopies(6, clientFailureCodes.pubsubCode_INVALIDURL));
        assertEquals(expected, callbacks.failures);
        assertEquals("Invalid URL.", handler.decodeFailureCode(clientFailureCodes.pubsubCode_INVALIDURL));
    }

    @Test
    void injectNeedsAConnectedPublisherAndBufferSizeComesBeforeConnect() throws Exception {
        dfESPclient sub = handler.subscriberStart(base + "/trades/cq/src", callbacks, null);
        // Injecting through a subscriber fails with pubsubCode_CLIENTNOTPUBLISHER, and through an
        // unconnected publisher with pubsubCode_CLIENTNOTCONNECTED.
        assertFalse(handler.publisherInject(sub, block("i,n,1,IBM,1.0,1")));
        dfESPclient pub = handler.publisherStart(base + "/trades/cq/src", callbacks, null);
        assertFalse(handler.publisherInject(pub, block("i,n,1,IBM,1.0,1")));
        assertEquals(Arrays.asList(clientFailureCodes.pubsubCode_CLIENTNOTPUBLISHER,
                clientFailureCodes.pubsubCode_CLIENTNOTCONNECTED), callbacks.failures);
        // The buffer size can be set only before connect; afterwards setBufferSize returns false.
        assertTrue(handler.setBufferSize(pub, 2));
        assertTrue(handler.connect(pub));
        assertFalse(handler.setBufferSize(pub, 2));
        assertTrue(handler.publisherInject(pub, block("i,n,1,IBM,1.0,1")));
    }
}
