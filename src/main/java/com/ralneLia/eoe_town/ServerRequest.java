/*
 * Sends game requests to the server as HTTP POSTs on a background thread, one request per object,
 * and passes the text reply to GameState. The first constructor maps a numeric request type to a
 * script name appended to game.serverUrl and builds a parameter string from GameState fields. The
 * second constructor takes the url and parameters ready-made. Both start the thread at once. run()
 * holds a class-wide lock so only one request talks to the server at a time, puts the shared
 * session id in front, retries with growing delays, and then hands the reply to GameState's
 * handlers or shows an error. Each parameter is a key=value pair led by the U+00A6 character, and
 * a good reply also starts with it; both directions travel as UTF-8 through the two static codec
 * methods.
 */
package com.ralneLia.eoe_town;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ServerRequest extends Thread {
	private final GameState game;
	/**
	 * Decoded reply body; the leading U+00A6 is removed before the handlers see it.
	 */
	private String response;

	/**
	 * Shared across all requests; the first SecurityException only shows the permission message,
	 * and the second and later ones also destroy the MIDlet.
	 */
	private static int securityFailures = 0;

	private final int requestType;
	private final String url;
	/**
	 * Not final because run() puts the session id in front and, for login-type requests, appends
	 * the pid field.
	 */
	private String params;
	/**
	 * Attempt counter for run(); values 0 to 3 allow at most four tries.
	 */
	private int retries = 0;

	/**
	 * Shared by all requests: taken from each well-formed reply and sent as the first parameter of
	 * every later one. Null until such a reply arrives.
	 */
	private static String sessionId;
	/**
	 * Set once any request has read an HTTP 200 body; after that, repeated failures show the
	 * exception text instead of the phone-setup message.
	 */
	private static boolean gotResponse = false;
	/**
	 * Held for the whole of run(), so requests run one after another and sessionId is only read
	 * and written under it.
	 */
	private static final Object lock = new Object();

  /**
   * Reads the GameState fields for requestType, so they must hold this request's data before the
   * call. An out-of-range index, such as selectedIndex past the end of characterNames, throws here
   * before start() is reached. Types with no case, such as 0 or 1, post an empty body to the bare
   * serverUrl.
   */
  public ServerRequest( GameState game, int requestType ) {
    this.game = game;
    this.requestType = requestType;
    // Set here but never cleared in this class. The four-argument constructor leaves it untouched.
    game.requestRunning = true;

    StringBuffer urlBuffer = new StringBuffer( game.serverUrl );
    StringBuffer paramsBuffer = new StringBuffer();

    switch( requestType ) {
      case 2:
        urlBuffer.append( "login.pl" );
      	// Every parameter, the first included, starts with U+00A6; run() later puts ¦id=<session>
      	// in front of the whole string.
      	paramsBuffer.append( "\u00A6key=" );
      	paramsBuffer.append( game.loginKey ); //key
      	paramsBuffer.append( "\u00A6productid=" );
      	paramsBuffer.append( "01020202" );
      	paramsBuffer.append( "\u00A6build=" );
      	paramsBuffer.append( "5.3.3" );
      	paramsBuffer.append( "\u00A6model=" );
      	paramsBuffer.append( "no40" );
        break;

      case 3:
        urlBuffer.append( "login.pl" );
      	paramsBuffer.append( "\u00A6login=" );
      	paramsBuffer.append( game.userName ); //username
      	paramsBuffer.append( "\u00A6pass=" );
      	paramsBuffer.append( game.password ); //password
      	paramsBuffer.append( "\u00A6productid=" );
      	paramsBuffer.append( "01020202" );
      	paramsBuffer.append( "\u00A6build=" );
      	paramsBuffer.append( "5.3.3" );
      	paramsBuffer.append( "\u00A6model=" );
      	paramsBuffer.append( "no40" );
        break;

      case 4:
        urlBuffer.append( "register.pl" );
      	paramsBuffer.append( "\u00A6nickname=" );
      	paramsBuffer.append( game.userName ); //username
      	paramsBuffer.append( "\u00A6reqpass=" );
      	paramsBuffer.append( game.password ); //password
      	paramsBuffer.append( "\u00A6productid=" );
      	paramsBuffer.append( "01020202" );
      	paramsBuffer.append( "\u00A6build=" );
      	paramsBuffer.append( "5.3.3" );
      	paramsBuffer.append( "\u00A6model=" );
      	paramsBuffer.append( "no40" );
        break;

      case 5:
        urlBuffer.append( "pay.pl" );
      	paramsBuffer.append( "\u00A6amount=" );
      	paramsBuffer.append( game.getPayAmount() );
        break;

      case 6:
        urlBuffer.append( "charselectchoose.pl" );
      	paramsBuffer.append( "\u00A6charname=" );
      	paramsBuffer.append( game.characterNames[game.selectedIndex] );
        break;

      case 7:
        urlBuffer.append( "charselectcreate.pl" );
      	paramsBuffer.append( "\u00A6charname=" );
      	paramsBuffer.append( game.newCharacterName );
      	paramsBuffer.append( "\u00A6gender=" );
      	paramsBuffer.append( game.newCharacterGender ); //gender
        break;

      case 8:
        urlBuffer.append( "charselectdelete.pl" );
      	paramsBuffer.append( "\u00A6charname=" );
      	paramsBuffer.append( game.storedCharacterNames[game.storedCharacterIndex] );
        break;

      case 9:
        urlBuffer.append( "arenachflist.pl" );
        break;

      case 10:
        urlBuffer.append( "arenachran.pl" );
        break;

      case 11:
        urlBuffer.append( "invite.pl" );
      	paramsBuffer.append( "\u00A6phoneno=" );
      	paramsBuffer.append( game.invitePhoneNumber );
      	paramsBuffer.append( "\u00A6email=" );
      	paramsBuffer.append( game.inviteEmail );
        break;

      case 12:
        urlBuffer.append( "betaentry.pl" );
        break;

      case 13:
        urlBuffer.append( "inbox.pl" );
        break;

      case 14:
        urlBuffer.append( "readmail.pl" );
      	paramsBuffer.append( "\u00A6mailid=" );
      	paramsBuffer.append( game.selectedMessageId );
        break;

      case 15:
        urlBuffer.append( "mailflist.pl" );
        break;

      case 17:
        urlBuffer.append( "deletemail.pl" );
      	paramsBuffer.append( "\u00A6mailid=" );
      	paramsBuffer.append( game.selectedMessageId );
        break;

      case 18:
        urlBuffer.append( "sendmail.pl" );
      	paramsBuffer.append( "\u00A6receivername=" );
      	paramsBuffer.append( game.recipient );
      	paramsBuffer.append( "\u00A6mailbody=" );
      	paramsBuffer.append( game.messageBody );
        break;

      case 19:
        urlBuffer.append( "ilistbuy.pl" );
      	paramsBuffer.append( "\u00A6classID=" );
      	paramsBuffer.append( game.listClassId );
        break;

      case 20:
        urlBuffer.append( "buyitem.pl" );
      	paramsBuffer.append( "\u00A6genericID=" );
      	paramsBuffer.append( game.listEntries[game.selectedIndex][0] );
        break;

      case 21:
        urlBuffer.append( "selllist.pl" );
        break;

      case 22:
        urlBuffer.append( "sellitem.pl" );
      	paramsBuffer.append( "\u00A6genericID=" );
      	paramsBuffer.append( game.listEntries[game.selectedIndex][0] ); //id
        break;

      case 23:
        urlBuffer.append( "chalreceive.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	paramsBuffer.append( game.challengeInfo[2] ); //challenger name
      	// Stores the challenger as opponent when the request is built, so a later type 51 request
      	// adds this name as a friend.
      	game.opponentName = game.challengeInfo[2];
      	paramsBuffer.append( "\u00A6accept=" );
      	paramsBuffer.append( game.challengeAccepted ); //accept
        break;

      case 24:
        urlBuffer.append( "chalissue.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	paramsBuffer.append( game.challengeName ); //challenged name
        break;

      case 25:
        urlBuffer.append( "boarddl.pl" );
        break;

      case 26:
        urlBuffer.append( "submit.pl" );
        // Numbering starts at 1. Two actions give ¦t1=..¦a1=..¦t2=..¦a2=.., with ¦eN= added only
        // for entries whose third element is non-empty.
        for ( int i = 1; i <= game.turnActions.size(); ++i ) {
          String[] entry = (String[]) game.turnActions.elementAt( i - 1 );
          paramsBuffer.append( "\u00A6t" );
          paramsBuffer.append( i );
          paramsBuffer.append( "=" );
          paramsBuffer.append( entry[0] );

          paramsBuffer.append( "\u00A6a" );
          paramsBuffer.append( i );
          paramsBuffer.append( "=" );
          paramsBuffer.append( entry[1] );

          // entry[2] must not be null; an empty string just leaves out the e field.
          if( entry[2].length() > 0 ) {
            paramsBuffer.append( "\u00A6e" );
            paramsBuffer.append( i );
            paramsBuffer.append( "=" );
            paramsBuffer.append( entry[2] );
          }
        }
        break;

      case 27:
        urlBuffer.append( "flee.pl" );
        break;

      case 28:
        urlBuffer.append( "fightresult.pl" );
        break;

      case 29:
        urlBuffer.append( "battlereport.pl" );
      	paramsBuffer.append( "\u00A6type=" );
      	paramsBuffer.append( game.selectedIndex ); //type
        break;

      case 30:
      case 31:
      case 32:
        urlBuffer.append( "pmessages.pl" );
      	paramsBuffer.append( "\u00A6idx=" );
      	// Maps 30, 31 and 32 to idx 1, 2 and 3.
      	paramsBuffer.append( requestType - 30 + 1 );
      	paramsBuffer.append( "\u00A6productid=" );
      	paramsBuffer.append( "01020202" );
        break;

      case 33:
        urlBuffer.append( "panimscripts.pl" );
      	paramsBuffer.append( "\u00A6model=" );
      	paramsBuffer.append( "02" );
        break;

      case 34:
        urlBuffer.append( "version.pl" );
      	paramsBuffer.append( "\u00A6client=" );
      	paramsBuffer.append( "02010502" );
      	paramsBuffer.append( "\u00A6build=" );
      	paramsBuffer.append( "5.3.3" );
      	paramsBuffer.append( "\u00A6model=" );
      	paramsBuffer.append( "no40" );
        break;

      case 35: {
        // Only indices 1 to 6 are read, so abilityValues needs at least seven entries; index 0 is
        // never sent.
        String[] incabil = game.abilityValues;

      	urlBuffer.append( "incabil.pl" );
      	for( int i = 1; i <= 6; ++i ) {
      		paramsBuffer.append( "\u00A6" );

      	  switch( i ) {
      	  	case 1: paramsBuffer.append( "str" ); break;
      	  	case 2: paramsBuffer.append( "int" ); break;
      	  	case 3: paramsBuffer.append( "dex" ); break;
      	  	case 4: paramsBuffer.append( "tou" ); break;
      	  	case 5: paramsBuffer.append( "wil" ); break;
      	  	case 6: paramsBuffer.append( "spd" ); break;
      	  }
      		paramsBuffer.append( "=" );
      		paramsBuffer.append( incabil[i] );
      	}
      	break;
      }

      case 36: {
      	urlBuffer.append( "customget.pl" );
      	// headId is set to "0" before the fetch, so a headlist (37) or customupload (38) request
      	// built before headId changes again sends "0".
      	game.headId = "0";
      	break;
      }

      case 37:
      	urlBuffer.append( "headlist.pl" );
      	paramsBuffer.append( "\u00A6headid=" );
      	paramsBuffer.append( game.headId ); //id
        break;

      case 38:
      	urlBuffer.append( "customupload.pl" );
      	paramsBuffer.append( "\u00A6taunt1=" );
      	// The indices do not follow the parameter order: 4 to 6 are the taunts, and 0 to 2 are
      	// greeting, victory and loose; index 3 is not sent.
      	paramsBuffer.append( game.customTexts[4] ); //text
      	paramsBuffer.append( "\u00A6taunt2=" );
      	paramsBuffer.append( game.customTexts[5] ); //text
      	paramsBuffer.append( "\u00A6taunt3=" );
      	paramsBuffer.append( game.customTexts[6] ); //text
      	paramsBuffer.append( "\u00A6greeting=" );
      	paramsBuffer.append( game.customTexts[0] ); //text
      	paramsBuffer.append( "\u00A6victory=" );
      	paramsBuffer.append( game.customTexts[1] ); //text
      	paramsBuffer.append( "\u00A6loose=" );
      	paramsBuffer.append( game.customTexts[2] ); //text
      	paramsBuffer.append( "\u00A6headid=" );
      	paramsBuffer.append( game.headId ); //id
        break;

      case 39:
        urlBuffer.append( "herostats.pl" );
        break;

      case 40: {
      	// There is no break here, so type 40 falls into case 41 with listClassId forced to 1.
      	game.listClassId = 1;
      }

      case 41:
      	urlBuffer.append( "herosksp.pl" );
      	paramsBuffer.append( "\u00A6classID=" );
      	paramsBuffer.append( game.listClassId );
        break;

      case 42:
      	urlBuffer.append( "heroskspdelete.pl" );
      	paramsBuffer.append( "\u00A6genericID=" );
      	// Picks the row by skillIndex, while the buy, sell and equip cases use selectedIndex.
      	paramsBuffer.append( game.listEntries[game.skillIndex][0] ); //id
        break;

      case 43:
      	urlBuffer.append( "equiplist.pl" );
      	paramsBuffer.append( "\u00A6equipid=" );
      	paramsBuffer.append( game.listClassId );
        break;

      case 44:
      	urlBuffer.append( "equipdo.pl" );
      	paramsBuffer.append( "\u00A6genericid=" );
      	paramsBuffer.append( game.listEntries[game.selectedIndex][0] ); //id
        break;

      case 45:
        urlBuffer.append( "friendadd.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	paramsBuffer.append( game.targetPlayerName ); //name
        break;

      case 46:
        urlBuffer.append( "friendlist.pl" );
        break;

      case 47:
        urlBuffer.append( "friendremoved.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	// Sends column 2 of the selected row, while the item cases send column 0.
      	paramsBuffer.append( game.listEntries[game.selectedIndex][2] ); //name
        break;

      case 48:
        urlBuffer.append( "banlistadd.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	paramsBuffer.append( game.targetPlayerName ); //name
        break;

      case 49:
        urlBuffer.append( "banlist.pl" );
        break;

      case 50:
        urlBuffer.append( "banlistremove.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	paramsBuffer.append( game.listEntries[game.selectedIndex][2] ); //name
        break;

      case 51:
        // Same script as type 45, but it sends opponentName, which type 23 stores.
        urlBuffer.append( "friendadd.pl" );
      	paramsBuffer.append( "\u00A6name=" );
      	paramsBuffer.append( game.opponentName ); //name
        break;

      case 52:
      	urlBuffer.append( "getranklist.pl" );
      	paramsBuffer.append( "\u00A6ranklistid=" );
      	paramsBuffer.append( game.selectedIndex );
        break;

      case 53:
      	urlBuffer.append( "wiseman.pl" );
      	paramsBuffer.append( "\u00A6category=" );
      	paramsBuffer.append( game.selectedIndex ); //category
        break;

      case 55:
      	urlBuffer.append( "arenachtlist.pl" );
        break;

      case 56:
      	urlBuffer.append( "arenachslist.pl" );
        break;

      case 60:
        urlBuffer.append( "clanstats.pl" );
        break;

      case 61:
        urlBuffer.append( "clanhierarchy.pl" );
        break;

      case 63:
        urlBuffer.append( "claninvite.pl" );
      	paramsBuffer.append( "\u00A6heroname=" );
      	paramsBuffer.append( game.clanInviteName ); //name
        break;

      case 64:
        urlBuffer.append( "clancreate.pl" );
      	paramsBuffer.append( "\u00A6clanname=" );
      	paramsBuffer.append( game.clanName ); //name
      	paramsBuffer.append( "\u00A6clanshortname=" );
      	paramsBuffer.append( game.clanShortName ); //name
        break;

      case 65:
        urlBuffer.append( "clanlist.pl" );
        break;

      case 66:
        urlBuffer.append( "clankick.pl" );
      	paramsBuffer.append( "\u00A6heroidx=" );
      	paramsBuffer.append( game.selectedIndex ); //idx
        break;

      case 67:
        urlBuffer.append( "myclan.pl" );
        break;

      case 68:
        urlBuffer.append( "clanjoin.pl" );
        break;

      case 69:
        urlBuffer.append( "clanedit.pl" );
        break;

      case 70:
        urlBuffer.append( "pgethead.pl" );
        paramsBuffer.append( "\u00A6headflag=" );
        paramsBuffer.append( game.headFlag );
        break;

      case 71:
        urlBuffer.append( "clanreject.pl" );
        break;

      case 72:
        urlBuffer.append( "clanleave.pl" );
        break;
    }

    url = urlBuffer.toString();
    params = paramsBuffer.toString();

    // start() comes last so run() sees url and params fully built.
    start();
  }

	/**
	 * Sends the caller's url and params unchanged apart from the session id and, for login-type
	 * urls, the pid field.
	 */
	public ServerRequest( GameState game, int requestType, String url, String params ) {

    this.game = game;
		this.requestType = requestType;
	  this.url = url;
	  this.params = params;

	  start();
	}

	public final void run() {
		synchronized( lock ) {
			// With no session yet, type 100 is dropped with no message, while every other type is
			// sent without an id.
			if( sessionId != null )
				params = new StringBuffer().append("\u00A6id=").append( sessionId ).append( params ).toString();
			else if( requestType == 100 ) // needs an existing session
				return;

			HttpConnection connection = null;
			OutputStream outputStream = null;
			DataInputStream inputStream = null;

			while ( retries < 4 ) {
				try {
					// The third argument asks for timeout exceptions; a timeout reaches the
					// Throwable handler and counts as a failed attempt.
					connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
					connection.setRequestMethod(HttpConnection.POST);

					// client identification for login, registration and request 100
          if( url.indexOf("login.pl") >= 0 || requestType == 100 || requestType == 4 ) {
            // Header value falls back from the platform property to the descriptor's UA entry and
            // then to the fixed model string.
            String platform = System.getProperty( "microedition.platform" );
            if( platform == null )
              platform = game.midlet.getAppProperty( "UA" );

            if( platform == null )
      				platform = "no40";

    				connection.setRequestProperty( "X-User-Agent", platform );

    				// pid is added only when the application descriptor defines PID-CHKSUM.
    				String pidChksum = game.midlet.getAppProperty( "PID-CHKSUM" );
    				if( pidChksum != null )
    				  params = new StringBuffer().append( params ).append( "\u00A6pid=" ).append( pidChksum ).toString();
    			}

					outputStream = connection.openOutputStream();
					// The body must be written before getResponseCode(), which is the call that
					// sends the request.
					outputStream.write( ServerRequest.encodeUtf8( params ) );

					if( connection.getResponseCode() == HttpConnection.HTTP_OK ) {
						inputStream = connection.openDataInputStream();
						// getLength() gives -1 when the server sends no length; that case and 0
						// take the byte-by-byte path below.
						int contentLength = (int) connection.getLength();

						if ( contentLength > 0 ) {
							byte[] raw = new byte[contentLength];
							// If the stream ends before contentLength bytes arrive, readFully
							// throws EOFException, which the Throwable handler treats as a failed
							// attempt.
							inputStream.readFully(raw);
		  				response = ServerRequest.decodeUtf8(raw);

						} else {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1];
							try {
								for (;;) {
									// One byte at a time until EOFException marks the end of the
									// body.
									inputStream.readFully(buffer, 0, 1);
									bos.write(buffer[0]);
								}
							} catch (EOFException ignore) {}

							response = ServerRequest.decodeUtf8( bos.toByteArray() );
						}

						gotResponse = true;
						// Type 100 only needs delivery; its reply is neither checked nor handled.
						if( requestType == 100 )
							return;

						// A reply not led by U+00A6 is retried; on the fourth attempt it shows the
						// rsp error instead.
						if( !response.startsWith("\u00A6") ) {
							if( retries >= 3 ) {
								game.showNetError( "rsp" );
								return;
							}

						} else {
								response = response.substring(1);

							// session invalidated
							if( response.equals("-2") ) {
								game.showNetError( "sto" );
								return;
							}

							// The session id lies between the first and second U+00A6 of the
							// stripped reply. For "0¦abc¦rest", i is 2 and j is 5, so sessionId
							// becomes "abc". The handlers still get the whole reply.
							int i = response.indexOf('\u00A6') + 1;
							int j = response.indexOf('\u00A6', i );
							if ( i > 0 && j > 0 ) {
								sessionId = response.substring(i, j);
		  				}

							try {
								// Types 0 and 1 go to the poll handler and every other type goes
								// to the general one.
								if( requestType == 0 || requestType == 1 )
		                game.handlePollResponse( requestType, response );
		              else
		              	game.handleResponse( requestType, response );

							} catch ( Throwable t ) {
								// A handler failure is reported as "net(p)" for types 0 and 1 or,
								// for example, "net(r13)" for type 13, and it is not retried.
								game.reportError( "net(" + ( ( requestType == 0 || requestType == 1 ) ? "p" : "r" + requestType ) + ")", t, false );
							}
							return;
						}

					} else {
						// Other status codes are retried; the fourth one shows the code and type,
						// e.g. "404 r13".
						if( retries >= 3 ) {
							game.showNetError( connection.getResponseCode() + " r" + requestType );
							return;
						}
					}

				} catch ( SecurityException s ) {
					// Post-increment: the first failure sees 0 and only shows the message, and
					// later ones destroy the MIDlet first. The message is shown and the request
					// ends in both cases, with no retry.
					if ( securityFailures++ >= 1 )
						game.midlet.destroyApp( true );

          game.showMessage( "Please allow#GPRS-connection.#EoE only uses#0.1 MB per hour =#approx. EUR 0.30", 0, 0, 0L );
					return;

				} catch ( Throwable t ) {
					// Earlier attempts fall through to the back-off; only the fourth one reports.
					if ( retries >= 3 ) {
						if( requestType == 100 )
							return;

						// No reply has ever been read, so the network setup is blamed instead of
						// this request.
						if( !gotResponse ) {
              game.showMessage( "Phone is not setup#to access internet#from Java game.#Please contact your#operator.", 0, 0, 0L );
  						return;
            }

						String name = t.getClass().getName();
						// Uses the exception message or, when it is null, the simple class name,
						// e.g. "IOException" for java.io.IOException.
						game.showNetError( ( t.getMessage() == null ? name.substring( name.lastIndexOf('.') + 1 ) : t.getMessage() ) );
						return;
					}

				} finally {
					// Runs after every attempt, whether it succeeded, failed or returned, so each
					// retry opens a new connection.
					try {
						if ( outputStream != null )
							outputStream.close();
						if ( inputStream != null )
							inputStream.close();
						if ( connection != null )
							connection.close();
					} catch ( IOException ignore ) {}
				}

				// back off before the next attempt
				if ( ++ retries < 4 ) {
					// retries is already incremented, so 1000 << retries waits 2, 4 or 8 seconds
					// after the first, second or third attempt.
					try {
						System.gc();
						Thread.sleep( 1000 << retries );
					} catch ( InterruptedException ignore ) {}
				}
			}

			game.showNetError("gup");
		}
	}

	/**
	 * Encodes each UTF-16 char on its own as one, two or three bytes, so a surrogate pair becomes
	 * two three-byte sequences. Example: U+00A6 gives high 2 and low 0x26, written as 0xC2 0xA6.
	 */
	public static final byte[] encodeUtf8( String data ) {
		// The capacity is only a hint; the buffer grows when chars need more than one byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream( data.length() );

		for ( int i = 0; i < data.length(); ++i ) {
			char c = data.charAt(i);
			if ( c <= 0x7f ) {
				out.write(c);
			} else if ( c <= 0x07ff ) {
				int high = c >> 6, low = c & 0x3f;
				out.write( 0xc0 | high );
				out.write( 0x80 | low );
			} else {
				// For chars of 0x800 and above, high is at most 0xF and fits the four free bits of
				// the 0xE0 lead byte.
				int high = c >> 12, middle = ( c >> 6 ) & 0x3f, low = c & 0x3f;
				out.write( 0xe0 | high );
				out.write( 0x80 | middle );
				out.write( 0x80 | low );
			}
		}

		return out.toByteArray();
	}

	/**
	 * Rebuilds chars from one-, two- and three-byte sequences by shifting six bits from each
	 * continuation byte into codePoint.
	 */
	public static final String decodeUtf8( byte[] raw ) {
		StringBuffer out = new StringBuffer();

		int bytesNeeded = -1;
		int codePoint = 0;

		for ( int i = 0; i < raw.length; ++i ) {
			byte currentByte = raw[i];

			// A continuation byte has the form 10xxxxxx; masking works on the sign-extended int,
			// so the signed byte does not matter.
			if ( ( currentByte & 0xc0 ) == 0x80 ) {
				codePoint = ( codePoint << 6 ) | ( currentByte & 0x3f );
				--bytesNeeded;
				// Appends only when the count reaches zero. For 0xC2 0xA6, codePoint is 0x02, then
				// (0x02 << 6) | 0x26 = 0xA6.
				if ( bytesNeeded == 0 ) {
					out.append( (char)codePoint );
				}
			} else if ( ( currentByte & 0x80 ) == 0 ) {
				// ASCII bytes are non-negative, so the cast keeps their value.
				out.append( (char)currentByte );
			} else if ( ( currentByte & 0xe0 ) == 0xc0 ) {
				codePoint = currentByte & 0x1f;
				bytesNeeded = 1;
			} else if ( ( currentByte & 0xf0 ) == 0xe0 ) {
				codePoint = currentByte & 0x0f;
				bytesNeeded = 2;
			}
		}

		return out.toString();
	}
}
