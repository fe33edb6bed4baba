package com.ralneLia.eoe_town;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas: draws the copyright, loading screen, menus and message box, and turns keys,
 * forms and server replies into the next screen. Requests go out through ServerRequest, whose
 * thread calls handleResponse or handlePollResponse with the reply from its status on.
 */
final class GameState extends Canvas implements Runnable, CommandListener {

	static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// record stores: the install (messages 1-3, then the anim scripts) and the login keys
	static final String INSTALL_STORE = "eoeinstall";
	static final String KEY_STORE = "eoekey";

	/**
	 * Screen values and menu ids are separate numberings, and menu 0 means no menu yet.
	 */
	static final int COPYRIGHT = 0, LOADING = 1, MENU = 2, MESSAGE = 3;
	static final int LOGIN = 1, HEROES = 2, GENDER = 3, DELETE_HERO = 4, TOWN = 5, MESSAGES = 6, SHOP = 7, HERO = 8, SLOTS = 9, LOOKS = 10, LIST = 11, ARENA = 12, REPORTS = 13, CHALLENGE = 14, FIGHT = 15, RESULT = 16, FRIENDS = 17, RANKS = 18, WISE_MAN = 19, CLAN = 20, EXTRAS = 21, PAY = 22;
	// A negative menu is fetched by that request, whose reply shows it.
	static final int TAVERN = -13;
	private static final String[] TOWN_ROWS = {"Tavern", "Write mail", "Shop", "Hero", "Looks", "Arena", "Friends", "Ranks", "Wise man", "Clan", "Extras", "Messages"};
	/**
	 * The order matches TOWN_ROWS; -15 and -36 fetch the names list and the looks texts.
	 */
	private static final int[] TOWN_MENUS = {TAVERN, -15, SHOP, HERO, -36, ARENA, FRIENDS, RANKS, WISE_MAN, CLAN, EXTRAS, MESSAGES};
	// the requests of the clan's rows; create and invite ask for names first
	private static final int[] CLAN_REQUESTS = {67, 60, 61, 65, 64, 63, 68, 71, 69, 72};
	private static final String[] PAY_AMOUNTS = {"1", "3", "5"};
	// the arena's opponent lists
	private static final int[] ARENA_LISTS = {9, 10, 55, 56};
	private static final String[] ABILITIES = {"Str", "Int", "Dex", "Tou", "Wil", "Spd"};
	// the order of customTexts
	private static final String[] LOOKS_ROWS = {"Greeting", "Victory", "Loss", "Head", "Taunt 1", "Taunt 2", "Taunt 3"};

	final EoETown midlet;
	final String serverUrl;

	Pinger pinger;
	// The thread that runs the start; destroyApp clears it, which stops a start still at the copyright.
	Thread session;
	boolean ready = true;
	boolean requestRunning;
	int pingState;

	String loginKey = "";
	String userName = "";
	String password = "";
	String[] characterNames = new String[0];
	/**
	 * The delete menu lists this copy, and storedCharacterIndex indexes it.
	 */
	String[] storedCharacterNames = characterNames;
	int storedCharacterIndex;
	String newCharacterName;
	String newCharacterGender;

	int selectedIndex;
	int skillIndex;
	int listClassId;
	String[][] listEntries = new String[0][0];
	// the list shown: its title, the request a pick sends and the menu it came from
	private String listTitle;
	private int listAction;
	private int listParent;

	String selectedMessageId;
	String recipient;
	String messageBody;
	String messageTitle;
	String[][] inboxData = new String[0][0];
	// the unread mail of the last ping, so each new mail is told once
	private int unreadMail;

	String[] challengeInfo;
	String challengeName;
	String challengeAccepted;
	String opponentName;
	Vector turnActions = new Vector();
	// the fight: the board's moves (action#name#spell), the round, hit points, and whether it goes on
	private String[][] boardActions;
	private int fightRound;
	private String fightTitle;
	private boolean fighting;

	/**
	 * Only slots 1 to 6 are filled, from the ability form.
	 */
	String[] abilityValues = new String[7];
	String[] customTexts = new String[7];
	String headId = "0";
	String headFlag;

	String targetPlayerName;
	String clanName;
	String clanShortName;
	String clanInviteName;
	String invitePhoneNumber;
	String inviteEmail;
	String payAmount;

	int screen = COPYRIGHT;
	// the intro step while the first start installs, -1 otherwise
	int counter = -1;
	int menu;
	int menuIndex;
	String menuTitle = "";
	String[] menuItems = new String[0];
	String[] messageLines;
	private int nextMenu;
	private long messageUntil;

	// replies of the install, saved together when the last one arrives
	private final Vector installed = new Vector();

	final Command okCommand = new Command("OK", Command.OK, 1);
	final Command backCommand = new Command("Back", Command.BACK, 1);
	private Form form;
	private int formAction;

	GameState(EoETown midlet) {
		this.midlet = midlet;
		// Read from the application property "Server-URL"; null when it is absent.
		serverUrl = midlet.getAppProperty("Server-URL");
		session = new Thread(this);
		session.start();
	}

	public final void run() {
		repaint();
		pause(2000);
		if(session == null)
			return;
		screen = LOADING;
		// -1 reads the last record, the newest key, since saveRecord appends.
		loginKey = EoETown.readRecord(KEY_STORE, -1);
		// The first start has no install records: check the version, then fetch and save them.
		if(EoETown.readRecord(INSTALL_STORE, -1).length() == 0) {
			counter = 0;
			send(34);
		} else if(loginKey.length() > 0)
			send(2);
		else
			showMenu(LOGIN);
	}

	private static void pause(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {}
	}

	final void send(int type) {
		// ready stays false until a reply or message sets it again, and EoETown ignores its
		// commands meanwhile.
		ready = false;
		new ServerRequest(this, type);
	}

	/** Splits a reply at each '\u00a6'; fields keep their '#' columns. */
	static final String[] split(String reply) {
		// For example, "0¦s¦a#b¦" gives "0", "s", "a#b" and "".
		Vector fields = new Vector();
		int start = 0;
		int end;
		while((end = reply.indexOf('\u00a6', start)) != -1) {
			fields.addElement(reply.substring(start, end));
			start = end + 1;
		}
		fields.addElement(reply.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	final void handleResponse(int type, String response) throws RecordStoreException {
		String[] reply = split(response);
		// reply[0] is the status and reply[1] the session id; the fields follow
		String[] fields = tail(reply, 2);
		requestRunning = false;
		ready = true;

		if(!reply[0].equals("0")) {
			// A refused login by key falls back to the login menu.
			showMessage(fields.length > 0 ? fields[0] : reply[0], type == 2 ? LOGIN : 0, 0, 0);
			return;
		}

		switch(type) {
		case 34:
		case 30:
		case 31:
		case 32:
			// each install step shows the next intro text long enough to read it
			if(type != 34)
				installed.addElement(fields[0]);
			counter++;
			pause(1500);
			// The install runs 34, 30, 31, 32 and 33 in turn, and counter rises from 0 to 4, one
			// intro text per step.
			send(type == 34 ? 30 : type + 1);
			break;

		case 33:
			// Type 33 saves everything after the session id as one record, separators included, so
			// tell() can split record 4 again. Records 1 to 4 follow the order 30, 31, 32, 33 only
			// because saveRecords appends to a store that held no install records.
			installed.addElement(response.substring(response.indexOf('\u00a6', reply[0].length() + 1) + 1));
			EoETown.saveRecords(INSTALL_STORE, installed);
			counter = -1;
			showMenu(LOGIN);
			break;

		case 2:
		case 3:
		case 4:
			loginKey = fields[0];
			EoETown.saveRecord(KEY_STORE, loginKey);
			startPinger(0);
			// the heroes follow the key
		case 7:
		case 8:
			// After a login, field 0 is the key, so names start at 1; replies 7 and 8 hold only
			// names.
			characterNames = tail(fields, type == 7 || type == 8 ? 0 : 1);
			// An account without heroes gets an empty field, which is no hero.
			if(characterNames.length == 1 && characterNames[0].length() == 0)
				characterNames = new String[0];
			storedCharacterNames = characterNames;
			showMenu(HEROES);
			break;

		case 6:
			startPinger(1);
			showMenu(TOWN);
			break;

		case 13:
			inboxData = rows(fields);
			midlet.showInbox(inboxData);
			break;

		case 14:
			messageTitle = fields[0];
			messageBody = fields[1];
			midlet.showMessage();
			break;

		case 15: {
			listEntries = rows(fields);
			String[] names = new String[listEntries.length];
			// Column 2 of each row is the name shown.
			for(int i = 0; i < names.length; i++)
				names[i] = listEntries[i][2];
			midlet.showNames(names);
			break;
		}

		case 17:
			// the inbox again in place of EoETown's wait screen
			midlet.showInbox(inboxData);
			break;

		case 18:
			// TAVERN is negative, so closing this message sends 13 and shows the fetched inbox.
			showMessage("Mail sent.", TAVERN, 0, 0);
			break;

		case 19:
			showList("Buy", fields, 20);
			break;
		case 21:
			showList("Sell", fields, 22);
			break;
		case 40:
		case 41:
			showList("Forget", fields, 42);
			break;
		case 43:
			showList("Wear", fields, 44);
			break;
		case 37:
			// Action 37 is handled in select and never sent.
			showList("Heads", fields, 37);
			break;
		case 46:
			showList("Remove friend", fields, 47);
			break;
		case 49:
			showList("Unban", fields, 50);
			break;
		case 61:
			showList("Kick", fields, 66);
			break;

		case 36:
			customTexts = fields;
			showMenu(LOOKS);
			break;

		case 9:
		case 10:
		case 55:
		case 56:
			showList("Challenge", fields, 24);
			break;

		case 23:
			// an accepted challenge starts the fight
			if(challengeAccepted.equals("1"))
				send(25);
			else
				showMessage(fields[0], TOWN, 0, 0);
			break;

		case 25: {
			String[] board = EoETown.splitLines(fields[0]);
			opponentName = board[0];
			fightTitle = "You " + board[1] + " - " + board[0] + " " + board[2];
			boardActions = rows(tail(fields, 1));
			fightRound = 1;
			fighting = true;
			startPinger(2);
			showMenu(FIGHT);
			break;
		}

		case 27:
			// the result follows
			showMessage(fields[0], -28, 0, 0);
			break;

		case 28:
			startPinger(1);
			showMessage(fields[0], RESULT, 0, 0);
			break;

		default:
			// An action's reply is the text to show; after a pick the list's menu comes back.
			showMessage(fields[0], menu == LIST ? listParent : 0, 0, 0);
		}
	}

	private void showList(String title, String[] fields, int action) {
		listEntries = rows(fields);
		listTitle = title;
		listAction = action;
		// A pick in a list that answers with another list keeps the first parent, so Back still
		// leads to the menu the lists started from.
		if(menu != LIST)
			listParent = menu;
		showMenu(LIST);
	}

	static final String[] tail(String[] a, int from) {
		String[] result = new String[a.length - from];
		System.arraycopy(a, from, result, 0, result.length);
		return result;
	}

	/** A list reply: one row a field, its columns split at '#'; one empty field is no row. */
	static final String[][] rows(String[] fields) {
		if(fields.length == 1 && fields[0].length() == 0)
			return new String[0][0];
		String[][] rows = new String[fields.length][];
		for(int i = 0; i < fields.length; i++)
			rows[i] = EoETown.splitLines(fields[i]);
		return rows;
	}

	final void handlePollResponse(int type, String response) {
		String[] reply = split(response);
		pingState = Integer.parseInt(reply[0]);
		if(type == 1 && fighting) {
			// the battle ping: hit points, then both sides' actions of each round ended
			String[] hp = EoETown.splitLines(reply[2]);
			fightTitle = "You " + hp[0] + " - " + opponentName + " " + hp[1];
			StringBuffer text = new StringBuffer();
			for(int i = 3; i < reply.length; i++)
				text.append(i > 3 ? "#" : "").append(tell(EoETown.splitLines(reply[i])));
			// Each round ended brings two actions. For example, seven fields give four actions and
			// two rounds.
			fightRound += (reply.length - 3) / 2;
			if(pingState == 44) {
				fighting = false;
				pinger.stop();
				text.append(text.length() > 0 ? "#" : "").append("The fight is over.");
			}
			if(text.length() > 0)
				showMessage(text.toString(), fighting ? FIGHT : -28, 0, 0);
		} else if(type == 0) {
			// Field 2 is the unread count and field 3 a pending challenge, which is empty when
			// there is none.
			int unread = Integer.parseInt(reply[2]);
			// the town tells of new mail and asks about a challenge
			if(unread > unreadMail && screen == MENU && menu == TOWN && !requestRunning)
				showMessage("You have new mail#in the tavern.", 0, 0, 0);
			unreadMail = unread;
			if(reply[3].length() > 0 && screen == MENU && menu == TOWN && !requestRunning) {
				challengeInfo = EoETown.splitLines(reply[3]);
				showMenu(CHALLENGE);
			}
			// 42: a challenge sent was taken up
			if(pingState == 42 && !requestRunning)
				send(25);
		}
	}

	/** An action (id#actor#target#amount) in the words of the anim script installed for it. */
	private static String tell(String[] action) {
		String[][] scripts = rows(split(EoETown.readRecord(INSTALL_STORE, 4)));
		for(int i = 0; i < scripts.length; i++)
			if(scripts[i][0].equals(action[0])) {
				// %1 to %3 stand for the actor, the target and the amount
				StringBuffer text = new StringBuffer(scripts[i][1]);
				// Scanning backwards means an inserted value only shifts text already scanned, so
				// a value containing "%1" is never expanded again. For example, "%1 hits %2" with
				// actor A and target B gives "A hits B".
				for(int j = text.length() - 2; j >= 0; j--)
					if(text.charAt(j) == '%' && text.charAt(j + 1) >= '1' && text.charAt(j + 1) <= '3') {
						// The action must have a column for the highest placeholder used, up to
						// index 3.
						String value = action[text.charAt(j + 1) - '0'];
						text.delete(j, j + 2);
						text.insert(j, value);
					}
				return text.toString();
			}
		return action[1];
	}

	/** the online status that the hero's ping sends */
	final String getSessionParams() {
		return "1";
	}

	final String getPayAmount() {
		return payAmount;
	}

	private void startPinger(int type) {
		// At most one pinger runs; a new type replaces the old one.
		if(pinger != null)
			pinger.stop();
		pinger = new Pinger(this, type);
	}

	final void showMenu(int id) {
		// A negative id sends request -id instead, so TAVERN sends 13.
		if(id < 0) {
			send(-id);
			return;
		}
		String[] items;
		menuTitle = "EoE Town";
		switch(id) {
		case LOGIN:
			items = new String[] {"Log in", "Register"};
			break;
		case HEROES:
			menuTitle = "Heroes";
			items = join(characterNames, new String[] {"New hero", "Delete hero"});
			break;
		case GENDER:
			menuTitle = "Gender";
			items = new String[] {"Male", "Female"};
			break;
		case DELETE_HERO:
			menuTitle = "Delete hero";
			items = join(storedCharacterNames, new String[] {"Back"});
			break;
		case MESSAGES:
			menuTitle = "Messages";
			// Needs install records 1 to 3 to exist.
			items = new String[4];
			// each installed message is listed by its first line
			for(int i = 0; i < 3; i++)
				items[i] = EoETown.splitLines(EoETown.readRecord(INSTALL_STORE, i + 1))[0];
			items[3] = "Back";
			break;
		case SHOP:
			menuTitle = "Shop";
			items = new String[] {"Weapons", "Armour", "Potions", "Sell", "Back"};
			break;
		case HERO:
			menuTitle = "Hero";
			items = new String[] {"Stats", "Abilities", "Skills", "Spells", "Equipment", "Back"};
			break;
		case SLOTS:
			menuTitle = "Equipment";
			items = new String[] {"Weapon", "Head", "Body", "Shield", "Back"};
			break;
		case LOOKS:
			menuTitle = "Looks";
			items = new String[LOOKS_ROWS.length];
			for(int i = 0; i < items.length; i++)
				items[i] = LOOKS_ROWS[i] + ": " + customTexts[i];
			items = join(items, new String[] {"Upload", "Show head", "Back"});
			break;
		case LIST:
			menuTitle = listTitle;
			items = new String[listEntries.length + 1];
			for(int i = 0; i < listEntries.length; i++)
				items[i] = listEntries[i][1];
			items[listEntries.length] = "Back";
			break;
		case ARENA:
			menuTitle = "Arena";
			items = new String[] {"Friends", "Random", "Top", "Similar", "Reports", "Back"};
			break;
		case REPORTS:
			menuTitle = "Reports";
			items = new String[] {"Won", "Lost", "Fled", "Back"};
			break;
		case CHALLENGE:
			menuTitle = "Challenge!";
			// challengeInfo needs at least three columns, and column 2 is shown.
			items = new String[] {"Fight " + challengeInfo[2], "Decline"};
			break;
		case FIGHT:
			menuTitle = fightTitle;
			items = new String[boardActions.length + 1];
			for(int i = 0; i < boardActions.length; i++)
				items[i] = boardActions[i][1];
			items[boardActions.length] = "Flee";
			break;
		case RESULT:
			menuTitle = "Result";
			items = new String[] {"Befriend " + opponentName, "Town"};
			break;
		case FRIENDS:
			menuTitle = "Friends";
			items = new String[] {"Friends", "Add friend", "Ban list", "Ban", "Back"};
			break;
		case RANKS:
			menuTitle = "Ranks";
			items = new String[] {"Most wins", "Richest", "Back"};
			break;
		case WISE_MAN:
			menuTitle = "Wise man";
			items = new String[] {"Fighting", "Magic", "Money", "Back"};
			break;
		case CLAN:
			menuTitle = "Clan";
			items = new String[] {"My clan", "Stats", "Hierarchy", "Clan list", "Create", "Invite", "Join", "Reject", "Edit", "Leave", "Back"};
			break;
		case EXTRAS:
			menuTitle = "Extras";
			items = new String[] {"Invite a friend", "Beta entry", "Pay", "Back"};
			break;
		case PAY:
			menuTitle = "Pay";
			items = new String[] {"1 EUR", "3 EUR", "5 EUR", "Back"};
			break;
		default:
			menuTitle = "Town";
			items = TOWN_ROWS;
		}
		// A new menu starts with the cursor on its first row.
		menu = id;
		menuItems = items;
		menuIndex = 0;
		screen = MENU;
		ready = true;
		requestRunning = false;
		Display.getDisplay(midlet).setCurrent(this);
		repaint();
	}

	static final String[] join(String[] a, String[] b) {
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Acts on the row picked in the current menu. */
	private void select(int index) {
		int rows = menuItems.length;
		switch(menu) {
		case LOGIN:
			showForm(index == 0 ? 3 : 4, menuItems[index], new String[] {"Name", "Password"}, null);
			break;
		case HEROES:
			// Hero names come first; the last two rows are New hero and Delete hero.
			if(index < rows - 2) {
				selectedIndex = index;
				send(6);
			} else if(index == rows - 2)
				showForm(7, "New hero", new String[] {"Name"}, null);
			else
				showMenu(DELETE_HERO);
			break;
		case GENDER:
			newCharacterGender = index == 0 ? "m" : "f";
			send(7);
			break;
		case DELETE_HERO:
			if(index == rows - 1)
				showMenu(HEROES);
			else {
				storedCharacterIndex = index;
				send(8);
			}
			break;
		case MESSAGES:
			if(index == rows - 1)
				showMenu(TOWN);
			else
				showMessage(EoETown.readRecord(INSTALL_STORE, index + 1), 0, 0, 0);
			break;
		case TOWN:
			// TOWN_MENUS lines up with TOWN_ROWS, and a negative entry fetches its screen by
			// request.
			showMenu(TOWN_MENUS[index]);
			break;
		case SHOP:
			// weapons, armour and potions are classes 1 to 3
			if(index < 3) {
				listClassId = index + 1;
				send(19);
			} else if(index == 3)
				send(21);
			else
				showMenu(TOWN);
			break;
		case HERO:
			if(index == 1)
				showForm(35, "Add to abilities", ABILITIES, new String[] {"0", "0", "0", "0", "0", "0"});
			else if(index == 3) {
				// spells are class 2; type 40 sets the skills' class 1 itself
				listClassId = 2;
				send(41);
			} else if(index == 4)
				showMenu(SLOTS);
			else if(index == 5)
				showMenu(TOWN);
			else
				send(index == 0 ? 39 : 40);
			break;
		case SLOTS:
			if(index == rows - 1)
				showMenu(HERO);
			else {
				listClassId = index + 1;
				send(43);
			}
			break;
		case LOOKS:
			// Rows 0 to 6 are the texts, and Head (row 3) fetches the head list instead of a form.
			// Row 7 uploads, row 8 shows the head and row 9 is Back.
			if(index == 3)
				send(37);
			else if(index < 7) {
				selectedIndex = index;
				showForm(38, LOOKS_ROWS[index], new String[] {LOOKS_ROWS[index]}, new String[] {customTexts[index]});
			} else if(index == 7)
				send(38);
			else if(index == 8) {
				headFlag = customTexts[3];
				send(70);
			} else
				showMenu(TOWN);
			break;
		case LIST:
			if(index == rows - 1)
				showMenu(listParent);
			else if(listAction == 37) {
				// the picked head is worn from the next upload on
				headId = customTexts[3] = listEntries[index][0];
				showMenu(LOOKS);
			} else {
				selectedIndex = skillIndex = index;
				if(listAction == 24)
					challengeName = listEntries[index][2];
				send(listAction);
			}
			break;
		case ARENA:
			if(index < 4)
				send(ARENA_LISTS[index]);
			else
				showMenu(index == 4 ? REPORTS : TOWN);
			break;
		case REPORTS:
			// the kind of report: 0 won, 1 lost, 2 fled
			if(index == rows - 1)
				showMenu(ARENA);
			else {
				selectedIndex = index;
				send(29);
			}
			break;
		case CHALLENGE:
			challengeAccepted = index == 0 ? "1" : "0";
			send(23);
			break;
		case FIGHT:
			if(index == rows - 1) {
				fighting = false;
				pinger.stop();
				send(27);
			} else {
				turnActions.removeAllElements();
				// A turn is the round, the chosen move's action id and its spell column.
				turnActions.addElement(new String[] {String.valueOf(fightRound), boardActions[index][0], boardActions[index][2]});
				send(26);
			}
			break;
		case RESULT:
			if(index == 0)
				send(51);
			else
				showMenu(TOWN);
			break;
		case FRIENDS:
			if(index == 1 || index == 3)
				showForm(index == 1 ? 45 : 48, menuItems[index], new String[] {"Name"}, null);
			else if(index == rows - 1)
				showMenu(TOWN);
			else
				send(index == 0 ? 46 : 49);
			break;
		case RANKS:
		case WISE_MAN:
			// the row is the rank list or the category
			if(index == rows - 1)
				showMenu(TOWN);
			else {
				selectedIndex = index;
				send(menu == RANKS ? 52 : 53);
			}
			break;
		case CLAN:
			if(index == 4)
				showForm(64, menuItems[index], new String[] {"Name", "Short name"}, null);
			else if(index == 5)
				showForm(63, menuItems[index], new String[] {"Hero"}, null);
			else if(index == rows - 1)
				showMenu(TOWN);
			else
				send(CLAN_REQUESTS[index]);
			break;
		case EXTRAS:
			if(index == 0)
				showForm(11, menuItems[index], new String[] {"Phone number", "E-mail"}, null);
			else if(index == 1)
				send(12);
			else
				showMenu(index == 2 ? PAY : TOWN);
			break;
		case PAY:
			if(index == rows - 1)
				showMenu(EXTRAS);
			else {
				payAmount = PAY_AMOUNTS[index];
				send(5);
			}
			break;
		}
	}

	/** Asks for text in a form; OK hands the fields to the action, Back returns to the canvas. */
	final void showForm(int action, String title, String[] labels, String[] values) {
		formAction = action;
		form = new Form(title);
		// Fields take up to 40 characters. The ability form accepts numbers only, and a "Password"
		// label masks its field.
		for(int i = 0; i < labels.length; i++)
			form.append(new TextField(labels[i], values == null ? null : values[i], 40, action == 35 ? TextField.NUMERIC : labels[i].equals("Password") ? TextField.PASSWORD : TextField.ANY));
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Form commands are dropped while a request runs.
		if(requestRunning)
			return;
		// OK and Back both bring back the canvas; only OK goes on to read the fields.
		Display.getDisplay(midlet).setCurrent(this);
		if(command != okCommand)
			return;

		String[] values = new String[form.size()];
		// The cast holds because showForm adds nothing but TextFields.
		for(int i = 0; i < values.length; i++)
			values[i] = ((TextField)form.get(i)).getString();

		switch(formAction) {
		case 3:
		case 4:
			userName = values[0];
			password = values[1];
			send(formAction);
			break;
		case 7:
			newCharacterName = values[0];
			showMenu(GENDER);
			break;
		case 35:
			// abilityValues[0] is never sent
			System.arraycopy(values, 0, abilityValues, 1, 6);
			send(35);
			break;
		case 38:
			customTexts[selectedIndex] = values[0];
			showMenu(LOOKS);
			break;
		case 45:
		case 48:
			targetPlayerName = values[0];
			send(formAction);
			break;
		case 63:
			clanInviteName = values[0];
			send(63);
			break;
		case 64:
			clanName = values[0];
			clanShortName = values[1];
			send(64);
			break;
		case 11:
			invitePhoneNumber = values[0];
			inviteEmail = values[1];
			send(11);
			break;
		}
	}

	/**
	 * Shows text in a box over the current screen; '#' breaks lines. A key closes it once time ms
	 * have passed and opens menu next, or returns to the current menu when next is 0. The request
	 * threads pass 0 for all three; index is not used.
	 */
	final void showMessage(String text, int next, int index, long time) {
		messageLines = EoETown.splitLines(text);
		nextMenu = next;
		// A time of 0 lets the next key close the box.
		messageUntil = System.currentTimeMillis() + time;
		screen = MESSAGE;
		ready = true;
		requestRunning = false;
		Display.getDisplay(midlet).setCurrent(this);
		repaint();
	}

	final void showNetError(String code) {
		showMessage("Network error#" + code, 0, 0, 0);
	}

	private void closeMessage() {
		// menu is 0 only before the first menu is shown, so a message during loading returns to
		// the loading screen.
		if(nextMenu != 0)
			showMenu(nextMenu);
		else
			screen = menu == 0 ? LOADING : MENU;
		repaint();
	}

	/** Sends the error to the server as type 100, which needs a session; show also tells the user. */
	final void reportError(String where, Throwable t, boolean show) {
		// The error text follows the separator as an error= field.
		new ServerRequest(this, 100, serverUrl, "\u00a6error=" + where + " " + t);
		if(show)
			showMessage(where + "#" + t, 0, 0, 0);
	}

	protected final void keyPressed(int key) {
		// keys wait while a request runs
		if(requestRunning)
			return;
		if(screen == MESSAGE) {
			if(System.currentTimeMillis() >= messageUntil)
				closeMessage();
			return;
		}
		if(screen != MENU || menuItems.length == 0)
			return;

		int action = getGameAction(key);
		// Up and down wrap. With 5 rows, up from row 0 gives (0 + 5 - 1) % 5 = 4.
		if(action == UP)
			menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
		else if(action == DOWN)
			menuIndex = (menuIndex + 1) % menuItems.length;
		else if(action == FIRE)
			select(menuIndex);
		repaint();
	}

	protected final void paint(Graphics g) {
		// the screen may be larger than the 128x128 drawn, and a form may have been shown there
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(screen == COPYRIGHT) {
			EoETown.drawCopyright(g);
			return;
		}
		if(screen == LOADING) {
			midlet.drawLoadingScreen(g, counter);
			return;
		}
		drawMenu(g);
		if(screen == MESSAGE)
			drawMessage(g);
	}

	private void drawMenu(Graphics g) {
		g.setColor(0x6eb4fa);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0);
		g.setFont(titleFont);
		g.drawString(menuTitle, 64, 2, Graphics.TOP | Graphics.HCENTER);

		final int top = titleFont.getHeight() + 4;
		final int height = bodyFont.getHeight() + 2;
		// With 12-pixel fonts, top is 16, a row is 14 pixels and 8 rows fit.
		final int rows = (128 - top) / height;
		// the first row shown keeps the cursor on screen
		final int first = Math.max(0, menuIndex - rows + 1);
		g.setFont(bodyFont);
		for(int i = first; i < menuItems.length && i < first + rows; i++) {
			int y = top + (i - first) * height;
			if(i == menuIndex) {
				g.setColor(0xFFFFAA);
				g.fillRect(2, y, 116, height);
				g.setColor(0);
			}
			g.drawString(menuItems[i], 5, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		// fullMax is menuItems.length, which exceeds rows here, so drawScrollbar never divides by
		// zero.
		if(menuItems.length > rows)
			EoETown.drawScrollbar(g, 121, top, 128 - top, first, rows, menuItems.length);
	}

	private void drawMessage(Graphics g) {
		final int height = bodyFont.getHeight() + 2;
		final int h = height * messageLines.length + 6;
		// A box taller than the screen starts at the top and runs off the bottom.
		final int y = Math.max(0, (128 - h) >> 1);
		g.setColor(0xFFFFAA);
		g.fillRect(4, y, 120, h);
		g.setColor(0);
		g.drawRect(4, y, 120, h);
		g.setFont(bodyFont);
		for(int i = 0; i < messageLines.length; i++)
			g.drawString(messageLines[i], 64, y + 3 + i * height, Graphics.TOP | Graphics.HCENTER);
	}

	// EoETown's mail screens set selectedMessageId, recipient and messageBody before these.
	final void openMessage() {
		send(14);
	}

	final void deleteMessage(int index) {
		send(17);
		// keeps the rows aligned with EoETown's list, which drops the same row
		String[][] rows = new String[inboxData.length - 1][];
		System.arraycopy(inboxData, 0, rows, 0, index);
		System.arraycopy(inboxData, index + 1, rows, index, rows.length - index);
		inboxData = rows;
	}

	final void sendReply() {
		send(18);
	}

	final void back() {
		showMenu(TOWN);
	}
}
