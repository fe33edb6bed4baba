/*
 * Drives the tavern mail screens of the running game against StubServer and checks both what is
 * shown and the game's inboxData. The helpers wait for a List, Form or TextBox with the expected
 * title, then act on it as a user would. The tests run in name order.
 */
package com.ralneLia.eoe_town;

import static com.ralneLia.eoe_town.Host.*;
import static org.junit.Assert.*;

import eoestub.StubServer;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tavern mail through EoETown's inbox, message and reply screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {

	/**
	 * Waits on the row count as well as the title. A caller can then wait for the inbox to show a
	 * new or deleted mail instead of taking the inbox already on screen.
	 */
	private static List list(String title, int rows) {
		await(title + " of " + rows, () -> current() instanceof List && ((List) current()).getTitle().equals(title) && ((List) current()).size() == rows);
		return (List) current();
	}

	private static void pick(String title, int rows, String row) {
		List list = list(title, rows);
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(row))
				list.setSelectedIndex(i, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	private static void reply(String text) throws Exception {
		await("the reply box", () -> current() instanceof TextBox);
		((TextBox) current()).setString(text);
		command("sendCommand");
	}

	@Test
	public void a_readReplyDeleteWrite() throws Exception {
		town();
		String hero = game.characterNames[0];
		closeMessage("You have new mail");
		choose("Tavern");
		// the welcome mail waits unread
		pick("Inbox", 1, "Sorena");
		// Column 1 of a row is the read flag, as in the server's from#read#id rows, so it reads 0
		// until the mail is opened.
		assertEquals("0", game.inboxData[0][1]);
		await("the mail", () -> current() instanceof Form && ((Form) current()).getTitle().equals("Mail from Sorena"));
		assertTrue(((StringItem) ((Form) current()).get(1)).getText().startsWith("Welcome"));
		command("replyCommand");
		reply("Thank you, Queen.");
		// Sorena belongs to no account, so the server answers her mail with a mail of its own,
		// which brings the inbox to two rows.
		closeMessage("Mail sent.");
		// Sorena has answered, and the welcome mail is read
		List before = list("Inbox", 2);
		assertEquals("1", game.inboxData[0][1]);
		command("deleteCommand");
		// EoETown's wait screen gives way to the inbox again
		await("the new inbox", () -> current() != before);
		list("Inbox", 1);
		assertEquals(1, game.inboxData.length);

		command("backCommand");
		choose("Write mail");
		// The names list holds every hero on the server, the player's own hero included, so the
		// hero can write to itself.
		pick("Names", server.heroes.size(), hero);
		reply("A note to myself.");
		closeMessage("Mail sent.");
		list("Inbox", 2);
		assertEquals(hero, game.inboxData[1][0]);
		// the ping tells the town of the unread mail
		command("backCommand");
		closeMessage("You have new mail");
	}

	@Test
	public void b_mailToNoSuchHeroIsRefused() throws Exception {
		town();
		StubServer.Mail ghost = new StubServer.Mail(900, "Ghost", "Boo");
		// read already, so no note of it comes while the test walks
		ghost.read = true;
		server.heroes.get(game.characterNames[0]).inbox.add(ghost);
		choose("Tavern");
		await("the inbox", () -> current() instanceof List && ((List) current()).getTitle().equals("Inbox"));
		// Mail from earlier steps may still be there, so the row count is taken from the game and
		// not fixed.
		pick("Inbox", game.inboxData.length, "Ghost");
		await("the mail", () -> current() instanceof Form && ((Form) current()).getTitle().equals("Mail from Ghost"));
		command("replyCommand");
		reply("Who are you?");
		closeMessage("No hero called");
		menu(GameState.TOWN);
	}
}
