/*
 * Checks how dfESPschema parses field specs: a star marks key fields, keys are placed first in the
 * internal order, serialize returns the spec, and a field without a type throws.
 */
package sas.com.dfESP.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import sas.com.dfESP.api.dfESPException;

class dfESPschemaTest {

    @Test
    void keysComeFirstInInternalOrderAndSerializeRoundTrips() throws dfESPException {
        String spec = "a:int32,b*:string,c:double,d*:int64";
        dfESPschema schema = new dfESPschema(spec);
        assertEquals(2, schema.getNumKeyFields());
        assertEquals(Arrays.asList(false, true, false, true), schema.getKeys());
        assertEquals(Arrays.asList("a", "b", "c", "d"), schema.getNames());
        // Keys b and d come first internally: internal 0 is external 1, internal 1 is external 3,
        // then a and c follow. Ext2Int is the inverse, so a, at external 0, sits at internal 2.
        assertEquals(Arrays.asList(1, 3, 0, 2), schema.getInt2Extperm());
        assertEquals(Arrays.asList(2, 0, 3, 1), schema.getExt2Intperm());
        assertEquals(spec, schema.serialize());
    }

    @Test
    void fieldWithoutTypeThrows() {
        assertThrows(dfESPException.class, () -> new dfESPschema("a:int32,b"));
    }
}
