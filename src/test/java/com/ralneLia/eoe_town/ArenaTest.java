/*
 * Drives the arena through Host as a user would: a challenge and fight to the result, then
 * befriending and the won report, an incoming challenge, and fleeing. The tests run in name order
 * on one shared game, so c_flee goes on with the fight that b_incomingChallengeIsAsked leaves
 * open.
 */
package com.ralneLia.eoe_town;

import static com.ralneLia.eoe_town.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The arena against the stand-in's own heroes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {

	@Test
	public void a_challengeFightResultBefriendReport() throws Exception {
		town();
		String hero = game.characterNames[0];
		choose("Arena");
		choose("Random");
		choose("Morgan 0W");
		closeMessage("Challenge sent");
		// the challenge waits, and the pinger polls faster
		await("the waiting state", () -> game.pingState == 41);
		menu(GameState.FIGHT);
		// The fight title ends with the opponent's name and hit points, taken from the board
		// reply.
		assertTrue(game.menuTitle.endsWith("Morgan 20"));
		boolean told = false;
		while (game.menu != GameState.RESULT) {
			// Skips the plain reply to a sent turn, so only the told actions of ended rounds are
			// read.
			await("the fight to go on", () -> game.screen == GameState.MENU || !game.messageLines[0].equals("Turn sent."));
			if (game.screen == GameState.MESSAGE) {
				// the anim scripts of the first start tell each action
				told |= game.messageLines[0].startsWith(hero + " strikes Morgan for ");
				press(Canvas.FIRE);
			} else if (game.menu == GameState.FIGHT)
				choose("Strike");
		}
		assertTrue(told);
		choose("Befriend Morgan");
		closeMessage("Morgan is now");
		choose("Town");
		// the hero's ping again
		await("the town's ping", () -> game.pingState == 0);
		choose("Arena");
		choose("Reports");
		choose("Won");
		closeMessage("Won against Morgan");
		choose("Back");
		choose("Back");
	}

	@Test
	public void b_incomingChallengeIsAsked() throws Exception {
		town();
		// The town ping then carries this challenge, which GameState shows as the challenge menu.
		server.heroes.get(game.characterNames[0]).challengedBy = "Tilda";
		menu(GameState.CHALLENGE);
		choose("Fight Tilda");
		menu(GameState.FIGHT);
	}

	@Test
	public void c_flee() throws Exception {
		menu(GameState.FIGHT);
		choose("Flee");
		closeMessage("You fled.");
		// Fleeing's reply leads on to the result request, so two boxes follow in this order.
		closeMessage("Tilda wins!");
		choose("Town");
		choose("Arena");
		choose("Reports");
		choose("Fled");
		closeMessage("Fled from Tilda");
		choose("Back");
		choose("Back");
	}
}
