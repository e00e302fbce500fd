package sas.com.dfESP.api.server.ReferenceIMPL;

/**
 * This represents the datavar implementation for the MONEY data type.<br>
 * 
 *
 */
public class dfESPdvMoney extends dfESPdatavarABS {

    /** the datavar's data */
    private Integer _data;

/**
 * build a constructor.
 */
    public dfESPdvMoney () {
        // Starts null; toString gives an empty string until setValue is called.
        _null = true;
        _type = FieldTypes.MONEY;
    }

/**
 * build a constructor.
 * @param inMoney the initial value of the datavar.
 */
    public dfESPdvMoney (Integer inMoney) {
        _type = FieldTypes.MONEY;
        setValue(inMoney);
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
            // A set MONEY field counts 24 bytes in an event block; a null or partial-update field
            // counts none.
            return 24;
        }
    }
}
