package sas.com.dfESP.api.server.ReferenceIMPL;

import sas.com.dfESP.api.server.datavar;

/**
 * This defines the abstract implementation for the Data var interface:<br>
 *
 *
 */
public abstract class dfESPdatavarABS implements datavar {

    /** flag to indicate if the datavar is NULL or not */
    protected boolean _null;
    /** the type of the datavar */
    protected FieldTypes _type;


/**
 * boolean isNull();
 *
 */
    @Override
    public boolean isNull () {
        return _null;
    }

/**
 * void makeNull();
 *
 */
    @Override
    public void makeNull () {
        // Only the flag is set. getValue still returns the old value, while toString returns an
        // empty string.
        _null = true;
    }

/**
 * void makeShine();
 *
 */
    @Override
    public void makeShine () {
        // A partial update replaces the data type, so getType no longer reports the original type.
        // It also marks the field null, so subclasses count no bytes for it.
        _type = FieldTypes.PARTIALUPDATE;
        makeNull();
    }

/**
 * datavar.FieldTypes getType();
 *
 */
    @Override
    public FieldTypes getType () {
        return _type;
    }

/**
 * boolean isPartialUpdate();
 *
 */
    @Override
    public boolean isPartialUpdate () {
        if (_type == FieldTypes.PARTIALUPDATE) {
            return true;
        } else {
            return false;
        }
    }

}
