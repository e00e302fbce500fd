package sas.com.dfESP.api.server.ReferenceIMPL;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.library;

/**
 * This class provides all ESP wrappers that are not member functions of ESP components.  Users
 * obtain the singleton instance of this class using the method <i>getInstance</i> and then
 * call the client initialization method.
 * 
 */
public class dfESPlibrary implements library {
	/**
	 * _LOGGER must be declared before _instance. Static initializers run in text order, so
	 * otherwise this null would overwrite the constructor's assignment.
	 */
	private static Logger _LOGGER = null;
    private static final dfESPlibrary _instance = new dfESPlibrary();

    /**
     * SimpleDateFormat is not thread-safe, so every method touching these shared instances is
     * synchronized on the class. Timestamps keep milliseconds and dates do not; both use UTC.
     */
    private static SimpleDateFormat _tsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static SimpleDateFormat _dtDateFormat;
    static {
        _tsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        _dtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        _dtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
	 * Returns the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class
	 */
	public static dfESPlibrary getInstance() {
		return _instance;
	}

	/**
	 * Initializes _LOGGER when the singleton instance is created.
	 */
	private dfESPlibrary() {
		_LOGGER = Logger.getLogger(dfESPlibrary.class.getName());
	}

	/**
	 * Sets the logging level used by the ESP client components.
	 * 
	 * @param level
	 *            all logging messages at this level and above will be logged
	 * @return always true
	 */
	public boolean clientInitialize(Level level) {
		// Only this class's logger changes level. Messages below level are not logged, but
		// logMessage still returns their text.
		_LOGGER.setLevel(level);
		return true;
	}

	public void clientShutdown() {
	}

	/**
	 * Sets the date format used in both {@link #formatTsDateFormat(Date)} /
	 * {@link #parseTsDateFormat(String, int, String)} and
	 * {@link #formatDtDateFormat(Date)} / {@link #parseDtDateFormat(String, int, String)}.
	 * The time zone of the given format is set to UTC.
	 * 
	 * @param dateFormat the date format to use
	 */
	public static synchronized void setDateFormat(SimpleDateFormat dateFormat) {
		// After this call both fields refer to one object, so timestamps and dates share one
		// pattern. The caller's own format is also switched to UTC.
		_tsDateFormat = dateFormat;
        _tsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        _dtDateFormat = dateFormat;
        _dtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Formats the date using the current time stamp format. 
	 * @param date the date to format
	 * @return the formatted date
	 */
	public static synchronized String formatTsDateFormat(Date date) {
		return _tsDateFormat.format(date);
	}

	/**
	 * Formats the date using the current date format. 
	 * @param date the date to format
	 * @return the formatted date
	 */
	public static synchronized String formatDtDateFormat(Date date) {
		return _dtDateFormat.format(date);
	}

	/**
	 * @param str the string to parse
	 * @return date object based on the specified pattern.
	 * @throws dfESPException if the string cannot be parsed
	 */
	public static synchronized Date parseTsDateFormat(String str, int fldIndex, String logMethName) throws dfESPException{
		try {
            return _tsDateFormat.parse(str);
		} catch (ParseException ex) {
			String logMsg = logMessage(dfESPmessages.Server_0010, "dfESPlibrary::parseTsDateFormat()", str, fldIndex, logMethName);
			throw new dfESPException(logMsg);
		}
	}

	/**
	 * @param str the string to parse
	 * @return date object based on the specified pattern.
	 * @throws dfESPException if the string cannot be parsed
	 */
	public static synchronized Date parseDtDateFormat(String str, int fldIndex, String logMethName) throws dfESPException{
		try {
            return _dtDateFormat.parse(str);
		} catch (ParseException ex) {
			String logMsg = logMessage(dfESPmessages.Server_0010, "dfESPlibrary::parseDtDateFormat()", str, fldIndex, logMethName);
			throw new dfESPException(logMsg);
		}
	}

	/**
	 * Formats the input object(s) according to the given message text and
	 * logs it to the logging system at the message's level.
	 * 
	 * @param dfESPm
	 *            The dfESPmessages object to use
	 * @param msgs
	 *            The list of objects to substitute into the message
	 * @return the formatted message
	 */
	public static String logMessage(dfESPmessages dfESPm, Object... msgs) {
		// The argument count and types must fit the pattern, or String.format throws. The text is
		// returned so callers can put it into the exception they throw.
		String str = String.format(dfESPm.msg, msgs);
		_LOGGER.log(dfESPm.level, str);
		return str;
	}
}
