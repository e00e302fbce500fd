/*
 * Checks dfESPevent against dfESPschema. It covers parsing CSV lines with an opcode and flag
 * prefix, reading fields back by external index, printing CSV, and surviving serialize and rebuild
 * from bytes. SCHEMA covers every field type with id as the only key, and VALUES is one row of it,
 * reused by dfESPeventblockTest. Bad input is expected to throw, and the p flag turns the marker
 * character into partial-update fields.
 */
package sas.com.dfESP.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.datavar;
import sas.com.dfESP.api.server.event.EventOpcodes;

class dfESPeventTest {

    static final String SCHEMA = "id*:int64,symbol:string,price:double,qty:int32,ts:stamp,dt:date,amt:money";
    static final String VALUES = "1,IBM,101.5,7,2026-01-02 03:04:05.678,2026-01-02 03:04:05,250";

    @Test
    void csvEventReadsBackEveryTypeBeforeAndAfterSerialize() throws dfESPException {
        dfESPschema schema = new dfESPschema(SCHEMA);
        // The copy is rebuilt from the serialized bytes, so every check below runs on both the
        // parsed and the rebuilt event.
        dfESPevent ev = new dfESPevent(schema, "i,n," + VALUES, ',');
        dfESPevent copy = new dfESPevent(ev.serialize(), schema, false);
        for (dfESPevent e : Arrays.asList(ev, copy)) {
            // With both flags false only the values print. true, true adds I,N followed by a
            // comma, and true, false puts a colon after the header instead.
            assertEquals(VALUES, e.toStringCSV(schema, false, false));
            assertEquals("I,N," + VALUES, e.toStringCSV(schema, true, true));
            assertEquals("I,N:" + VALUES, e.toStringCSV(schema, true, false));
            assertEquals(EventOpcodes.eo_INSERT, e.getOpcode());
            assertEquals(1L, e.copyByExtID(schema, 0).getValue());
            assertEquals("IBM", e.copyByExtID(schema, 1).getValue());
            assertEquals(101.5, e.copyByExtID(schema, 2).getValue());
            assertEquals(7, e.copyByExtID(schema, 3).getValue());
            // The millisecond values are VALUES' stamp and date read as UTC, and the date field
            // drops the .678 that the stamp keeps.
            assertEquals(new Date(1767323045678L), e.copyByExtID(schema, 4).getValue());
            assertEquals(new Date(1767323045000L), e.copyByExtID(schema, 5).getValue());
            // 250 equals only an Integer here, so money reads back as an int value, like int32,
            // while int64 gives a Long.
            assertEquals(250, e.copyByExtID(schema, 6).getValue());
        }
    }

    @Test
    void emptyFieldsAreNull() throws dfESPException {
        dfESPschema schema = new dfESPschema(SCHEMA);
        // Six empty fields follow the key, and the event is serialized and rebuilt before
        // checking, so the nulls must survive the bytes.
        dfESPevent ev = new dfESPevent(new dfESPevent(schema, "d,n,2,,,,,,", ',').serialize(), schema, false);
        assertEquals("D,N,2,,,,,,", ev.toStringCSV(schema, true, true));
        // Starts at 1 to skip the key id, which holds 2.
        for (int i = 1; i < schema.getNumFields(); i++) {
            assertTrue(ev.copyByExtID(schema, i).isNull());
        }
    }

    @Test
    void serializingTwiceGivesTheSameBytes() throws dfESPException {
        dfESPschema schema = new dfESPschema(SCHEMA);
        dfESPevent ev = new dfESPevent(schema, "u,n," + VALUES, ',');
        // ByteBuffer equality compares the remaining bytes, so serialize must give identical
        // content from the same position each time.
        assertEquals(ev.serialize(), ev.serialize());
        assertEquals("U,N," + VALUES, new dfESPevent(ev.serialize(), schema, false).toStringCSV(schema, true, true));
    }

    @Test
    void badCsvLinesThrowDfESPException() throws dfESPException {
        dfESPschema schema = new dfESPschema(SCHEMA);
        // The lines carry an unknown opcode letter, an unknown flag letter, too few fields,
        // nothing at all, an unparsable stamp and an unparsable date.
        for (String line : new String[] { "x,n,1", "i,z,1", "i", "",
                "i,n,1,IBM,1.0,1,not-a-date", "i,n,1,IBM,1.0,1,,not-a-date" }) {
            assertThrows(dfESPException.class, () -> new dfESPevent(schema, line, ','), line);
        }
        ArrayList<datavar> one = new ArrayList<datavar>();
        one.add(new dfESPdvInt64(1L));
        // Building from datavars also checks the count: one value against seven fields.
        dfESPException e = assertThrows(dfESPException.class,
                () -> new dfESPevent(schema, one, EventOpcodes.eo_INSERT, 1));
        assertTrue(e.getMessage().contains("1 datavars are passed but schema requires 7 fields"), e.getMessage());
    }

    @Test
    void quotedAndEscapedValuesKeepTheirDelimiters() throws dfESPException {
        dfESPschema schema = new dfESPschema("id*:int64,name:string,price:double");
        // A quoted field, or a backslash before the delimiter, keeps the comma inside the string.
        // Inside quotes a backslash keeps a quote, and blanks outside the quotes are dropped while
        // those inside stay.
        assertEquals("A,B", new dfESPevent(schema, "i,n,2,\"A,B\",1.0", ',').copyByExtID(schema, 1).getValue());
        assertEquals("A,B", new dfESPevent(schema, "i,n,3,A\\,B,1.0", ',').copyByExtID(schema, 1).getValue());
        assertEquals("say \"hi\"",
                new dfESPevent(schema, "i,n,4,\"say \\\"hi\\\"\",1.0", ',').copyByExtID(schema, 1).getValue());
        assertEquals(" x ", new dfESPevent(schema, "i,n,5,  \" x \"  ,1.0", ',').copyByExtID(schema, 1).getValue());
    }

    @Test
    void partialUpdateMarkerWorksForEveryType() throws dfESPException {
        dfESPschema schema = new dfESPschema(SCHEMA);
        String m = "\u0015";
        // With the p flag, each non-key field holding the marker becomes a partial update.
        dfESPevent ev = new dfESPevent(schema, "u,p,1," + String.join(",", m, m, m, m, m, m), ',');
        for (int i = 1; i < schema.getNumFields(); i++) {
            // offsets follow the three header ints, in internal order, key first
            assertEquals(-1, ev.getRawData().getInt(12 + 4 * i));
        }
        dfESPevent copy = new dfESPevent(ev.serialize(), schema, false);
        // After serialize, the partial fields print empty like nulls but still report
        // isPartialUpdate.
        assertEquals("U,P,1,,,,,,", copy.toStringCSV(schema, true, true));
        for (int i = 1; i < schema.getNumFields(); i++) {
            assertTrue(copy.copyByExtID(schema, i).isPartialUpdate());
        }
        // without the partial-update flag the marker is a value
        assertThrows(NumberFormatException.class, () -> new dfESPevent(schema, "u,n,1,a," + m, ','));
    }
}
