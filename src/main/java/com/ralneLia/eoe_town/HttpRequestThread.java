/*
 * Sends one HTTP POST per thread to the game server and hands the reply back to GameState. The
 * first constructor maps a numeric request type to a server script appended to game.serverUrl and
 * builds a body of fields read from GameState; the second takes the URL and body ready-made. Both
 * constructors start the thread at once. run holds a static lock so requests go out one at a time,
 * puts the shared session id in front of the body, makes up to three attempts, reads the reply,
 * stores any new session id and dispatches to GameState's handlers. encodeUtf8 and decodeUtf8
 * convert the body to and from UTF-8 bytes.
 */
package com.ralneLia.eoe_town;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance carries exactly one request and cannot be reused, because constructing it already
 * calls start().
 */
final class HttpRequestThread extends Thread
{
	/**
	 * Marks game.requestRunning before building anything; only this constructor sets the flag.
	 * Every body field is written as the separator '\246' followed by name=value, so the body
	 * starts with a separator and never ends with one. A type with no case here leaves url as
	 * game.serverUrl alone and the body empty.
	 */
	public HttpRequestThread(GameState game, int requestType) {
		this.game = game;
		this.requestType = requestType;
		this.game.requestRunning = true;

		StringBuffer url = new StringBuffer(game.serverUrl);
		StringBuffer postData = new StringBuffer();

		switch (requestType)
		{
		case 2:
			url.append("login.pl");
			postData.append('\246');
			postData.append("key=");
			postData.append(game.loginKey);
			postData.append('\246');
			postData.append("productid=");
			postData.append("01010102");
            postData.append('\246');
            postData.append("build=");
            postData.append("5.2.10");
            postData.append('\246');
            postData.append("model=");
            postData.append("t610");
			break;

		case 3:
			url.append("login.pl");
			postData.append('\246');
			postData.append("login="); 
			postData.append(game.userName);
			postData.append('\246');
			postData.append("pass="); 
			postData.append(game.password);
			postData.append('\246');
			postData.append("productid="); 
			postData.append("01010102");
            postData.append('\246');
            postData.append("build=");
            postData.append("5.2.10");
            postData.append('\246');
            postData.append("model=");
            postData.append("t610");
			break;

		case 4:
			url.append("register.pl");
			postData.append('\246');
			postData.append("nickname=");
			postData.append(game.userName);
			postData.append('\246');
            postData.append("reqpass=");
			postData.append(game.password);
			postData.append('\246');
			postData.append("productid=");
            postData.append("01010102");
            postData.append('\246');
            postData.append("build=");
            postData.append("5.2.10");
            postData.append('\246');
            postData.append("model=");
            postData.append("t610");
			break;

		case 5:
			url.append("pay.pl");
			postData.append('\246');
			postData.append("amount=");
			postData.append(game.getPayAmount());
			break;

		case 6:
			url.append("charselectchoose.pl");
			postData.append('\246');
			postData.append("charname=");
			// Sends the name at selectedIndex, so selectedIndex must be a valid index into
			// characterNames when this type is created.
			postData.append(game.characterNames[game.selectedIndex]);
			break;

		case 7:
			url.append("charselectcreate.pl");
			postData.append('\246');
			postData.append("charname="); 
			postData.append(game.newCharacterName);
			postData.append('\246');
			postData.append("gender="); 
			postData.append(game.newCharacterGender);
			break;

		case 8:
			url.append("charselectdelete.pl");
			postData.append('\246');
			postData.append("charname="); 
			postData.append(game.storedCharacterNames[game.storedCharacterIndex]);
			break;

		case 9:
			url.append("arenachflist.pl");
			break;

		case 10:
			url.append("arenachran.pl");
			break;

		case 11:
			url.append("invite.pl");
			postData.append('\246');
			postData.append("phoneno="); 
			postData.append(game.invitePhoneNumber);
			postData.append('\246');
			postData.append("email="); 
			postData.append(game.inviteEmail);
			break;

		case 12:
			url.append("betaentry.pl");
			break;

		case 13:
			url.append("inbox.pl");
			break;

		case 14:
			url.append("readmail.pl");
			postData.append('\246');
			postData.append("mailid=");
			postData.append(game.selectedMessageId);
			break;

		case 15:
			url.append("mailflist.pl");
			break;

		case 17:
			url.append("deletemail.pl");
			postData.append('\246');
			postData.append("mailid=");
			postData.append(game.selectedMessageId);
			break;

		case 18:
			url.append("sendmail.pl");
			postData.append('\246');
			postData.append("receivername=");
			postData.append(game.recipient);
			postData.append('\246');
			postData.append("mailbody=");
			postData.append(game.messageBody);
			break;

		case 19: //buy list
			url.append("ilistbuy.pl");
			postData.append('\246');
			postData.append("classID=");
			postData.append(game.listClassId);
			break;

		case 20: //buy item
			url.append("buyitem.pl");
			postData.append('\246');
			postData.append("genericID=");
			// Column 0 of the selected list row is sent as the id; cases 22 and 44 use the same
			// column, while 47 and 50 send column 2 as a name.
			postData.append(game.listEntries[game.selectedIndex][0]);
			break;

		case 21: //sell list
			url.append("selllist.pl");
			break;

		case 22: //sell item
			url.append("sellitem.pl");
			postData.append('\246');
			postData.append("genericID=");
			postData.append(game.listEntries[game.selectedIndex][0]);
			break;

		case 23: //receive challenge
			url.append("chalreceive.pl");
			postData.append('\246');
			postData.append("name=");
			postData.append(game.challengeInfo[2]);
			// Also remembers the challenger as opponentName, which request 51 later sends to add
			// that player as a friend.
			game.opponentName = game.challengeInfo[2];
			postData.append('\246');
			postData.append("accept=");
			postData.append(game.challengeAccepted);
			break;

		case 24: //issue challenge
			url.append("chalissue.pl");
			postData.append('\246');
			postData.append("name="); 
			postData.append(game.challengeName);
			break;

		case 25:
			url.append("boarddl.pl");
			break;

		case 26: //submit turn
			url.append("submit.pl");
		{
			// Numbers fields from 1. With two actions {"3","7",""} and {"1","2","9"}, writing the
			// separator as |, the body is |t1=3|a1=7|t2=1|a2=2|e2=9; the e field is left out when
			// the third element is empty.
			for (int i = 1; i <= game.turnActions.size(); ++i)
			{
				String[] turn = (String[])game.turnActions.elementAt(i - 1);
				postData.append('\246');
				postData.append("t");
				postData.append(i);
				postData.append("=");
				postData.append(turn[0]);
				postData.append('\246');
				postData.append("a");
				postData.append(i);
				postData.append("=");
				postData.append(turn[1]);

				if (turn[2].length() > 0)
				{
					postData.append('\246');
					postData.append("e");
					postData.append(i);
					postData.append("=");
					postData.append(turn[2]);
				}
			}
		}
			break;

		case 27:
			url.append("flee.pl");
			break;

		case 28:
			url.append("fightresult.pl");
			break;

		case 29:
			url.append("battlereport.pl");
			postData.append('\246');
			postData.append("type="); postData.append(game.selectedIndex);
			break;

		case 30:
		case 31:
		case 32:
			url.append("pmessages.pl");
			postData.append('\246');
			// The index is requestType - 29, so types 30, 31 and 32 send idx=1, 2 and 3.
			postData.append("idx="); postData.append(requestType - 30 + 1);
            postData.append('\246');
            postData.append("productid="); postData.append("01010102");
			break;

		case 33:
            url.append("panimscripts.pl");
            postData.append('\246');
            postData.append("model="); postData.append("02");
            break;

		case 34:
			url.append("version.pl");
			postData.append('\246');
			postData.append("client="); postData.append("02010502");
			postData.append('\246');
			postData.append("build="); postData.append("5.2.10");
			postData.append('\246');
			postData.append("model="); postData.append("t610");
			break;

		case 35: //characteristics increase
		{
		// Sends elements 1 to 6 of abilityValues; element 0 is not sent, so the array needs at
		// least seven entries.
		String[] s = game.abilityValues;
		url.append("incabil.pl");
		postData.append('\246');
		postData.append("str=");
		postData.append(s[1]);
		postData.append('\246');
		postData.append("int="); 
		postData.append(s[2]);
		postData.append('\246');
		postData.append("dex="); 
		postData.append(s[3]);
		postData.append('\246');
		postData.append("tou="); 
		postData.append(s[4]);
		postData.append('\246');
		postData.append("wil="); 
		postData.append(s[5]);
		postData.append('\246');
		postData.append("spd="); 
		postData.append(s[6]);
		}
			break;

		case 36: //custom list
			url.append("customget.pl");
			// Resets headId to "0" whenever the custom list is requested, so a later type 37 or 38
			// sends "0" unless headId is changed in between.
			game.headId = "0";
			break;

		case 37:
			url.append("headlist.pl");
			postData.append('\246');
			postData.append("headid="); 
			postData.append(game.headId);
			break;

		case 38: //custom upload
		{
		// Sends elements 4, 5 and 6 as the taunts and 0, 1 and 2 as greeting, victory and loose;
		// element 3 is not sent.
		String[] s = game.customTexts;
		url.append("customupload.pl");
		postData.append('\246');
		postData.append("taunt1="); postData.append(s[4]);
		postData.append('\246');
		postData.append("taunt2="); postData.append(s[5]);
		postData.append('\246');
		postData.append("taunt3="); postData.append(s[6]);
		postData.append('\246');
		postData.append("greeting="); postData.append(s[0]);
		postData.append('\246');
		postData.append("victory="); postData.append(s[1]);
		postData.append('\246');
		postData.append("loose="); postData.append(s[2]);
		postData.append('\246');
		postData.append("headid="); 
		postData.append(game.headId);
		}
			break;

		case 39:
			url.append("herostats.pl");
			break;

		case 40:
			// Falls through into case 41 on purpose, so type 40 is type 41 with listClassId forced
			// to 1 first.
			game.listClassId = 1;
		case 41: //ksp list
			url.append("herosksp.pl");
			postData.append('\246');
			postData.append("classID="); 
			postData.append(game.listClassId);
			break;

		case 42: //ksp delete
			url.append("heroskspdelete.pl");
			postData.append('\246');
			postData.append("genericID=");
			// Uses skillIndex rather than selectedIndex to pick the row.
			postData.append(game.listEntries[game.skillIndex][0]);
			break;

		case 43: //equip list
			url.append("equiplist.pl");
			postData.append('\246');
			postData.append("equipid="); 
			postData.append(game.listClassId);
			break;

		case 44: //equip add
			url.append("equipdo.pl");
			postData.append('\246');
			postData.append("genericid="); 
			postData.append(game.listEntries[game.selectedIndex][0]);
			break;

		case 45: //friend add
			url.append("friendadd.pl");
			postData.append('\246');
			postData.append("name="); postData.append(game.targetPlayerName);
			break;

		case 46: //friend list
			url.append("friendlist.pl");
			break;

		case 47: //friend delete
			url.append("friendremoved.pl");
			postData.append('\246');
			postData.append("name=");
			postData.append(game.listEntries[game.selectedIndex][2]);
			break;

		case 48: //ban list add
			url.append("banlistadd.pl");
			postData.append('\246');
			postData.append("name="); postData.append(game.targetPlayerName);
			break;

		case 49: //banlist
			url.append("banlist.pl");
			break;

		case 50: //ban remove
			url.append("banlistremove.pl");
			postData.append('\246');
			postData.append("name=");
			postData.append(game.listEntries[game.selectedIndex][2]);
			break;

		case 51: //friend add from battleplayer
			url.append("friendadd.pl");
			postData.append('\246');
			postData.append("name="); postData.append(game.opponentName);
			break;

		case 52: //get ranklist
			url.append("getranklist.pl");
			postData.append('\246');
			postData.append("ranklistid=");
			postData.append(game.selectedIndex);
			break;

		case 53: //wise man
			url.append("wiseman.pl");
			postData.append('\246');
			postData.append("category="); postData.append(game.selectedIndex);
			break;

		case 55:
			url.append("arenachtlist.pl");
			break;

		case 56:
			url.append("arenachslist.pl");
			break;

		case 60:
			url.append("clanstats.pl");
			break;

		case 61:
			url.append("clanhierarchy.pl");
			break;

		case 63: //sendclaninvite
			url.append("claninvite.pl");
			postData.append('\246');
			postData.append("heroname="); postData.append(game.clanInviteName);
			break;

		case 64: //createclan
			url.append("clancreate.pl");
			postData.append('\246');
			postData.append("clanname="); postData.append(game.clanName);
			postData.append('\246');
			postData.append("clanshortname="); postData.append(game.clanShortName);
			break;

		case 65: //listclanstonewplayers
			url.append("clanlist.pl");
			break;

		case 66: //kickclan
			url.append("clankick.pl");
			postData.append('\246');
			postData.append("heroidx="); postData.append(game.selectedIndex);
			break;

		case 67: //getmyclanhierarchy
			url.append("myclan.pl");
			break;

		case 68: //joinclan
			url.append("clanjoin.pl");
			break;

		case 69: //clanedit
			url.append("clanedit.pl");
			break;

		case 70: //pgethead
			url.append("pgethead.pl");
			postData.append('\246');
			postData.append("headflag="); postData.append(game.headFlag);
			break;

		case 71: //clanreject
			url.append("clanreject.pl");
			break;

		case 72: //clanleave
			url.append("clanleave.pl");
			break;
		}

		this.url = url.toString();
		this.postData = postData.toString();

		// Started last, so run only sees url and postData after both are assigned.
		this.start();
	}

	private final GameState game;
	private final int requestType; //100: only sent with a session, response is not handled
	private final String url;
	/**
	 * Not final because run puts the session id field in front of it.
	 */
	private String postData;
	private String response;
	/**
	 * Counts attempts within run; it starts at 0 for every instance, so each request gets its own
	 * three attempts.
	 */
	private int retryCount = 0;

	/**
	 * Static, so requests from all instances run one after another, and a thread that blocks or
	 * sleeps here delays every queued request.
	 */
	private static final Object lock = new Object();

	/**
	 * Unlike the first constructor, this one does not set game.requestRunning.
	 */
	public HttpRequestThread(GameState game, int requestType, String url, String postData)
    {
      this.game = game;
      this.requestType = requestType;
      this.url = url;
      this.postData = postData;

      this.start();
    }

	public final void run()
	{
	  synchronized (lock)
	  {
		// The session id becomes the first field. Without a session, type 100 is dropped before
		// any connection is opened, while other types are sent without an id.
		if (sessionId != null) postData = "\246id=" + sessionId + postData;
		else if (requestType == 100) return;

		HttpConnection connection = null;
		OutputStream os = null;
		DataInputStream is = null;
		
		// Attempts run with retryCount 0, 1 and 2. An exception or a reply without a leading
		// separator leads to another attempt; every other outcome returns from run.
		retry: for (; retryCount <= 2; ++retryCount)
		{
		try
		{
		  // The third argument asks the connection to report timeouts as exceptions, which then
		  // lead to a retry through the Throwable handler.
		  connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
		  connection.setRequestMethod(HttpConnection.POST);

	      // Device headers go only to login scripts and type 100. The model comes from the
	      // platform property, then the "UA" application property, then a fixed default; X-pid is
	      // added only when the "PID-CHKSUM" property exists.
	      if (url.indexOf("login.pl") >= 0 || requestType == 100)
          {
	    	String model = System.getProperty("microedition.platform");
            if (model == null) model = game.midlet.getAppProperty("UA");
            if (model == null) model = "t610";

            connection.setRequestProperty("X-User-Agent", model);
            String pid;
            if ((pid = game.midlet.getAppProperty("PID-CHKSUM")) != null) connection.setRequestProperty("X-pid", pid);
          }

          //now send the data
          os = connection.openOutputStream();

          // The whole body is written as UTF-8; the separator is above 0x7F, so each one becomes
          // two bytes.
          os.write(encodeUtf8(postData));

          // A non-200 status ends the request without a retry and shows the status and type, for
          // example "404 r13".
          if (connection.getResponseCode() != HttpConnection.HTTP_OK)
          {
            game.showNetError(connection.getResponseCode() + " r" + requestType);

            return;
          }

          is = connection.openDataInputStream();

          // getLength returns -1 when the server gives no length, and that case goes to the
          // byte-by-byte branch below.
          int size = (int)connection.getLength();

          if (size > 0)
          {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in pieces of at most 1024 bytes. For size 2500 the loop reads 1024, 1024 and
            // then 452 bytes; readFully throws if the stream ends early, and the Throwable handler
            // then retries.
            byte[] chunk = new byte[Math.min(size, 1024)];
            int remaining = size;

            while (remaining > 0)
            {
              int n = Math.min(remaining, chunk.length);
              is.readFully(chunk, 0, n);
              baos.write(chunk, 0, n);
              remaining -= n;
            }

            response = decodeUtf8(baos.toByteArray());
          }
          else
          {
            // With no known length, bytes are read one at a time until EOFException marks the end
            // of the stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[1];

            try
            {
              while (true)
              {
                is.readFully(b, 0, 1);
                baos.write(b[0]);
              }
            }
            catch (EOFException eof)
            {
              // end of data
            }

            response = decodeUtf8(baos.toByteArray());
          }

		  // Set for any reply with status 200, even one rejected below. The final error message
		  // later uses it to tell a phone that never reached the server from a real network
		  // failure.
		  gotResponse = true;
		  if (requestType == 100) return;

		  // Only a reply that starts with the separator is accepted; anything else falls through
		  // to the retry check.
		  if (response.startsWith("\246"))
          {
            response = response.substring(1);

            if (response.equals("-2"))
            {
              game.showNetError("sto");
            }
            else
            {
              // The session id is the text between the first and second separators after the
              // leading one is removed. For a reply "OK|abc|rest", with | as the separator, start
              // is 3, end is 6 and sessionId becomes "abc". Without a second separator the old id
              // is kept.
              int start = response.indexOf('\246') + 1;
              int end = response.indexOf('\246', start);

              if (start > 0 && end > 0)
              {
                sessionId = response.substring(start, end);
              }
        	  try
        	  {
        		  // Types 0 and 1 go to the poll handler and all other types to handleResponse. A
        		  // handler exception is reported with a tag such as "net(p)" or "net(r13)" and is
        		  // not retried, because the return below follows either way.
        		  if (requestType != 0 && requestType != 1) game.handleResponse(requestType, response);
        		  else game.handlePollResponse(requestType, response);
			  }
        	  catch (Throwable e)
			  {
				  game.reportError("net(" + (requestType == 0 || requestType == 1 ? "p" : "r" + requestType) + ")", e, false);
			  }
            }

            return;
          }
		  // On the third attempt a reply without the separator ends the request with an error
		  // instead of another retry.
		  if (retryCount >= 2)
	      {
	    	game.showNetError("rsp");
	        return;
	      }
		}
		catch (SecurityException se) //not allowed
		{
          // The first refusal only shows the message; securityErrors is 0 then, and the
          // post-increment leaves it at 1. A second refusal reaches 1 >= 1 and destroys the app
          // before the message call.
          if (securityErrors++ >= 1) game.midlet.destroyApp(true);
          game.showMessage("Please allow#GPRS-connection.#EoE only uses#0.1 MB per hour =#approx. EUR 0.30", 0, 0, 0);
	      return;
	    }
		catch (Throwable e)
		{
   		  // Earlier attempts continue the loop; only the third failure is reported, and type 100
   		  // never shows anything.
   		  if (retryCount >= 2)
   		  {
       		  if (requestType == 100) return;

		      // Until any request has had an HTTP 200, the phone is taken to be not set up.
		      if (!gotResponse)
		      {
		    	game.showMessage("Phone is not setup#to access internet#from Java game.#Please contact your#operator.", 0, 0, 0);
		        return;
		      }

		      String name = e.getClass().getName();
		      // Shows the exception message, or else the class name without its package, so a
		      // java.io.IOException with no message shows "IOException".
		      game.showNetError(e.getMessage() == null ? name.substring(name.lastIndexOf('.') + 1) : e.getMessage());
		      return;
		    }

		    continue retry;
		}
		finally
  	    {
		  // Runs after every attempt, including the ones that return. Streams are closed before
		  // the connection, and close errors are ignored.
		  try
		  {
		    if (os != null)
		    {
		      os.close();
		    }

		    if (is != null)
		    {
		      is.close();
		    }

		    if (connection != null)
		    {
		      connection.close();
		    }
		  }
		  catch (IOException ioe)
		  {
		  }

		  try
		  {
		    // The one-second pause follows every attempt, even a successful one. Because it runs
		    // inside the lock, it also delays the next queued request.
		    System.gc();
		    Thread.sleep(1000);
		  }
		  catch (InterruptedException ie)
		  {
		  }
		}
		}

		game.showNetError("gup");
	  }
	}

	private static int securityErrors = 0;
	/**
	 * Shared by all requests. It is set from any accepted reply that holds two separators after
	 * the leading one, and it is put in front of every later body.
	 */
	private static String sessionId;
	private static boolean gotResponse;

	/**
	 * Encodes each UTF-16 char on its own as one, two or three bytes. For example, 'é' (0xE9)
	 * becomes 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9.
	 */
	public static final byte[] encodeUtf8(String s)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length());

      for (int i = 0; i < s.length(); ++i)
      {
        char c = s.charAt(i);

        if (c <= 0x007F)
        {
          baos.write(c);
        }
        else if (c <= 0x07FF)
        {
          baos.write(0xC0 | ((c >> 6) & 0x1F));
          baos.write(0x80 | (c & 0x3F));
        }
        else
        {
          baos.write(0xE0 | ((c >> 12) & 0x0F));
          baos.write(0x80 | ((c >> 6) & 0x3F));
          baos.write(0x80 | (c & 0x3F));
        }
      }

      return baos.toByteArray();
    }

	/**
	 * Builds each character from a lead byte that sets how many continuation bytes follow and
	 * gives the high bits, then appends it once the count reaches zero. Bytes are sign-extended to
	 * int, but the masks only test the low eight bits. Example: C3 gives multi 1 and num 3; A9
	 * then gives (3<<6)|0x29 = 0xE9, which is appended as 'é'.
	 */
	public static final String decodeUtf8(byte[] buf)
    {
      int b;
      StringBuffer sb = new StringBuffer();
      int multi = -1;
      int num = 0;

      for (int c = 0; c < buf.length; c++)
      {
        b = buf[c];

        if ((b & 0xC0) == 0x80)
        {
          num <<= 6;
          num |= b & 0x3F;
          multi--;

          if (multi == 0)
          {
            sb.append((char) num);
          }
        }
        else if ((b & 0x80) == 0x00)
        {
          // Only reached when bit 7 is clear, so b is already a non-negative ASCII value.
          sb.append((char) b);
        }
        else if ((b & 0xE0) == 0xC0)
        {
          multi = 1;
          num = b & 0x1F;
        }
        else if ((b & 0xF0) == 0xE0)
        {
          multi = 2;
          num = b & 0x0F;
        }
        else if ((b & 0xF8) == 0xF0)
        {
          multi = 3;
          num = b & 0x07;
        }
        else if ((b & 0xFC) == 0xF8)
        {
          multi = 4;
          num = b & 0x03;
        }
        else
        {
          multi = 5;
          num = b & 0x01;
        }
      }

      return sb.toString();
    }
}
