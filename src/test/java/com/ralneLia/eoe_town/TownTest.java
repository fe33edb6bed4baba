/*
 * Walks each town place through the game's menus from a hero in town. It checks the lines of each
 * message and the menus left behind against the rules StubServer applies.
 */
package com.ralneLia.eoe_town;

import static com.ralneLia.eoe_town.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** The town's places, each through the running game against the stand-in. */
public class TownTest {

	@Test
	public void shopBuyAndSell() throws Exception {
		town();
		choose("Shop");
		choose("Weapons");
		choose("Sword 60");
		// The sword costs 60 (id 12 gives 2 × 30), so the hero's 100 drops to 40, the third line
		// of the reply.
		assertEquals("Money: 40", closeMessage("You bought")[2]);
		choose("Weapons");
		choose("Axe 90");
		// The axe's 90 is more than the 40 left.
		closeMessage("Not enough money.");
		choose("Back");
		choose("Sell");
		choose("Sword 30");
		// Selling pays half the price, 30, which brings the money to 70.
		assertEquals("Money: 70", closeMessage("You sold")[2]);
		choose("Back");
		menu(GameState.TOWN);
	}

	@Test
	public void heroStatsAbilitiesSkillsEquipment() throws Exception {
		town();
		choose("Hero");
		choose("Stats");
		assertTrue(Arrays.asList(closeMessage(game.characterNames[0])).contains("Free points 5"));
		choose("Abilities");
		// The raises sum to 3, which leaves 2 of the 5 free points.
		type("2", "0", "0", "1");
		assertEquals("Free points: 2", closeMessage("Abilities raised.")[1]);
		choose("Abilities");
		// 3 is more than the 2 points left, so the server refuses.
		type("3");
		closeMessage("Only 2");
		choose("Skills");
		choose("Parry");
		closeMessage("Forgotten.");
		choose("Skills");
		// Strike and Parry share a skill class, so with Parry forgotten only Strike is listed.
		menu(GameState.LIST);
		assertArrayEquals(new String[] {"Strike", "Back"}, game.menuItems);
		choose("Back");
		choose("Equipment");
		choose("Weapon");
		choose("Dagger");
		closeMessage("You wear");
		choose("Weapon");
		// The equipped item now shows a star after its name.
		choose("Dagger *");
		closeMessage("You wear");
		choose("Back");
		choose("Back");
		menu(GameState.TOWN);
	}

	@Test
	public void looksEditPickHeadUploadShow() throws Exception {
		town();
		choose("Looks");
		choose("Greeting: Well met!");
		type("Hail, friend!");
		choose("Head: 1");
		choose("Hood");
		// the head list goes on from the head picked
		choose("Head: 3");
		menu(GameState.LIST);
		// Hood is head 3, so the list from head 3 on holds only Hood.
		assertArrayEquals(new String[] {"Hood", "Back"}, game.menuItems);
		choose("Back");
		choose("Upload");
		closeMessage("Looks saved.");
		choose("Show head");
		closeMessage("Hood");
		choose("Back");
		// the server gives back what was uploaded
		choose("Looks");
		menu(GameState.LOOKS);
		assertEquals("Head: 3", game.menuItems[3]);
		assertEquals("Greeting: Hail, friend!", game.menuItems[0]);
		choose("Back");
	}

	@Test
	public void friendsAndBans() throws Exception {
		town();
		choose("Friends");
		choose("Add friend");
		type("Nobody");
		closeMessage("No hero called");
		choose("Add friend");
		// Tilda is a hero on the server, so she can be added, and choosing her on the friends list
		// removes her again.
		type("Tilda");
		closeMessage("Tilda is now");
		choose("Friends");
		choose("Tilda");
		closeMessage("Tilda is no");
		choose("Ban");
		type("Morgan");
		closeMessage("Morgan is banned.");
		choose("Ban list");
		choose("Morgan");
		closeMessage("Morgan may");
		choose("Ban list");
		menu(GameState.LIST);
		// With Morgan's ban lifted, the list holds only Back.
		assertArrayEquals(new String[] {"Back"}, game.menuItems);
		choose("Back");
		choose("Back");
	}

	@Test
	public void ranksAndWiseMan() throws Exception {
		town();
		choose("Ranks");
		choose("Richest");
		assertTrue(closeMessage("Richest")[1].startsWith("1. "));
		choose("Back");
		choose("Wise man");
		choose("Money");
		closeMessage("Money");
		choose("Back");
	}

	@Test
	public void clan() throws Exception {
		town();
		String hero = game.characterNames[0];
		choose("Clan");
		// a new hero is invited to the queen's clan
		choose("Reject");
		closeMessage("You declined");
		// Rejecting cleared the invitation, so there is no clan to join.
		choose("Join");
		closeMessage("No invitation.");
		choose("Create");
		type("Dawn", "DWN");
		closeMessage("You lead");
		choose("Invite");
		type("Morgan");
		// Morgan belongs to no account and joins at once.
		closeMessage("Morgan joined.");
		choose("Hierarchy");
		choose("Morgan");
		closeMessage("Morgan is out.");
		choose("Edit");
		// A new clan starts open, so the first Edit closes it.
		assertEquals("closed.", closeMessage("The clan is now")[1]);
		choose("Stats");
		closeMessage("Wins: ");
		choose("Clan list");
		// Dawn has one member once Morgan is out.
		assertTrue(Arrays.asList(closeMessage("Clans")).contains("Dawn [DWN] 1"));
		choose("Leave");
		closeMessage("You left");
		// Leaving as leader ended Dawn. Setting an invitation on the server gives Join a clan to
		// enter.
		server.heroes.get(hero).invitation = "Queen's Guard";
		choose("Join");
		closeMessage("You joined");
		choose("My clan");
		closeMessage("Queen's Guard [QG]");
		choose("Back");
	}

	@Test
	public void extras() throws Exception {
		town();
		choose("Extras");
		choose("Invite a friend");
		// amy has no @, so the invitation is refused.
		type("0123", "amy");
		closeMessage("Give a phone");
		choose("Invite a friend");
		type("0123", "amy@example.org");
		closeMessage("Invitation sent.");
		choose("Beta entry");
		closeMessage("You are on");
		choose("Pay");
		choose("3 EUR");
		// the stand-in takes no payment
		closeMessage("Not paid.");
		choose("Back");
		choose("Back");
	}
}
