package network365.agora.connector.smtp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import network365.agora.server.EventLogContext;

/**
 * Implementation of an <code>InputStream</code> that processes either;
 * <br><ul>
 * <li>commands and responses in the normal SMTP sense;
 * <li>data content from the end of one line to the end of a message.
 * </ul>
 *
 * This class ensures that data is correctly stripped from the stream according to the required mode.
 * Additionally, end-of-stream is reported when the end of the data is reached.
 */
public	class		SMTPInputStream extends FilterInputStream
					{
	//---- INTERNAL CLASS ------------------------------------------------------------------------------------------------

	/**
	 * Local class representing a state in the state machine
	 **/
	private	static	class	ParserState
					{
					/**
					 * One table cell holds the next state, whether the input byte is passed on,
					 * and whether the transition is expected. Unexpected transitions are logged
					 * but still taken.
					 */
					int		state;
					int		action;
					boolean	valid;

					ParserState( int state, int action, boolean valid )
						{
						this.state = state;
						this.action = action;
						this.valid = valid;
						}
					}

	//--- CLASS DATA -----------------------------------------------------------------------------------------------------

	//	Internal enumerations for the state machine
	private		static  final   int		STATE_NORMAL = 0;
	private		static  final   int		STATE_CR = 1;
	private		static  final   int		STATE_CRLF = 2;
	private		static  final   int		STATE_DOT = 3;
	private		static  final   int		STATE_DOT_CR = 4;
	/**
	 * stateTable has no row for STATE_TERM. Both decoding loops stop before indexing with it.
	 */
	private		static  final   int		STATE_TERM = 5;

	private		static  final   int		TYPE_NORMAL = 0;
	private		static  final   int		TYPE_CR = 1;
	private		static  final   int		TYPE_LF = 2;
	private		static  final   int		TYPE_DOT = 3;

	/**
	 * With the table below, raw CR LF '.' '.' 'x' decodes to CR LF '.' 'x', because a dot starting
	 * a line is dropped. Raw CR LF '.' CR LF ends the data, and only its first CR LF is passed on.
	 */
	private		static  final   int		ACTION_NONE = 0;
	private		static  final   int		ACTION_WRITE = 1;

	//	State transition table
	private		static          ParserState[][]     stateTable = new ParserState[][]
			{
				//	STATE_NORMAL
				{
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   true ),     //  TYPE_NORMAL
				new ParserState( STATE_CR,      ACTION_WRITE,   true ),     //  TYPE_CR
				new ParserState( STATE_NORMAL,  ACTION_NONE,    false ),    //	TYPE_LF
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   true )      //	TYPE_DOT
				},
				//	STATE_CR
				{
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   false ),    //  TYPE_NORMAL
				new ParserState( STATE_CR,      ACTION_NONE,    false ),    //  TYPE_CR
				new ParserState( STATE_CRLF,    ACTION_WRITE,   true ),     //	TYPE_LF
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   false )     //	TYPE_DOT
				},
				//	STATE_CRLF
				{
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   true ),     //  TYPE_NORMAL
				new ParserState( STATE_CR,      ACTION_WRITE,   true ),     //  TYPE_CR
				new ParserState( STATE_NORMAL,  ACTION_NONE,    false ),    //	TYPE_LF
				new ParserState( STATE_DOT,     ACTION_NONE,    true )      //	TYPE_DOT
				},
				//	STATE_DOT
				{
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   true ),     //  TYPE_NORMAL
				new ParserState( STATE_DOT_CR,  ACTION_NONE,    true ),     //  TYPE_CR
				new ParserState( STATE_NORMAL,  ACTION_NONE,    false ),    //	TYPE_LF
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   true )      //	TYPE_DOT
				},
				//	STATE_DOT_CR
				{
				new ParserState( STATE_NORMAL,  ACTION_WRITE,   false ),    //  TYPE_NORMAL
				new ParserState( STATE_CR,      ACTION_WRITE,   false ),    //  TYPE_CR
				new ParserState( STATE_TERM,    ACTION_NONE,    true ),     //	TYPE_LF
				new ParserState( STATE_NORMAL,  ACTION_NONE,    false )     //	TYPE_DOT
				}
			};

	//	Other constants
	private		static  final   byte    CHAR_CR = 0x0D;
	private		static  final   byte    CHAR_LF = 0x0A;
	private		static  final   byte    CHAR_DOT = 0x2E;

	//	Values for trace output
	private		static  final   String[]    stateDesc
			= { "Normal", "CR", "CRLF", "Dot", "Dot_CR", "TERM" }; //$NON-NLS-1$
	private		static  final   String[]    typeDesc
			= { "Normal", "CR", "LF", "Dot" }; //$NON-NLS-1$
	private		static  final   String[]    actionDesc
			= { "None", "Write"}; //$NON-NLS-1$

	//	Local logger
	private		static  final   EventLogContext     log = new EventLogContext( "SMTP InputStream" );

	//---- INSTANCE DATA -------------------------------------------------------------------------------------------------

	private		boolean		isNormalMode;
	private		int			state;				//	The current state of the state machine
	private		int			nTimeouts;
	private		int			timeoutCount;

	//---- CONSTRUCTORS --------------------------------------------------------------------------------------------------

	/**
	 * Creates a new <code>SMTPInputStream</code> from the specified <code>InputStream</code>,
	 * in <i>normal</i> mode.
	 */
	public SMTPInputStream( InputStream wrappedStream, int nTimeouts )
		{
		super( wrappedStream );
		this.nTimeouts = nTimeouts;
		setNormalMode();
		}

	//---- PUBLIC METHODS ------------------------------------------------------------------------------------------------

	/**
	 * Sets the <code>SMTPInputStream</code> into <i>normal</i> mode.
	 * In the normal mode, calls to <code>read()</code> return an exact byte stream; that is, data
	 * is <b>not</b> modified in any way by stripping (un-transparentising) bytes.
	 */
	public	void		setNormalMode( )
		{
		// Both modes start at STATE_CRLF, so in data mode the first byte counts as the start of a
		// line. A leading '.' is stripped, and '.' CR LF at once ends an empty message.
		state = STATE_CRLF;
		isNormalMode = true;
		}

	/**
	 * Sets the <code>SMTPInputStream</code> into <i>data</i> mode.
	 * In the data mode, data returned by <code>read()</code> is modified
	 * by stripping (un-transparentising) bytes.
	 * Additionally, end-of-data is indicated when a CR-LF-DOT-CR-LF occurs.
	 */
	public	void		setDataMode( )
		{
		// Call this again for every message. Once STATE_TERM is reached, data-mode reads keep
		// returning -1 until the state is reset.
		state = STATE_CRLF;
		isNormalMode = false;
		}

	//---- OVERRIDES <InputStream> ---------------------------------------------------------------------------------------

	public	int			read( ) throws IOException
		{
		int		result = -1;
		// Timeouts are counted per call, and only consecutive ones within this read count. With
		// nTimeouts 3, two timeouts are absorbed and the third is rethrown. A value of 0 or 1
		// rethrows the first.
		timeoutCount = 0;
		while ( true )
			{
			try
				{
				result = rawRead();
				break;
				}
			catch ( InterruptedIOException e )
				{
				timeoutCount++;
				if ( timeoutCount >= nTimeouts )
					{
					throw e;
					}
				}
			}

		return( result );
		}

	public	int			read( byte[] b ) throws IOException
		{
		return( read( b, 0, b.length ) );
		}

	public	int			read( byte[] b, int off, int len ) throws IOException
		{
		int		result = -1;
		timeoutCount = 0;
		while ( true )
			{
			try
				{
				result = rawRead( b, off, len );
				// In data mode a short read may hold only dropped bytes (a dot starting a line);
				// 0 would be taken as end of stream by a BufferedInputStream, so read on.
				if ( result == 0 && len > 0 && isNormalMode == false )
					{
					continue;
					}
				break;
				}
			catch ( InterruptedIOException e )
				{
				timeoutCount++;
				if ( timeoutCount >= nTimeouts )
					{
					throw e;
					}
				}
			}

		return( result );
		}

	/**
	 * Skips bytes from the <code>InputStream</code>.
	 * Note the following:
	 * <ul>
	 * <li>This should only be used in <i>normal</i> mode
	 * <li>Bytes are skipped literally, without regard for CR, LF or DOT
	 * <li>There is no way to reliably know how many bytes were actually skipped
	 * </ul>
	 */
	public	long		skip( long n ) throws IOException
		{
		//	If this is called in data mode it is fundamentally unreliable
		if ( isNormalMode == false )
			{
			log.warn( "skip() called in 'data' mode: unreliable result" );
			}

		// Raw bytes are skipped without passing through the state machine, so in data mode a
		// skipped terminator is never seen.
		long	result = in.skip( n );
		return( result );
		}

	public	int			available() throws IOException
		{
		// In data mode the raw byte count says nothing about how many decoded bytes will follow,
		// so 0 is reported.
		int		result = 0;
		if ( isNormalMode )
			{
			result = in.available();
			}
		return( result );
		}

	/**
	 * Closes this input stream and releases any system resources associated with it.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
    public	void		close() throws IOException
		{
		// Closing while in data mode leaves the wrapped stream open.
		if ( isNormalMode )
			{
			in.close();
			}
		}

	public	void		mark( int readlimit )
		{
		// Data mode consumes more raw bytes than it returns, since stripped dots and the
		// terminator are swallowed. The limit therefore gets a third extra: readlimit 30 marks 1 +
		// 30 + 10 = 41 raw bytes.
		int		maxReadlimit = isNormalMode ? readlimit : ( 1 + readlimit + ( readlimit / 3 ) );
		in.mark( maxReadlimit );
		}

	public	void		reset( ) throws IOException
		{
		in.reset();
		}

	public	boolean		markSupported()
		{
		return( in.markSupported() );
		}

	//---- HELPER METHODS ------------------------------------------------------------------------------------------------

	private	int		getType( byte b )
		{
		// Only CR, LF and '.' are told apart. Every other byte value, including negative ones from
		// the byte cast, is TYPE_NORMAL.
		int		result = TYPE_NORMAL;
		switch ( b )
			{
			case CHAR_CR:
				result = TYPE_CR;
				break;
			case CHAR_LF:
				result = TYPE_LF;
				break;
			case CHAR_DOT:
				result = TYPE_DOT;
				break;
				
			default:
				break;
			}
		return( result );
		}

	private	String	transition( int oldState, int type, int newState, int action )
		{
		StringBuffer	buffer = new StringBuffer();

		buffer.append( "[State:" );                                             //$NON-NLS-1$
		buffer.append( stateDesc[ oldState ] );
		buffer.append( " Type:" );                                              //$NON-NLS-1$
		buffer.append( typeDesc[ type] );
		buffer.append( "] ---> [State:" );                                      //$NON-NLS-1$
		buffer.append( stateDesc[ newState ] );
		buffer.append( " Action:" );                                            //$NON-NLS-1$
		buffer.append( actionDesc[ action ] );
		buffer.append( "]" );                                                   //$NON-NLS-1$
		return( buffer.toString() );
		}

	//---- PRIVATE METHODS -----------------------------------------------------------------------------------------------

	private	int		rawRead( ) throws IOException
		{
		if ( isNormalMode )
			{
			int		n = in.read();
			return( n );
			}

		int		result = -1;
		encodeDecodeLoop:
		while ( state != STATE_TERM )
			{
			//	Read from the underlying stream
			int			n = in.read();
			// In data mode, end of the wrapped stream before the terminator is an error, not -1.
			if ( n == -1 )
				{
				log.debug( "Expected CRLF-dot-CRLF before end-of-stream" );  //$NON-NLS-1$
				throw new IOException( "Expected CRLF-dot-CRLF before end-of-stream" );//$NON-NLS-1$
				}

			//	Find the next state from the state table
			byte		b = (byte)n;
			int			type = getType( b );
			ParserState	pState = stateTable[ state ][ type ];
			int			oldState = state;
			state = pState.state;
			int			action = pState.action;
			// Invalid transitions are only logged. The table's next state and action still apply.
			if ( pState.valid == false )
				{
				//	An invalid state transition
				log.warn( new StringBuffer().
						append( "Invalid state transition: " ). //$NON-NLS-1$
						append( transition( oldState, type, state, action ) ).
						toString() );
				}

			//	Only write <b> if action == ACTION_WRITE
			switch ( action )
				{
				case ACTION_NONE:
					// Do nothing
					break;
				case ACTION_WRITE:
					result = n;
					break encodeDecodeLoop;
				}
			}

		//	Return the output byte (or EOF)
		return( result );
		}

	private	int		rawRead( byte[] buffer, int offset, int length ) throws IOException
		{
		// setNormalMode clears STATE_TERM, so this triggers only in data mode after the
		// terminator.
		if ( state == STATE_TERM )
			{
			return( -1 );
			}
		// In data mode no more raw bytes are read than the shortest run that could complete the
		// terminator from the current state (STATE_TERM - state), so nothing after it is consumed.
		int		result = this.in.read(  buffer, offset, isNormalMode ? length : Math.min( length, STATE_TERM - state ) );
		// In data mode, end of the wrapped stream before the terminator is an error, not -1.
		if ( result == -1 && isNormalMode == false )
			{
			log.debug( "Expected CRLF-dot-CRLF before end-of-stream" );  //$NON-NLS-1$
			throw new IOException( "Expected CRLF-dot-CRLF before end-of-stream" );//$NON-NLS-1$
			}
		// Otherwise a 0 or -1 from the wrapped stream is passed through without touching the state.
		if ( isNormalMode || result < 1 )
			{
			return( result );
			}

		int		readPtr = offset;
		int		writePtr = offset;
		// Decoding is done in place. writePtr never passes readPtr, so each kept byte stays put or
		// moves left, which the overlapping arraycopy permits.
		int		readLimit = offset + result;	//	one beyond
		while ( readPtr < readLimit && state != STATE_TERM )
			{
			if ( state == STATE_NORMAL )
				{
				//	Optimised reading until a CR is reached
				int		tempPtr = readPtr;	//	Advance readPtr when end of block is reached or data is written
				// This is the fast path for STATE_NORMAL. It scans to the next CR and copies the
				// run, including that CR, in one block, leaving the state at STATE_CR. If the
				// block ends first, the state goes back to STATE_NORMAL.
				state = STATE_CR;
				while ( buffer[tempPtr++] != CHAR_CR )
					{
					if ( tempPtr == readLimit )
						{
						state = STATE_NORMAL;
						break;
						}
					}

				// Copy the data if necessary
				if ( readPtr != writePtr )
					{
					System.arraycopy( buffer, readPtr, buffer, writePtr, tempPtr - readPtr );
					}
				writePtr += tempPtr - readPtr;
				readPtr = tempPtr;
				}
			else
				{
				byte	b = buffer[readPtr];

				//	Find the next state from the state table
				int		type = getType( b );
				ParserState	pState = stateTable[state][type];
				int			oldState = state;
				state = pState.state;
				int		action = pState.action;
				if ( pState.valid == false )
					{
					//	An invalid state transition
					log.warn( new StringBuffer().
							append( "Invalid state transition: " ). //$NON-NLS-1$
							append( transition( oldState, type, state, action ) ).
							toString() );
					}

				//	Only write <b> if action == ACTION_WRITE
				switch ( action )
					{
					case ACTION_NONE:
						// Do nothing
						break;

					case ACTION_WRITE:
						if ( readPtr != writePtr )
							{
							buffer[writePtr] = b;
							}
						++writePtr;
						break;
					}

				readPtr++;
				}
			}
		int		bytesWritten = writePtr - offset;
		// -1 is returned only when nothing was produced and the terminator was reached. Bytes
		// decoded before the terminator in the same block are returned first, and the next call
		// returns -1 at the top.
		if ( bytesWritten == 0 && state == STATE_TERM )
			{
			return( -1 );
			}
		return( bytesWritten );
		}
	}

//	End of File
