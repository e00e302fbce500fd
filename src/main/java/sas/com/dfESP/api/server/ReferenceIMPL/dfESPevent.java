/*
 * Holds a streaming event as two byte buffers: a fixed 56-byte metadata block (opcode, flags,
 * sequence number, row time, four meta longs) and a data block with a header, one offset per
 * field, a key hash, a key length and packed field values. Events are built from a schema plus
 * field objects, from a serialized buffer that may need byte swapping, or from a delimited text
 * line; each path ends by creating the two inner objects. Field reads go through dataevent.get,
 * which decodes one slot by its offset and schema type into a new datavar. serialize writes the
 * total length, the meta length plus 4, then both raw arrays. Copies share the data buffer but get
 * their own metadata.
 */
package sas.com.dfESP.api.server.ReferenceIMPL;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.datavar;
import sas.com.dfESP.api.server.event;
import sas.com.dfESP.api.server.schema;

/** 
 * Reference Java implementation for server-side operations
*/
public class dfESPevent implements event {
    /**
     * Packed field data; the copy constructor shares this object, so its buffer can be referenced
     * by several events at once.
     */
    private dataevent _dataEvent;
    /**
     * Per-event metadata; every constructor creates a new one, so it is never shared between
     * events.
     */
    private metaevent _metaEvent;
    /**
     * Instantiate an event from a schema and fields array
     * @param evSchema EscServerIMPL schema
     * @param evFields data fields
     * @param flag opcode value
     * @param eflag event flag value
     * @exception dfESPException thrown if number of fields does not match number in schema
     */    
    public dfESPevent(schema evSchema, ArrayList<datavar> evFields, EventOpcodes flag, int eflag) throws dfESPException{
        // The field count is checked against the schema here, so a mismatch throws before any
        // metadata is built.
        _dataEvent = new dataevent(evSchema, evFields);
        // The row time is stamped from the current clock; the sequence number and all four meta
        // values start at 0.
        _metaEvent = new metaevent(flag, eflag);
    }   
    
    /**
     * Create a shallow copy of an event. metadata has, by value, the same contents but data is shared across both instances
     * @param sourceEv event to copy
     */
    public dfESPevent(dfESPevent sourceEv)  {
        // Only the reference is copied, so both events read and write the same data buffer.
        _dataEvent  = sourceEv._dataEvent;
        // Only opcode and flags carry over: the new metaevent takes a fresh clock reading as row
        // time and zeroes the sequence number and meta values.
        _metaEvent  = new metaevent(sourceEv.getOpcode(), sourceEv.getFlags()); 
    }
    
    /**
     * Instantiate an event from a binary buffer
     * @param bb ByteBuffer containing serialized event
     * @param evSchema EscServerIMPL schema
     * @param swap if true swap endianness
     * @throws dfESPException - could not be created from buffer
     */    
    public dfESPevent(ByteBuffer bb, schema evSchema, boolean swap) throws dfESPException {
        // Reading starts at position 0, where serialize puts the total-length int and then the
        // meta-length int.
        bb.rewind();
        int cap = bb.getInt();
        int metasize = bb.getInt();
        if( swap ) {
            cap = Integer.reverseBytes(cap);
            metasize = Integer.reverseBytes(metasize);            
        }
        // The stored meta length is 4 more than the metadata byte count, matching serialize, so a
        // stored 60 becomes 56.
        metasize -= 4;
        // The total must cover the 8-byte prefix and fit in the buffer, and the metadata must fit
        // in what follows. For example, cap 120 with metasize 56 leaves 56 data bytes.
        if( cap < 8 || cap > bb.limit() || metasize < 0 || metasize > cap - 8 ) {
            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPevent::dfESPevent()", cap, bb.limit());
            throw new dfESPException(msg);
        }
        byte[] metabuf = new byte[metasize] ;
        ByteBuffer metabb = ByteBuffer.wrap(metabuf);
        // The relative get copies the metasize bytes that follow the 8-byte prefix.
        bb.get(metabuf);

        // The data part is whatever remains after prefix and metadata: 120 - 8 - 56 = 56 in the
        // example above.
        byte[] databuf = new byte[cap - 8 - metasize] ;
        ByteBuffer databb = ByteBuffer.wrap(databuf);
        bb.get(databuf);
        
        databb.rewind();
        metabb.rewind();
        
        // Whole ints available in the data part; the header needs at least three ints plus the
        // hash and key-length ints, so 20 bytes when there are no fields.
        int hdrInts = databuf.length / 4;
        if( hdrInts < dataevent.OFF1_INDEX + 2 ) {
            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPevent::dfESPevent()", databuf.length, (dataevent.OFF1_INDEX + 2) * 4);
            throw new dfESPException(msg);
        }
        // An absolute read of int 2 (byte 8) that leaves the position alone; it happens before
        // dataevent swaps the buffer in place, so it is swapped here separately.
        int numFields = databb.getInt(dataevent.NUMF_INDEX * 4);
        if( swap ) {
            numFields = Integer.reverseBytes(numFields);
        }
        // The offsets plus the hash and key-length ints must fit: a 40-byte data part gives 10
        // ints and allows at most 10 - 3 - 2 = 5 fields. The count may also not exceed the
        // schema's field count.
        if( numFields < 0 || numFields > hdrInts - dataevent.OFF1_INDEX - 2 || numFields > evSchema.getNumFields() ) {
            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPevent::dfESPevent()", numFields, evSchema.getNumFields());
            throw new dfESPException(msg);
        }
        
        // The dataevent keeps databb as its buffer and, when swap is set, rewrites it in place.
        _dataEvent = new dataevent(databb, evSchema, swap);
        // Throws unless the metadata part is exactly 56 bytes.
        _metaEvent = new metaevent(metabb, swap);
    }
    
    /**
     * Instantiate an event from a delimited string
     * @param evSchema EscServerIMPL schema
     * @param textEvent Delimited string
     * @param sep Delimiter character
     * @throws dfESPException - illegal values found in string
     */
    public dfESPevent(schema evSchema, String textEvent, char sep) throws dfESPException {
        // String is of form : {I,U,P,D,S}<sep>{N,P}<sep>field<sep>field...
        // 1st token is op-code, 2nd is flag
        // subsequent tokens are data fields as appropriate
        dfESPparseDelimited parse;
        parse = new dfESPparseDelimited(sep);
        // NOOP and -1 mean "not recognised"; they are checked only after both leading tokens have
        // been read.
        EventOpcodes opcode = EventOpcodes.eo_NOOP;
        int flag = -1;
        // A null token means the text had no opcode at all, which is reported separately from an
        // unknown opcode.
        String str = parse.getFirst(textEvent);
        if( null != str ) {
            // Only the first character is looked at, case-insensitively, so "I", "insert" and "i"
            // all give INSERT.
            char c = Character.toLowerCase(str.charAt(0));
            if( c == 'i' ) {
                opcode = EventOpcodes.eo_INSERT;
            }
            if( c == 'u' ) {
                opcode = EventOpcodes.eo_UPDATE;
            }   
            if( c == 'p' ) {
                opcode = EventOpcodes.eo_UPSERT;
            } 
            if( c == 'd' ) {
                opcode = EventOpcodes.eo_DELETE;
            } 
            if( c == 's' ) {
                opcode = EventOpcodes.eo_SAFEDELETE;
            }            
        } else {
            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0008, "dfESPevent::dfESPevent()", "opcode", textEvent);
            throw new dfESPException(msg);        
        }
        str = parse.getNext();
        if( null != str ) {
           // Only 'n' and 'p' are accepted; any other first character leaves flag at -1.
           char c = Character.toLowerCase(str.charAt(0));
           if( c == 'n' ) {
               flag = EventFlags.ef_NORMAL.value;
           }
           if( c == 'p' ) {
               flag = EventFlags.ef_PARTIALUPDATE.value;
           }
       } else {
           String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0008, "dfESPevent::dfESPevent()", "rowflags", textEvent);
           throw new dfESPException(msg);
       }
        // Error order: a missing opcode token, then a missing flag token, then an unknown opcode,
        // then an unknown flag.
        if( opcode == EventOpcodes.eo_NOOP ) {
            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0009, "dfESPevent::dfESPevent()", "opCode", textEvent);
            throw new dfESPException(msg);
        }
        if( flag < 0 ) {
            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0009, "dfESPevent::dfESPevent()", "rowflag", textEvent);
            throw new dfESPException(msg);
        }
        // The partial-update marker is honoured only when the row flag is P; with N the token is
        // parsed as an ordinary value.
        boolean partialOK = (flag == EventFlags.ef_PARTIALUPDATE.value);
        _metaEvent = new metaevent(opcode, flag);
        // Types and the built field list are both indexed by schema position i.
        ArrayList<datavar.FieldTypes> type = evSchema.getTypes();     
        ArrayList<datavar> fields = new ArrayList<datavar>();
        int numFields = evSchema.getNumFields();
        // Exactly one token is taken per schema field; tokens beyond that are ignored, and a null
        // token leaves that field without a value.
        for( int i = 0; i < numFields; ++i ) {
            String sfield = parse.getNext();
            // The partial-update marker skips the parse, so it works for every field type.
            boolean shine = partialOK && null != sfield && sfield.charAt(0) == '\u0015';
            if( shine ) {
                sfield = null;
            }
            datavar ev = null;
            if( type.get(i) == datavar.FieldTypes.INT32 ) {
                dfESPdvInt32 intEv = new dfESPdvInt32();
                // A token that starts with a NUL character is treated as empty, so the field keeps
                // no value.
                if( null != sfield && sfield.charAt(0) != 0 ) {
                    intEv.setValue(Integer.parseInt(sfield));
                }
                ev = intEv;
            } else if( type.get(i) == datavar.FieldTypes.INT64 ) {
                dfESPdvInt64 longEv = new dfESPdvInt64();
                if( null != sfield && sfield.charAt(0) != 0) {
                    longEv.setValue(Long.parseLong(sfield));
                }
                ev = longEv;
            } else if( type.get(i) == datavar.FieldTypes.DOUBLE ) {
                dfESPdvDouble dblEv = new dfESPdvDouble();
                if( null != sfield && sfield.charAt(0) != 0 ) {
                    dblEv.setValue(Double.parseDouble(sfield));
                }
                ev = dblEv;
            } else if( type.get(i) == datavar.FieldTypes.DATETIME ) {
                dfESPdvDateTime dtEv = new dfESPdvDateTime();
                if( null != sfield && sfield.charAt(0) != 0 ) {
                     dtEv.setValue(dfESPlibrary.parseDtDateFormat(sfield, i, textEvent));
                }
                ev = dtEv;
            } else if( type.get(i) == datavar.FieldTypes.TIMESTAMP ) {
                dfESPdvTimeStamp tsEv = new dfESPdvTimeStamp();
                if( null != sfield && sfield.charAt(0) != 0 ) {
                     tsEv.setValue(dfESPlibrary.parseTsDateFormat(sfield, i, textEvent));
                }
                ev = tsEv;
            } else if( type.get(i) == datavar.FieldTypes.UTF8STR ) {
                dfESPdvString strEv = new dfESPdvString();
                if( null != sfield && sfield.charAt(0) != 0 ) {
                    strEv.setValue(sfield);
                }
                ev = strEv;
            } else if( type.get(i) == datavar.FieldTypes.MONEY ) {
                dfESPdvMoney moneyEv = new dfESPdvMoney();
                if( null != sfield && sfield.charAt(0) != 0 ) {
                    // MONEY tokens are parsed as 32-bit ints, the same as INT32.
                    moneyEv.setValue(Integer.parseInt(sfield));
                }
                ev = moneyEv;                
            }
            
            if( shine ) {
                // This gives the field the same marking that get() applies to a negative stored
                // offset, so the packed data stores it as -1.
                ev.makeShine() ;
            }
            fields.add(i, ev);            
        }
        // Packs the parsed fields; the count check there always passes because the loop added one
        // entry per schema field.
        _dataEvent = new dataevent(evSchema, fields);
    }      

    /** 
     * Make a copy of the current event. 
     * The copy initially refences the same data as source data changes would affect both event objects.
     * @return event object that is a copy of the current event
     */
    @Override
    public event copy() {
        // Uses the sharing copy constructor, so the copy's data is the same buffer and only its
        // metadata is separate.
        return new dfESPevent(this);
    }

    /**
     * Copy a data entry from the event data using an 0 based internal ID
     * @param eSchema schema associated with the internal IDs
     * @param i internal ID of the field to retrieve
     * @return deep copy of the field's data
     * @throws dfESPException - index value invalid
     */
    @Override
    public datavar copyByIntID(schema eSchema, int i) throws dfESPException {
      // Decodes the slot into a newly created datavar each time, so changing the result does not
      // touch the buffer.
      return _dataEvent.get(eSchema, i);
    }

    /**
     * Copy a data entry from the event data using an external ID
     * @param eSchema schema associated with the external IDs
     * @param i external ID of the field to retrieve
     * @return deep copy of the field's data
     * @throws dfESPException - index value invalid
     */    
    @Override
    public datavar copyByExtID(schema eSchema, int i) throws dfESPException {
        // Maps the external ID to a slot index through the schema's ext-to-int permutation, then
        // decodes that slot as copyByIntID does.
        int ival = eSchema.getExt2Intperm().get(i);
        return _dataEvent.get(eSchema, ival);
    }
    
    /**
     * Gets the opcode for the event
     * @return opcode value
     */
    @Override
    public EventOpcodes getOpcode() {
        // The opcode is stored as an int and converted back to the enum on each call.
        return _metaEvent.getOpcode();
    }
    
    /**
     * Gets the flags for the event
     * @return flags value
     */
    @Override
    public int getFlags() {
        return _metaEvent.getFlags();
    }
    
    /**
     * Changes only this event's metadata, even when the data buffer is shared with a copy.
     */
    @Override
    public void setOpcode(EventOpcodes val) {
        _metaEvent.setOpcode(val);
    }
    
    @Override
    public void setFlags(int val) {
        _metaEvent.setFlags(val);
    }

    /**
     * Index 0 to 3 selects one of the four meta longs, stored after the sequence number and row
     * time.
     */
    @Override
    public long getMeta(int index) {
        return _metaEvent.getMeta(index);
    }   
    
    @Override
    public void setMeta(int index, long val ) {
        _metaEvent.setMeta(index, val);
    }   
    
    /**
     * Copies the four meta values only; row time, sequence number, opcode and flags stay as they
     * are.
     */
    public void copyMetaTimestamps(dfESPevent org) {
        _metaEvent.copyTimestamps(org._metaEvent);
    }      

    /**
     * The row time is either the clock reading taken at construction or the value read from a
     * serialized buffer.
     */
    @Override
    public long getRowtime() {
        return _metaEvent.getRowtime();
    }

    /**
     * Gets the number of fields in the event
     * @return number of fields in the event
     */    
    @Override
    public int getNumFields() {
        // Read from int 2 of the data header, not from the schema.
        return _dataEvent.getNumFields();
    }
    
    
    /**
     * Takes the schema and event and converts it into a delimited string
     * @param eschema Schema of the event
     * @param useMeta include meta data prefix
     * @param isCSV use CSV format when combining meta data and data
     * @return delimited string
     * @throws dfESPException - could not parse the event 
     */
    @Override
    public String toStringCSV(schema eschema, boolean useMeta, boolean isCSV) throws dfESPException {
        // The metadata prefix ends with its own separator, so the two parts are joined with
        // nothing between them: an INSERT, NORMAL event with isCSV gives "I,N," followed by
        // "1,abc".
        String metaStr;
        if( useMeta ) {
            metaStr = _metaEvent.toDelimited(isCSV);
        } else {
            metaStr = "";
        }
        String dataStr = _dataEvent.toDelimited(eschema);
        String retStr = metaStr + dataStr;
        return retStr;
    }
    
    /**
     * Gets the length of the serialized event
     * @return the serialized length
     */    
    public int getSerializedLen() {
        // Gives the same total that serialize writes as its first int.
        int totlen = 8; // 8 is for the extra length fields placed at the front
        totlen += _metaEvent.sizeInBytes();
        totlen += _dataEvent.sizeInBytes();
        return totlen;
    }
    
    /**
     * Create a serialized representation of the event
     * @return Byte array of the serialized event
     */
    @Override
    public ByteBuffer serialize() {
        int metalen = _metaEvent.sizeInBytes() ;
        int totlen = 8; // 8 is for the extra length fields placed at the front 
        totlen += metalen;
        int datalen = _dataEvent.sizeInBytes();
        totlen += datalen;
        ByteBuffer ret = ByteBuffer.allocate(totlen);
        ret.putInt(totlen);
        // The meta length is written plus 4, which the buffer constructor subtracts again; for 56
        // bytes of metadata this writes 60.
        ret.putInt(metalen + 4) ;        
        // The backing arrays leave the buffers' positions alone, so every call gives the same bytes.
        ret.put(_metaEvent._rawdata.array());
        ret.put(_dataEvent._rawdata.array());
        // Rewinds so the caller reads from the total-length int.
        ret.rewind();      
        return ret;
    }    

    /**
     * Find the raw data portion for the event
     * @return bytes containing the raw data representation of the event
     */
    @Override
    public ByteBuffer getRawData() {
        // Returns the live data buffer itself, so writing through it changes every event that
        // shares it.
        return _dataEvent._rawdata;
    }    
    
    /**
     * Multiplies the running value by 65599 and adds each signed byte, with int overflow wrapping.
     * For bytes {1, 2}: 1, then 2 + 65599 * 1 = 65601.
     */
    private static final int hash(byte[] data){
        int hashval = 0;
        for (byte c : data)
        {
            hashval = c + 65599 * hashval;
        }
        return hashval;
    }
    
    /**
     * Data layout in ints: length, magic, field count, one offset per field, key hash, key length,
     * then packed values. Offsets are byte positions; 0 means null and negative means partial
     * update.
     */
    private class dataevent {
        private static final int LEN_INDEX  = 0;
        private static final int MAGIC_INDEX= 1;
        private static final int NUMF_INDEX = 2;
        private static final int OFF1_INDEX = 3;
        private static final int MAGIC_NO   = 0xfedcba98;

        private ByteBuffer _rawdata;
        
        /**
         * Adopts src as its buffer; when swap is set, header, offsets and numeric values are
         * reversed in place.
         */
        private dataevent(ByteBuffer src, schema evSchema, boolean swap)
        {
            _rawdata = src;
            IntBuffer ib = src.asIntBuffer();
            if( swap ) {
                // Header ints: contents length, magic value and num of fields
                for( int i = 0; i < OFF1_INDEX; ++i ) {
                    // Relative put on a view starting at position 0, so each iteration writes back
                    // to slot i and moves to the next slot.
                    ib.put(Integer.reverseBytes(ib.get(i)));
                }
                // Read after the header swap, so this is the count in the local byte order.
                int numFields = ib.get(NUMF_INDEX);
                // Field offsets followed by hash value and key length
                for( int i = OFF1_INDEX; i < OFF1_INDEX + numFields + 2; ++i ) {
                    ib.put(i, Integer.reverseBytes(ib.get(i)));
                }
                // Slot i holds the field at the int-to-ext permutation's entry i, which is how the
                // packing constructor places them, so the type is looked up through the same
                // mapping.
                ArrayList<Integer> offComps = evSchema.getInt2Extperm();
                for( int i = 0; i < numFields; ++i ) {
                    int dataOff = ib.get(OFF1_INDEX + i);
                    // Only positive offsets point to stored bytes; null and partial-update slots
                    // have nothing to swap.
                    if( dataOff > 0 ) {
                        int oIdx = offComps.get(i);
                        // Strings are byte sequences and need no swapping
                        switch( evSchema.getTypes().get(oIdx) ) {
                            case INT32:
                            case MONEY: {
                                // Offsets that would read past the buffer end are left unswapped
                                // instead of throwing.
                                if( dataOff != 0 && dataOff <= _rawdata.capacity() - 4 ) {
                                    int swapped = Integer.reverseBytes(_rawdata.getInt(dataOff));
                                    _rawdata.putInt(dataOff, swapped);
                                }
                            } break;
                            case INT64:
                            case DOUBLE:
                            case DATETIME:
                            case TIMESTAMP: {
                                if( dataOff != 0 && dataOff <= _rawdata.capacity() - 8 ) {
                                    long swapped = Long.reverseBytes(_rawdata.getLong(dataOff));
                                    _rawdata.putLong(dataOff, swapped);
                                }
                            } break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        
        private dataevent(schema evSchema, ArrayList<datavar> evFields ) throws dfESPException
        {
            int numFields = evSchema.getNumFields();
            if( numFields != evFields.size()) {
                String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0001, "dfESPevent::dataevent()", evFields.size(), numFields);
                throw new dfESPException(msg);
            }
            // Layout: First 3 ints are contents length, magic value then num of fields
            // next (numfields * int) ints entries for each field. Negative value = partial update, 0 = null
            // after that is a hash value and a length for the key
            // followed by field data, tightly packed, strings just 0 stopped
            int idx = OFF1_INDEX + numFields;
            // These hold slot indexes, not values: with 2 fields, hashval is 5, hashlen is 6 and
            // values start at byte 28.
            int hashval  = idx++ ;
            int hashlen  = idx++;
            int dataidx = idx * 4;  // Index in bytes
            // Starts at the header size in bytes and adds each field's lengthInBytes to get the
            // buffer size.
            int datalen = idx * 4;
            int keyLen     = 0 ;
            ArrayList<Integer> offComps = evSchema.getInt2Extperm();
            ArrayList<Boolean> keys = evSchema.getKeys();
            for( int i = 0; i < numFields; ++i ) {
               datavar dtv = evFields.get(i);
               int sz = dtv.lengthInBytes();
               datalen += sz;
               // Key fields are found by list position i, and their sizes make up the key length.
               if( keys.get(i)) {
                   keyLen += sz;
               }              
            }
            // The extra 4 bytes cover the key-length slot itself, which is the start of the bytes
            // that get hashed.
            keyLen += 4;
            _rawdata = ByteBuffer.allocate(datalen);
            IntBuffer ib = _rawdata.asIntBuffer();
            ib.put(LEN_INDEX, datalen);
            ib.put(MAGIC_INDEX, MAGIC_NO);
            ib.put(NUMF_INDEX, numFields);
            int dataoff = dataidx;
            // Offsets are written in slot order while dataoff advances, so values are packed back
            // to back in that order.
            for( int i = 0; i < numFields; ++i ) {
                int oIdx = offComps.get(i);
                datavar dv = evFields.get(oIdx);
                // Partial update is checked before null, so a field that is both is stored as -1.
                if( dv.isPartialUpdate() ) {
                    ib.put(OFF1_INDEX+i, -1);
                } else if( dv.isNull() ) {
                    ib.put(OFF1_INDEX+i, 0);
                } else {
                    // writeData returns the number of bytes written; for "abc" that is 3 bytes
                    // plus a 0 terminator, so dataoff advances by 4.
                    int bytelen = writeData(dataoff, dv);
                    ib.put(OFF1_INDEX+i, dataoff);
                    dataoff += bytelen;
                }
            }
            // Create the key and write it out
            byte[] key = new byte[keyLen];
            for( int i = 0; i < keyLen; ++i ) {
                // The key bytes run from the key-length slot, still 0 at this point, through the
                // first keyLen - 4 value bytes.
                key[i] = _rawdata.get(hashlen*4 + i);
            }
            // The hash is computed before the key length is written, so the hashed slot is always
            // zero; reordering these lines would change every stored hash.
            int keyhash = hash(key);
            ib.put(hashlen, keyLen);
            ib.put(hashval, keyhash);
            ib.put(LEN_INDEX, datalen) ;
        }
        
        /**
         * Uses only absolute puts, so the buffer's position never moves; the caller must have
         * sized the buffer for the value.
         */
        private int writeData(int dataoff, datavar dtv) throws dfESPException {
            int ret = 0;
            switch( dtv.getType() ) {
                case INT32: {
                    dfESPdvInt32 intDv = (dfESPdvInt32)dtv;
                    _rawdata.putInt(dataoff, intDv.getValue());
                    ret = intDv.lengthInBytes();
                } break;
                case INT64: {
                    dfESPdvInt64 longDv = (dfESPdvInt64)dtv;
                    _rawdata.putLong(dataoff, longDv.getValue());
                    ret = longDv.lengthInBytes();
                } break;
                case DOUBLE: {
                    dfESPdvDouble doubleDv = (dfESPdvDouble)dtv;
                    _rawdata.putDouble(dataoff, doubleDv.getValue());
                    ret = doubleDv.lengthInBytes();
                } break;
                case DATETIME: {
                    dfESPdvDateTime dtDv = (dfESPdvDateTime)dtv;
                    _rawdata.putLong(dataoff, dtDv.asLong());
                    ret = dtDv.lengthInBytes();
                } break;
                case TIMESTAMP: {
                    dfESPdvTimeStamp dtDv = (dfESPdvTimeStamp)dtv;
                    _rawdata.putLong(dataoff, dtDv.asLong());
                    ret = dtDv.lengthInBytes();
                } break;                
                case UTF8STR: {
                    dfESPdvString strDv = (dfESPdvString)dtv;
                    byte[] str = null;
                    // "UTF8" is an alias the Java platform accepts for the UTF-8 charset.
                    try { str = strDv.getValue().getBytes("UTF8");}
                    catch( UnsupportedEncodingException ex) {
                        String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::dataevent::writeData()", ex.getMessage());
                        throw new dfESPException(msg);
                    }                   
                    for( int si = 0; si < str.length; ++si ) {
                          _rawdata.put(dataoff + si, str[si]);
                    }
                    // The terminating 0 is the only length marker, so get() stops at the first 0
                    // byte; a string containing a NUL character would be read back shorter.
                    _rawdata.put(dataoff + str.length, (byte)0);
                    ret = str.length + 1;                    
                } break;
                case MONEY: {
                    // The Integer value is written at the start of the field's bytes.
                    dfESPdvMoney moneyDv = (dfESPdvMoney)dtv;
                    _rawdata.putInt(dataoff, moneyDv.getValue());
                    ret = moneyDv.lengthInBytes();
                } break;

            }
            return ret;
        }
        
        /**
         * Throws if fewer than len bytes remain from dataOff. With capacity 40 and len 8, offset
         * 32 passes and 33 throws.
         */
        private void checkOffset(int dataOff, int len) throws dfESPException {
            if( dataOff > _rawdata.capacity() - len ) {
                String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPevent::get()", dataOff, _rawdata.capacity());
                throw new dfESPException(msg);
            }
        }
        
        private int getNumFields() {
            _rawdata.rewind();
            // The int view is created after the rewind, so its index 2 is byte 8 of the buffer.
            int ret = _rawdata.asIntBuffer().get(NUMF_INDEX);
            return ret;           
        }
        
        /**
         * Returns a new datavar for slot i: a positive offset sets its value, a negative one marks
         * it as a partial update, and 0 leaves it without a value.
         */
        private datavar get(schema evSchema, int i) throws dfESPException {
            
            _rawdata.rewind();
            // asIntBuffer starts at the current position, so the rewind makes index 3 + i map to
            // byte (3 + i) * 4.
            int dataOff = _rawdata.asIntBuffer().get(OFF1_INDEX + i);
            datavar ret = null;
            // The same slot-to-field mapping used when packing and when swapping.
            int extPerm = evSchema.getInt2Extperm().get(i);
            switch( evSchema.getTypes().get(extPerm) ) {
                case INT32 :{
                    dfESPdvInt32 intDv =  new dfESPdvInt32();
                    if( dataOff > 0 ) {
                        checkOffset(dataOff, 4);
                        int intValue = _rawdata.getInt(dataOff);
                        intDv.setValue(intValue);
                    }
                    if( dataOff < 0 ) {
                        intDv.makeShine();
                    }
                    ret = intDv;
                } break;
                case INT64 :{
                    dfESPdvInt64 longDv = new dfESPdvInt64();
                    if( dataOff > 0 ) {
                        checkOffset(dataOff, 8);
                        long longValue = _rawdata.getLong(dataOff);
                        longDv.setValue(longValue);
                    }
                    if( dataOff < 0 ) {
                        longDv.makeShine();
                    }
                    ret = longDv;
                } break;
                case DOUBLE : {
                    dfESPdvDouble dblVal = new dfESPdvDouble();
                    if( dataOff > 0 ) {
                        checkOffset(dataOff, 8);
                        double dblValue = _rawdata.getDouble(dataOff);
                        dblVal.setValue(dblValue);
                    }
                    if( dataOff < 0 ) {
                        dblVal.makeShine();
                    }
                    ret = dblVal;                    
                } break;
                case DATETIME : {
                    dfESPdvDateTime dt = new dfESPdvDateTime();
                    if( dataOff > 0 ) {
                        checkOffset(dataOff, 8);
                        long dtValue = _rawdata.getLong(dataOff);
                        dt.setValue(dtValue);
                    }
                    if( dataOff < 0 ) {
                        dt.makeShine();
                    }
                    ret = dt;
                } break;                
                case TIMESTAMP : {
                    dfESPdvTimeStamp dt = new dfESPdvTimeStamp();
                    if( dataOff > 0 ) {
                        checkOffset(dataOff, 8);
                        long dtValue = _rawdata.getLong(dataOff);
                        dt.setValue(dtValue);
                    }
                    if( dataOff < 0 ) {
                        dt.makeShine();
                    }
                    ret = dt;
                } break;                
                case UTF8STR : {
                    dfESPdvString stringVal = new dfESPdvString();
                    if( dataOff == 0 ) {
                        ;// empty string
                    } else if( dataOff < 0) {
                        stringVal.makeShine();
                    } else {
                        int slen;
                        // Scans for the 0 terminator; checkOffset throws if the buffer ends first.
                        for( slen = 0; ; ++slen ) {
                            checkOffset(dataOff + slen, 1);
                            if( _rawdata.get(dataOff + slen) == 0 ) {
                                break;
                            }
                        }
                        byte[] byteStrVal = new byte[slen];
                        for( int q=0; q < slen; ++q ) {
                            byteStrVal[q] = _rawdata.get(dataOff + q);
                        }
                        try {
                            stringVal.setValue(new String(byteStrVal, "UTF8"));
                        } catch( UnsupportedEncodingException ex)
                        {
                            String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::get()", ex.getMessage());
                            throw new dfESPException(msg);
                        }
                    }
                    ret = stringVal;
                } break;  
                case MONEY : {
                    dfESPdvMoney moneyVal = new dfESPdvMoney();
                    if( dataOff > 0 ) {
                        checkOffset(dataOff, 4);
                        moneyVal.setValue(_rawdata.getInt(dataOff));
                    }
                    if( dataOff < 0) {
                        moneyVal.makeShine();
                    }
                    ret = moneyVal;
                }
            }
            return ret;
        }
        
        private int sizeInBytes()
        {
            return _rawdata.capacity();
        }
        
        /**
         * Walks fields in external order, maps each through ext-to-int to a slot and joins the
         * values with commas, so three fields give "a,b,c" with no trailing comma.
         */
        private String toDelimited(schema evSchema) throws dfESPException  {
            String ret = "";
            int numfields = getNumFields();
            ArrayList<Integer> offComps = evSchema.getExt2Intperm();
            for(int i = 0; i < numfields; ++i) {
                int cIdx = offComps.get(i);
                if( i != 0 ) {
                    ret += "," + this.get(evSchema, cIdx).toString();
                } else { 
                    ret += this.get(evSchema, cIdx).toString();
                }
            }
            return ret;
        }
    }  
    
    /**
     * Fixed 56-byte block addressed through an int view and a long view of the same array.
     */
    private class metaevent {
        private static final int OC_index = 0;  // opcode (int)
        private static final int FL_index = 1;  // flags (int)
        /**
         * Shares index 1 with FL_index but not bytes: int slot 1 is bytes 4 to 7, long slot 1 is
         * bytes 8 to 15.
         */
        private static final int RN_index = 1;  // sequence number (long)
        private static final int RT_index = 2;  // row time, System.currentTimeMillis()
        private static final int M0_index = 3;  // first meta value, RT_index+1
        /**
         * 2 ints of 4 bytes plus 6 longs of 8 bytes: 8 + 48 = 56.
         */
        private static final int ME_size = 56;  // 2 (ints) + 6 (longs)
        private ByteBuffer _rawdata;
        private IntBuffer  _ib;
        private LongBuffer _lb;
        // META EVENT LAYOUT: opcode int, flags int, then longs for
        // sequence number, row time and four meta values
        private metaevent(EventOpcodes opcode, int flags) {
            _rawdata = ByteBuffer.allocate(ME_size);
            // Both views write straight into _rawdata, which is the array serialize copies out.
            _ib = _rawdata.asIntBuffer();
            _lb = _rawdata.asLongBuffer();
            _ib.put(OC_index, opcode.getValue());
            _ib.put(FL_index, flags );
            _lb.put(RN_index, 0);
            _lb.put(RT_index, System.currentTimeMillis());                
            _lb.put(M0_index, 0 );
            _lb.put(M0_index+1, 0 );
            _lb.put(M0_index+2, 0 );
            _lb.put(M0_index+3, 0 );            
        }
        
        private metaevent(ByteBuffer src, boolean swap) throws dfESPException {
            // Any size other than exactly 56 bytes is rejected.
            if( ME_size != src.capacity()) {
                String msg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "metaevent::metaevent()", src.capacity(), ME_size);
                throw new dfESPException(msg);
            }
            _rawdata = src;
            _ib = _rawdata.asIntBuffer();
            _lb = _rawdata.asLongBuffer();
            if( swap ) {
                // Each slot is swapped in place, so after this the buffer holds values in the
                // local byte order.
                _ib.put(OC_index, Integer.reverseBytes(_ib.get(OC_index)) );
                _ib.put(FL_index, Integer.reverseBytes(_ib.get(FL_index)) );
                _lb.put(RN_index, Long.reverseBytes(_lb.get(RN_index)) );
                _lb.put(RT_index, Long.reverseBytes(_lb.get(RT_index)) );
                _lb.put(M0_index, Long.reverseBytes(_lb.get(M0_index)) );
                _lb.put(M0_index+1, Long.reverseBytes(_lb.get(M0_index+1)) );
                _lb.put(M0_index+2, Long.reverseBytes(_lb.get(M0_index+2)) );
                _lb.put(M0_index+3, Long.reverseBytes(_lb.get(M0_index+3)) );     
            }
        }
        
        private int getFlags() {
            return _ib.get(FL_index) ;
        }
        private void setFlags(int flag)
        {
            _ib.put(FL_index, flag);
        }        
        
        private EventOpcodes getOpcode() {
            int oc = _ib.get(OC_index);
            return EventOpcodes.convert(oc);
        }
        
         private void  setOpcode(EventOpcodes val)
        {
            int oc = val.getValue();
            _ib.put(OC_index, oc);
        }
        
        private void setMeta(int index, long val) {
            // Index 0 to 3 addresses the meta longs at long slots 3 to 6.
            _lb.put(M0_index+index, val);
        }
        private long getMeta(int index ) {
            return _lb.get(M0_index + index);
        }
        
        private void copyTimestamps(metaevent rhs)
        {
            // The loop copies exactly the four meta slots and nothing else.
            for (int i = 0; i < 4; i++) {
               long rtTime = rhs.getMeta(i);
               _lb.put(M0_index + i, rtTime);               
            }
        }
        
        private long getRowtime() {
            return _lb.get(RT_index);
        }

        private int sizeInBytes()
        {
            return _rawdata.capacity();
        }
        
        private String toDelimited(boolean isCSV) {

            String ret = "";

            EventOpcodes opc = EventOpcodes.convert(_ib.get(OC_index));

            int flag = getFlags();
            // An opcode outside this list adds nothing. SAFEDELETE gives "SD", whose first
            // character still parses back as SAFEDELETE in the text constructor.
            if( opc == EventOpcodes.eo_INSERT) {
                ret += "I,";
            } else if ( opc == EventOpcodes.eo_UPDATE) {
                ret += "U,";
            } else if( opc == EventOpcodes.eo_UPSERT ) {
                ret += "P,";
            } else if( opc == EventOpcodes.eo_DELETE ) {
                ret += "D,";
            } else if( opc == EventOpcodes.eo_SAFEDELETE ) {
                ret += "SD,";
            } else if( opc == EventOpcodes.eo_UPDATEBLOCK ) {
                ret += "UB,";
            } else if( opc == EventOpcodes.eo_NOOP ) {
                ret += "N:";
            }
            
            // NORMAL is tested first, so if both bits are set the result is "N"; neither bit gives
            // "U".
            if( 0 != (flag & EventFlags.ef_NORMAL.value) ) {
                ret += "N";
            } else if( 0 != (flag & EventFlags.ef_PARTIALUPDATE.value) ) {
                ret += "P";
            } else {
                ret += "U";
            }
            // With isCSV an INSERT, NORMAL event gives "I,N,"; without it, "I,N:".
            if (isCSV) {
                ret += ",";
            } else {
                ret += ":";
            }
            
            return ret;
        }
    }
}
