package sas.com.dfESP.api.server.ReferenceIMPL;

import java.util.Date;

/**
 * This represents the datavar implementation for the TIMESTAMP data type.<br>
 * 
 *
 */
public class dfESPdvTimeStamp extends dfESPdatavarABS {

    /** the datavar's data */
    private Date _data;

/**
 * build a constructor.
 */
    public dfESPdvTimeStamp () {
        // Starts null; toString gives an empty string until setValue is called.
        _null = true;
        _type = FieldTypes.TIMESTAMP;
    }

/**
 * build a constructor.
 * @param InTime the initial value of the datavar.
 */
    public dfESPdvTimeStamp (Date InTime) {
        _type = FieldTypes.TIMESTAMP;
        setValue(InTime);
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
            return dfESPlibrary.formatTsDateFormat(_data);
        }
    }

/**
 * void setValue(Date);
 * @param v the new value of the datavar.
 * 
 */
    public void setValue (Date v) {
        _null = false;
        _data = v;
    }

/**
 * void setValue(long);
 * @param v the new value of the datavar, in microseconds.
 * 
 */
    public void setValue (long v) {
        _null = false;
        // The argument is in microseconds and Date holds milliseconds, so 1234567 becomes 1234 ms
        // and the last three digits are lost; asLong then gives 1234000.
        _data = new Date (v / 1000);
    }

/**
 * Date getValue();
 * 
 */
    @Override
    public Date getValue () {
        return _data;
    }

/**
 * long asLong();
 * 
 */
    public long asLong () {
        /**
         * get the value as the underlying long value
         */
        return _data.getTime () * 1000;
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
        if (_null) {
            // Only the null flag is checked. makeShine also sets it, so a partial update counts 0
            // here too.
            return 0;
        } else {
            return 8;
        }
    }
}
