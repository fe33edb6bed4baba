package com.ralneLia.eoe_town;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class EoETown extends MIDlet implements CommandListener {

    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command replyCommand = new Command("Reply", Command.ITEM, 2);
    private final Command readCommand = new Command("Read", Command.ITEM, 1);
    private final Command deleteCommand = new Command("Delete", Command.ITEM, 2);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private final Command sendCommand = new Command("Send", Command.OK, 1);

    private GameState game;

    /**
     * Label of the inbox row last selected; it becomes the From line of the message form and the
     * recipient of a reply sent from there.
     */
    private String sender;

    /**
     * Both icons load during class initialization, so loadImage's garbage collection and 200 ms
     * pauses run before the first instance exists; a missing unread icon falls back to the mail
     * image.
     */
    private static final Image readIcon = loadImage("read",  true);
    private static final Image unreadIcon = loadImage("unread", true);

    private List inboxList;
    private List namesList;
    private TextBox replyBox;
    private Form messageForm;
    /**
     * Screen that was current when the reply box, names list or message form was last shown, or
     * when returnToInbox ran; Cancel in the reply box goes back to it.
     */
    private Displayable previousScreen;

    private int selectedIndex;

    private final Form waitForm;

    protected Image logoImage;

    /**
     * Each entry is one loading-screen page whose lines are separated by '#' for splitLines; the
     * first line is drawn in blue as a heading.
     */
    private static final String[] introMessages = {
	"- Installing game -#Welcome to the#World of Eidolon.#You begin in#Orumant, a town",
	"- Installed 20% -#ruled by beautiful#Queen Sorena#youngest of#three sisters.",
	"- Installed 40% -#A war threatens#peace in Eidolon#and the Queens#have ordered all",
	"- Installed 60% -#heroes to go and#fight in the arena#to prepare for the#coming battle.",
	"- Installed 80% -#You have mail#waiting for you in#the TAVERN inbox.#Go and check it."
    };

    public EoETown() {
	messageForm = new Form(null);
	new List("", Choice.IMPLICIT, new String[]{"Read", "Reply", "Delete", "Town", "Back"}, null);
	waitForm = new Form("Please wait");
    }

    public final void startApp() {
	// startApp runs again on each resume, so the item is added only once.
	if(waitForm.size() == 0)
	    waitForm.append(new StringItem("Please wait", ""));

	Displayable current;
	// A null current screen means a first launch; a resume shows whatever screen was already
	// current.
	if((current = Display.getDisplay(this).getCurrent()) == null) {
	    game = new GameState(this);
            Display.getDisplay(this).setCurrent(game);
	} else
	    Display.getDisplay(this).setCurrent(current);
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) {
	if(game.pinger != null)
	    game.pinger.stop();
	game.session = null;

	if(unconditional)
	    notifyDestroyed();
    }

    /**
     * Returns the record as UTF-8 text, or "" when the store is missing (it is not created here),
     * the record is absent or its data is null. Passing -1 selects the id equal to the record
     * count, which is the last record only while ids run from 1 with none deleted.
     */
    protected static final String readRecord(String database, int record) {
        try {
	    RecordStore store = RecordStore.openRecordStore(database, false);
	    try {
		if(record == -1)
		    record = store.getNumRecords();

		byte[] buffer;
		if((buffer = store.getRecord(record)) != null)
		    return HttpRequestThread.decodeUtf8(buffer);
		else
		    return "";
	    } finally {
		// Closes the store even when getRecord throws, before the catch turns the exception into
		// "".
		store.closeRecordStore();
	    }
        } catch (RecordStoreException e) {
            return "";
        }
    }

    /**
     * Appends every entry as its own UTF-8 record, creating the store if needed; entries must be
     * Strings, and existing records are kept, so saving the same list twice duplicates it.
     */
    protected static final void saveRecords(String database, Vector entries) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(database, true);
        try {
	    for(int i = 0; i < entries.size(); i++) {
		byte[] buffer = HttpRequestThread.encodeUtf8((String)entries.elementAt(i));
		store.addRecord(buffer, 0, buffer.length);
		// Yields at i = 0, 4, 8 and so on, letting other threads run during a long save.
		if(i % 4 == 0)
		    Thread.yield();
	    }
        } finally {
	    store.closeRecordStore();
        }
    }

    protected static final void saveRecord(String database, String value) throws RecordStoreException {
	RecordStore store = RecordStore.openRecordStore(database, true);
	try {
	    byte[] buffer = HttpRequestThread.encodeUtf8(value);
	    store.addRecord(buffer, 0, buffer.length);
	} finally{
	    store.closeRecordStore();
	}
    }

    /**
     * Opening without create throws when the store does not exist; closing it again before
     * deleteRecordStore matters because deleting a store that is still open fails.
     */
    protected static final void deleteStore(String database) throws RecordStoreException {
	RecordStore store = RecordStore.openRecordStore(database, false);
	store.closeRecordStore();
	RecordStore.deleteRecordStore(database);
    }

    public final void commandAction(Command command, Displayable displayable) {
	if(!game.ready)
	    return;

	// The selected row and its message id (column 2 of inboxData) are captured before any branch,
	// so Read, Reply and Delete all act on the same row.
	if (displayable == inboxList) {
	    selectedIndex = inboxList.getSelectedIndex();
	    if(selectedIndex >= 0) {
		game.selectedMessageId = game.inboxData[selectedIndex][2];
		sender = inboxList.getString(inboxList.getSelectedIndex());
	    }
	    if (command == readCommand
		|| command == List.SELECT_COMMAND) {
		Display.getDisplay(this).setCurrent(waitForm);
		messageForm.setTitle("Please wait");
		// messageForm is reused for every message, so its old items are removed before showMessage
		// fills it again.
		while(messageForm.size() > 0)
		    messageForm.delete(0);

		game.openMessage();

	    } else if (command == replyCommand)  {
		game.recipient = inboxList.getString(inboxList.getSelectedIndex());
		showReplyBox();

	    } else if (command == deleteCommand) {
		game.deleteMessage(selectedIndex);
		inboxList.delete(selectedIndex);
		// Rebuilding with an empty array leaves an inbox that carries only Back.
		if(inboxList.size() == 0)
		    showInbox(new String[0][0]);
		Display.getDisplay(this).setCurrent(waitForm);

	    } else if (command == backCommand)
		game.back();

	} else if (displayable == replyBox) {
	    if (command == cancelCommand) {
		Display.getDisplay(this).setCurrent(previousScreen);
	    } else if (command == sendCommand) {
		// Send only copies the text into game; what happens next depends on sendReply.
		game.messageBody = replyBox.getString();
		game.sendReply();
	    }

	} else if (displayable == messageForm) {
	    if (command == backCommand) {
		returnToInbox();
	    } else if(command == replyCommand) {
		game.recipient = sender;
		showReplyBox();
	    } else if(command == deleteCommand) {
		game.deleteMessage(selectedIndex);
		inboxList.delete(selectedIndex);
		Display.getDisplay(this).setCurrent(waitForm);
	    }

	} else if(displayable == namesList) {
	    if (command == backCommand) {
		game.back();
	    } else {
		game.recipient = namesList.getString(namesList.getSelectedIndex());
		showReplyBox();
	    }
	}
    }

    public final void showInbox(String[][] inbox) {
	Display.getDisplay(this).setCurrent(waitForm);

        // Polls up to ten times at 100 ms, about one second, for the wait screen to appear before
        // building the list.
        int tries = 10;
        while(!waitForm.isShown() && (tries-- > 0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }

	inboxList = new List("Inbox", Choice.IMPLICIT);

	// Each inbox row holds a label, a read flag ("1" means read) and an id; only a nonempty inbox
	// gets Read, Delete and Reply.
	if(inbox.length > 0) {
	    for(int i = 0; i < inbox.length; i++)
		inboxList.append(inbox[i][0], inbox[i][1].equals("1") ? readIcon : unreadIcon);

	    inboxList.addCommand(readCommand);
	    inboxList.addCommand(deleteCommand);
	    inboxList.addCommand(replyCommand);
	}

	inboxList.addCommand(backCommand);
	inboxList.setCommandListener(this);

	Display.getDisplay(this).setCurrent(inboxList);
    }

    public final void showNames(String[] names) {
	namesList = new List("Names", Choice.IMPLICIT, names, null);
	namesList.addCommand(backCommand);
	namesList.setCommandListener(this);

	previousScreen = Display.getDisplay(this).getCurrent();
	Display.getDisplay(this).setCurrent(namesList);
    }

    /**
     * Marks the open message as read by redrawing its row with the read icon and its label from
     * inboxData.
     */
    final void returnToInbox() {
	inboxList.set(inboxList.getSelectedIndex(), game.inboxData[inboxList.getSelectedIndex()][0], readIcon);
	previousScreen = Display.getDisplay(this).getCurrent();
	Display.getDisplay(this).setCurrent(inboxList);
    }

    final void showReplyBox() {
	// The reply text is capped at 120 characters.
	replyBox = new TextBox("To: ".concat(game.recipient), null, 120, TextField.ANY);

	replyBox.addCommand(sendCommand);
	replyBox.addCommand(cancelCommand);
	replyBox.setCommandListener(this);

	previousScreen = Display.getDisplay(this).getCurrent();

	Display.getDisplay(this).setCurrent(replyBox);
    }

    /**
     * Sets game.ready, which lets commandAction act again; adding a command that a screen already
     * has does nothing, so repeated calls add no duplicate commands.
     */
    final void showMessage() {
	game.ready = true;

        messageForm.setTitle(game.messageTitle);
        messageForm.append("From: " + sender + "\n");
	messageForm.append(game.messageBody);

	messageForm.addCommand(deleteCommand);
	messageForm.addCommand(replyCommand);
	messageForm.addCommand(backCommand);
	messageForm.setCommandListener(this);

	previousScreen = Display.getDisplay(this).getCurrent();
	Display.getDisplay(this).setCurrent(messageForm);
    }

    /**
     * Each attempt first runs garbage collection and sleeps 200 ms; any Throwable, including
     * running out of memory, counts as a failure. A failed "unread" switches at once to "mail".
     * After five failures, retry selects a blank 100x1 image instead of null.
     */
    static final Image loadImage(String name, boolean retry) {
	int tries = 5;
	while(tries-- > 0) {
	    try {
		System.gc();
		Thread.sleep(200);
		return Image.createImage("/" + name + ".png");
	    } catch (Throwable e) {
		if(name.equals("unread"))
		    return loadImage("mail", true);
		// retry
	    }
	}

	// fall back to a blank placeholder image
	if(retry)
	    return Image.createImage(100, 1);
	else
	    return null;
    }

    /**
     * Splits on '#': "a#b#" gives "a", "b" and "", and a string without '#' comes back as the only
     * element.
     */
    public static final String[] splitLines(String input) {
        Vector lines = new Vector();

        int prevIndex = 0;
        int index;
        while((index = input.indexOf('#', prevIndex)) != -1) {
            lines.addElement(input.substring(prevIndex, index));
            prevIndex = index + 1;
        }
        lines.addElement(input.substring(prevIndex));

        String[] result = new String[lines.size()];
        for(int i = 0; i < lines.size(); i++)
            result[i] = (String)lines.elementAt(i);

        return result;
    }

    /**
     * The top 3 rows hold the up arrow and the bottom 3 the down arrow, leaving height - 7 pixels
     * for the thumb, which starts at y + 4. With height 107, index 20, fullSize 10 and fullMax
     * 100, the thumb is 10 pixels tall at y + 24. fullMax must not be zero.
     */
    public static final void drawScrollbar(Graphics g, int x, int y, int height, int index, int fullSize, int fullMax) {
	height -= 7;

	int rectY = height * index / fullMax;
	int rectH = height * fullSize / fullMax;

	g.setColor(0x808080);
	g.fillRect(x, y + 4 + rectY, 5, rectH);

	// up arrow
	g.setColor(0);
	g.drawLine(x + 2, y + 0, x + 2, y + 0);
	g.drawLine(x + 1, y + 1, x + 3, y + 1);
	g.drawLine(x + 0, y + 2, x + 4, y + 2);

	// down arrow
	y += height + 7;
	g.drawLine(x + 0, y - 3, x + 4, y - 3);
	g.drawLine(x + 1, y - 2, x + 3, y - 2);
	g.drawLine(x + 2, y - 1, x + 2, y - 1);
    }

    /**
     * Fills the 128x128 background and centres a block sized for two title lines and four body
     * lines; the first body line sits two body heights below the title.
     */
    public static final void drawCopyright(Graphics g) {
	g.setColor(0x6eb4fa);
	g.fillRect(0, 0, 128, 128);

	g.setColor(0);

	g.setFont(GameState.titleFont);

	final int titleHeight = GameState.titleFont.getHeight() + 4;
	final int bodyHeight = GameState.bodyFont.getHeight() + 4;
	final int height = titleHeight * 2 + bodyHeight * 4;

	int y = (128 - height) >> 1;
	g.drawString("\u00a9Brightfold 2004", 64, y, Graphics.TOP | Graphics.HCENTER);
	y += bodyHeight;
	g.setFont(GameState.bodyFont);
	g.drawString("All rights reserved.", 64, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
	g.drawString("Era of Eidolon\u2122", 64, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
	g.drawString("is a trademark", 64, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
	g.drawString("of Brightfold Ltd.", 64, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The logo loads once and is kept; a negative counter draws only the logo, otherwise counter
     * modulo five picks the page.
     */
    public final void drawLoadingScreen(Graphics g, int counter) {
	if(logoImage == null)
	    logoImage = loadImage("logo", true);

	g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);

	if(counter < 0)
	    return;

	Font font = GameState.bodyFont;
	g.setFont(font);

	final int fontHeight = font.getHeight();
	final int height = fontHeight + (fontHeight >> 2);

	String[] strings = splitLines(introMessages[counter % introMessages.length]);

	// The box is at least 102 pixels wide, or the widest line plus 5, and its height fits five
	// lines. With a 12-pixel font each line takes 15 pixels, so h is 80 and the box top is at 24.
	int width = 100 + 2;
	for(int i = 0; i < strings.length; i++)
	    width = Math.max(width, font.stringWidth(strings[i]) + 3 + 2);
	final int h = height * introMessages.length + 3 + 2;

	g.setColor(0xFFFFAA);
	g.fillRect((128 - width) >> 1, (128 - h) >> 1, width, h);
	g.setColor(0);
	g.drawRect((128 - width) >> 1, (128 - h) >> 1, width, h);

	for(int i = 0; i < strings.length; i++) {
	    g.setColor(i == 0 ? 0xFF : 0x000000);
	    g.drawString(strings[i], 64, ((128 - h) >> 1) + i * height + 3, Graphics.TOP | Graphics.HCENTER);
	}
    }

    /**
     * Floor of the square root, found one bit pair at a time; for v = 10 the loop leaves 3.
     * Starting at 0x4000 is enough below 0x10000 because the root is then under 256, and a
     * negative v returns 0.
     */
    static final int isqrt(int v) {
	int op  = v;
	int res = 0;
	int one = (op >= 0x10000) ? 0x40000000 : 0x4000;

	while(one != 0) {
	    int res_one = res + one;
	    if(op >= res_one) {
		op -= res_one;
		res = res_one + one;
	    }
	    res >>= 1;
	    one >>= 2;
	}

	return res;
    }
}
