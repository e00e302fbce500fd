package sas.com.dfESP.api.server.ReferenceIMPL;

import java.util.ArrayList;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.datavar;
import sas.com.dfESP.api.server.schema;

/**
 * A container used to hold a schema consisting of one or more typed data fields.
 * Information about the fields in the schema can be determined by calling 
 * the appropriate methods on objects of this class.
 * 
 */
public class dfESPschema implements schema {
	ArrayList<Boolean> _keys; // Which fields are key fields.
	ArrayList<String> _fields; // String names for fields
	ArrayList<datavar.FieldTypes> _types;
	int _keyCount;
	ArrayList<Integer> _e2i;
	ArrayList<Integer> _i2e;
	
	/**
	 * Create a schema using the given schema specification.  Schema strings
	 * are constructed with comma delimited stringified field:type 
	 * pairs where keys are specified with a trailing '*'.  For example, the 
	 * schema {@code id*:string,temperature:double} consists of two fields,
	 * a string field named <i>id</i> (and is a key), and a double field named 
	 * <i>temperature</i>.
	 * 
	 * @param schemaString a comma delimited list of field:type pairs
	 * @throws dfESPException if a field cannot be split into name and type
	 */
	public dfESPschema(String schemaString) throws dfESPException {
    	// String.split drops trailing empty entries. An empty schema string gives one empty entry,
    	// which fails the name:type check and throws.
    	String [] flds = schemaString.split(",");
    	_keys = new ArrayList<Boolean>(flds.length);
    	_types = new ArrayList<datavar.FieldTypes>(flds.length);
    	_fields = new ArrayList<String>(flds.length);
    	_e2i = new ArrayList<Integer>(flds.length);
    	_i2e = new ArrayList<Integer>(flds.length);
    	
    	for (int i = 0; i < flds.length; i++) {
    		String [] typeAndName = flds[i].split(":");
    		// Exactly one ':' is allowed per field, so names and types can contain neither ':' nor
    		// ','.
    		if (typeAndName.length != 2) {
    			String logMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0007,
    			         "dfESPschema::dfESPschema()", flds[i]);
    			throw new dfESPException(logMsg);
    		}
    		
    		String fieldName = typeAndName[0].trim();
    		String fieldType = typeAndName[1].trim();
    		// The key marker is tested after trimming, so "id*:string" and " id* : string" both
    		// give a key field named "id".
    		if (fieldName.endsWith("*")) {
    			// add(i, ...) appends here, since each list holds exactly i entries at this point.
    			_keys.add(i, true);
    			fieldName = fieldName.substring(0, fieldName.length()-1);
    		} else {
    			_keys.add(i, false);
    		}
    		_fields.add(i, fieldName);
    		// Type names are case-sensitive, and unrecognised types become UNKNOWN without an
    		// error.
    		_types.add(i, string2type(fieldType));
    	}
		
        int keyCount = 0;
        // Internal order puts key fields first, then non-key fields, each group in schema order.
        // For "a:int32,b*:string,c:double,d*:int64", _i2e is [1,3,0,2] and _e2i is [2,0,3,1]; the
        // two are inverses.
        for (int i = 0; i < _keys.size(); i++) {
            if (_keys.get(i)) {
                _i2e.add(i);
                keyCount++;
            }
        }
        _keyCount = keyCount;
        for (int i = 0; i < _keys.size(); i++) {
            if (!_keys.get(i))
                _i2e.add(i);
        }
        
        int keyindex = 0;
        int nonkeyindex = _keyCount;
        for (int i = 0; i < _keys.size(); i++) {
            if (_keys.get(i)) {
            	_e2i.add(i, keyindex);
                ++keyindex;
            } else {
                _e2i.add(i, nonkeyindex);
                ++nonkeyindex;
            }
        }
    }
    
    private datavar.FieldTypes string2type(String etype) {
		if (0 == etype.compareTo("int32"))
			return datavar.FieldTypes.INT32;
		else if (0 == etype.compareTo("int64"))
			return datavar.FieldTypes.INT64;
		else if (0 == etype.compareTo("double"))
			return datavar.FieldTypes.DOUBLE;
		else if (0 == etype.compareTo("date"))
			return datavar.FieldTypes.DATETIME;
		else if (0 == etype.compareTo("stamp"))
			return datavar.FieldTypes.TIMESTAMP;
		else if (0 == etype.compareTo("string"))
			return datavar.FieldTypes.UTF8STR;
		else if (0 == etype.compareTo("money"))
			return datavar.FieldTypes.MONEY;

		return datavar.FieldTypes.UNKNOWN;
	}

	private String type2string(datavar.FieldTypes ftype) {
		switch (ftype) {
		case INT32:
			return "int32";
		case INT64:
			return "int64";
		case DOUBLE:
			return "double";
		case DATETIME:
			return "date";
		case TIMESTAMP:
			return "stamp";
		case UTF8STR:
			return "string";
		case MONEY:
			return "money";
		default:
			return "unknown";
		}
	}

	/**
	 * Return the number of fields in the schema.
	 * 
	 * @return the number of fields in the schema
	 */
	public int getNumFields() {
		return _fields.size();
	}

	/**
	 * Return the number of key fields in the schema.
	 * 
	 * @return the number of key fields in the schema
	 */
	public int getNumKeyFields() {
		return _keyCount;
	}

	/**
	 * Return the names of the fields in the schema.
	 * 
	 * @return the names of the fields in the schema
	 */
	public ArrayList<String> getNames() {
		// This returns the internal list, so a caller changing it changes this schema. The same
		// holds for the other list getters.
		return this._fields;
	}

	/**
	 * Return the field types of the fields in the schema.
	 * 
	 * @return the types of the fields in the schema
	 */
	public ArrayList<datavar.FieldTypes> getTypes() {
		return this._types;
	}

	/**
	 * Return Boolean flags indicating which fields are keys for each field
	 * in this schema.  True indicates that the field is a key field.
	 * 
	 * @return the Booleans flags indicating which fields in this schema are key fields
	 */
	public ArrayList<Boolean> getKeys() {
		return this._keys;
	}

	/**
	 * Return a map of external field positions to internal field positions.
	 * The mapping is ordinal:ordinal.
	 * 
	 * @return the mapping of external field position to internal field positions
	 */
	public ArrayList<Integer> getExt2Intperm() {
		return this._e2i;
	}

	/**
	 * Return a map of internal field positions to external field positions.
	 * The mapping is ordinal:ordinal.
	 * 
	 * @return the mapping of internal field position to external field positions
	 */
	public ArrayList<Integer> getInt2Extperm() {
		return this._i2e;
	}

	/**
	 * Return a string serialization of this object.
	 * 
	 * @return a string serialization of this object
	 */
	public String serialize() {
		// UNKNOWN types serialize as "unknown", which parses back to UNKNOWN, so the result
		// rebuilds the same fields, keys and order.
		StringBuilder work = new StringBuilder();
        for(int i = 0; i < this._fields.size(); i++) {
            if (i != 0) 
                work.append(',');
            work.append(this._fields.get(i));
            if (this._keys.get(i))
                work.append('*');
            work.append(':');
            work.append(type2string(this._types.get(i)));
        }
        return work.toString();
	}
    
    /**
     * index must be within 0..getNumFields()-1, or ArrayList throws.
     */
    public Integer int2extIndex(int index){
	return this._i2e.get(index);
    }
    
    public Integer ext2intIndex(int index){
	return this._e2i.get(index);
    }
}
