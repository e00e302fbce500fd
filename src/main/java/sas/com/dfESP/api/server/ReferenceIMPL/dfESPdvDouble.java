package sas.com.dfESP.api.server.ReferenceIMPL;

/**
 * This represents the datavar implementation for the DOUBLE data type.<br>
 *
 * 
 */
public class dfESPdvDouble extends dfESPdatavarABS {

    /** the datavar's data */
    private Double _data;

/**
 * build a constructor.
 */
    public dfESPdvDouble () {
        // Starts null; toString gives an empty string until setValue is called.
        _null = true;
        _type = FieldTypes.DOUBLE;
    }

/**
 * build a constructor.
 * @param inDouble the initial value of the datavar.
 */
    public dfESPdvDouble (Double inDouble) {
        _type = FieldTypes.DOUBLE;
        setValue (inDouble);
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
 * void setValue(Double);
 * @param v the new value of the datavar.
 * 
 */
    public void setValue (Double v) {
        // Clears the null flag for any argument, including null.
        _null = false;
        _data = v;
    }

/**
 * Double getValue();
 * 
 */
    @Override
    public Double getValue () {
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
