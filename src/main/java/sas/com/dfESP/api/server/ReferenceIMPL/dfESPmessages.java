/*
 * Each constant pairs a java.util.logging level with a String.format pattern.
 * dfESPlibrary.logMessage fills the pattern with its arguments, logs the result at the constant's
 * level and returns the text, which callers such as dfESPeventblock and dfESPschema then throw
 * inside a dfESPException. Every pattern starts with "%s:", so a caller's first argument is its
 * own method name, as in "dfESPeventblock::read()", and the later arguments must match the
 * remaining specifiers in order.
 */
package sas.com.dfESP.api.server.ReferenceIMPL;

import java.util.logging.Level;

/**
 * The log message container object. Each object holds the level at which
 * the message is logged and the message pattern.
 * 
 */
public enum dfESPmessages {
	/*********************************************************
	 * Server messages                                       *
	 *********************************************************/
	Server_0001(Level.SEVERE,
				"%s: Event cannot be constructed when %d datavars are passed but schema requires %d fields"),
	Server_0002(Level.SEVERE,
				"%s: Could not convert java string to UTF8, exception: %s"),
	Server_0003(Level.SEVERE,
				"%s: Could not convert UTF8 string to java string: %s"),
	/**
	 * dfESPeventblock.read passes the decoded block size and the 56-byte minimum here; the
	 * byte-buffer constructor passes an event count or an event size together with what the buffer
	 * still holds.
	 */
	Server_0004(Level.SEVERE,
				"%s: Serialized buffer size %d is not what is expected: %d"),
	/**
	 * Logged when the leading int matches the magic value in neither byte order.
	 */
	Server_0005(Level.SEVERE,
				"%s: Bad magic number for event block deserialization"),
	Server_0006(Level.SEVERE,
				"%s: Bad magic number in event read from file"),
	/**
	 * dfESPschema uses this when splitting one comma-separated entry on ':' does not give exactly
	 * two parts, as with "temperature" or "a:b:c".
	 */
	Server_0007(Level.SEVERE,
				"%s: could not split <field name>:<field type> at ':' delimiter: [%s]"),
	Server_0008(Level.SEVERE,
				"%s: delimited parser returned null parsing the %s in delimited event <%s>"),
	Server_0009(Level.SEVERE,
				"%s: Invalid %s when converting delimited event <%s>"),
	/**
	 * The date parsers pass their own method name, the unparsed string, the field index and the
	 * caller's method name, in that order.
	 */
	Server_0010(Level.SEVERE,
				"%s: conversion of parsed field <%s> failed for datafield[%d] in delimited event <%s>"),
				
	
	/*********************************************************
	 * Publish/subscribe messages                            *
	 *********************************************************/
	PubSub_0001(Level.SEVERE, "%s: Bad port %d"),
	/**
	 * Same pattern as PubSub_0008, but logged as SEVERE rather than WARNING.
	 */
	PubSub_0007(Level.SEVERE, "%s: %s, %s"),
	PubSub_0008(Level.WARNING, "%s: %s, %s"),
	PubSub_0012(Level.SEVERE, "%s: NULL event pointer"),
	PubSub_0014(Level.SEVERE, "%s: Parameter %s is null"),
	PubSub_0019(Level.SEVERE, "%s: Invalid URL %s, section %s"),
	PubSub_0022(Level.SEVERE, "%s: Client is not connected"),
	PubSub_0023(Level.SEVERE, "%s: Client is not a publisher"),
	PubSub_0030(Level.SEVERE, "%s: Magic number mismatch"),
	PubSub_0035(Level.SEVERE, "%s: Invalid URL %s, project not found on server"),
	PubSub_0036(Level.SEVERE, "%s: Invalid URL %s, continuous query not found on server"),
	PubSub_0037(Level.SEVERE, "%s: Invalid URL %s, window not found on server"),
	PubSub_0038(Level.SEVERE, "%s: Invalid URL %s, window not enabled for subscribers on server"),
	PubSub_0039(Level.SEVERE, "%s: Serialized data too large, size = %d"),
	PubSub_0041(Level.SEVERE, "%s: Caught interruptedException: %s"),
	PubSub_0043(Level.SEVERE, "%s: Could not open config file %s"),
	PubSub_0044(Level.SEVERE, "%s: Incomplete config file %s"),
	PubSub_0045(Level.SEVERE, "%s: Invalid config file entry %s"),
	PubSub_0046(Level.WARNING, "%s: Unknown event block ID %d"),
	PubSub_0047(Level.INFO, "%s: Guaranteed Delivery client connected on publisher port %d"),
	PubSub_0048(Level.SEVERE, "%s: Duplicate event block ID %d"),
	PubSub_0049(Level.WARNING, "%s: Number of required Guaranteed Delivery subscribers is %d, number connected is %d"),
	PubSub_0050(Level.WARNING, "%s: Guaranteed Delivery subscriber could not connect to host %s port %s"),
	PubSub_0051(Level.WARNING, "%s: Unknown Guaranteed Delivery publisher, host = %d, port = %d"),
	PubSub_0052(Level.SEVERE, "%s: Guaranteed Delivery subscriber has no publishers"),
	PubSub_0053(Level.SEVERE, "%s: Guaranteed Delivery publisher has no ID map"),
	PubSub_0054(Level.SEVERE, "%s: Guaranteed Delivery subscriber has exhausted its connection retries (%d)"),
	PubSub_0055(Level.SEVERE, "%s: Client is not started"),
	PubSub_0056(Level.SEVERE, "%s: Client is connected"),
	PubSub_0057(Level.SEVERE, "%s: %s services is not initialized");

	/**
	 * Holds the log level
	 */
	public Level level;

	/**
	 * Holds the message format string in printf() style.
	 */
	public String msg;

	/**
	 * The message constructor
	 * 
	 * @param level
	 *            The Level of the message
	 * @param msg
	 *            The message text in printf() style.
	 */
	private dfESPmessages(Level level, String msg) {
		// logMessage reads level and msg straight from the constant, with no getters.
		this.level = level;
		this.msg = msg;
	}

}
