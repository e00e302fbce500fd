package sas.com.dfESP.api.server.ReferenceIMPL;

/**
 * This represents the datavar implementation for the INT32 data type.<br>
 * 
 *
 */
public class dfESPdvInt32 extends dfESPdatavarABS {

    /** the datavar's data */
    private Integer _data;

/**
 * build a constructor.
 */
    public dfESPdvInt32 () {
        // Starts null; toString gives an empty string until setValue is called.
        _null = true;
        _type = FieldTypes.INT32;
    }

/**
 * build a constructor.
 * @param inInt32 the initial value of the datavar.
 */
    public dfESPdvInt32 (Integer inInt32) {
        _type = FieldTypes.INT32;
        setValue(inInt32);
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
 * void setValue(Integer);
 * @param v the new value of the datavar.
 * 
 */
    public void setValue (Integer v) {
        // Clears the null flag for any argument, including null.
        _null = false;
        _data = v;
    }

/**
 * Integer getValue();
 * 
 */
    @Override
    public Integer getValue () {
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
            // Takes 4 bytes in an event block when set, and none when null or a partial update.
            return 4;
        }
    }
}
