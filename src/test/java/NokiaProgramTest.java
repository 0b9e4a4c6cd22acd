/*
 * Drives the Nokia program end to end through its real MIDlet, GameState, and its AdventureCanvas.
 * Each test starts the MIDlet through Harness and plays the sample game with key presses and
 * main-menu choices. It then checks the canvas's fields, its ScriptVm and the records saved under
 * store names prefixed "nokia". press sends one key with pauses, and await and awaitReply poll the
 * canvas's state. pick, act, use and toGarden combine these into whole moves, and every wait fails
 * after ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Nokia program's jobs, played on its sample game through the real MIDlet: keys go to the
 * canvas, and the tests read what it shows.
 */
public class NokiaProgramTest {

    /**
     * Number-pad key codes for 5, 4, 6, 2, 8 and 3. 5 fires, 4 and 6 step along the verb bar, 2
     * and 8 move in a list, and 3 backs out.
     */
    static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, SKIP = 51;
    // the soft keys as MicroEmulator reports them: right opens the menu, left acts as fire
    static final int MENU_KEY = -7, SOFT_FIRE = -6;
    /**
     * Verb bar positions. ITEMS is passed over while the inventory is empty, so stepping right
     * from LOOK visits the other four and comes back.
     */
    static final int LOOK = 0, USE = 1, TAKE = 2, WALK = 3, TALK = 4, ITEMS = 5;
    /**
     * Colours of the sample pictures as 0xRRGGBB, matched against the pixel that colour() reads.
     */
    static final int CELLAR = 0x6e5a3c, GARDEN = 0x3c8c3c, CRATE = 0x966428, GAME_OVER = 0xa01e1e;

    /**
     * Set afresh before each test from the MIDlet that Harness started.
     */
    GameState game;
    AdventureCanvas canvas;

    @Before
    public void start() {
        // The cast holds because Harness returns the MIDlet started from the class name GameState.
        game = (GameState) Harness.start("GameState");
        canvas = game.canvas;
    }

    @After
    public void stop() {
        // Stops the game and its sounds, as Exit does before notifyDestroyed.
        game.destroyApp(true);
    }

    void loaded() {
        // Loading is done once gameInitialized is set and the canvas's screenMode is back at 0.
        Harness.waitFor("the data to load", () -> game.gameInitialized && canvas.screenMode == 0);
    }

    void press(int key) {
        // Calls the key handlers directly. The key is held 100 ms, then 50 ms pass before the
        // next, giving the canvas's thread time to act.
        canvas.keyPressed(key);
        Harness.pause(100);
        canvas.keyReleased(key);
        Harness.pause(50);
    }

    void await(int state) {
        // Polls the canvas's state every 10 ms for up to 10 s.
        Harness.waitFor("state " + state, () -> canvas.state == state);
    }

    void menu(int entry) {
        // Selects the entry and calls commandAction as the List would on SELECT_COMMAND, the only
        // command the engine acts on.
        game.menu.setSelectedIndex(entry, true);
        game.commandAction(List.SELECT_COMMAND, game.menu);
    }

    /** From the intro, a key opens the main menu and play enters the first room. */
    void play() {
        loaded();
        press(FIRE);
        menu(0);
        // Without a save, Play enters the first room's text in state 28; with one it would stop at
        // 23, and this wait would time out.
        await(28);
        press(FIRE);
        await(3);
    }

    void verb(int index) {
        // At most six steps, once round the bar. ITEMS is reachable only when something is
        // carried, or the assert fails.
        for (int i = 0; i < 6 && canvas.menuIndex != index; i++) {
            press(RIGHT);
        }
        assertEquals(index, canvas.menuIndex);
    }

    void select(String entry) {
        // Moves down at most lineCount times until the highlighted line matches; the bound keeps a
        // missing entry from looping.
        for (int i = 0; i < canvas.lineCount && !entry.equals(canvas.lineBuffers[canvas.selectedLine].toString()); i++) {
            press(DOWN);
        }
        assertEquals(entry, canvas.lineBuffers[canvas.selectedLine].toString());
    }

    /** Opens a verb's list and fires on the entry. */
    void pick(int verb, String entry) {
        verb(verb);
        // The first fire opens the verb's list, state 5; the second runs the chosen entry.
        press(FIRE);
        await(5);
        select(entry);
        press(FIRE);
    }

    /** Runs a verb on an entry and waits until its reply, or the next room, shows. */
    void act(int verb, String entry) {
        pick(verb, entry);
        awaitReply();
    }

    void awaitReply() {
        // 28, 10 and 25 are the states in which the tests read a room or reply, the rat's scrolled
        // message, and the ending.
        Harness.waitFor("a reply", () -> canvas.state == 28 || canvas.state == 10 || canvas.state == 25);
    }

    void dismiss() {
        // Fire closes the text and returns to the verb bar, state 3.
        press(FIRE);
        await(3);
    }

    /** Picks an inventory item, then its Use option, then a target. */
    void use(String item, String target) {
        pick(ITEMS, item);
        // The item's list, state 17, holds Look then Use, so one DOWN reaches Use, which lists
        // targets in state 20.
        await(17);
        press(DOWN);
        press(FIRE);
        await(20);
        select(target);
        press(FIRE);
        awaitReply();
    }

    /** From Continue / New game, New game and Yes enter the first room. */
    void confirmNewGame() {
        // From 23, New game is the second line. It asks again in 29 with No first and Yes second,
        // so DOWN picks Yes.
        press(DOWN);
        press(FIRE);
        await(29);
        press(DOWN);
        press(FIRE);
        await(28);
        assertEquals("In the cellar", canvas.titleLines[0]);
    }

    void toGarden() {
        // The door opens only after the key is taken and used on it, and then the stairs lead to
        // the garden.
        act(TAKE, "key");
        dismiss();
        use("key", "door");
        dismiss();
        act(WALK, "stairs");
        assertEquals("In the garden", canvas.titleLines[0]);
    }

    String page() {
        StringBuffer text = new StringBuffer();
        // Joins the four page lines the canvas shows, so a long message yields only its visible
        // page.
        for (int i = 0; i < 4; i++) {
            text.append(canvas.pageLines[i]);
        }
        return text.toString();
    }

    static int colour(Image image) {
        int[] rgb = new int[1];
        // Top-left pixel with the alpha byte masked off.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsTheSplashAndLoadingBarThenAKeyOpensTheMenu() {
        assertEquals(7, game.currentScreen);
        assertEquals(7, game.gameMode);
        // A key before the data is loaded does nothing.
        press(FIRE);
        assertEquals(7, game.currentScreen);
        loaded();
        assertTrue(canvas.introShown);
        // After loading, the intro frame is set and the room and subject names are filled from the
        // sample data.
        assertNotNull(canvas.introFrame);
        assertEquals("Cellar", canvas.roomNames[0]);
        assertEquals("key", canvas.subjectNames[0]);
        press(FIRE);
        assertEquals(1, game.currentScreen);
        Harness.waitFor("the menu", () -> Display.getDisplay(game).getCurrent() == game.menu);
    }

    @Test
    public void mainMenuPlaysTogglesSoundAndExits() {
        loaded();
        press(FIRE);
        assertEquals("Play", game.menu.getString(0));
        assertEquals("Sound: on", game.menu.getString(1));
        assertEquals("Exit", game.menu.getString(2));
        // Each toggle rewrites menu entry 1 in place.
        menu(1);
        assertFalse(game.soundEnabled);
        assertEquals("Sound: off", game.menu.getString(1));
        menu(1);
        assertTrue(game.soundEnabled);
        assertEquals("Sound: on", game.menu.getString(1));
        menu(0);
        assertEquals(2, game.currentScreen);
        assertEquals(2, game.gameMode);
        Harness.waitFor("the canvas", () -> Display.getDisplay(game).getCurrent() == canvas);
        await(28);
        // The menu key in game brings back the main menu. Exit then ends the MIDlet, so no MIDlet
        // context remains.
        press(MENU_KEY);
        menu(2);
        assertFalse(Harness.isRunning(game));
    }

    @Test
    public void newGameEntersTheFirstRoom() {
        loaded();
        press(FIRE);
        menu(0);
        await(28);
        assertEquals("In the cellar", canvas.titleLines[0]);
        assertEquals("A damp cellar. Stone stairs lead up to a door.", page().trim());
        // The room picture shows as portraitImage.
        assertEquals(CELLAR, colour(canvas.portraitImage));
        press(FIRE);
        await(3);
        assertEquals("LOOK", canvas.promptText);
    }

    @Test
    public void verbsPickAListAndRunItsEvent() {
        play();
        // Five steps right from LOOK return to LOOK, since the empty ITEMS is skipped.
        String[] prompts = {"USE", "TAKE", "WALK", "TALK", "LOOK"};
        for (int i = 0; i < prompts.length; i++) {
            // The empty item list is skipped.
            press(RIGHT);
            assertEquals(prompts[i], canvas.promptText);
        }
        // Left from LOOK wraps back to TALK, and right then returns to LOOK.
        press(LEFT);
        assertEquals(TALK, canvas.menuIndex);
        press(RIGHT);
        // The left soft key fires, opening LOOK's list.
        press(SOFT_FIRE);
        await(5);
        assertEquals(2, canvas.lineCount);
        assertEquals("crate", canvas.lineBuffers[0].toString());
        assertEquals("door", canvas.lineBuffers[1].toString());
        press(DOWN);
        press(UP);
        press(UP);
        // DOWN to 1, UP to 0, then UP wraps to the last line, 1.
        assertEquals(1, canvas.selectedLine);
        press(FIRE);
        awaitReply();
        assertEquals("door", canvas.titleLines[0]);
        assertEquals("The door is locked.", page().trim());
        dismiss();
        press(FIRE);
        await(5);
        // Left leaves the list for the previous verb's; 3 backs out to the verb bar.
        press(LEFT);
        Harness.waitFor("the talk list", () -> canvas.menuIndex == TALK && canvas.state == 5);
        assertEquals("rat", canvas.lineBuffers[0].toString());
        press(SKIP);
        await(3);
        // Backing out leaves no list lines.
        assertEquals(0, canvas.lineCount);
    }

    @Test
    public void messagesAreWrappedPagedScrolledAndPausedAtMore() {
        play();
        act(TALK, "rat");
        assertEquals(10, canvas.state);
        assertEquals("The rat looks up at you ", canvas.pageLines[0].toString());
        for (int i = 0; i < canvas.wrapLines.size(); i++) {
            // Lines are wrapped by pixel width in the canvas's font, not by a count of characters,
            // so each must fit 127 pixels.
            assertTrue(canvas.font.stringWidth(canvas.wrapLines.elementAt(i).toString()) <= 127);
        }
        // DOWN scrolls the page by one line.
        press(DOWN);
        assertEquals("and squeaks. It seems to ", canvas.pageLines[0].toString());
        // Scrolls until pendingPage leaves -1, which marks the page held at {MORE}.
        for (int i = 0; i < 5 && canvas.pendingPage == -1; i++) {
            press(DOWN);
        }
        // The page stops before {MORE}, which is taken out of the text.
        assertEquals("upstairs.", canvas.pageLines[2].toString());
        assertEquals("", canvas.pageLines[3].toString());
        assertFalse(canvas.wrapLines.contains("{MORE}"));
        // Fire past the break starts the next part at the top of the page.
        press(FIRE);
        assertEquals("Then it whispers: the ", canvas.pageLines[0].toString());
        await(3);
        act(TALK, "rat");
        // SKIP ends the message at once and empties the VM's messages.
        press(SKIP);
        await(3);
        assertEquals(0, canvas.scriptVm.messages.length());
    }

    @Test
    public void walkEntersTheNextRoomFromTheOtherDataBank() {
        play();
        act(WALK, "stairs");
        assertEquals("The door at the top is locked.", page().trim());
        dismiss();
        toGarden();
        // The garden comes from data bank 1, the cellar from bank 0.
        assertEquals(1, canvas.dataBank);
        assertEquals("A quiet garden under a grey sky. There is an old well.", page().trim());
        dismiss();
        act(WALK, "cellar");
        assertEquals("In the cellar", canvas.titleLines[0]);
        assertEquals(0, canvas.dataBank);
    }

    @Test
    public void inventoryItemsAreLookedAtAndUsedOnEntriesAndItems() {
        play();
        act(TAKE, "key");
        assertEquals("You take the key.", page().trim());
        dismiss();
        act(TAKE, "lamp");
        dismiss();
        // counts[5] holds the carried items and counts[2] what is left to take.
        assertEquals(2, canvas.scriptVm.counts[5]);
        assertEquals(0, canvas.scriptVm.counts[2]);
        pick(ITEMS, "key");
        await(17);
        assertEquals("key", canvas.titleLines[0]);
        assertEquals("Look", canvas.lineBuffers[0].toString());
        assertEquals("Use", canvas.lineBuffers[1].toString());
        press(FIRE);
        awaitReply();
        assertEquals("A rusty iron key.", page().trim());
        dismiss();
        use("lamp", "key");
        assertEquals("By the lamp's light you read a word scratched into the key: GARDEN.", page().trim());
        dismiss();
        use("key", "door");
        assertEquals("The key turns. The door is open.", page().trim());
        dismiss();
        act(WALK, "stairs");
        // Walking away keeps both items in the order they were taken.
        assertEquals(2, canvas.scriptVm.counts[5]);
        assertEquals("key", canvas.scriptVm.inventory[0].toString());
        assertEquals("lamp", canvas.scriptVm.inventory[1].toString());
    }

    @Test
    public void timedEventFiresAfterItsDelayOnceTheMessageIsGone() {
        play();
        toGarden();
        // Entering the garden starts the timers.
        assertTrue(canvas.scriptVm.timersActive);
        // Timers wait while a message shows.
        Harness.pause(3500);
        assertEquals(28, canvas.state);
        // With the text dismissed, the bird's event runs; no timer remains, so the timers are
        // switched off.
        press(FIRE);
        Harness.waitFor("the bird", () -> page().startsWith("A bird lands"));
        assertFalse(canvas.scriptVm.timersActive);
        assertEquals(0, canvas.scriptVm.timerEvents.size());
    }

    @Test
    public void eventsSaveAndPlayOffersContinueOrNewGame() {
        play();
        act(TAKE, "key");
        // Taking the key writes record 1, plus record 2 with the carried items as text.
        assertNotNull(game.readRecord("1"));
        assertEquals("key", game.readRecord("2"));
        press(MENU_KEY);
        menu(0);
        // A save makes Play stop at 23 with Continue and New game.
        await(23);
        assertEquals("Continue", canvas.lineBuffers[0].toString());
        assertEquals("New game", canvas.lineBuffers[1].toString());
        press(FIRE);
        await(28);
        assertEquals("In the cellar", canvas.titleLines[0]);
        // Continue restores the saved game: one item carried, and only the lamp left to take.
        assertEquals(1, canvas.scriptVm.counts[5]);
        assertEquals(1, canvas.scriptVm.counts[2]);
        assertEquals("lamp", canvas.scriptVm.takeOptions[0].toString());
        dismiss();
        use("key", "door");
        dismiss();
        act(WALK, "stairs");
        press(MENU_KEY);
        menu(0);
        await(23);
        press(DOWN);
        press(FIRE);
        await(29);
        assertEquals("No", canvas.lineBuffers[0].toString());
        assertEquals("Yes", canvas.lineBuffers[1].toString());
        // No returns to the Continue / New game choice.
        press(FIRE);
        await(23);
        confirmNewGame();
        // The game starts anew: the save holds the first room and no items, and the key is back.
        String saved = game.readRecord("1");
        assertEquals(0, saved.charAt(saved.length() - 1));
        // An empty inventory comes back as "" rather than null.
        assertEquals("", game.readRecord("2"));
        assertEquals(0, canvas.scriptVm.counts[5]);
        assertEquals("key", canvas.scriptVm.takeOptions[0].toString());
    }

    @Test
    public void gameOverShowsTheEnding() {
        play();
        toGarden();
        dismiss();
        act(USE, "well");
        // Using the well ends the game in state 25, titled THE END.
        await(25);
        assertEquals("THE END", canvas.titleLines[0]);
        assertEquals("You fell into the well. Thanks for playing!", page().trim());
        assertEquals(GAME_OVER, colour(canvas.portraitImage));
        // After the ending, New game starts a game that goes on.
        press(MENU_KEY);
        menu(0);
        await(23);
        confirmNewGame();
        // Fire in the new game's first room reaches the verb bar, so play goes on.
        press(FIRE);
        await(3);
    }

    @Test
    public void picturesShowThePortraitResource75AndTheImageMatch() {
        play();
        assertEquals(CELLAR, colour(canvas.portraitImage));
        // No image is matched in the cellar at first; looking at the crate matches one, drawn in
        // the crate's colour.
        assertFalse(canvas.scriptVm.matched);
        act(LOOK, "crate");
        assertTrue(canvas.scriptVm.matched);
        assertEquals(CRATE, colour(canvas.scriptVm.image));
        dismiss();
        act(TALK, "rat");
        // The rat's talk sets resourceId to 75 while the portrait keeps the cellar picture.
        assertEquals(75, canvas.scriptVm.resourceId);
        assertEquals(CELLAR, colour(canvas.portraitImage));
        press(SKIP);
        await(3);
        toGarden();
        assertEquals(GARDEN, colour(canvas.portraitImage));
        // In the garden, the portrait changes and the match is cleared.
        assertFalse(canvas.scriptVm.matched);
    }

    @Test
    public void menuKeyInGameOpensTheMenuAndPlayContinues() {
        play();
        act(TAKE, "key");
        press(MENU_KEY);
        assertEquals(1, game.currentScreen);
        assertEquals(1, game.gameMode);
        // With the menu open, the canvas has no game thread.
        assertNull(canvas.gameThread);
        Harness.waitFor("the menu", () -> Display.getDisplay(game).getCurrent() == game.menu);
        menu(0);
        // The save made by taking the key sends Play to 23, and Continue restores the key.
        await(23);
        press(FIRE);
        await(28);
        assertEquals("In the cellar", canvas.titleLines[0]);
        assertEquals("key", canvas.scriptVm.inventory[0].toString());
    }

    @Test
    public void soundsAreCachedPerIdAndSilentWhenOff() {
        loaded();
        press(FIRE);
        // The menu played the title tune, a WAV.
        assertEquals(1, canvas.soundKeys.size());
        assertEquals(new Integer(GameState.TITLE_TUNE), canvas.soundKeys.elementAt(0));
        // The title tune is cached under its id with one sound object.
        assertEquals(1, canvas.soundObjects.size());
        menu(0);
        await(28);
        press(MENU_KEY);
        // Reopening the menu replays the tune from the cache and adds no second key.
        assertEquals(1, canvas.soundKeys.size());
        menu(1);
        assertFalse(game.soundEnabled);
        // With sound off, the caches are emptied and the menu is reopened; nothing is added, so no
        // sound is loaded.
        canvas.soundKeys.removeAllElements();
        canvas.soundTypes.removeAllElements();
        canvas.soundObjects.removeAllElements();
        menu(0);
        await(23);
        press(MENU_KEY);
        assertEquals(0, canvas.soundKeys.size());
    }
}
