package sas.com.dfESP.api.server;

import java.nio.ByteBuffer;

/**
 * An Event Block contains a group of events that were published together.
 *
 */
public interface eventblock {
    
    /** block types for the event block object */
    public static enum EventBlockType {
        /**
         * Block type codes follow declaration order from 0. A new type has to be appended with the
         * next code for convert to find it.
         */
        ebt_NORMAL (0),
        ebt_TRANS (1),
        ebt_TIMER (2),
        ebt_TAGTOKEN (3),
        ebt_SNAPSHOT (4),
        ebt_SNAPSHOT_LAST (5);

        private int value;
        private EventBlockType (int i) {
            value = i;
        }
        /** convert an int (s) to an EventBlockType type */
        public static EventBlockType convert (int s) {
            // Maps by position like the event opcodes: it is valid only while the codes stay 0 to
            // 5 in order, and any other s throws ArrayIndexOutOfBoundsException.
            return (values ()[s]);
        }
        /** access the int value of an EventBlockType type */
        public int getValue () {
            return value;
        }
        /** set the int value of an EventBlockType type */
        public void setValue (int i) {
            // Changes the code on the shared constant for every user of that block type, while
            // convert keeps mapping by position.
            value = i;
        }
    }
    
    /**
     * get the size of an event block.
     * @return an integer indicating the size of the event block.
     */
    public int getSize ();
    /**
     * get the type of an event block
     * @return the data type of the event block.
     */
    public EventBlockType getType ();
    /**
     * set the type of an event block.
     * @param t the data type of the event block.
     */
    public void setType (EventBlockType t);
    /**
     * get the id of the process that created the most recent event block in the transition.
     * @return an integer indicating the id of the process that created the most recent event block in the transition.
     */
    public int getOrigSystem ();
    /**
     * set the id of the process that created the most recent event block in the transition.
     * @param dfESPport an integer indicating the id of the process that created the most recent event block in the transition.
     */
    public void setOrigSystem (int dfESPport);
    /**
     * get the port number of the process that created the most recent event block in the transition.
     * @return an integer indicating the port number of the process that created the most recent event block in the transition.
     */
    public int getOrigPort ();
    /**
     * set the port number of the process that created the most recent event block in the transition.
     * @param dfESPport an integer indicating the port number of the process that created the most recent event block in the transition.
     */
    public void setOrigPort (int dfESPport);
    /**
     * get the id of the event block's message.
     * @return an integer indicating the id of the event block's message.
     */
    public long getMessageID ();
    /**
     * set the id of the event block's message.
     * @param messageID an integer indicating the id of the event block's message.
     */
    public void setMessageID (long messageID);
    /**
     * get the id of the transaction.
     * @return a long representing the id of the transaction.
     */
    public long getTID ();
    /**
     * get the event from the event block indicated by the specified index.
     * @param eventIndex the index of the wanted event.
     * @return an event object.
     */
    public event getEvent (int eventIndex);
    /**
     * create an exact replica of this event block.
     * @return an event block as exact replica of this event block.
     */
    public eventblock copy ();
    /**
     * build an EVENTBLOCKS buffer from a set of event block objects.
     * @return a ByteBuffer container events.
     */
    public ByteBuffer serialize ();
}
