package com.ralneLia.eoe_town;

import static org.junit.Assert.fail;

import eoestub.StubServer;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the stand-in and the MIDlet under Headless once per test JVM, and acts as the user. */
final class Host {
	static StubServer server;
	static EoETown midlet;
	static GameState game;

	static synchronized void start() throws Exception {
		// Synchronized with an early return, so the server and emulator start once per JVM however
		// many tests call this.
		if (server != null)
			return;
		server = new StubServer(Integer.getInteger("stub.port"));
		// The JAD path comes from the jad system property. The system class loader lets the test
		// reach the MIDlet's own classes.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", System.getProperty("jad"), EoETown.class.getName()});
		await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
		midlet = (EoETown) MIDletBridge.getCurrentMIDlet();
		await("the game canvas", () -> current() instanceof GameState);
		game = (GameState) current();
		await("the first start's install", () -> game.menu == GameState.LOGIN);
	}

	/** Ends the game as the host does and starts it again: startApp makes a new canvas when none is shown. */
	static void restart() throws Exception {
		GameState old = game;
		midlet.destroyApp(false);
		// Display keeps the shown screen in a private field, so it is cleared through reflection.
		Field current = Display.class.getDeclaredField("current");
		current.setAccessible(true);
		// a reply still on its way to the old canvas may show it again, so the screen is cleared until it stays so
		await("no screen", () -> {
			try {
				current.set(Display.getDisplay(midlet), null);
				Thread.sleep(500);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return current() == null;
		});
		midlet.startApp();
		await("a new game canvas", () -> current() instanceof GameState && current() != old);
		game = (GameState) current();
	}

	/** Walks a hero of the start's into the town. */
	static void town() throws Exception {
		start();
		if (game.menu == GameState.HEROES)
			choose(game.menuItems[0]);
		menu(GameState.TOWN);
	}

	/** Gives one of EoETown's commands to the screen shown, as its soft key does. */
	static void command(String name) throws Exception {
		Field field = EoETown.class.getDeclaredField(name);
		field.setAccessible(true);
		midlet.commandAction((Command) field.get(midlet), current());
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void await(String what, BooleanSupplier condition) {
		// Each wait gives up after 30 s and polls every 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what + "; shown: " + (midlet == null ? null : current() == game ? game.screen + " " + Arrays.toString(game.screen == GameState.MESSAGE ? game.messageLines : game.menuItems) : current().getTitle()));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void press(int action) {
		// Waits out a request from the two-argument constructor, so a key press does not reach a
		// screen that is about to change.
		await("no running request", () -> !game.requestRunning);
		game.keyPressed(game.getKeyCode(action));
	}

	/** Moves the cursor to the row and presses fire. */
	static void choose(String row) {
		await(row + " in " + Arrays.toString(game.menuItems), () -> game.screen == GameState.MENU && Arrays.asList(game.menuItems).contains(row));
		// It only ever presses DOWN. A row above the cursor is reached only if the menu wraps
		// around.
		while (!game.menuItems[game.menuIndex].equals(row))
			press(Canvas.DOWN);
		press(Canvas.FIRE);
	}

	/** Types the values into the form shown and presses OK. */
	static void type(String... values) {
		await("a form", () -> current() instanceof Form);
		Form form = (Form) current();
		for (int i = 0; i < values.length; i++)
			((TextField) form.get(i)).setString(values[i]);
		// The OK command goes straight to the canvas, which handles the form as the soft key
		// would.
		game.commandAction(game.okCommand, form);
	}

	/** Waits for a message box whose text starts with the line, and closes it; gives its lines. */
	static String[] closeMessage(String line) {
		await("the message " + line, () -> game.screen == GameState.MESSAGE && game.messageLines[0].startsWith(line));
		// Taken before the press, because closing the message may replace messageLines.
		String[] lines = game.messageLines;
		press(Canvas.FIRE);
		return lines;
	}

	static void menu(int id) {
		await("menu " + id + ", showing " + game.menuTitle + " " + Arrays.toString(game.menuItems), () -> game.screen == GameState.MENU && game.menu == id);
	}
}
