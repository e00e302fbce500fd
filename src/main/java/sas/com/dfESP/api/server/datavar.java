package sas.com.dfESP.api.server;

import sas.com.dfESP.api.dfESPException;

/**
 * A datavar represents an individual Event field.  This is the abstract API interface.
 */
public interface datavar {
    /** the data types supported */
    public static enum FieldTypes {
        INT32 (0),
        INT64 (1),
        DOUBLE (2),
        UTF8STR (3),
        DATETIME (4),
        TIMESTAMP (5),
        MONEY (6),
        /**
         * NULL, PARTIALUPDATE and UNKNOWN are single bits, 0x1000, 0x2000 and 0x4000, set above
         * every data type code from 0 to 6.
         */
        NULL (0x1000),
        PARTIALUPDATE (0x2000),
        UNKNOWN (0x4000);
        private int type;
        private FieldTypes (int t) {
            type = t;
        }
        /**
         * Gives the numeric code, not the ordinal: for NULL that is 4096, not 7.
         */
        public int value () {
            return type;
        }
    };
    /**
     * returns true if the value is NULL.
     * @return true or false
     */
    public boolean isNull();
    /**
     * display a datavar as a string
     */
    @Override
    public String toString();
    /**
     * mark a datavar NULL.
     */
    public void makeNull();
    /**
     * mark a datavar as a partial update.
     */
    public void makeShine();
    /**
     * return the value of the datavar allocated in a Java data type
     * @return an Object containing the value of the variable
     */
    public Object getValue();
    /**
     * return the data type of the datavar
     * @return the FieldTypes data type of the variable
     */
    public datavar.FieldTypes getType();
    /**
     * return the length in bytes of the variable
     * @return the length of the variable in bytes
     * @throws dfESPException
     */
    public int lengthInBytes() throws dfESPException;
    /**
     * return true if the datavar is a partial update
     * @return true or false
     */
    public boolean isPartialUpdate();
}
