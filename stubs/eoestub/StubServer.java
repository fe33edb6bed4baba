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
import java.util.LinkedHashMap;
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
		public Hero hero;
		public String onlineStatus;
	}

	/** A hero; the stand-in's own have no account. */
	public static final class Hero {
		public final String name;
		final Account owner;
		public final List<Mail> inbox = new ArrayList<>();

		Hero(String name, Account owner) {
			this.name = name;
			this.owner = owner;
		}
	}

	public static final class Mail {
		final int id;
		final String from, body;
		public boolean read;

		public Mail(int id, String from, String body) {
			this.id = id;
			this.from = from;
			this.body = body;
		}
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
	public final Map<String, Hero> heroes = new LinkedHashMap<>();
	private int lastId;
	/** the error reports (type 100) received */
	public final List<String> errors = new ArrayList<>();

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String name : new String[] {"Sorena", "Morgan", "Tilda"})
			heroes.put(name, new Hero(name, null));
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
			if (name.isEmpty() || heroes.containsKey(name))
				throw new Refused(name.isEmpty() ? "Enter a name." : "Name taken.");
			s.account.heroes.add(name);
			// the intro promises mail in the tavern
			Hero hero = new Hero(name, s.account);
			heroes.put(name, hero);
			hero.inbox.add(new Mail(++lastId, "Sorena", "Welcome to Orumant,#" + name + ". Visit the#arena when ready."));
			return heroes(s.account);
		}
		case "charselectdelete.pl":
			if (s.account.heroes.remove(p.get("charname")))
				heroes.remove(p.get("charname"));
			return heroes(s.account);
		case "charselectchoose.pl":
			if (!s.account.heroes.contains(p.get("charname")))
				throw new Refused("No such hero.");
			s.hero = heroes.get(p.get("charname"));
			break;
		case "ping.pl":
			s.onlineStatus = p.get("onlinestatus");
			// the count of unread mail tells the game of new mail
			int unread = 0;
			for (Mail m : s.hero == null ? List.<Mail>of() : s.hero.inbox)
				if (!m.read)
					unread++;
			fields.add(String.valueOf(unread));
			break;
		case "inbox.pl":
			for (Mail m : s.hero.inbox)
				fields.add(m.from + "#" + (m.read ? 1 : 0) + "#" + m.id);
			break;
		case "readmail.pl": {
			Mail m = mail(s.hero, p.get("mailid"));
			m.read = true;
			fields.add("Mail from " + m.from);
			fields.add(m.body);
			break;
		}
		case "deletemail.pl":
			s.hero.inbox.remove(mail(s.hero, p.get("mailid")));
			break;
		case "mailflist.pl":
			for (Hero h : heroes.values())
				fields.add(h.name + "#" + h.name + "#" + h.name);
			break;
		case "sendmail.pl": {
			Hero to = heroes.get(p.get("receivername"));
			if (to == null)
				throw new Refused("No hero called#" + p.get("receivername") + ".");
			to.inbox.add(new Mail(++lastId, s.hero.name, p.get("mailbody")));
			// the stand-in's own heroes answer their mail
			if (to.owner == null)
				s.hero.inbox.add(new Mail(++lastId, to.name, "Thank you for#your mail, " + s.hero.name + "."));
			break;
		}
		case "battleping.pl":
			break;
		default:
			throw new Refused("Not here yet.");
		}
		return fields;
	}

	private static Mail mail(Hero hero, String id) throws Refused {
		for (Mail m : hero.inbox)
			if (String.valueOf(m.id).equals(id))
				return m;
		throw new Refused("No such mail.");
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
