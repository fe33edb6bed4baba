/*
 * STAND-IN for the game's server, not the server itself: a plain HTTP server on loopback that answers
 * the scripts ServerRequest and Pinger name from in-memory state, for the tests and for trying the game.
 * Replies are "¦status¦session id¦field¦field…"; status 0 succeeds, any other refuses with its first
 * field as the text shown. Run alone: java stubs/eoestub/StubServer.java PORT
 */
package eoestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StubServer {

	public static final class Account {
		String name, password, key;
		final List<String> heroes = new ArrayList<>();
	}

	public static final class Session {
		final String id = UUID.randomUUID().toString().substring(0, 8);
		public Account account;
		public String hero, onlineStatus;
	}

	/** A refusal: status 1 and the text the game shows. */
	static final class Refused extends Exception {
		Refused(String text) {
			super(text);
		}
	}

	private final HttpServer http;
	public final Map<String, Account> accounts = new HashMap<>();
	public final Map<String, Session> sessions = new HashMap<>();
	/** the error reports (type 100) received */
	public final List<String> errors = new ArrayList<>();

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new StubServer(Integer.parseInt(args[0]));
		System.out.println("stand-in server on 127.0.0.1:" + args[0]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\u00a6")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				params.put(field.substring(0, eq), field.substring(eq + 1));
		}

		String reply;
		synchronized (this) {
			Session session = sessions.get(params.get("id"));
			if (params.containsKey("id") && session == null) {
				// the session timed out, as after a restart of the server
				reply = "-2";
			} else {
				if (session == null) {
					session = new Session();
					sessions.put(session.id, session);
				}
				try {
					reply = "0\u00a6" + session.id + "\u00a6" + String.join("\u00a6", answer(script, params, session));
				} catch (Refused r) {
					reply = "1\u00a6" + session.id + "\u00a6" + r.getMessage();
				}
			}
		}
		byte[] body = ("\u00a6" + reply).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private List<String> answer(String script, Map<String, String> p, Session s) throws Refused {
		List<String> fields = new ArrayList<>();
		switch (script) {
		case "":
			errors.add(p.get("error"));
			break;
		case "version.pl":
			break;
		case "pmessages.pl":
			fields.add(MESSAGES[Integer.parseInt(p.get("idx")) - 1]);
			break;
		case "panimscripts.pl":
			fields.add("1#%1 strikes %2 for %3");
			fields.add("2#%1 casts a spell on %2 for %3");
			fields.add("3#%1 defends");
			break;
		case "register.pl": {
			String name = p.get("nickname");
			if (name.isEmpty() || accounts.containsKey(name))
				throw new Refused(name.isEmpty() ? "Enter a name." : "Name taken.");
			Account a = new Account();
			a.name = name;
			a.password = p.get("reqpass");
			accounts.put(name, a);
			return login(s, a);
		}
		case "login.pl": {
			Account a = null;
			if (p.containsKey("key")) {
				for (Account each : accounts.values())
					if (each.key != null && each.key.equals(p.get("key")))
						a = each;
			} else {
				a = accounts.get(p.get("login"));
				if (a != null && !a.password.equals(p.get("pass")))
					a = null;
			}
			if (a == null)
				throw new Refused("Wrong name#or password.");
			return login(s, a);
		}
		case "charselectcreate.pl": {
			String name = p.get("charname");
			if (name.isEmpty() || heroTaken(name))
				throw new Refused(name.isEmpty() ? "Enter a name." : "Name taken.");
			s.account.heroes.add(name);
			return heroes(s.account);
		}
		case "charselectdelete.pl":
			s.account.heroes.remove(p.get("charname"));
			return heroes(s.account);
		case "charselectchoose.pl":
			if (!s.account.heroes.contains(p.get("charname")))
				throw new Refused("No such hero.");
			s.hero = p.get("charname");
			break;
		case "ping.pl":
			s.onlineStatus = p.get("onlinestatus");
			break;
		case "battleping.pl":
			break;
		default:
			throw new Refused("Not here yet.");
		}
		return fields;
	}

	private boolean heroTaken(String name) {
		for (Account a : accounts.values())
			if (a.heroes.contains(name))
				return true;
		return false;
	}

	private List<String> login(Session s, Account a) {
		s.account = a;
		a.key = UUID.randomUUID().toString();
		List<String> fields = new ArrayList<>();
		fields.add(a.key);
		fields.addAll(heroes(a));
		return fields;
	}

	private static List<String> heroes(Account a) {
		return a.heroes.isEmpty() ? List.of("") : new ArrayList<>(a.heroes);
	}

	private static final String[] MESSAGES = {
		"How to play#Pick a place in#the town menu#and press fire.",
		"Rules#Be fair to other#heroes. Cheaters#are banned.",
		"About#Era of Eidolon#client 5.3.3"
	};
}
