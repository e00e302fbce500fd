/*
 * Sets a day-first date format through dfESPlibrary and checks that stamp and date fields then
 * parse and print with it, and that formatTsDateFormat uses it as well.
 */
package sas.com.dfESP.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import sas.com.dfESP.api.dfESPException;

// Its own class, so its own JVM: the date format is static state.
class dfESPlibraryTest {

    @Test
    void setDateFormatChangesStampAndDateFormatting() throws dfESPException {
        dfESPlibrary.setDateFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm"));
        dfESPschema schema = new dfESPschema("id*:int32,ts:stamp,dt:date");
        dfESPevent ev = new dfESPevent(schema, "i,n,1,02/01/2026 03:04,03/01/2026 05:06", ',');
        assertEquals("1,02/01/2026 03:04,03/01/2026 05:06", ev.toStringCSV(schema, false, false));
        // The expected milliseconds are the stamp text, day first, read as UTC; epoch zero below
        // likewise prints as the epoch's first minute only when formatting in UTC.
        assertEquals(new Date(1767323040000L), ev.copyByExtID(schema, 1).getValue());
        assertEquals("01/01/1970 00:00", dfESPlibrary.formatTsDateFormat(new Date(0)));
    }
}
