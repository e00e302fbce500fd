package sas.com.dfESP.api.server.ReferenceIMPL;

/**
 * This represents the datavar implementation for the INT64 data type.<br>
 * 
 *
 */
public class dfESPdvInt64 extends dfESPdatavarABS {

    /** the datavar's data */
    private Long _data;

/**
 * build a constructor.
 */
    public dfESPdvInt64 () {
        // Starts null; toString gives an empty string until setValue is called.
        _null = true;
        _type = FieldTypes.INT64;
    }

/**
 * build a constructor.
 * @param inInt64 the initial value of the datavar.
 */
    public dfESPdvInt64 (Long inInt64) {
        _type = FieldTypes.INT64;
        setValue(inInt64);
    }

/**
 * String toString();
 * 
 */
    @Override
    public String toString () {
        if (_null) {
            return "";
        } else {
            return (_data.toString ());
        }
    }

/**
 * void setValue(Long);
 * @param v the new value of the datavar.
 * 
 */
    public void setValue (Long v) {
        // Clears the null flag for any argument, including null.
        _null = false;
        _data = v;
    }

/**
 * Long getValue();
 * 
 */
    @Override
    public Long getValue () {
        return _data;
    }

/**
 * int lengthInBytes();
 * 
 */
    @Override
    public int lengthInBytes () {
        /**
         * return the number of bytes needed in a ESP EVENT block
         */
        if (_null || isPartialUpdate()) {
            return 0;
        } else {
            // Takes 8 bytes in an event block when set, and none when null or a partial update.
            return 8;
        }
    }
}
