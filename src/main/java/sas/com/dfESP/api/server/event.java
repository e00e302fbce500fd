package sas.com.dfESP.api.server;

import java.nio.ByteBuffer;

import sas.com.dfESP.api.dfESPException;

/**
 * An event represents a row of data in the Stream.
 * "event" is the abstract API interface class.
 *
 */
public interface event {

    /** possible values for event opcode */
    public static enum EventOpcodes {
        eo_NOOP (0),
        eo_INSERT (1),
        eo_UPDATE (2),
        eo_DELETE (3),
        eo_UPSERT (4),
        eo_SAFEDELETE (5),
        eo_UPDATEBLOCK (6);
        private int value;
        private EventOpcodes (int i) {
            value = i;
        }
        /** convert an int (s) to an EventOpcodes type */
        public static EventOpcodes convert (int s) {
            // Maps by declaration position, so it holds only while the codes stay 0 to 6 in order.
            // An s outside 0 to 6 throws ArrayIndexOutOfBoundsException.
            return (values ()[s]);
        }
        /** access the int value of an EventOpcodes type */
        public int getValue () {
            return value;
        }
        /** set the int value of an EventOpcodes type */
        public void setValue (int i) {
            // The code is kept on the shared enum constant, so a change is seen by every holder of
            // that opcode and by getValue, while convert still maps by position.
            value = i;
        }
    }

    /** flags for the event object */
    public static enum EventFlags {
        /**
         * Flag values are distinct powers of two, so they combine in the int passed to setFlags
         * and returned by getFlags; NORMAL together with RETENTION is 5.
         */
        ef_NORMAL (1),
        ef_PARTIALUPDATE (2),
        ef_RETENTION (4);
        public int value;
        private EventFlags (int i) {
            value = i;
        }
    }
    
    /**
     * create an exact replica of an event object
     * @return an event object
     */
    public event copy ();
    /**
     * copy an event field given its internal field ID and schema.
     * @param evtSchema the schema for the event.
     * @param intID the internal field ID of the event field to be copied.
     * @return a datavar object.
     * @throws dfESPException
     */
    public datavar copyByIntID (schema evtSchema, int intID) throws dfESPException;
    /**
     * copy an event field given its external field ID and schema.
     * @param evtSchema the schema for the event.
     * @param extID the external field ID of the event field to be copied.
     * @return a datavar object.
     * @throws dfESPException
     */
    public datavar copyByExtID (schema evtSchema, int extID) throws dfESPException;
    /**
     * get the opcode of an event object
     * @return a event.EventOpcodes type
     */
    public EventOpcodes getOpcode ();
    /**
     * get the flags of an event object
     * @return an integer of the event object's flags
     */
    public int getFlags ();
    /**
     * set the opcode of an event object
     * @param evOpcode the opcode of an event object
     */
    public void setOpcode (EventOpcodes evOpcode);
    /**
     * set the flags of an event object
     * @param evFlags the flags of an event object
     */
    public void setFlags (int evFlags);
    /**
     * get metadata associated with an event
     * @param metaNum the metaID
     * @return the metadata value
     */
    public long getMeta (int metaNum);
    /**
     * set metadata associated with an event
     * @param metaNum the metaID
     * @param value the metadata value
     */
    public void setMeta (int metaNum, long value);
    /**
     * get the rowtime associated with an event
     * @return the event's rowtime
     */
    public long getRowtime ();
    /**
     * get the number of fields in an event
     * @return an integer of the number of event fields
     */
    public int getNumFields ();
    /**
     * write an event in Comma-Separated Value format
     * @param eventSchema the event's schema
     * @param headers true = display the headers, false = just the values
     * @param types true = display the values with their data types, false = just the values
     * @return a String with the CSV data
     * @throws dfESPException
     */
    public String toStringCSV (schema eventSchema, boolean headers, boolean types) throws dfESPException;
    /**
     * build an event ByteBuffer suitable for an Event Transfer
     * @return a ByteBuffer containing an EVENT record
     */
    public ByteBuffer serialize ();
    /**
     * get the raw event buffer
     * @return the raw event buffer
     */
    public ByteBuffer getRawData ();
}
