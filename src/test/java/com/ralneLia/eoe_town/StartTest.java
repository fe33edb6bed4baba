package com.ralneLia.eoe_town;

import static com.ralneLia.eoe_town.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the account, the heroes and the town, in the order a new player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * The methods share one game and server in name order. b registers "ann", c needs that login,
	 * and e starts again from the key saved in b.
	 */
	@Test
	public void a_firstStartInstalls() throws Exception {
		start();
		assertTrue(EoETown.readRecord(GameState.INSTALL_STORE, 1).startsWith("How to play#"));
		assertTrue(EoETown.readRecord(GameState.INSTALL_STORE, 4).indexOf("strikes") > 0);
		assertEquals(-1, game.counter);
	}

	@Test
	public void b_accountRefusalsThenRegister() throws Exception {
		start();
		menu(GameState.LOGIN);
		choose("Log in");
		type("nobody", "secret");
		closeMessage("Wrong name");
		choose("Register");
		// An empty name is refused, and the same password then registers on the next try.
		type("", "secret");
		closeMessage("Enter a name.");
		choose("Register");
		type("ann", "secret");
		menu(GameState.HEROES);
		// The key stored here is what e's restart logs in with.
		assertTrue(EoETown.readRecord(GameState.KEY_STORE, -1).length() > 0);
	}

	@Test
	public void c_heroesCreateDeletePick() throws Exception {
		menu(GameState.HEROES);
		choose("New hero");
		type("Arel");
		choose("Male");
		choose("Delete hero");
		choose("Arel");
		menu(GameState.HEROES);
		// With Arel deleted, only the two fixed entries are left.
		assertArrayEquals(new String[] {"New hero", "Delete hero"}, game.menuItems);
		choose("New hero");
		type("Bran");
		choose("Female");
		choose("Bran");
		menu(GameState.TOWN);
	}

	@Test
	public void d_townMessagesAndPing() throws Exception {
		// the hero's first ping brings the welcome mail's note
		closeMessage("You have new mail");
		choose("Messages");
		choose("Rules");
		closeMessage("Rules");
		choose("Back");
		menu(GameState.TOWN);
		// the hero's ping keeps the session and tells the server the hero is online
		await("the hero's ping", () -> server.sessions.values().stream().anyMatch(s -> s.hero != null && "Bran".equals(s.hero.name) && s.onlineStatus != null && s.onlineStatus.startsWith("1")));
	}

	@Test
	public void e_laterStartsLogInByKeyOrName() throws Exception {
		GameState first = game;
		restart();
		// The game replaced by restart keeps no session.
		assertNull(first.session);
		menu(GameState.HEROES);
		assertEquals(-1, game.counter);
		// nothing was installed again
		assertEquals("", EoETown.readRecord(GameState.INSTALL_STORE, 5));

		// a key the server no longer knows falls back to the login menu
		EoETown.saveRecord(GameState.KEY_STORE, "stale");
		restart();
		closeMessage("Wrong name");
		choose("Log in");
		type("ann", "secret");
		menu(GameState.HEROES);
		// Logging in by name still lists the hero Bran, created in c.
		assertEquals("Bran", game.menuItems[0]);
	}
}
