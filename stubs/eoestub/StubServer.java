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
import java.util.Set;
import java.util.TreeSet;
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
		public int money = 100, freePoints = 5;
		// str, int, dex, tou, wil, spd
		final int[] abilities = {5, 5, 5, 5, 5, 5};
		// a new hero starts with a dagger
		final List<Integer> items = new ArrayList<>(List.of(11)), skills = new ArrayList<>(List.of(101, 102, 201, 202));
		final Map<Integer, Integer> equipped = new HashMap<>();
		// greeting, victory, loss, head, taunt 1-3
		final String[] looks = {"Well met!", "Victory!", "I will be back.", "1", "Run!", "Ha!", "Too slow!"};
		final Set<String> friends = new TreeSet<>();
		// kind (0 won, 1 lost, 2 fled) # text
		final List<String> reports = new ArrayList<>();
		int wins;
		// the challenge this hero waits on, whether a ping has seen it, and the one it got
		Hero challenging;
		boolean seen;
		public String challengedBy;
		Fight fight;
		boolean boardTaken;
		final Set<String> bans = new TreeSet<>();
		Clan clan;
		// the clan that invited this hero
		public String invitation;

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

	/** Two heroes' fight: the turn of each side waits until both are in, then the round is worked out. */
	static final class Fight {
		final Hero[] heroes;
		final int[] hp = {20, 20};
		final String[] turns = new String[2];
		final List<List<String>> events = List.of(new ArrayList<>(), new ArrayList<>());
		int round = 1;
		String winner;

		Fight(Hero a, Hero b) {
			heroes = new Hero[] {a, b};
			a.fight = b.fight = this;
			// the stand-in's own heroes need no board
			a.boardTaken = a.owner == null;
			b.boardTaken = b.owner == null;
		}

		int side(Hero h) {
			return heroes[0] == h ? 0 : 1;
		}
	}

	static final class Clan {
		final String name, shortName;
		// the leader first
		final List<Hero> members = new ArrayList<>();
		boolean open = true;

		Clan(String name, String shortName, Hero leader) {
			this.name = name;
			this.shortName = shortName;
			members.add(leader);
			leader.clan = this;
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
	final Map<String, Clan> clans = new LinkedHashMap<>();
	final List<String> invites = new ArrayList<>();
	private int lastId;
	// the status of the reply being made: 0, or a ping's state
	private int state;
	/** the error reports (type 100) received */
	public final List<String> errors = new ArrayList<>();

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String name : new String[] {"Sorena", "Morgan", "Tilda"})
			heroes.put(name, new Hero(name, null));
		clans.put(GUARD, new Clan(GUARD, "QG", heroes.get("Sorena")));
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
					state = 0;
					List<String> fields = answer(script, params, session);
					reply = state + "\u00a6" + session.id + "\u00a6" + String.join("\u00a6", fields);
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
		case "ilistbuy.pl":
			for (int id : ITEMS.keySet())
				if (id / 10 == Integer.parseInt(p.get("classID")))
					fields.add(id + "#" + ITEMS.get(id) + " " + price(id) + "#" + ITEMS.get(id));
			break;
		case "buyitem.pl": {
			int id = Integer.parseInt(p.get("genericID"));
			if (s.hero.money < price(id))
				throw new Refused("Not enough money.#You have " + s.hero.money + ".");
			s.hero.money -= price(id);
			s.hero.items.add(id);
			fields.add("You bought#" + ITEMS.get(id) + ".#Money: " + s.hero.money);
			break;
		}
		case "selllist.pl":
			for (int id : s.hero.items)
				fields.add(id + "#" + ITEMS.get(id) + " " + price(id) / 2 + "#" + ITEMS.get(id));
			break;
		case "sellitem.pl": {
			Integer id = Integer.valueOf(p.get("genericID"));
			if (!s.hero.items.remove(id))
				throw new Refused("You have none.");
			s.hero.equipped.values().remove(id);
			s.hero.money += price(id) / 2;
			fields.add("You sold#" + ITEMS.get(id) + ".#Money: " + s.hero.money);
			break;
		}
		case "herostats.pl": {
			int[] a = s.hero.abilities;
			fields.add(s.hero.name + "#Money " + s.hero.money + "#Str " + a[0] + " Int " + a[1] + "#Dex " + a[2] + " Tou " + a[3] + "#Wil " + a[4] + " Spd " + a[5] + "#Free points " + s.hero.freePoints);
			break;
		}
		case "incabil.pl": {
			String[] names = {"str", "int", "dex", "tou", "wil", "spd"};
			int[] add = new int[6];
			int sum = 0;
			for (int i = 0; i < 6; i++) {
				add[i] = Integer.parseInt(p.get(names[i]));
				if (add[i] < 0)
					throw new Refused("No lowering.");
				sum += add[i];
			}
			if (sum > s.hero.freePoints)
				throw new Refused("Only " + s.hero.freePoints + "#free points.");
			for (int i = 0; i < 6; i++)
				s.hero.abilities[i] += add[i];
			s.hero.freePoints -= sum;
			fields.add("Abilities raised.#Free points: " + s.hero.freePoints);
			break;
		}
		case "herosksp.pl":
			for (int id : s.hero.skills)
				if (id / 100 == Integer.parseInt(p.get("classID")))
					fields.add(id + "#" + SKILLS.get(id) + "#" + SKILLS.get(id));
			break;
		case "heroskspdelete.pl":
			if (!s.hero.skills.remove(Integer.valueOf(p.get("genericID"))))
				throw new Refused("You have none.");
			fields.add("Forgotten.");
			break;
		case "equiplist.pl":
			for (int id : s.hero.items)
				if (slot(id) == Integer.parseInt(p.get("equipid")))
					fields.add(id + "#" + ITEMS.get(id) + (Integer.valueOf(id).equals(s.hero.equipped.get(slot(id))) ? " *" : "") + "#" + ITEMS.get(id));
			break;
		case "equipdo.pl": {
			int id = Integer.parseInt(p.get("genericid"));
			if (!s.hero.items.contains(id) || slot(id) == 0)
				throw new Refused("You cannot#wear that.");
			s.hero.equipped.put(slot(id), id);
			fields.add("You wear#" + ITEMS.get(id) + ".");
			break;
		}
		case "customget.pl":
			fields.addAll(List.of(s.hero.looks));
			break;
		case "customupload.pl": {
			String[] keys = {"greeting", "victory", "loose", "headid", "taunt1", "taunt2", "taunt3"};
			// head 0 keeps the head worn
			if (p.get("headid").equals("0"))
				p.put("headid", s.hero.looks[3]);
			if (!HEADS.containsKey(p.get("headid")))
				throw new Refused("No such head.");
			for (int i = 0; i < 7; i++)
				s.hero.looks[i] = p.get(keys[i]);
			fields.add("Looks saved.");
			break;
		}
		case "headlist.pl":
			// the heads from the one given on
			for (String id : HEADS.keySet())
				if (id.compareTo(p.get("headid")) >= 0)
					fields.add(id + "#" + HEADS.get(id).substring(0, HEADS.get(id).indexOf('#')) + "#" + id);
			break;
		case "pgethead.pl":
			if (!HEADS.containsKey(p.get("headflag")))
				throw new Refused("No such head.");
			fields.add(HEADS.get(p.get("headflag")));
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
			hero.inbox.add(new Mail(++lastId, "Sorena", "Welcome to Orumant, " + name + ". Visit the arena when ready."));
			hero.invitation = GUARD;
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
		case "ping.pl": {
			s.onlineStatus = p.get("onlinestatus");
			// the count of unread mail tells the game of new mail
			int unread = 0;
			for (Mail m : s.hero == null ? List.<Mail>of() : s.hero.inbox)
				if (!m.read)
					unread++;
			fields.add(String.valueOf(unread));
			Hero h = s.hero;
			fields.add(h == null || h.challengedBy == null ? "" : "1#" + heroes.get(h.challengedBy).wins + "#" + h.challengedBy);
			if (h != null && h.challenging != null && h.challenging.owner == null && h.seen)
				// the stand-in's own heroes take up a challenge at the next ping
				new Fight(h, h.challenging);
			if (h != null && h.fight != null && !h.boardTaken) {
				h.challenging = null;
				state = 42;
			} else if (h != null && h.challenging != null) {
				h.seen = true;
				state = 41;
			}
			break;
		}
		case "arenachflist.pl":
		case "arenachran.pl":
		case "arenachtlist.pl":
		case "arenachslist.pl": {
			// friends, or every other hero; the top list by wins
			List<Hero> list = new ArrayList<>();
			for (Hero h2 : heroes.values())
				if (h2 != s.hero && (!script.equals("arenachflist.pl") || s.hero.friends.contains(h2.name)))
					list.add(h2);
			if (script.equals("arenachtlist.pl"))
				list.sort((x, y) -> y.wins - x.wins);
			for (Hero h2 : list)
				fields.add(h2.name + "#" + h2.name + " " + h2.wins + "W#" + h2.name);
			break;
		}
		case "chalissue.pl": {
			Hero to = heroes.get(p.get("name"));
			if (to == null || to == s.hero || to.fight != null)
				throw new Refused(to == null ? "No such hero." : "Not now.");
			s.hero.challenging = to;
			s.hero.seen = false;
			to.challengedBy = s.hero.name;
			fields.add("Challenge sent#to " + to.name + ".");
			break;
		}
		case "chalreceive.pl": {
			Hero from = heroes.get(p.get("name"));
			if (from == null || !from.name.equals(s.hero.challengedBy))
				throw new Refused("The challenge#is gone.");
			s.hero.challengedBy = null;
			from.challenging = null;
			if (p.get("accept").equals("1")) {
				new Fight(from, s.hero);
				fields.add("Fight!");
			} else
				fields.add("You declined.");
			break;
		}
		case "boarddl.pl": {
			Fight f = fight(s.hero);
			int me = f.side(s.hero);
			s.hero.boardTaken = true;
			fields.add(f.heroes[1 - me].name + "#" + f.hp[me] + "#" + f.hp[1 - me]);
			// the moves: action # name # spell; every hero may strike
			fields.add("1#Strike#");
			for (int id : s.hero.skills)
				if (id != 101)
					fields.add(id == 102 ? "3#Parry#" : "2#" + SKILLS.get(id) + "#" + id);
			break;
		}
		case "submit.pl": {
			Fight f = fight(s.hero);
			int me = f.side(s.hero);
			if (f.winner != null || f.turns[me] != null || !String.valueOf(f.round).equals(p.get("t1")))
				throw new Refused("Wait for#" + f.heroes[1 - me].name + ".");
			f.turns[me] = p.get("a1") + "#" + p.getOrDefault("e1", "");
			// the stand-in's own heroes strike
			if (f.heroes[1 - me].owner == null)
				f.turns[1 - me] = "1#";
			if (f.turns[1 - me] != null)
				round(f);
			fields.add("Turn sent.");
			break;
		}
		case "battleping.pl": {
			Fight f = fight(s.hero);
			int me = f.side(s.hero);
			state = f.winner == null ? 0 : 44;
			fields.add(f.hp[me] + "#" + f.hp[1 - me]);
			fields.addAll(f.events.get(me));
			f.events.get(me).clear();
			break;
		}
		case "flee.pl": {
			Fight f = fight(s.hero);
			if (f.winner == null)
				end(f, 1 - f.side(s.hero), true);
			fields.add("You fled.");
			break;
		}
		case "fightresult.pl": {
			Fight f = fight(s.hero);
			if (f.winner == null)
				throw new Refused("The fight#goes on.");
			s.hero.fight = null;
			fields.add(f.winner + " wins!#" + (f.winner.equals(s.hero.name) ? "Money +20" : "Better luck#next time."));
			break;
		}
		case "battlereport.pl": {
			StringBuilder text = new StringBuilder();
			for (String r : s.hero.reports)
				if (r.startsWith(p.get("type") + "#"))
					text.append(text.length() > 0 ? "#" : "").append(r.substring(2));
			fields.add(text.length() > 0 ? text.toString() : "No battles.");
			break;
		}
		case "friendadd.pl": {
			Hero friend = heroes.get(p.get("name"));
			if (friend == null || friend == s.hero)
				throw new Refused("No hero called#" + p.get("name") + ".");
			s.hero.friends.add(friend.name);
			fields.add(friend.name + " is now#your friend.");
			break;
		}
		case "friendlist.pl":
		case "banlist.pl":
			for (String name : script.equals("banlist.pl") ? s.hero.bans : s.hero.friends)
				fields.add(name + "#" + name + "#" + name);
			break;
		case "friendremoved.pl":
		case "banlistremove.pl":
			if (!(script.equals("banlistremove.pl") ? s.hero.bans : s.hero.friends).remove(p.get("name")))
				throw new Refused("Not on your list.");
			fields.add(p.get("name") + (script.equals("banlistremove.pl") ? " may#write to you again." : " is no#longer your friend."));
			break;
		case "banlistadd.pl":
			if (!heroes.containsKey(p.get("name")) || p.get("name").equals(s.hero.name))
				throw new Refused("No hero called#" + p.get("name") + ".");
			s.hero.bans.add(p.get("name"));
			fields.add(p.get("name") + " is banned.");
			break;
		case "getranklist.pl": {
			int list = Integer.parseInt(p.get("ranklistid"));
			List<Hero> ranked = new ArrayList<>(heroes.values());
			ranked.sort((x, y) -> list == 0 ? y.wins - x.wins : y.money - x.money);
			StringBuilder text = new StringBuilder(list == 0 ? "Most wins" : "Richest");
			for (int i = 0; i < Math.min(5, ranked.size()); i++)
				text.append("#").append(i + 1).append(". ").append(ranked.get(i).name).append(" ").append(list == 0 ? ranked.get(i).wins : ranked.get(i).money);
			fields.add(text.toString());
			break;
		}
		case "wiseman.pl":
			fields.add(ADVICE[Integer.parseInt(p.get("category")) % ADVICE.length]);
			break;
		case "myclan.pl":
		case "clanstats.pl": {
			Clan c = clan(s.hero);
			int wins = 0;
			for (Hero m : c.members)
				wins += m.wins;
			fields.add(script.equals("myclan.pl") ? c.name + " [" + c.shortName + "]#Leader: " + c.members.get(0).name + "#Members: " + c.members.size() : "Wins: " + wins + "#" + (c.open ? "Open" : "Closed") + " to new heroes");
			break;
		}
		case "clanhierarchy.pl": {
			Clan c = clan(s.hero);
			for (int i = 0; i < c.members.size(); i++)
				fields.add(i + "#" + c.members.get(i).name + (i == 0 ? " (leader)" : "") + "#" + c.members.get(i).name);
			break;
		}
		case "clanlist.pl": {
			StringBuilder text = new StringBuilder("Clans");
			for (Clan c : clans.values())
				text.append("#").append(c.name).append(" [").append(c.shortName).append("] ").append(c.members.size());
			fields.add(text.toString());
			break;
		}
		case "clancreate.pl": {
			String name = p.get("clanname"), shortName = p.get("clanshortname");
			if (s.hero.clan != null || name.isEmpty() || shortName.isEmpty() || clans.containsKey(name))
				throw new Refused(s.hero.clan != null ? "Leave your#clan first." : "Name empty#or taken.");
			clans.put(name, new Clan(name, shortName, s.hero));
			fields.add("You lead#" + name + ".");
			break;
		}
		case "claninvite.pl": {
			Clan c = leader(s.hero);
			Hero h = heroes.get(p.get("heroname"));
			if (h == null || h.clan != null)
				throw new Refused(h == null ? "No hero called#" + p.get("heroname") + "." : h.name + " has#a clan.");
			h.invitation = c.name;
			// the stand-in's own heroes join at once
			if (h.owner == null)
				join(h);
			fields.add(h.name + (h.owner == null ? " joined." : " is invited."));
			break;
		}
		case "clanjoin.pl":
		case "clanreject.pl": {
			Clan c = s.hero.invitation == null ? null : clans.get(s.hero.invitation);
			if (c == null || s.hero.clan != null || !c.open)
				throw new Refused("No invitation.");
			if (script.equals("clanjoin.pl"))
				join(s.hero);
			s.hero.invitation = null;
			fields.add(script.equals("clanjoin.pl") ? "You joined#" + c.name + "." : "You declined#" + c.name + ".");
			break;
		}
		case "clankick.pl": {
			Clan c = leader(s.hero);
			int i = Integer.parseInt(p.get("heroidx"));
			if (i < 1 || i >= c.members.size())
				throw new Refused("Not that one.");
			Hero out = c.members.remove(i);
			out.clan = null;
			fields.add(out.name + " is out.");
			break;
		}
		case "clanedit.pl": {
			Clan c = leader(s.hero);
			c.open = !c.open;
			fields.add("The clan is now#" + (c.open ? "open." : "closed."));
			break;
		}
		case "clanleave.pl": {
			Clan c = clan(s.hero);
			// a leader who leaves ends the clan
			if (c.members.get(0) == s.hero) {
				c.members.forEach(m -> m.clan = null);
				clans.remove(c.name);
			}
			c.members.remove(s.hero);
			s.hero.clan = null;
			fields.add("You left#" + c.name + ".");
			break;
		}
		case "invite.pl":
			if (p.get("phoneno").isEmpty() || p.get("email").indexOf('@') < 1)
				throw new Refused("Give a phone#number and an#e-mail address.");
			invites.add(p.get("phoneno") + " " + p.get("email"));
			fields.add("Invitation sent.");
			break;
		case "betaentry.pl":
			fields.add("You are on#the beta list.");
			break;
		case "pay.pl":
			// the stand-in takes no payment
			throw new Refused("Not paid.");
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
			for (Hero each : heroes.values())
				fields.add(each.name + "#" + each.name + "#" + each.name);
			break;
		case "sendmail.pl": {
			Hero to = heroes.get(p.get("receivername"));
			if (to == null)
				throw new Refused("No hero called#" + p.get("receivername") + ".");
			to.inbox.add(new Mail(++lastId, s.hero.name, p.get("mailbody")));
			// the stand-in's own heroes answer their mail
			if (to.owner == null)
				s.hero.inbox.add(new Mail(++lastId, to.name, "Thank you for your mail, " + s.hero.name + "."));
			break;
		}
		default:
			throw new Refused("Not here yet.");
		}
		return fields;
	}

	private static Fight fight(Hero hero) throws Refused {
		if (hero.fight == null)
			throw new Refused("No fight.");
		return hero.fight;
	}

	/** Works out a round: strikes and spells hit, parry halves a strike, heal gives 5. */
	private void round(Fight f) {
		for (int i = 0; i < 2; i++) {
			Hero me = f.heroes[i], other = f.heroes[1 - i];
			String[] turn = f.turns[i].split("#", -1);
			int[] a = me.abilities;
			int amount = 0;
			String target = other.name;
			if (turn[0].equals("1")) {
				Integer weapon = me.equipped.get(1);
				amount = 2 + a[0] / 2 + (weapon == null ? 0 : weapon % 10);
				if (f.turns[1 - i].startsWith("3#"))
					amount /= 2;
				f.hp[1 - i] -= amount;
			} else if (turn[1].equals("202")) {
				target = me.name;
				amount = 5;
				f.hp[i] += amount;
			} else if (turn[0].equals("2")) {
				amount = 3 + a[1] / 2;
				f.hp[1 - i] -= amount;
			}
			for (List<String> events : f.events)
				events.add(turn[0] + "#" + me.name + "#" + target + "#" + amount);
		}
		f.turns[0] = f.turns[1] = null;
		f.round++;
		if (f.hp[0] <= 0 || f.hp[1] <= 0)
			end(f, f.hp[0] > f.hp[1] ? 0 : 1, false);
	}

	private void end(Fight f, int winner, boolean fled) {
		Hero won = f.heroes[winner], lost = f.heroes[1 - winner];
		f.winner = won.name;
		won.wins++;
		won.money += 20;
		won.reports.add("0#Won against " + lost.name);
		lost.reports.add(fled ? "2#Fled from " + won.name : "1#Lost to " + won.name);
		// the stand-in's own heroes leave at once
		for (Hero h : f.heroes)
			if (h.owner == null)
				h.fight = null;
	}

	private static Clan clan(Hero hero) throws Refused {
		if (hero.clan == null)
			throw new Refused("You have#no clan.");
		return hero.clan;
	}

	private static Clan leader(Hero hero) throws Refused {
		if (clan(hero).members.get(0) != hero)
			throw new Refused("Only the leader#may do that.");
		return hero.clan;
	}

	private void join(Hero hero) {
		hero.clan = clans.get(hero.invitation);
		hero.clan.members.add(hero);
		hero.invitation = null;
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

	/** the shop: class = id / 10 (1 weapons, 2 armour, 3 potions) */
	private static final Map<Integer, String> ITEMS = new LinkedHashMap<>();
	private static final Map<Integer, String> SKILLS = Map.of(101, "Strike", 102, "Parry", 201, "Fireball", 202, "Heal");
	private static final Map<String, String> HEADS = new LinkedHashMap<>();
	static {
		String[] items = {"11 Dagger", "12 Sword", "13 Axe", "21 Cap", "22 Mail", "23 Shield", "31 Potion"};
		for (String item : items)
			ITEMS.put(Integer.valueOf(item.substring(0, 2)), item.substring(3));
		HEADS.put("1", "Bald#A shining pate.");
		HEADS.put("2", "Horned helm#Two curled horns.");
		HEADS.put("3", "Hood#A dark green hood.");
	}

	private static int price(int item) {
		return item % 10 * 30 + (item / 10 == 3 ? -20 : 0);
	}

	/** 1 weapon, 2 head, 3 body, 4 shield, 0 none */
	private static int slot(int item) {
		return item < 20 ? 1 : item < 30 ? item - 19 : 0;
	}

	private static final String GUARD = "Queen's Guard";
	private static final String[] ADVICE = {
		"Fighting#Wear a weapon:#it adds to#every strike.",
		"Magic#Heal when low,#strike when the#foe is low.",
		"Money#Sell what you#do not wear."
	};

	private static final String[] MESSAGES = {
		"How to play#Pick a place in#the town menu#and press fire.",
		"Rules#Be fair to other#heroes. Cheaters#are banned.",
		"About#Era of Eidolon#client 5.3.3"
	};
}
