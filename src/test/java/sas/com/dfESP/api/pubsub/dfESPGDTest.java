/*
 * Runs GD publishers and subscribers through dfESPclientHandler against a dfESPserver started on a
 * free port for each test, with GD settings written to config files in a per-test temporary
 * directory. The publisher listens on its own GD port, which the subscriber's GDsub_pub entry
 * names. Readiness, acks and nacks come back as strings in the publisher callbacks' gd list, and
 * rejected configs or handshakes come back as codes in failures. Each test shuts the handler down
 * before closing the server socket.
 */
package sas.com.dfESP.api.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import stubs.dfESPserver;

class dfESPGDTest {
    @TempDir
    File dir;
    dfESPserver server;
    String url;
    dfESPclientHandler handler = new dfESPclientHandler();
    dfESPtestCallbacks pubCallbacks = new dfESPtestCallbacks();
    dfESPtestCallbacks subCallbacks = new dfESPtestCallbacks();

    @BeforeEach
    void startServer() throws Exception {
        server = new dfESPserver(0, "stubs/model.txt").start();
        url = "dfESP://localhost:" + server.getPort() + "/trades/cq/src";
        handler.init(Level.OFF);
    }

    @AfterEach
    void stopServer() throws Exception {
        handler.shutdown();
        server.close();
    }

    /**
     * Writes one setting per line into the test's temporary directory and returns the path that
     * GDsubscriberStart or GDpublisherStart reads.
     */
    String config(String name, String... lines) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    /**
     * Binds port 0 so the system picks an unused port, then releases it for the GD publisher to
     * listen on.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    void subscriberAcksReachThePublisherAndUnackedBlocksTimeOut() throws Exception {
        int gdPort = freePort();
        // GDpub_timeout bounds how long a block may wait for its ack. The second block below
        // relies on it expiring well inside await's 10 second limit.
        dfESPclient pub = handler.GDpublisherStart(url, pubCallbacks, null,
                config("pub.cfg", "GDpub_port=" + gdPort, "GDpub_timeout=2", "GDpub_numSubs=1"));
        dfESPclient sub = handler.GDsubscriberStart(url, subCallbacks, null,
                config("sub.cfg", "GDsub_pub=127.0.0.200:" + gdPort, "GDsub_retryInt=1", "GDsub_maxRetries=5"));
        assertTrue(handler.connect(pub));
        assertTrue(handler.connect(sub));
        dfESPtestCallbacks.await(() -> pubCallbacks.gd.contains("esp_GD_READY 0"));

        dfESPeventblock eb = dfESPclientHandlerTest.block("i,n,1,IBM,101.5,100");
        // Each block carries an id from GDpublisherGetID, and the publisher reports acks and nacks
        // by that id.
        long id = handler.GDpublisherGetID();
        eb.setMessageID(id);
        assertTrue(handler.publisherInject(pub, eb));
        // the address the subscriber reached the publisher on, each byte unsigned
        assertEquals(0x7f0000c8, eb.getOrigSystem());
        dfESPtestCallbacks.await(() -> subCallbacks.blocks.size() == 1);
        assertEquals(id, subCallbacks.blocks.get(0).getMessageID());
        // The subscriber acknowledges explicitly, and the publisher then reports esp_GD_ACK with
        // the same id.
        assertTrue(handler.GDsubscriberAck(sub, subCallbacks.blocks.get(0)));
        dfESPtestCallbacks.await(() -> pubCallbacks.gd.contains("esp_GD_ACK " + id));

        long id2 = handler.GDpublisherGetID();
        eb.setMessageID(id2);
        assertTrue(handler.publisherInject(pub, eb));
        // Reinjecting a block whose id is still outstanding is refused with
        // pubsubCode_GDDUPLICATEID, the only failure the publisher reports in this test.
        assertFalse(handler.publisherInject(pub, eb));
        assertEquals(Collections.singletonList(clientFailureCodes.pubsubCode_GDDUPLICATEID), pubCallbacks.failures);
        dfESPtestCallbacks.await(() -> subCallbacks.blocks.size() == 2);
        // The second block is never acked, so once the timeout passes the publisher reports
        // esp_GD_NACK for id2.
        dfESPtestCallbacks.await(() -> pubCallbacks.gd.contains("esp_GD_NACK " + id2));
        // Comparing the exact list shows that each id got one status and nothing else arrived.
        assertEquals(Arrays.asList("esp_GD_READY 0", "esp_GD_ACK " + id, "esp_GD_NACK " + id2), pubCallbacks.gd);
    }

    @Test
    void aPublisherThatFailsTheHandshakeIsDroppedAndRetried() throws Exception {
        ServerSocket fakePub = new ServerSocket(0);
        // The accept timeout makes a subscriber that never reconnects fail the test instead of
        // hanging it.
        fakePub.setSoTimeout(10000);
        dfESPclient sub = handler.GDsubscriberStart(url, subCallbacks, null,
                config("sub.cfg", "GDsub_pub=localhost:" + fakePub.getLocalPort(), "GDsub_retryInt=1", "GDsub_maxRetries=5"));
        assertTrue(handler.connect(sub));
        for (int i = 0; i < 2; i++) {
            Socket socket = fakePub.accept();
            // The subscriber rejects this int during its handshake with pubsubCode_BADENDIAN. It
            // then drops the socket and tries again, which the second pass through accept needs.
            new DataOutputStream(socket.getOutputStream()).writeInt(0x01020304);
            dfESPtestCallbacks.await(() -> subCallbacks.failures.contains(clientFailureCodes.pubsubCode_BADENDIAN));
            // Cleared so that the next round waits for a fresh report, not the first one.
            subCallbacks.failures.clear();
        }
        fakePub.close();
    }

    @Test
    void configFilesAreChecked() throws Exception {
        dfESPclient sub = handler.GDsubscriberStart(url, subCallbacks, null, config("two.cfg",
                "GDsub_pub=localhost:45966", "GDsub_pub=localhost:45967", "GDsub_retryInt=1", "GDsub_maxRetries=5"));
        // Two distinct GDsub_pub lines give two entries in the subscriber's publisher map; start
        // does not connect, so nothing needs to listen there.
        assertNotNull(sub);
        assertEquals(2, sub._GDsub_pubMap.size());
        // Each config below is rejected and start returns null: the same publisher twice, no
        // GDsub_maxRetries, a publisher with no port, and a publisher config without
        // GDpub_numSubs.
        assertNull(handler.GDsubscriberStart(url, subCallbacks, null, config("same.cfg",
                "GDsub_pub=localhost:45966", "GDsub_pub=localhost:45966", "GDsub_retryInt=1", "GDsub_maxRetries=5")));
        assertNull(handler.GDsubscriberStart(url, subCallbacks, null, config("missing.cfg",
                "GDsub_pub=localhost:45966", "GDsub_retryInt=1")));
        assertNull(handler.GDsubscriberStart(url, subCallbacks, null, config("colon.cfg",
                "GDsub_pub=localhost", "GDsub_retryInt=1", "GDsub_maxRetries=5")));
        assertNull(handler.GDpublisherStart(url, subCallbacks, null, config("pub.cfg",
                "GDpub_port=45966", "GDpub_timeout=2")));
        // There is one pubsubCode_GDINVALIDCONFIG per rejected config, all on subCallbacks since
        // the publisher call was given them too. The accepted config added none.
        assertEquals(Collections.nCopies(4, clientFailureCodes.pubsubCode_GDINVALIDCONFIG), subCallbacks.failures);
    }
}
