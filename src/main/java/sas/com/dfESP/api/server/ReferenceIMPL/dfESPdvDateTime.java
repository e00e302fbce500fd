package sas.com.dfESP.api.server.ReferenceIMPL;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This represents the datavar implementation for the DATETIME data type.<br>
 *
 *
 */
public class dfESPdvDateTime extends dfESPdatavarABS {

    /** the datavar's data */
    private Date _data;

/**
 * build a constructor.
 */
    public dfESPdvDateTime () {
        // Starts null with no value, so asLong and getValue have nothing to read until setValue is
        // called.
        _null = true;
        _type = FieldTypes.DATETIME;
    }

/**
 * build a constructor.
 * @param inDate the initial value of the datavar.
 */
    public dfESPdvDateTime (Date inDate) {
        _type = FieldTypes.DATETIME;
        setValue (inDate);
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
            return (dfESPlibrary.formatDtDateFormat(_data));
        }
    }

/**
 * void setValue(Date);
 * @param v the new value of the datavar.
 *
 */
    public void setValue (Date v) {
        /**
         * DATETIME contains only seconds so we need to truncate it
         */
        _null = false;
        // Truncates to whole seconds, so 1500 ms becomes 1000 ms. v must not be null.
        _data = new Date(1000 * TimeUnit.SECONDS.convert(v.getTime(), TimeUnit.MILLISECONDS));
    }

/**
 * void setValue(long);
 * @param v the new value of the datavar.
 *
 */
    public void setValue (long v) {
        /**
         * DATETIME contains only seconds so the decimal value is from the long
         * but has to be changed to milliseconds for the java Date datatype
         */
        _null = false;
        // The argument is in seconds, so 90 becomes 90000 ms.
        _data = new Date(v * 1000);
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
 * @return long value of the datavar.
 *
 */
    public long asLong () {
        /**
         * get the value as the underlying long value
         * it will have to be in seconds
         */
        return _data.getTime() / 1000;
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
            // A set value takes 8 bytes in an event block; a null or partial-update field takes
            // none.
            return 8;
        }
    }
}
