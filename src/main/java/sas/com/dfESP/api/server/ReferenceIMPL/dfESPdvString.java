package sas.com.dfESP.api.server.ReferenceIMPL;

import java.io.UnsupportedEncodingException;

import sas.com.dfESP.api.dfESPException;

/**
 * This represents the datavar implementation for the UTF8STRING data type.<br>
 * 
 *
 */
public class dfESPdvString extends dfESPdatavarABS {

    /** the datavar's data */
    private String _data;

/**
 * build a constructor.
 */
    public dfESPdvString () {
        // Starts null; toString gives an empty string until setValue is called.
        _null = true;
        _type = FieldTypes.UTF8STR;
    }

/**
 * build a constructor.
 * @param inString the initial value of the datavar.
 */
    public dfESPdvString (String inString) {
        _type = FieldTypes.UTF8STR;
        setValue (inString);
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
 * void setValue(String);
 * @param v the new value of the datavar.
 * 
 */
    public void setValue (String v) {
        _null = false;
        _data = v;
    }

/**
 * String getValue();
 * 
 */
    @Override
    public String getValue () {
        return _data;
    }

/**
 * int lengthInBytes() throws dfESPException;
 * 
 */
    @Override
    public int lengthInBytes () throws dfESPException {
        /**
         * return the number of bytes needed in a ESP EVENT block
         */
        if (_null || isPartialUpdate()) {
            return 0;
        } else {
            byte[] tmpBytes;
            try {
                tmpBytes = _data.getBytes ("UTF8");
            } catch (UnsupportedEncodingException uEncE) {
                System.err.println("UnsupportedEncodingException: " + uEncE.getMessage());
                // The encoding failure is printed to standard error and rethrown as a
                // dfESPException, the only checked failure of lengthInBytes.
                throw new dfESPException (uEncE.getMessage());
            }
            // Counts UTF-8 bytes, not characters, plus one. "abc" gives 4, and "é", which is two
            // bytes in UTF-8, gives 3.
            return tmpBytes.length + 1;
        }
    }
}
