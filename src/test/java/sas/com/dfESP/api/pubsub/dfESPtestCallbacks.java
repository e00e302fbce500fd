/*
 * Blocks, failure codes and GD statuses land in copy-on-write lists, so tests may iterate them or
 * compare them whole while callbacks keep appending.
 */
package sas.com.dfESP.api.pubsub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPschema;

// Records what the clients hand to their callbacks; the tests poll it with a deadline.
class dfESPtestCallbacks implements clientCallbacks {
    final List<dfESPeventblock> blocks = new CopyOnWriteArrayList<dfESPeventblock>();
    final List<clientFailureCodes> failures = new CopyOnWriteArrayList<clientFailureCodes>();
    final List<String> gd = new CopyOnWriteArrayList<String>();
    /**
     * Holds the schema of the latest block and is replaced on each delivery; volatile so the test
     * thread sees the newest one.
     */
    volatile dfESPschema schema;

    public void dfESPsubscriberCB_func(dfESPeventblock eventBlock, dfESPschema ebSchema, Object userObject) {
        schema = ebSchema;
        blocks.add(eventBlock);
    }

    public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes failureCode, Object userObject) {
        failures.add(failureCode);
    }

    public void dfESPGDpublisherCB_func(clientGDStatus status, long id, Object userObject) {
        // Stored as status and id, e.g. esp_GD_ACK 7, matching the strings the tests search for.
        gd.add(status + " " + id);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition met right at the deadline still passes,
        // and a missed one fails with the message.
        assertTrue(condition.getAsBoolean(), "condition not met in 10 s");
    }
}
