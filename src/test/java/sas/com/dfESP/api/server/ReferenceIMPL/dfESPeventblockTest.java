/*
 * Checks dfESPeventblock serialization with a two-event ebt_TRANS block that has a message id,
 * origin system and port set. The block must round-trip through serialize, give the same bytes
 * twice, read back when every multi-byte number is byte-swapped, reject a changed magic, and be
 * read size-prefixed from a stream. assertSameBlock compares a rebuilt block's header fields and
 * each event's CSV with EXPECTED. reversed walks the serialized layout itself, using the schema to
 * learn each field's width.
 */
package sas.com.dfESP.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.datavar;
import sas.com.dfESP.api.server.eventblock.EventBlockType;

class dfESPeventblockTest {

    /**
     * The second line has a quoted comma, negative int32 and money values, and a null price and
     * stamp; EXPECTED shows the string printed without quotes.
     */
    static final String[] LINES = {
        "i,n," + dfESPeventTest.VALUES,
        "p,n,2,\"A,B\",,-3,,2000-12-31 23:59:59,-7",
    };
    static final String[] EXPECTED = {
        "I,N," + dfESPeventTest.VALUES,
        "P,N,2,A,B,,-3,,2000-12-31 23:59:59,-7",
    };

    static dfESPeventblock block(dfESPschema schema) throws dfESPException {
        ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
        for (String line : LINES) {
            events.add(new dfESPevent(schema, line, ','));
        }
        dfESPeventblock eb = new dfESPeventblock(events, EventBlockType.ebt_TRANS);
        // Non-default header values, so a round trip shows they are carried.
        eb.setMessageID(42L);
        eb.setOrigSystem(0x7f000001);
        eb.setOrigPort(5555);
        return eb;
    }

    static void assertSameBlock(dfESPschema schema, dfESPeventblock eb) throws dfESPException {
        assertEquals(LINES.length, eb.getSize());
        assertEquals(EventBlockType.ebt_TRANS, eb.getType());
        assertEquals(42L, eb.getMessageID());
        assertEquals(0x7f000001, eb.getOrigSystem());
        assertEquals(5555, eb.getOrigPort());
        for (int i = 0; i < LINES.length; i++) {
            assertEquals(EXPECTED[i], eb.getEvent(i).toStringCSV(schema, true, true));
        }
    }

    @Test
    void blockRoundTripsThroughSerialize() throws dfESPException {
        dfESPschema schema = new dfESPschema(dfESPeventTest.SCHEMA);
        assertSameBlock(schema, new dfESPeventblock(block(schema).serialize(), schema));
    }

    @Test
    void serializingTwiceGivesTheSameBytes() throws dfESPException {
        dfESPschema schema = new dfESPschema(dfESPeventTest.SCHEMA);
        dfESPeventblock eb = block(schema);
        ByteBuffer first = eb.serialize();
        // A second serialize must give the same remaining bytes as the first.
        assertEquals(first, eb.serialize());
        // a new block of events already sent
        ArrayList<dfESPevent> again = new ArrayList<dfESPevent>();
        again.add(eb.getEvent(0));
        // An event taken from a block that was already serialized goes into a new ebt_NORMAL block
        // and must serialize again intact.
        dfESPeventblock copy = new dfESPeventblock(new dfESPeventblock(again, EventBlockType.ebt_NORMAL).serialize(), schema);
        assertEquals(EXPECTED[0], copy.getEvent(0).toStringCSV(schema, true, true));
    }

    @Test
    void blockInReversedByteOrderReadsBackTheSame() throws dfESPException {
        dfESPschema schema = new dfESPschema(dfESPeventTest.SCHEMA);
        byte[] big = block(schema).serialize().array();
        // The byte-swapped copy must read back as the same block, so the constructor has to take
        // either byte order.
        assertSameBlock(schema, new dfESPeventblock(ByteBuffer.wrap(reversed(big, schema)), schema));
    }

    @Test
    void badMagicThrows() throws dfESPException {
        dfESPschema schema = new dfESPschema(dfESPeventTest.SCHEMA);
        ByteBuffer bb = block(schema).serialize();
        // Overwriting the first int, the magic, makes the constructor throw.
        bb.putInt(0, 0x12345678);
        assertThrows(dfESPException.class, () -> new dfESPeventblock(bb, schema));
    }

    @Test
    void readTakesSizePrefixedBlocksFromAFile(@TempDir File dir) throws dfESPException, IOException {
        dfESPschema schema = new dfESPschema(dfESPeventTest.SCHEMA);
        File file = new File(dir, "blocks.bin");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        for (int i = 0; i < 2; i++) {
            byte[] b = block(schema).serialize().array();
            // Each block is preceded by its length as an 8-byte long.
            out.writeLong(b.length);
            out.write(b);
        }
        // a third block that the file cuts short
        byte[] b = block(schema).serialize().array();
        out.writeLong(b.length);
        // Dropping the last 8 bytes leaves the third block short.
        out.write(b, 0, b.length - 8);
        out.close();
        FileInputStream in = new FileInputStream(file);
        assertSameBlock(schema, dfESPeventblock.read(in, schema));
        assertSameBlock(schema, dfESPeventblock.read(in, schema));
        // read takes exactly one block per call, and the short third one ends in EOFException
        // rather than a partial block.
        assertThrows(EOFException.class, () -> dfESPeventblock.read(in, schema));
        in.close();
    }

    // The same block with every multi-byte number in the other byte order.
    static byte[] reversed(byte[] big, dfESPschema schema) {
        // Offsets and counts are read from orig, the untouched buffer, because b is swapped in
        // place as the walk goes.
        ByteBuffer orig = ByteBuffer.wrap(big);
        byte[] b = big.clone();
        int p = 0;
        // A block starts with six ints and four longs, 56 bytes in all; the third int, at offset
        // 8, is the event count used below.
        for (int i = 0; i < 6; i++, p += 4) flip(b, p, 4);
        for (int i = 0; i < 4; i++, p += 8) flip(b, p, 8);
        for (int e = 0; e < orig.getInt(8); e++) {
            // Each event starts with its own length, so next is where the following event begins.
            int next = p + orig.getInt(p);
            flip(b, p, 4);
            flip(b, p + 4, 4);
            flip(b, p + 8, 4);
            flip(b, p + 12, 4);
            // Four ints and six longs make a 64-byte event header before the event data.
            for (int i = 0; i < 6; i++) flip(b, p + 16 + 8 * i, 8);
            int data = p + 64;
            // The data begins with three ints, the third being the field count. Then comes one
            // offset per field in internal order, then two more ints: numFields + 5 ints in all.
            int numFields = orig.getInt(data + 8);
            for (int i = 0; i < numFields + 5; i++) flip(b, data + 4 * i, 4);
            for (int i = 0; i < numFields; i++) {
                int off = orig.getInt(data + 12 + 4 * i);
                // i is an internal index, so int2extIndex maps it into the schema's external type
                // list.
                datavar.FieldTypes type = schema.getTypes().get(schema.int2extIndex(i));
                // Only positive offsets point at a stored value. Strings are bytes and keep their
                // order, int32 and money take 4 bytes, and every other type takes 8.
                if (off > 0 && type != datavar.FieldTypes.UTF8STR) {
                    flip(b, data + off, type == datavar.FieldTypes.INT32 || type == datavar.FieldTypes.MONEY ? 4 : 8);
                }
            }
            p = next;
        }
        return b;
    }

    static void flip(byte[] b, int pos, int width) {
        // Swaps the bytes end for end; for width 4 at pos 0 it swaps bytes 0 and 3, then 1 and 2.
        for (int i = 0; i < width / 2; i++) {
            byte t = b[pos + i];
            b[pos + i] = b[pos + width - 1 - i];
            b[pos + width - 1 - i] = t;
        }
    }
}
