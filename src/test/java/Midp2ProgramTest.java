/*
 * Drives the MIDP 2.0 program end to end through its real MIDlet, GameEngine, and its GameCanvas.
 * Each test starts the MIDlet through Harness, then plays it with key presses and main-menu
 * choices and reads the canvas's fields and saved records. The helpers build on one another. press
 * sends one key with pauses, and await and awaitReply poll the canvas's gameState. pick, act, use
 * and toGarden chain these into whole moves through the sample game's cellar and garden. Every
 * wait gives up after ten seconds with a "timed out waiting for" error.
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
 * The MIDP 2.0 program's jobs, played on its sample game through the real MIDlet: keys go to the
 * canvas, and the tests read what it shows.
 */
public class Midp2ProgramTest {

    /**
     * Number-pad key codes for 5, 4, 6, 2, 8 and 3. 5 fires, 4 and 6 step along the verb bar, 2
     * and 8 move in a list, and 3 backs out to the verb bar.
     */
    static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, SKIP = 51;
    // the soft keys as MicroEmulator reports them: right opens the menu, left acts as fire
    static final int MENU_KEY = -7, SOFT_FIRE = -6;
    /**
     * Positions on the verb bar. Stepping right from LOOK visits USE, TAKE, WALK and TALK and
     * comes back to LOOK, passing ITEMS while the inventory is empty.
     */
    static final int LOOK = 0, USE = 1, TAKE = 2, WALK = 3, TALK = 4, ITEMS = 5;
    /**
     * Colours of the sample game's pictures as 0xRRGGBB, compared with the pixel that colour()
     * reads.
     */
    static final int CELLAR = 0x6e5a3c, GARDEN = 0x3c8c3c, BIRD = 0xe6c800, GAME_OVER = 0xa01e1e;

    /**
     * Set afresh before each test from the MIDlet that Harness started.
     */
    GameEngine game;
    /**
     * The engine's own canvas, so key calls on it reach the running game.
     */
    GameCanvas canvas;

    @Before
    public void start() {
        // Harness hands back whatever MIDlet MicroEmulator now runs; the cast holds because the
        // class name passed is GameEngine's.
        game = (GameEngine) Harness.start("GameEngine");
        canvas = game.canvas;
    }

    @After
    public void stop() {
        // Stops the canvas and its sounds, the same steps the menu's Exit takes before
        // notifyDestroyed.
        game.destroyApp(true);
    }

    void loaded() {
        // Both conditions must hold: the engine's dataLoaded flag, and the canvas's loadProgress
        // back at 0.
        Harness.waitFor("the data to load", () -> game.dataLoaded && canvas.loadProgress == 0);
    }

    void press(int key) {
        // Calls the canvas's key handlers directly. The key is held 100 ms and followed by 50 ms
        // of quiet, giving the canvas's thread time between keys.
        canvas.keyPressed(key);
        Harness.pause(100);
        canvas.keyReleased(key);
        Harness.pause(50);
    }

    void await(int state) {
        // Polls gameState every 10 ms for up to 10 s.
        Harness.waitFor("state " + state, () -> canvas.gameState == state);
    }

    void menu(int entry) {
        // Selects the entry, then calls commandAction as the List would. Only SELECT_COMMAND is
        // acted on. Entry 0 is Play, 1 toggles sound, 2 is Exit.
        game.menu.setSelectedIndex(entry, true);
        game.commandAction(List.SELECT_COMMAND, game.menu);
    }

    /** From the intro, a key opens the main menu and play enters the first room. */
    void play() {
        loaded();
        press(FIRE);
        menu(0);
        // With no save, Play goes straight to the first room's text, state 28. With a save it
        // stops at 23 instead, and this wait would time out.
        await(28);
        press(FIRE);
        // Fire dismisses the room text and leaves the verb bar, state 3.
        await(3);
    }

    void verb(int index) {
        // At most six steps right, once round the bar. ITEMS can only be reached when the
        // inventory holds something; otherwise the assert below fails.
        for (int i = 0; i < 6 && canvas.menuIndex != index; i++) {
            press(RIGHT);
        }
        assertEquals(index, canvas.menuIndex);
    }

    void select(String entry) {
        // Moves down at most optionCount times until the highlighted entry reads as wanted. The
        // bound stops a missing entry from looping forever, and the assert then reports it.
        for (int i = 0; i < canvas.optionCount && !entry.equals(canvas.optionTexts[canvas.selectedOption].toString()); i++) {
            press(DOWN);
        }
        assertEquals(entry, canvas.optionTexts[canvas.selectedOption].toString());
    }

    /** Opens a verb's list and fires on the entry. */
    void pick(int verb, String entry) {
        verb(verb);
        // The first fire opens the verb's list, state 5. The second fire runs the chosen entry,
        // and callers wait for what follows.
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
        // States 28, 10 and 25 are where the tests read a room or reply, the rat's scrolled
        // message, and the ending.
        Harness.waitFor("a reply", () -> canvas.gameState == 28 || canvas.gameState == 10 || canvas.gameState == 25);
    }

    void dismiss() {
        // Fire closes the shown text and goes back to the verb bar.
        press(FIRE);
        await(3);
    }

    /** Picks an inventory item, then its Use option, then a target. */
    void use(String item, String target) {
        pick(ITEMS, item);
        // The item's own list, state 17, has Look first and Use second, so one DOWN reaches Use.
        await(17);
        press(DOWN);
        press(FIRE);
        // Use lists targets in state 20, room entries and other items alike.
        await(20);
        select(target);
        press(FIRE);
        awaitReply();
    }

    /** From Continue / New game, New game and Yes enter the first room. */
    void confirmNewGame() {
        // From state 23, New game is the second entry. Firing it asks again in state 29, where No
        // is first and Yes second.
        press(DOWN);
        press(FIRE);
        await(29);
        press(DOWN);
        press(FIRE);
        await(28);
        assertEquals("In the cellar", canvas.infoLines[0]);
    }

    void toGarden() {
        // The cellar door stays locked until the key is taken and used on it; only then do the
        // stairs lead to the garden.
        act(TAKE, "key");
        dismiss();
        use("key", "door");
        dismiss();
        act(WALK, "stairs");
        assertEquals("In the garden", canvas.infoLines[0]);
    }

    String page() {
        StringBuffer text = new StringBuffer();
        // Joins the seven list lines the canvas shows at once, so a long message yields only its
        // visible page.
        for (int i = 0; i < 7; i++) {
            text.append(canvas.listLines[i]);
        }
        return text.toString();
    }

    static int colour(Image image) {
        int[] rgb = new int[1];
        // Reads the top-left pixel and masks off the alpha byte to match the 0xRRGGBB constants.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsTheSplashAndLoadingBarThenAKeyOpensTheMenu() {
        assertEquals(7, game.screenId);
        assertEquals(7, game.state);
        // A key before the data is loaded does nothing.
        press(FIRE);
        assertEquals(7, game.screenId);
        // After loading, the room and name tables hold the sample game's data.
        loaded();
        assertTrue(canvas.introShown);
        assertNotNull(canvas.logoImage);
        assertEquals("Cellar", canvas.roomNames[0]);
        assertEquals("key", canvas.nameTable[0]);
        press(FIRE);
        assertEquals(1, game.screenId);
        // The menu is checked by waiting, since the List becomes current through Display rather
        // than at once.
        Harness.waitFor("the menu", () -> Display.getDisplay(game).getCurrent() == game.menu);
    }

    @Test
    public void mainMenuPlaysTogglesSoundAndExits() {
        loaded();
        press(FIRE);
        assertEquals("Play", game.menu.getString(0));
        assertEquals("Sound: on", game.menu.getString(1));
        assertEquals("Exit", game.menu.getString(2));
        // Each toggle rewrites entry 1 in place.
        menu(1);
        assertFalse(game.soundEnabled);
        assertEquals("Sound: off", game.menu.getString(1));
        menu(1);
        assertTrue(game.soundEnabled);
        assertEquals("Sound: on", game.menu.getString(1));
        menu(0);
        assertEquals(2, game.screenId);
        assertEquals(2, game.state);
        Harness.waitFor("the canvas", () -> Display.getDisplay(game).getCurrent() == canvas);
        await(28);
        // The menu key in game brings back the main menu. Exit from it ends the MIDlet, which
        // isRunning sees as a missing MIDlet context.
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
        assertEquals("In the cellar", canvas.infoLines[0]);
        assertEquals("A damp cellar. Stone stairs lead up to a door.", page().trim());
        // The room picture is drawn into overlayImage.
        assertEquals(CELLAR, colour(canvas.overlayImage));
        press(FIRE);
        await(3);
        assertEquals("LOOK", canvas.promptText);
    }

    @Test
    public void verbsPickAListAndRunItsEvent() {
        play();
        // Five steps right from LOOK come back to LOOK: six verbs less the empty ITEMS.
        String[] prompts = {"USE", "TAKE", "WALK", "TALK", "LOOK"};
        for (int i = 0; i < prompts.length; i++) {
            // The empty item list is skipped.
            press(RIGHT);
            assertEquals(prompts[i], canvas.promptText);
        }
        // Left from LOOK wraps backwards past the empty ITEMS to TALK.
        press(LEFT);
        assertEquals(TALK, canvas.menuIndex);
        press(RIGHT);
        // Right returns to LOOK, and the left soft key fires, opening LOOK's list.
        press(SOFT_FIRE);
        await(5);
        assertEquals(2, canvas.optionCount);
        assertEquals("crate", canvas.optionTexts[0].toString());
        assertEquals("door", canvas.optionTexts[1].toString());
        press(DOWN);
        press(UP);
        press(UP);
        // DOWN goes to 1, UP back to 0, and UP again wraps to the last entry, 1.
        assertEquals(1, canvas.selectedOption);
        press(FIRE);
        awaitReply();
        assertEquals("door", canvas.infoLines[0]);
        assertEquals("The door is locked.", page().trim());
        dismiss();
        // Fire on the bar opens LOOK's list again.
        press(FIRE);
        await(5);
        // Left leaves the list for the previous verb's; 3 backs out to the verb bar.
        press(LEFT);
        Harness.waitFor("the talk list", () -> canvas.menuIndex == TALK && canvas.gameState == 5);
        assertEquals("rat", canvas.optionTexts[0].toString());
        press(SKIP);
        await(3);
        // Backing out empties the option list.
        assertEquals(0, canvas.optionCount);
    }

    @Test
    public void messagesAreWrappedPagedScrolledAndPausedAtMore() {
        play();
        act(TALK, "rat");
        assertEquals(10, canvas.gameState);
        assertEquals("The rat looks up at ", canvas.listLines[0].toString());
        // Every wrapped line of the rat's message is at most 21 characters.
        for (int i = 0; i < canvas.textLines.size(); i++) {
            assertTrue(canvas.textLines.elementAt(i).toString().length() <= 21);
        }
        // DOWN scrolls the page by one line.
        press(DOWN);
        assertEquals("you and squeaks. It ", canvas.listLines[0].toString());
        // Scrolls until pendingIndex leaves -1, which happens when the page is held at {MORE}.
        for (int i = 0; i < 5 && canvas.pendingIndex == -1; i++) {
            press(DOWN);
        }
        // The page stops before {MORE}, which is taken out of the text.
        assertEquals("lives upstairs.", canvas.listLines[5].toString());
        assertEquals("", canvas.listLines[6].toString());
        assertFalse(canvas.textLines.contains("{MORE}"));
        // Fire past the break starts the next part at the top of the page.
        press(FIRE);
        assertEquals("Then it whispers: the", canvas.listLines[0].toString());
        await(3);
        act(TALK, "rat");
        // SKIP during the message ends it at once and empties the world's outputText.
        press(SKIP);
        await(3);
        assertEquals(0, canvas.world.outputText.length());
    }

    @Test
    public void walkEntersTheNextRoomFromTheOtherDataBank() {
        play();
        act(WALK, "stairs");
        assertEquals("The door at the top is locked.", page().trim());
        dismiss();
        toGarden();
        // The garden is read from data bank 1, the cellar from bank 0.
        assertEquals(1, canvas.dataBank);
        assertEquals("A quiet garden under a grey sky. There is an old well.", page().trim());
        dismiss();
        act(WALK, "cellar");
        assertEquals("In the cellar", canvas.infoLines[0]);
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
        // Index 5 counts carried items and index 2 counts what is left to take; taking moves an
        // entry from one to the other.
        assertEquals(2, canvas.world.optionCounts[5]);
        assertEquals(0, canvas.world.optionCounts[2]);
        pick(ITEMS, "key");
        await(17);
        assertEquals("key", canvas.infoLines[0]);
        assertEquals("Look", canvas.optionTexts[0].toString());
        assertEquals("Use", canvas.optionTexts[1].toString());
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
        // Walking to the garden keeps both items in the order they were taken.
        assertEquals(2, canvas.world.optionCounts[5]);
        assertEquals("key", canvas.world.inventory[0].toString());
        assertEquals("lamp", canvas.world.inventory[1].toString());
    }

    @Test
    public void timedEventFiresAfterItsDelayOnceTheMessageIsGone() {
        play();
        toGarden();
        // Entering the garden starts the world's timers.
        assertTrue(canvas.world.timersActive);
        // Timers wait while a message shows.
        Harness.pause(3500);
        assertEquals(28, canvas.gameState);
        // Once the room text is dismissed, the bird's event runs; with no timer left, the timers
        // are switched off.
        press(FIRE);
        Harness.waitFor("the bird", () -> page().startsWith("A bird lands"));
        assertFalse(canvas.world.timersActive);
        assertEquals(0, canvas.world.timerEvents.size());
    }

    @Test
    public void eventsSaveAndPlayOffersContinueOrNewGame() {
        play();
        act(TAKE, "key");
        // Taking the key wrote record 1 and record 2, the latter holding the carried items as
        // text.
        assertNotNull(game.loadRecord("1"));
        assertEquals("key", game.loadRecord("2"));
        press(MENU_KEY);
        menu(0);
        // With a save present, Play stops at state 23 to offer Continue or New game.
        await(23);
        assertEquals("Continue", canvas.optionTexts[0].toString());
        assertEquals("New game", canvas.optionTexts[1].toString());
        press(FIRE);
        await(28);
        assertEquals("In the cellar", canvas.infoLines[0]);
        // Continue brings back the game as saved: one item carried, and only the lamp left to
        // take.
        assertEquals(1, canvas.world.optionCounts[5]);
        assertEquals(1, canvas.world.optionCounts[2]);
        assertEquals("lamp", canvas.world.takeOptions[0].toString());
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
        assertEquals("No", canvas.optionTexts[0].toString());
        assertEquals("Yes", canvas.optionTexts[1].toString());
        // No at the confirmation goes back to the Continue / New game choice.
        press(FIRE);
        await(23);
        confirmNewGame();
        // The game starts anew: the save holds the first room and no items, and the key is back.
        String saved = game.loadRecord("1");
        assertEquals(0, saved.charAt(saved.length() - 1));
        // An empty inventory is saved as empty text, which loadRecord returns as "" rather than
        // null.
        assertEquals("", game.loadRecord("2"));
        assertEquals(0, canvas.world.optionCounts[5]);
        assertEquals("key", canvas.world.takeOptions[0].toString());
    }

    @Test
    public void gameOverShowsTheEnding() {
        play();
        toGarden();
        dismiss();
        act(USE, "well");
        // Using the well ends the game in state 25.
        await(25);
        assertEquals("THE END", canvas.infoLines[0]);
        assertEquals("You fell into the well. Thanks for playing!", page().trim());
        assertEquals(GAME_OVER, colour(canvas.overlayImage));
        press(FIRE);
        // Fire after the ending leads to state 27.
        await(27);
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
    public void picturesShowTheRoomPictureAndSprites() {
        play();
        assertEquals(CELLAR, colour(canvas.overlayImage));
        // The cellar has no sprites; the garden has one, the bird, at 60,10.
        assertEquals(0, canvas.world.spriteCount);
        toGarden();
        assertEquals(GARDEN, colour(canvas.overlayImage));
        assertEquals(1, canvas.world.spriteCount);
        assertEquals("bird", canvas.world.spriteNames[0]);
        assertEquals(BIRD, colour(canvas.world.spriteImages[0]));
        assertEquals(60, canvas.world.spriteX[0]);
        assertEquals(10, canvas.world.spriteY[0]);
        assertTrue(canvas.world.spriteVisible[0]);
        press(FIRE);
        // Dismissing the garden text lets the bird's event hide it.
        Harness.waitFor("the bird to fly away", () -> !canvas.world.spriteVisible[0]);
        await(3);
        act(WALK, "cellar");
        // Walking back to the cellar empties the sprite list.
        assertEquals(0, canvas.world.spriteCount);
    }

    @Test
    public void menuKeyInGameOpensTheMenuAndPlayContinues() {
        play();
        act(TAKE, "key");
        press(MENU_KEY);
        assertEquals(1, game.screenId);
        assertEquals(1, game.state);
        // Opening the menu in game leaves the canvas with no game thread.
        assertNull(canvas.gameThread);
        Harness.waitFor("the menu", () -> Display.getDisplay(game).getCurrent() == game.menu);
        menu(0);
        // Taking the key saved the game, so Play stops at 23, and Continue brings back the
        // inventory.
        await(23);
        press(FIRE);
        await(28);
        assertEquals("In the cellar", canvas.infoLines[0]);
        assertEquals("key", canvas.world.inventory[0].toString());
    }

    @Test
    public void soundsAreCachedPerIdAndSilentWhenOff() {
        loaded();
        press(FIRE);
        // The menu played the title tune, a MIDI file.
        assertEquals(1, canvas.soundIds.size());
        assertEquals(new Integer(GameEngine.TITLE_TUNE), canvas.soundIds.elementAt(0));
        // The title tune is cached under its id with one player.
        assertEquals(1, canvas.players.size());
        menu(0);
        await(28);
        press(MENU_KEY);
        // Reopening the menu plays the tune again from the cache and adds no second id.
        assertEquals(1, canvas.soundIds.size());
        menu(1);
        assertFalse(game.soundEnabled);
        // With sound off, the caches are emptied and the menu is reopened; nothing is added, so no
        // sound is loaded.
        canvas.soundIds.removeAllElements();
        canvas.soundTypes.removeAllElements();
        canvas.players.removeAllElements();
        menu(0);
        await(23);
        press(MENU_KEY);
        assertEquals(0, canvas.soundIds.size());
    }
}
