/*
 * Checks the game's request thread against a loopback HttpServer that answers with fixed bodies,
 * and checks the message the game then shows. It also covers the smaller helpers for error
 * reports, UTF-8, record stores and line splitting. Each exchange calls start() first and returns
 * the request bodies the server received, one per try.
 */
package com.ralneLia.eoe_town;

import static com.ralneLia.eoe_town.Host.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

/** The rules the game rests on: the request thread's framing, retries and errors, UTF-8, records, lines. */
public class RulesTest {

	/** Sends a request of type 99 to a server that answers every try with the status and body given. */
	private static List<String> exchange(int status, String... bodies) throws Exception {
		start();
		// The handler runs on the HttpServer's threads while the test reads the list after join,
		// so a thread-safe list is used.
		List<String> received = new CopyOnWriteArrayList<>();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			received.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Try n gets body n, and once the bodies run out every later try gets the last one.
			// With one body, that body answers all four tries.
			byte[] body = bodies[Math.min(received.size(), bodies.length) - 1].getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(status, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			// join waits for the request thread, so every try has reached received by the time it
			// returns.
			new ServerRequest(game, 99, "http://127.0.0.1:" + http.getAddress().getPort() + "/t.pl", "\u00a6f=1").join();
		} finally {
			http.stop(0);
		}
		return received;
	}

	private static void assertShown(String... lines) {
		await("a message", () -> game.screen == GameState.MESSAGE);
		assertArrayEquals(lines, game.messageLines);
		press(javax.microedition.lcdui.Canvas.FIRE);
	}

	@Test
	public void replyGivesStatusFieldsAndSessionId() throws Exception {
		String before = exchange(200, "\u00a61\u00a6s77\u00a6Hello#World").get(0);
		assertShown("Hello", "World");
		// the next request carries the session id of the last reply; the old one is put back after
		String id = before.startsWith("\u00a6id=") ? before.substring(4, before.indexOf('\u00a6', 1)) : "";
		assertTrue(exchange(200, "\u00a61\u00a6" + id + "\u00a6x").get(0).startsWith("\u00a6id=s77\u00a6f=1"));
		assertShown("x");
	}

	@Test
	public void replyWithoutSeparatorIsTriedFourTimesThenRsp() throws Exception {
		assertEquals(4, exchange(200, "oops").size());
		assertShown("Network error", "rsp");
	}

	@Test
	public void sessionTimeoutAndHttpErrors() throws Exception {
		// Status -2 is not retried and shows sto. An HTTP 500 is tried four times and shows the
		// code and the request type 99.
		assertEquals(1, exchange(200, "\u00a6-2").size());
		assertShown("Network error", "sto");
		assertEquals(4, exchange(500, "").size());
		assertShown("Network error", "500 r99");
	}

	@Test
	public void errorsGoToTheServer() throws Exception {
		start();
		game.reportError("test", new IllegalStateException("boom"), false);
		await("the error report", () -> server.errors.contains("test java.lang.IllegalStateException: boom"));
	}

	@Test
	public void utf8RoundTrip() {
		String text = "a\u00e9\u00a6\u20ac";
		// In UTF-8, ¦ takes two bytes and € three, so both encoders must handle multibyte
		// characters.
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), ServerRequest.encodeUtf8(text));
		assertEquals(text, ServerRequest.decodeUtf8(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(text, HttpRequestThread.decodeUtf8(HttpRequestThread.encodeUtf8(text)));
	}

	@Test
	public void recordsAppendAndReadBack() throws Exception {
		start();
		assertEquals("", EoETown.readRecord("missing", 1));
		Vector entries = new Vector();
		entries.addElement("one");
		entries.addElement("zw\u00f6");
		EoETown.saveRecords("rules", entries);
		EoETown.saveRecord("rules", "three");
		assertEquals("zw\u00f6", EoETown.readRecord("rules", 2));
		// Index 1 is the first record, and -1 reads the last one, here the record appended after
		// the two saved.
		assertEquals("three", EoETown.readRecord("rules", -1));
		EoETown.deleteStore("rules");
		assertEquals("", EoETown.readRecord("rules", 1));
	}

	@Test
	public void splitLinesKeepsEmptyLines() {
		// A trailing # still yields an empty last line, which String.split would drop.
		// GameState.split cuts on ¦ only and leaves # inside fields.
		assertArrayEquals(new String[] {"a", "", "b", ""}, EoETown.splitLines("a##b#"));
		assertArrayEquals(new String[] {"1", "s", "x#y"}, GameState.split("1\u00a6s\u00a6x#y"));
	}
}
