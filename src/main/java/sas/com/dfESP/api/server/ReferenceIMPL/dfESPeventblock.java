package sas.com.dfESP.api.server.ReferenceIMPL;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.eventblock;
import sas.com.dfESP.api.server.schema;

/**
 * A block of events used as the unit of transport for multiple events.
 * 
 */
public class dfESPeventblock implements eventblock {
	/**
	 * Blocks whose magic reads as eb_MAGIC_RE were written with every multi-byte field in the
	 * opposite byte order. eb_MAGIC_RE is eb_MAGIC with its four bytes reversed.
	 */
	private final static int eb_MAGIC = 0x40490fdb;
	private final static int eb_MAGIC_RE = 0xdb0f4940;
	private int _count;
	private EventBlockType _type;
	private long _tid;
	private long _oHandle;
	private long _pHandle;
	private int _depth;
	private int _oSystem;
	private int _oPort;
	private long _oMessageID;
	private dfESPevent[] _events;

	/**
	 * Create event block using an existing collection of events and a block
	 * type. The transaction id is set to zero, the origin system, port and
	 * message ID are set to zero, and the handles are set to -1.
	 * 
	 * @param events a list of events used as the content of this block
	 * @param type the type of block (insert, upsert, etc) of this block
	 */
	public dfESPeventblock(ArrayList<dfESPevent> events, EventBlockType type) {
		// The count is fixed at construction. Every constructor keeps _count equal to
		// _events.length, and serialize relies on that because it sizes with one and writes with
		// the other.
		this._count = events.size();
		this._type = type;
		this._tid = 0;
		this._oHandle = -1;
		this._pHandle = -1;
		this._depth = 0;
		this._oSystem = 0;
		this._oPort = 0;
		this._oMessageID = 0;
		this._events = new dfESPevent[this._count];
		for (int i = 0; i < _count; i++) {
			this._events[i] = events.get(i);
		}
	}

	/**
	 * Read an event block from the given file input stream using the given
	 * schema.
	 * 
	 * @param fis the file input stream used as the source for this event block
	 * @param s the event block schema used to construct this event block
	 * @return a complete event block
	 * @throws IOException if an IO error occurs using the given file input stream
	 * @throws dfESPException if an ESP specific error occurs while constructing this event block
	 */
	public static dfESPeventblock read(FileInputStream fis, schema s) throws IOException, dfESPException {
		int network = 1;
		// The file holds an 8-byte block size followed by the block itself, whose first 4 bytes
		// are the magic. Reading 12 bytes gets both, so the byte order is known before the size is
		// used.
		byte[] b = new byte[12];
		int len = fis.read(b, 0, 12);
		// A file that ends partway through the prefix or the block is an EOFException too.
		if (len < 12)
			throw new EOFException();
		ByteBuffer bb = ByteBuffer.wrap(b);
		long netsize = bb.getLong();
		int magic = bb.getInt();
		if (magic == eb_MAGIC) {
			network = 0;
		} else if (magic == eb_MAGIC_RE) {
			network = 1;
		} else {
			String logMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0005, "dfESPeventblock::read()");
			throw new dfESPException(logMsg);
		}

		// The size counts the block from its magic onward, not the 8-byte prefix.
		long size = netsize;
		if (network == 1)
			size = Long.reverseBytes(netsize);

		// 56 is the fixed header: six 4-byte ints plus four 8-byte longs (24 + 32). The upper
		// bound keeps the cast to an array length valid.
		if (size < 56 || size > Integer.MAX_VALUE) {
			String logMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPeventblock::read()", size, 56);
			throw new dfESPException(logMsg);
		}

		byte[] newb = new byte[(int) size];
		ByteBuffer bbnew = ByteBuffer.wrap(newb);
		// putInt writes the magic back in big-endian order, which restores its exact file bytes,
		// so the constructor reaches the same byte-order decision.
		bbnew.putInt(magic);
		len = fis.read(newb, 4, (int) (size - 4));
		if (len < size - 4)
			throw new EOFException();

		dfESPeventblock eb = new dfESPeventblock(bbnew, s);
		return eb;
	}

	/**
	 * Create a new event block holding the same events as the given one.
	 * This constructor is used by the copy method.
	 * 
	 * @param eb the event block to copy
	 */
	public dfESPeventblock(dfESPeventblock eb) {
		// The events array is new, but its entries are the same event objects as in eb.
		this._count = eb._count;
		this._type = eb._type;
		this._tid = eb._tid;
		this._oHandle = eb._oHandle;
		this._pHandle = eb._pHandle;
		this._depth = eb._depth;
		this._oSystem = eb._oSystem;
		this._oPort = eb._oPort;
		this._oMessageID = eb._oMessageID;
		this._events = new dfESPevent[this._count];
		for (int i = 0; i < _count; i++) {
			this._events[i] = eb.getEvent(i);
		}
	}

	/**
	 * Create a new event block using the contents of a byte buffer.
	 *
	 * @param bb the byte buffer used to construct this event block
	 * @param s the schema used to construct the events in this block
	 * @throws dfESPException if an ESP specific error occurs
	 */
	public dfESPeventblock(ByteBuffer bb, schema s) throws dfESPException {
		// Parsing always starts at position 0, whatever the caller's buffer position.
		bb.rewind();
		boolean network = false;
		int magic = bb.getInt();
		if (magic == eb_MAGIC) {
			network = false;
		} else if (magic == eb_MAGIC_RE) {
			network = true;
		} else {
			String logMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0005, "dfESPeventblock::dfESPeventblock()");
			throw new dfESPException(logMsg);
		}

		// ByteBuffer reads big-endian, so the fields are read raw here and reversed as a group
		// below when the magic showed the other order.
		int ntype = bb.getInt();
		this._count = bb.getInt();
		this._depth = bb.getInt();
		this._oSystem = bb.getInt();
		this._oPort = bb.getInt();
		this._tid = bb.getLong();
		this._oHandle = bb.getLong();
		this._pHandle = bb.getLong();
		this._oMessageID = bb.getLong();

		if (network) {
			ntype = Integer.reverseBytes(ntype);
			this._count = Integer.reverseBytes(_count);
			this._depth = Integer.reverseBytes(_depth);
			this._oSystem = Integer.reverseBytes(_oSystem);
			this._oPort = Integer.reverseBytes(_oPort);
			this._tid = Long.reverseBytes(_tid);
			this._oHandle = Long.reverseBytes(_oHandle);
			this._pHandle = Long.reverseBytes(_pHandle);
			this._oMessageID = Long.reverseBytes(_oMessageID);
		}
		// The type is converted only after the swap, so it sees the corrected value.
		this._type = EventBlockType.convert(ntype);

		// Each event needs at least its 4-byte size prefix, so more than remaining/4 events cannot
		// fit. This also bounds the array allocation; for example, 40 bytes left allows at most 10
		// events.
		if (this._count < 0 || this._count > bb.remaining() / 4) {
			String logMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPeventblock::dfESPeventblock()", this._count, bb.remaining() / 4);
			throw new dfESPException(logMsg);
		}

		this._events = new dfESPevent[this._count];
		for (int i = 0; i < _count; i++) {
			// Each event begins with a 4-byte size that includes the prefix itself, so size - 4
			// payload bytes follow.
			int nsize = bb.getInt();
			int size = nsize;
			if (network)
				size = Integer.reverseBytes(nsize);
			if (size < 4 || size - 4 > bb.remaining()) {
				String logMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPeventblock::dfESPeventblock()", size, bb.remaining() + 4);
				throw new dfESPException(logMsg);
			}
			byte[] b = new byte[size];
			ByteBuffer bbnew = ByteBuffer.wrap(b);
			// The raw prefix is written back unchanged, so the event buffer holds its original
			// bytes. dfESPevent receives the byte-order flag to decode it.
			bbnew.putInt(nsize);
			bb.get(b, 4, size - 4);
			this._events[i] = new dfESPevent(bbnew, s, network);
		}
	}

	/**
	 * Return the number of events in this event block.
	 * 
	 * @return the number of events in this event block
	 */
	public int getSize() {
		return this._count;
	}

	/**
	 * Return the type of this event block.
	 * 
	 * @return the type of this event block
	 */
	public EventBlockType getType() {
		return this._type;
	}

	/**
	 * Set the type of this event block.
	 * 
	 * @param type the type of this event block
	 */
	public void setType(EventBlockType type) {
		this._type = type;
	}

	/**
	 * Return the transaction id (TID) of this event block.
	 * 
	 * @return the transaction id (TID) of this event block
	 */
	public long getTID() {
		return this._tid;
	}

	/**
	 * Return the origin system of this event block.
	 * 
	 * @return the origin system of this event block
	 */
	public int getOrigSystem() {
		return this._oSystem;
	}

	/**
	 * Set the origin system of this event block.
	 * 
	 * @param system the origin system of this event block
	 */
	public void setOrigSystem(int system) {
		this._oSystem = system;
	}

	/**
	 * Return the origin port of this event block.
	 * 
	 * @return the origin port of this event block
	 */
	public int getOrigPort() {
		return this._oPort;
	}

	/**
	 * Set the origin port of this event block.
	 * 
	 * @param port the origin port of this event block
	 */
	public void setOrigPort(int port) {
		this._oPort = port;
	}

	/**
	 * Return the message ID of this event block.
	 * 
	 * @return the message ID of this event block
	 */
	public long getMessageID() {
		return this._oMessageID;
	}

	/**
	 * Set the message ID of this event block.
	 * 
	 * @param messageID the message ID of this event block
	 */
	public void setMessageID(long messageID) {
		this._oMessageID = messageID;
	}

	/**
	 * Return the <i>i</i> th event contained in this event block.
	 * 
	 * @param i the index of the requested event
	 * @return the <i>i</i> th event contained in this event block
	 */
	public dfESPevent getEvent(int i) {
		// An index outside 0.._count-1 throws ArrayIndexOutOfBoundsException.
		return this._events[i];
	}

	/**
	 * Return a copy of this event block.
	 * 
	 * @return a copy of this event block
	 */
	public dfESPeventblock copy() {
		return new dfESPeventblock(this);
	}

	/**
	 * Serialize this event block into a byte buffer.
	 * 
	 * @return the serialized byte buffer
	 */
	@Override
	public ByteBuffer serialize() {
		//Compute size of serialized memory
        int i;
		int size = 56;
		for (i = 0; i < _events.length; i++) {
			// The buffer is sized exactly, so each event's serialize() must return
			// getSerializedLen() bytes or put overflows.
			size += _events[i].getSerializedLen();
		}
		ByteBuffer bb = ByteBuffer.allocate(size);
		// Output always uses eb_MAGIC in big-endian order, never the reversed form.
		bb.putInt(eb_MAGIC);
		bb.putInt(this._type.getValue());
		bb.putInt(_count);
		bb.putInt(this._depth);
		bb.putInt(_oSystem);
		bb.putInt(_oPort);
		bb.putLong(_tid);
		bb.putLong(_oHandle);
		bb.putLong(_pHandle);
		bb.putLong(_oMessageID);
		for (i = 0; i < _count; i++) {
			bb.put(_events[i].serialize());
		}
		// Rewound so the caller reads the whole block from position 0.
		bb.rewind();
		return bb;
	}
}
