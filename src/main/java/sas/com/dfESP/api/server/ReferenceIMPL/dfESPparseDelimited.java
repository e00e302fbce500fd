package sas.com.dfESP.api.server.ReferenceIMPL;

/**
 * Objects of this class implement value oriented parsing of a delimited stream.
 * Before using the parser, the client must set the delimiter with the constructor.
 * To start parsing, the client should call {@link #getFirst} to initialize the parse
 * and set the stream to parse. The method returns the first value in the stream.
 * To get subsequent values, the client should call {@link #getNext}. <p>
 * 
 * Once the parser has exhausted the stream, {@link #getNext} will return
 * {@code null}. The parser understands quoted values, values with embedded delimiters,
 * and provides single value escaping as well.<p>
 *
 */
class dfESPparseDelimited {
    static private enum ScanState {
    	stripping, normal, quoted, escaped, terminal
    };
    
    private int _strIndex;
    private int _fldIndex;
    private String _str;
    private String _fld;
    private char _delimiter;
    boolean _eos;
     
    
    /**
     * Constructs a new parser with the given delimiter.
     * @param delimiter the field delimiter    
    */
    public dfESPparseDelimited(char delimiter) {
        _delimiter = delimiter;
    }


    /**
     * Given a delimited string, return the first field in the string.
     * @param inString the input string to parse
     * @return the substring representing the first field
     */
    public String getFirst(String inString)
    {
        _strIndex = 0;
        _fldIndex = 0;
        _fld = null;
        _eos = false;
        _str = inString;
        return getNext();
    }


    /**
     * Return the next field in the delimited string.
     * @return the substring representing the next field
     */
	public String getNext() {
		ScanState state = ScanState.stripping;
		ScanState escapeReturnState = ScanState.stripping;
		// trimLen holds the field length before a run of trailing spaces, or -1 when the field
		// does not end in spaces. For "  ab  ,c" the leading spaces are stripped, trimLen becomes
		// 2, and "ab" is returned.
		int trimLen = -1;
		_fldIndex = 0;
		_fld = null;
		
        if (_eos)
            return null;

        for (;;)
		{
            // 0 stands for the end of the string, so a literal NUL character in the input also
            // ends the parse.
            char nextChar = 0;
			if (_strIndex < _str.length()) {
				nextChar = _str.charAt(_strIndex);
			}
            switch (state) {
			case stripping:
				if (nextChar == ' ') {
					++_strIndex;
				} else
					state = ScanState.normal;
				break;
			case terminal:
				if (_fld != null) {
					if (trimLen == -1)
						_fld = _fld.substring(0, _fldIndex);
					else
						_fld = _fld.substring(0, trimLen);
				}
				// An empty field, as between "a,,b", returns null, the same value that signals
				// exhaustion.
				return _fld;
			case normal:
				switch (nextChar) {
				case 0:
					state = ScanState.terminal;
					// _eos makes the next call return null at once.
					_eos = true;
					break;
				case '"':
					state = ScanState.quoted;
					++_strIndex;
					break;
				case '\\':
					escapeReturnState = state;
					state = ScanState.escaped;
					++_strIndex;
					break;
				default:
					if (nextChar == _delimiter) {
	                    state = ScanState.terminal;
	                    ++_strIndex;
	                    break;
	                }
	                else if (nextChar == ' ') {
	                	if (trimLen == -1) {
							trimLen = _fldIndex;
						}
	                }
	                else {
	                	trimLen = -1;
	                }
	                pushChar();
				}
				break;
			case quoted:
				// Quoted and escaped characters clear trimLen, so spaces they add are kept.
				trimLen = -1;
				switch (nextChar) {
				case 0:
					// The end of the string closes a quote left open and ends the field.
					state = ScanState.normal;
					break;
				case '"':
					state = ScanState.normal;
					++_strIndex;
					break;
				case '\\':
					escapeReturnState = state;
					state = ScanState.escaped;
					++_strIndex;
					break;
				default:
					pushChar();
				}
				break;
			case escaped:
				trimLen = -1;
				// A backslash at the end of the string escapes nothing.
				if (nextChar != 0)
					pushChar();
				// After one character, scanning resumes in the state that preceded the backslash.
				ScanState temp = escapeReturnState;
				escapeReturnState = state;
				state = temp;
				break;
			}
		}
    }

    private void pushChar() {
		if (_fld == null) {
			_fld = _str.substring(_strIndex, _strIndex + 1);
		} else {
			_fld += _str.charAt(_strIndex);
		}
        
        ++_fldIndex;
        ++_strIndex;
    }
}
