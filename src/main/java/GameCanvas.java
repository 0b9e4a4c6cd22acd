/*
 * Runs a menu-driven text adventure on a MIDP Canvas. A game thread calls updateState, which moves
 * the numeric gameState machine one step, then repaints through drawScreen. Key presses become
 * bits in keyState in keyPressed, and processKeys turns them into one inputAction code, which the
 * next updateState reads. initScreen parses the script header and loads texts on the intro thread.
 * selectName and loadTargetData then point scriptPos at a room's or name's handler table, which
 * WorldState runs through runEvent. Scratch fields such as loopIndex, drawIndexByte and
 * savedChoice are shared by many methods, so a method that loops over one must not call another
 * that reuses it.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Two threads run this same Runnable, and run() picks the intro or the game loop by checking which
 * thread is current.
 */
public class GameCanvas extends Canvas implements Runnable {

    Vector extraList;

    /**
     * Holds Vectors of lines; lineSize(ndx) reports how many lines the one at index ndx has.
     */
    Vector lineLists = new Vector();

    /**
     * Cached sound players; the same index in soundIds and soundTypes describes the same sound,
     * and a slot whose player could not be made holds null.
     */
    Vector players = new Vector();

    /**
     * Sound ids as Integer objects; indexOf matches them by equals, so a new Integer with the same
     * id finds the earlier entry.
     */
    Vector soundIds = new Vector();

    /**
     * Holds 3 for a MIDI resource, 5 for an iMelody text resource, and 4 otherwise, which means a
     * WAV opened by locator.
     */
    Vector soundTypes = new Vector();

    Hashtable cache = new Hashtable();

    public GameEngine game;

    /**
     * paint sets this and runLoop clears it after each pass; with alwaysUpdate true, the state
     * only advances after a paint has happened.
     */
    public boolean needsRepaint = true;

    int tickCount;

    public Thread gameThread = null;

    /**
     * Target milliseconds per loop pass; at 0 the loop sleeps only its 5 ms minimum.
     */
    int frameDelay = 0;

    /**
     * When true, direction game actions set bits 0x400000 to 0x4000000 instead of the digit bits;
     * processKeys maps both sets to the same actions.
     */
    public boolean altControls = false;

    public byte[] dataBlock;

    public boolean alwaysUpdate = true;

    /**
     * Single bit values from 1 << 0 up to 1 << 26, one per constant.
     */
    public static final int bitMask1 = 1;

    public static final int bitMask2 = 2;

    public static final int bitMask4 = 4;

    public static final int bitMask8 = 8;

    public static final int bitMask16 = 16;

    public static final int bitMask32 = 32;

    public static final int bitMask64 = 64;

    public static final int bitMask128 = 128;

    public static final int bitMask256 = 256;

    public static final int bitMask512 = 512;

    public static final int bitMask1024 = 1024;

    public static final int bitMask2048 = 2048;

    public static final int bitMask4096 = 4096;

    public static final int bitMask8192 = 8192;

    public static final int bitMask16384 = 16384;

    public static final int bitMask32768 = 32768;

    public static final int bitMask65536 = 65536;

    public static final int bitMask131072 = 131072;

    public static final int bitMask262144 = 262144;

    public static final int bitMask524288 = 524288;

    public static final int bitMask1048576 = 1048576;

    public static final int bitMask2097152 = 2097152;

    public static final int bitMask4194304 = 4194304;

    public static final int bitMask8388608 = 8388608;

    public static final int bitMask16777216 = 16777216;

    public static final int bitMask33554432 = 33554432;

    public static final int bitMask67108864 = 67108864;

    public static final int secondaryFlag = 2;

    /**
     * Key codes of the two soft keys, read from settings 5000 and 5001 as 16-bit values and turned
     * negative above 32767.
     */
    public int[] softKeys = new int[2];

    /**
     * Bit mask of held keys: 1 << d for digit d, 1024 for star, 2048 for pound, 0x4000 and 0x8000
     * for the first and second soft key, and 0x400000 upward for directions when altControls is
     * set.
     */
    public long keyState;

    Thread introThread = null;

    /**
     * Percent shown by drawLoadingBar: 0 hides the bar, 1 to 99 draw a partial fill, and 100 shows
     * the captured logo strip in its place.
     */
    int loadProgress = 1;

    Image introImage = null;

    public boolean introPending = true;

    public int progressColor = 0;

    int logoX = 1;

    /**
     * Set in an instance initializer, which runs before the constructor body, so the bar sits 6
     * pixels above the canvas bottom.
     */
    int logoY;
    {
        logoY = getHeight() - 6;
    }

    /**
     * Two pixels narrower than the canvas, so the bar starting at logoX 1 leaves one pixel free on
     * the right.
     */
    int barWidth;
    {
        barWidth = getWidth() - 2;
    }

    int barHeight = 5;

    int borderColor = 0;

    boolean pendingReset = false;

    boolean introShown = false;

    Image logoImage;

    public GameEngine loader;

    public byte[] scriptData;

    short listIndex;

    short textX;

    short textY;

    /**
     * Set by fillListPage when it meets a {MORE} line, holding the index where the next page must
     * start; -1 means no pause is pending.
     */
    short pendingIndex = -1;

    short choiceY;

    short textBaseY;

    short choiceX;

    short textStartX = 1;

    short lineHeight;

    short choiceBoxY;

    short screenWidth;

    short screenHeight;

    static final short wrapWidth = 127;

    static final short wrapLimit = 127;

    /**
     * Read cursor into scriptData; after loadTargetData it points just past the handler table, and
     * selectName stores that position as the frame base.
     */
    public short scriptPos;

    /**
     * Packed 16-bit pointer taken from roomOffsets or nameOffsets: the low 14 bits are an offset
     * and the top 2 bits choose the script file.
     */
    public short targetIndex = 0;

    public short[] roomOffsets;

    public short[] nameOffsets;

    /**
     * Left edges of the six verb icons, 21 pixels apart; menuIndex picks one.
     */
    public short[] iconX;

    int boxWidth;

    int loopIndex;

    int savedChoice;

    int highlightIndex;

    int highlightColor;

    int boxX;

    int menuWidth;

    int textWidth;

    int timeoutSeconds;

    /**
     * For each space or hyphen in the line being wrapped, the column just after it.
     */
    int[] wordBreaks = new int[15];

    byte drawIndexByte;

    byte unusedByte;

    /**
     * Slot in world.arguments that receives the chosen option text, or -1 when there is none.
     */
    byte pendingVerb = -1;

    byte timerIndex;

    /**
     * Action from the last key: 2 for up or key 2, 93 for down or key 8, 90 for left or key 4, 91
     * for right or key 6, 94 for fire, key 5 or the second soft key, 3 for key 3, and 0 for none.
     */
    byte inputAction;

    byte lastAction;

    byte handlerCount;

    /**
     * Number of visible text rows and also of menu labels: label 0 is the continue prompt and
     * labels 1 to 6 are the prompts of verbs 0 to 5.
     */
    static final byte menuSize = 7;

    public byte roomIndex;

    public byte roomCount;

    public byte nameCount;

    public byte registerCount;

    public byte dataBank = 0;

    /**
     * State read by updateState, drawScreen and processKeys.
     */
    public byte gameState;

    /**
     * State saved before a detour; timers return to it, and states 10, 19 and 31 behave
     * differently depending on it.
     */
    public byte previousState;

    public byte optionCount = 0;

    public byte selectedOption;

    /**
     * Selected verb, 0 to 5; it also chooses the world option list that state 14 copies.
     */
    public byte menuIndex = 0;

    /**
     * Timer delays are measured against the time since this moment.
     */
    long lastInputTime = 0L;

    long elapsedMs;

    Integer timerValue;

    /**
     * True once the text list has been paged to its end; state 10 only moves on after that.
     */
    boolean hasMore;

    boolean hideButtons;

    boolean waitingChoice;

    boolean needsRedraw;

    boolean drawingText;

    /**
     * Set when a timer event printed text, so state 10 goes back to 2 afterwards.
     */
    boolean returnToList = false;

    String verbName;

    String promptText;

    String[] infoLines;

    String[] menuLabels = new String[menuSize];

    public String[] nameTable;

    public String[] verbTable;

    public String[] roomNames;

    /**
     * The seven text rows drawn in the lower panel, filled by fillListPage.
     */
    StringBuffer[] listLines;

    /**
     * Entries of the current popup; optionCount says how many are in use.
     */
    public StringBuffer[] optionTexts = new StringBuffer[15];

    StringBuffer commandBuffer = new StringBuffer();

    Vector textLines;

    Vector wrapLines;

    /**
     * Targets for using an item: entries below world.optionCounts[1] are room use options and
     * later ones are other inventory items; state 20 depends on this split.
     */
    Vector inventoryItems;

    WorldState world;

    public Image background;

    public Image overlayImage;

    public Image cursorImage;

    String[] choiceLabels;

    Font gameFont;

    public void setGame(GameEngine gameengine)
    {
        game = gameengine;
    }

    /**
     * Sets needsRepaint after drawing, which lets runLoop run its next update when alwaysUpdate is
     * true.
     */
    public void paint(Graphics g)
    {
        drawScreen(g);
        needsRepaint = true;
    }

    public void playSoundOnce(int soundId)
    {
        playSound(soundId, false);
    }

    /**
     * Stops everything that is playing first, so only one of these sounds is heard at a time. A
     * known id restarts its cached player, and loop only takes effect when the player is first
     * made. A new id is looked for as /_<HEX>.mid, then /_<HEX>.txt, and if neither exists a WAV
     * locator is used. For example, id 26 gives /_1A.mid.
     */
    public void playSound(int soundId, boolean loop)
    {
        if ( ! game.soundEnabled) {
            return;
        }
        stopAllSounds();
        int soundType = 0;
        // indexOf runs three times with equal Integer objects, and each call returns the same
        // slot.
        if (soundIds.indexOf(new Integer(soundId)) > -1) {
            soundType = ((Integer)soundTypes.elementAt(soundIds.indexOf(new Integer(soundId)))).intValue();
            try {
                Player player1 = (Player)players.elementAt(soundIds.indexOf(new Integer(soundId)));
                if (player1 != null) {
                    player1.start();
                }
            } catch (Exception exception) {
            }
        } else {
            InputStream is = getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mid");
            if (is != null) {
                soundType = 3;
            } else {
                is = getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".txt");
                if (is != null) {
                    soundType = 5;
                } else {
                    soundType = 4;
                }
            }
            // The id and type are stored before the player is made, so a failed creation still
            // marks the id as known, and later calls take the cached branch with a null player.
            soundIds.addElement(new Integer(soundId));
            soundTypes.addElement(new Integer(soundType));
            if (soundType == 3) {
                try {
                    Player player1 = Manager.createPlayer(is, "audio/midi");
                    players.addElement(player1);
                    // A loop count of -1 repeats without end; 1 plays once.
                    player1.setLoopCount(loop ? -1 : 1);
                    player1.realize();
                    player1.prefetch();
                    player1.start();
                } catch (Exception exception1) {
                }
            } else if (soundType == 4) {
                try {
                    Player player1 = Manager.createPlayer("resource://audio/_" + Integer.toHexString(soundId).toUpperCase() + ".wav" + "?encoding=pcm&rate=8000&bits=16&channels=1");
                    players.addElement(player1);
                    player1.setLoopCount(loop ? -1 : 1);
                    player1.realize();
                    player1.prefetch();
                    player1.start();
                } catch (Exception exception2) {
                }
            } else if (soundType == 5) {
                try {
                    Player player1 = Manager.createPlayer(is, "audio/imelody");
                    players.addElement(player1);
                    player1.setLoopCount(loop ? -1 : 1);
                    player1.realize();
                    player1.prefetch();
                    player1.start();
                } catch (Exception exception3) {
                }
            }
            // A player that could not be made keeps its slot as null, so the vectors stay aligned.
            if (players.size() < soundIds.size()) {
                players.addElement(null);
            }
        }
    }

    /**
     * Stops each non-null player; an exception from any stop ends the loop, and players after it
     * keep playing.
     */
    public void stopAllSounds()
    {
        try {
            for (int i = 0; i < players.size(); i++) {
                if (players.elementAt(i) != null) {
                    ((Player)players.elementAt(i)).stop();
                }
            }

        } catch (Exception exception) {
        }
    }

    public int lineSize(int ndx)
    {
        return ((Vector)lineLists.elementAt(ndx)).size();
    }

    public void setPaused(boolean pause)
    {

    }

    /**
     * Settings hold unsigned 16-bit values, and values above 32767 are shifted down by 65536 so
     * negative soft key codes compare equal; for example, 65530 becomes -6.
     */
    public void loadGameData(GameEngine gameengine)
    {
        setGame(gameengine);
        dataBlock = GameEngine.readRecord(5);
        for (int i = 0; i < 2; i++) {
            softKeys[i] = gameengine.readSetting(5000 + i);
            if (softKeys[i] > 32767) {
                softKeys[i] -= 65536;
            }
        }

    }

    /**
     * Loops only while the current thread is still gameThread, so clearing or replacing that field
     * ends it. Each pass updates, repaints and waits for the paint, then sleeps frameDelay minus
     * the time spent, but at least 5 ms. For example, frameDelay 50 with 12 ms of work sleeps 38
     * ms.
     */
    public void runLoop()
    {
        long tickMs = System.currentTimeMillis();
        long warmup = 5L;
        for (; Thread.currentThread() == gameThread && gameThread != null;) {
            long now = System.currentTimeMillis();
            long deltaMs = (int)(now - tickMs);
            tickMs = now;
            // With alwaysUpdate true, the state only advances after a paint, so logic never runs
            // ahead of the screen.
            if (needsRepaint || ! alwaysUpdate) {
                updateState(deltaMs);
            }
            needsRepaint = false;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(warmup, frameDelay - (System.currentTimeMillis() - now)));
            } catch (Exception exception) {
                System.out.println("ERRIR: " + exception);
            }
        }

    }

    /**
     * Clears held keys when the canvas becomes visible again, so a key released while it was
     * hidden does not stay set.
     */
    public void showNotify()
    {
        keyState = 0L;
    }

    public void onKeysChanged(long keyState)
    {

    }

    /**
     * Adds the pressed key's bit to keyState. Soft keys are checked first, then the digit, star
     * and pound codes 48 to 57, 42 and 35; only other codes go through getGameAction. Without
     * altControls, directions reuse digit bits (left 4, right 6, up 2, down 8, fire 5), so the
     * joystick and the keypad act alike. Any set bit makes processKeys run at once.
     */
    public void keyPressed(int kcode)
    {
        int gameAction = 0;
        if (kcode == softKeys[0]) {
            keyState |= 0x4000L;
        } else
        if (kcode == softKeys[1]) {
            keyState |= 0x8000L;
        } else
        if (kcode == 48) {
            keyState |= 1L;
        } else
        if (kcode == 49) {
            keyState |= 2L;
        } else
        if (kcode == 50) {
            keyState |= 4L;
        } else
        if (kcode == 51) {
            keyState |= 8L;
        } else
        if (kcode == 52) {
            keyState |= 16L;
        } else
        if (kcode == 53) {
            keyState |= 32L;
        } else
        if (kcode == 54) {
            keyState |= 64L;
        } else
        if (kcode == 55) {
            keyState |= 128L;
        } else
        if (kcode == 56) {
            keyState |= 256L;
        } else
        if (kcode == 57) {
            keyState |= 512L;
        } else
        if (kcode == 35) {
            keyState |= 2048L;
        } else
        if (kcode == 42) {
            keyState |= 1024L;
        } else {
            // getGameAction may throw for a code with no mapping; the action then stays 0 and no
            // bit is set.
            try {
                gameAction = getGameAction(kcode);
            } catch (Exception exception) {
            }
            if (gameAction == 2) {
                if (altControls) {
                    keyState |= 0x400000L;
                } else {
                    keyState |= 16L;
                }
            } else
            if (gameAction == 5) {
                if (altControls) {
                    keyState |= 0x800000L;
                } else {
                    keyState |= 64L;
                }
            } else
            if (gameAction == 1) {
                if (altControls) {
                    keyState |= 0x1000000L;
                } else {
                    keyState |= 4L;
                }
            } else
            if (gameAction == 6) {
                if (altControls) {
                    keyState |= 0x2000000L;
                } else {
                    keyState |= 256L;
                }
            } else
            if (gameAction == 8) {
                if (altControls) {
                    keyState |= 0x4000000L;
                } else {
                    keyState |= 32L;
                }
            }
        }
        if (keyState != 0L) {
            processKeys(keyState);
        }
    }

    /**
     * keyState is zeroed first, so after any release no key is held, whichever key came up;
     * clearInput then drops the pending action.
     */
    public final void keyReleased(int kcode)
    {
        keyState = 0L;
        int gameAction = 0;
        try {
            gameAction = getGameAction(kcode);
        } catch (Exception exception) {
        }
        if (gameAction == 2) {
            if (altControls) {
                keyState &= -4194305L;
            } else {
                keyState &= -17L;
            }
        } else
        if (gameAction == 5) {
            if (altControls) {
                keyState &= -8388609L;
            } else {
                keyState &= -65L;
            }
        } else
        if (gameAction == 1) {
            if (altControls) {
                keyState &= -16777217L;
            } else {
                keyState &= -5L;
            }
        } else
        if (gameAction == 6) {
            if (altControls) {
                keyState &= -33554433L;
            } else {
                keyState &= -257L;
            }
        } else
        if (gameAction == 8) {
            if (altControls) {
                keyState &= -67108865L;
            } else {
                keyState &= -33L;
            }
        }
        if (kcode == 48) {
            keyState &= -2L;
        } else
        if (kcode == 49) {
            keyState &= -3L;
        } else
        if (kcode == 50) {
            keyState &= -5L;
        } else
        if (kcode == 51) {
            keyState &= -9L;
        } else
        if (kcode == 52) {
            keyState &= -17L;
        } else
        if (kcode == 53) {
            keyState &= -33L;
        } else
        if (kcode == 54) {
            keyState &= -65L;
        } else
        if (kcode == 55) {
            keyState &= -129L;
        } else
        if (kcode == 56) {
            keyState &= -257L;
        } else
        if (kcode == 57) {
            keyState &= -513L;
        } else
        if (kcode == 35) {
            keyState &= -2049L;
        } else
        if (kcode == 42) {
            keyState &= -1025L;
        } else
        if (kcode == softKeys[0]) {
            keyState &= -16385L;
        } else
        if (kcode == softKeys[1]) {
            keyState &= -32769L;
        }
        clearInput(keyState);
    }

    /**
     * Loads settings through attachGame before storing loader; game and loader both refer to the
     * engine passed in.
     */
    public GameCanvas(GameEngine game)
    {
        attachGame(game);
        loader = game;
    }

    public void attachGame(GameEngine gameengine)
    {
        loadGameData(gameengine);
    }

    /**
     * On screen 7, or when the first soft key bit 0x4000 is in l, switches to screen 1 if the
     * loading bar is not showing. It then calls keyReleased with the mask itself as the key code,
     * which zeroes keyState.
     */
    public void handleKeys(long l)
    {
        if (game.screenId == 7) {
            if (loadProgress == 0) {
                game.showScreen(1);
            }
            keyReleased((int) l);
        } else
        if ((l & 0x4000L) > 0L) {
            if (loadProgress == 0) {
                game.showScreen(1);
            }
            keyReleased((int) l);
        }
    }

    /**
     * The first call starts the intro thread and clears introPending; each later call starts a new
     * game thread, which ends any earlier game loop because that thread no longer equals
     * gameThread.
     */
    public void startThread()
    {
        if (introPending) {
            introPending = false;
            introThread = new Thread(this);
            introThread.start();
        } else {
            introThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing both fields stops runLoop; a showIntro already running still finishes.
     */
    public void stopThread()
    {
        gameThread = null;
        introThread = null;
    }

    /**
     * The game thread drops both intro images and asks for garbage collection before it starts
     * looping.
     */
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread == introThread) {
            showIntro();
        } else
        if (currentThread == gameThread) {
            introImage = null;
            logoImage = null;
            System.gc();
            runLoop();
        }
    }

    /**
     * Shows image 0 for 2 seconds, once only. It then copies the part of image 2 under the bar
     * into logoImage, and runs initScreen once per engine, guarded by game.dataLoaded. Errors
     * while showing the first image are caught; the steps after it are not.
     */
    public void showIntro()
    {
        try {
            if ( ! introShown) {
                introImage = game.loadImage(0);
                if (introImage != null) {
                    repaint();
                    Thread.sleep(2000L);
                }
                introShown = true;
            }
        } catch (Exception exception) {
        }
        introImage = game.loadImage(2);
        logoImage = Image.createImage(barWidth, barHeight);
        // Drawing the whole image at minus the bar position copies exactly the barWidth by
        // barHeight area at (logoX, logoY); anchor 20 is TOP|LEFT.
        logoImage.getGraphics().drawImage(introImage, - logoX, - logoY, 20);
        repaint();
        if ( ! game.dataLoaded) {
            initScreen();
            game.dataLoaded = true;
        }
        System.out.println("intro komplett");
    }

    /**
     * Repaints, waits for the paint and then sleeps 10 ms, so each step shows while initScreen
     * keeps working on the calling thread.
     */
    public void setProgress(int i)
    {
        loadProgress = i;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }

    public int getZeroValue()
    {
        return 0;
    }

    /**
     * Draws only while game.state is 7. The intro image is drawn once, centred, and then released.
     * At 100 the logo strip covers the bar; from 1 to 99 the fill is (p - 1) * barWidth / 100
     * wide, so p 41 on a 126-pixel bar fills 50 pixels.
     */
    public void drawLoadingBar(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if (game.state == 7) {
            if (introImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(introImage, (getWidth() - introImage.getWidth()) / 2, (getHeight() - introImage.getHeight()) / 2, 20);
                introImage = null;
            }
            if (loadProgress == 100) {
                if (logoImage != null) {
                    // 4 | 0x10 is LEFT|TOP.
                    g.drawImage(logoImage, logoX, logoY, 4 | 0x10);
                }
            } else
            if (loadProgress > 0) {
                g.setColor(progressColor);
                g.fillRect(logoX, logoY, (loadProgress - 1) * barWidth / 100, barHeight);
                g.setColor(borderColor);
                g.drawRect(logoX, logoY, barWidth - 1, barHeight - 1);
            }
        }
    }

    public void playSoundIfEnabled(int i)
    {
        if (game.soundEnabled) {
            playSoundOnce(i);
        }
    }

    /**
     * Builds everything the play screen needs while stepping the loading bar from 0 to 100 and
     * back to 0.
     */
    public void initScreen()
    {
        setProgress(0);
        setProgress(10);
        promptText = "";
        iconX = new short[6];
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // Proportional face, plain style, small size.
        gameFont = Font.getFont(64, 0, 8);
        // Icons start at x 1 and sit 21 pixels apart; drawScreen clips to one 21-pixel square at
        // these positions.
        iconX[0] = 1;
        iconX[1] = 22;
        iconX[2] = 43;
        iconX[3] = 64;
        iconX[4] = 85;
        iconX[5] = 106;
        lineHeight = 6;
        choiceBoxY = 76;
        // Script file of bank 0; loadTargetData loads /_31.raw and the later files when a target
        // points into another bank.
        scriptData = GameEngine.loadResource(this, "/_30.raw");
        setProgress(20);
        cursorImage = loader.loadImage(63);
        inventoryItems = new Vector();
        choiceLabels = new String[2];
        choiceLabels[0] = game.getText(214);
        choiceLabels[1] = game.getText(216);
        scriptPos = 0;
        // The file header is four single bytes: room index, room count, name count and register
        // count. After it come nameCount length-prefixed strings, then roomCount 16-bit
        // little-endian offsets, then nameCount more. The order of these reads must match the file
        // layout exactly.
        roomIndex = scriptData[scriptPos++];
        roomCount = scriptData[scriptPos++];
        nameCount = scriptData[scriptPos++];
        registerCount = scriptData[scriptPos++];
        nameTable = new String[nameCount];
        roomOffsets = new short[roomCount];
        nameOffsets = new short[nameCount];
        // Verb names come from texts 400 to 432; handler tables index into this array with one
        // byte.
        verbTable = new String[33];
        roomNames = new String[roomCount];
        for (loopIndex = 0; loopIndex < nameCount; loopIndex++) {
            byte length = scriptData[scriptPos++];
            // String(byte[], int, int) decodes with the platform default encoding.
            nameTable[loopIndex] = new String(scriptData, scriptPos, length);
            scriptPos += length;
        }

        for (loopIndex = 0; loopIndex < roomCount; loopIndex++) {
            // Offsets are little-endian, so the bytes 0x34 then 0x12 give 0x1234.
            roomOffsets[loopIndex] = (short)(scriptData[scriptPos++] & 0xff);
            roomOffsets[loopIndex] |= (short)((scriptData[scriptPos++] & 0xff) << 8);
        }

        for (loopIndex = 0; loopIndex < nameCount; loopIndex++) {
            nameOffsets[loopIndex] = (short)(scriptData[scriptPos++] & 0xff);
            nameOffsets[loopIndex] |= (short)((scriptData[scriptPos++] & 0xff) << 8);
        }

        setProgress(30);
        world = new WorldState(this);
        listLines = new StringBuffer[menuSize];
        // Rows start empty so drawScreen can draw them before any text has been paged in.
        for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
            listLines[loopIndex] = new StringBuffer();
            listLines[loopIndex].setLength(0);
        }
        // Every option slot gets a buffer; WorldState renews the first 10, and a use list of
        // targets and items can run past them.
        for (loopIndex = 0; loopIndex < optionTexts.length; loopIndex++) {
            optionTexts[loopIndex] = new StringBuffer();
        }

        setProgress(40);
        infoLines = new String[3];
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            infoLines[loopIndex] = "";
        }

        textLines = new Vector();
        wrapLines = new Vector();
        setProgress(60);
        background = loader.loadImage(57);
        for (loopIndex = 0; loopIndex < roomCount; loopIndex++) {
            // Room names come from texts 300 upward in file order, so the name at i matches
            // roomOffsets[i] for selectName.
            roomNames[loopIndex] = game.getText(300 + loopIndex);
        }

        setProgress(80);
        for (loopIndex = 0; loopIndex < 33; loopIndex++) {
            verbTable[loopIndex] = game.getText(400 + loopIndex);
        }

        for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
            menuLabels[loopIndex] = game.getText(201 + loopIndex);
        }

        // resetState writes into world, so it has to come after the WorldState is created.
        resetState();
        setProgress(100);
        // Dropping back to 0 hides the bar.
        setProgress(0);
    }

    /**
     * State 22 starts a new play on the next update.
     */
    public void setStateTitle()
    {
        gameState = 22;
    }

    public void restartThread()
    {
        startThread();
        needsRedraw = true;
    }

    public void shutdown()
    {
        stopThread();
    }

    /**
     * Advances the machine by one step per call; dt is not read. Before the switch, timers are
     * checked unless the state is 12, 31, 10, 28, 17, 20 or 11. The first timer whose delay in
     * seconds is shorter than the idle time since lastInputTime sends the machine to state 16, and
     * the current state is kept in previousState.
     */
    public void updateState(long dt)
    {
        if (world.timersActive && gameState != 12 && gameState != 31 && gameState != 10 && gameState != 28 && gameState != 17 && gameState != 20 && gameState != 11) {
            elapsedMs = System.currentTimeMillis() - lastInputTime;
            for (timerIndex = 0; timerIndex < world.timerEvents.size(); timerIndex++) {
                timerValue = (Integer)world.timerDelays.elementAt(timerIndex);
                timeoutSeconds = timerValue.intValue();
                // A delay of 5 fires once more than 5000 ms have passed since the last input.
                if (timeoutSeconds * 1000 < elapsedMs) {
                    previousState = gameState;
                    gameState = 16;
                    break;
                }
            }

        }
        switch (gameState) {
        case 22: // '\026'
            // Each play starts from a fresh script state, which a save then restores into.
            world = new WorldState(this);
            world.loadSavedState();
            // With a save present, a two-entry choice opens in state 23; without one, the start
            // room is entered at once.
            if (world.savedState != null) {
                optionCount = 2;
                choiceY = 29;
                optionTexts[0].setLength(0);
                optionTexts[1].setLength(0);
                optionTexts[0].append(game.getText(208));
                optionTexts[1].append(game.getText(209));
                selectedOption = 0;
                gameState = 23;
            } else {
                // nextRoom passes the room name to submitCommand, which enters that room.
                world.nextRoom.append(roomNames[roomIndex]);
                submitCommand();
                gameState = 0;
            }
            needsRedraw = true;
            break;

        // State 0 leaves previousState at 0 before state 2, which state 2 checks and keeps.
        case 0: // '\0'
            previousState = gameState;
            gameState = 2;
            break;

        // State 2 resets the layout, then shows any queued output text through 12, or else clears
        // the info band and goes to the verb bar in 3.
        case 2: // '\002'
            hideButtons = false;
            waitingChoice = false;
            choiceY = 76;
            choiceX = 0;
            textBaseY = 83;
            // After state 0, previousState stays 0; otherwise it becomes 2.
            if (previousState != 0) {
                previousState = gameState;
            }
            optionCount = 0;
            selectedOption = 0;
            if (world.outputText.length() > 0) {
                gameState = 12;
            } else {
                setInfoText("");
                gameState = 3;
            }
            needsRedraw = true;
            break;

        // State 12 wraps the output into textLines and pages it from the top.
        case 12: // '\f'
            wrapText(textLines, world.outputText.toString(), wrapWidth);
            hasMore = false;
            listIndex = 0;
            gameState = 31;
            break;

        // When coming back from a {MORE} pause (previousState 11), the page is left as it is;
        // scrollForward fills the next one.
        case 31: // '\037'
            if (previousState != 11) {
                hasMore = fillListPage(textLines, hasMore);
            }
            promptText = menuLabels[0];
            needsRedraw = true;
            gameState = 10;
            break;

        // State 3 is the verb bar; if a script set nextRoom, it goes to 18 to enter that room.
        case 3: // '\003'
            if (world.nextRoom.length() <= 0) {
                // skip verbs that have no options, in the direction of the last move
                while (world.optionCounts[menuIndex] == 0) {
                    // lastAction 90 is a left move, so empty verbs are skipped leftward; otherwise
                    // they are skipped rightward, wrapping between 0 and 5.
                    if (lastAction == 90) {
                        if (--menuIndex < 0) {
                            menuIndex = 5;
                        }
                    } else if (++menuIndex > 5) {
                        menuIndex = 0;
                    }
                }

                if ( ! promptText.equals(menuLabels[1 + menuIndex])) {
                    promptText = menuLabels[1 + menuIndex];
                    needsRedraw = true;
                }
            } else {
                promptText = menuLabels[0];
                gameState = 18;
            }
            // waitingChoice, set by fire in processKeys, opens the option list through state 14.
            if (waitingChoice) {
                gameState = 14;
            }
            break;

        // Waits while output text is still queued and no key action has come in; otherwise it
        // enters nextRoom.
        case 18: // '\022'
            if (inputAction == 0 && world.outputText.length() != 0) {
                break;
            }
            promptText = "";
            needsRedraw = true;
            submitCommand();
            gameState = 0;
            break;

        // State 14 copies the chosen verb's world list into optionTexts and names the event to
        // run; pendingVerb picks argument slot 2 for room verbs and slot 3 for the inventory.
        case 14: // '\016'
            inputAction = 0;
            gameState = 5;
            switch (menuIndex) {
            case 0: // '\0'
                setOptions(world.lookOptions, world.optionCounts[0]);
                verbName = "on_look";
                pendingVerb = 2;
                break;

            case 1: // '\001'
                setOptions(world.useOptions, world.optionCounts[1]);
                verbName = "on_use";
                pendingVerb = 2;
                break;

            case 2: // '\002'
                setOptions(world.takeOptions, world.optionCounts[2]);
                verbName = "on_take";
                pendingVerb = 2;
                break;

            case 3: // '\003'
                setOptions(world.walkOptions, world.optionCounts[3]);
                verbName = "on_walk";
                pendingVerb = 2;
                break;

            case 4: // '\004'
                setOptions(world.talkOptions, world.optionCounts[4]);
                verbName = "on_talk";
                pendingVerb = 2;
                break;

            case 5: // '\005'
                setOptions(world.inventory, world.optionCounts[5]);
                verbName = "inv";
                pendingVerb = 3;
                break;
            }
            needsRedraw = true;
            break;

        // Fire moves from 5 to 6; up, down and back are handled in processKeys.
        case 5: // '\005'
            if (inputAction == 94) {
                inputAction = 0;
                gameState++;
                needsRedraw = true;
            }
            break;

        // State 6 acts on the chosen entry: an inventory item opens the item menu in 19, and any
        // other verb stores the entry as an argument and runs its event.
        case 6: // '\006'
            previousState = gameState;
            waitingChoice = false;
            for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
                listLines[loopIndex].setLength(0);
            }

            setInfoText(optionTexts[selectedOption].toString());
            if (verbName.equals("inv")) {
                gameState = 19;
                needsRedraw = true;
                break;
            }
            if (verbName != "") {
                if (pendingVerb != -1) {
                    world.arguments[pendingVerb] = optionTexts[selectedOption].toString();
                    pendingVerb = -1;
                }
                world.runEvent(verbName);
                gameState = 2;
                lastInputTime = System.currentTimeMillis();
                needsRedraw = true;
                break;
            }
            gameState = 2;
            break;

        // Waits for hasMore; key 3 forces it and so jumps straight to 2. After that, output is
        // cleared and the next state is chosen: 28 to wait after normal text, 2 after a pause or a
        // timer message, 24 when the game is over, and 25 after the game-over text.
        case 10: // '\n'
            if (inputAction == 3) {
                hasMore = true;
                gameState = 0;
            }
            if (hasMore) {
                world.outputText.setLength(0);
                if ( ! returnToList) {
                    inputAction = 0;
                    if (previousState != 11 && gameState != 0) {
                        gameState = 28;
                    } else {
                        gameState = 2;
                    }
                } else {
                    returnToList = false;
                    gameState = 2;
                }
                if (world.gameOver) {
                    gameState = 24;
                }
                if (previousState == 24) {
                    gameState = 25;
                }
            }
            break;

        // Down, fire or key 3 returns to the verb bar and restarts the idle time.
        case 28: // '\034'
            if (inputAction == 94 || inputAction == 93 || inputAction == 3) {
                gameState = 2;
                lastInputTime = System.currentTimeMillis();
                needsRedraw = true;
            }
            break;

        // State 11 is the {MORE} pause that fillListPage sets.
        case 11: // '\013'
            if (inputAction == 93 || inputAction == 94) {
                gameState = 31;
                if (previousState != 24) {
                    previousState = 11;
                }
                needsRedraw = true;
            }
            break;

        // Game over: loads image 58, queues text 250, shows text 249 in the info band, and pages
        // it through 12 with previousState 24, so state 10 then moves on to 25.
        case 24: // '\030'
            overlayImage = loader.loadImage(58);
            world.outputText.append(game.getText(250));
            setInfoText(game.getText(249));
            inputAction = 0;
            previousState = 24;
            gameState = 12;
            needsRedraw = true;
            break;

        // Waits for fire before the final screen.
        case 25: // '\031'
            promptText = "";
            if (inputAction == 94) {
                gameState = 26;
            }
            break;

        // Image 59 is loaded only when menu label 0 equals the listed word; updateState takes no
        // step of its own in 27.
        case 26: // '\032'
            if (menuLabels[0].equals("WEITER")) {
                overlayImage = loader.loadImage(59);
            }
            gameState = 27;
            needsRedraw = true;
            break;

        // Option 1 calls writeRecord for records "1" and "2" and then enters the first room;
        // option 0 goes back to 22, which offers the load choice again.
        case 29: // '\035'
            if (inputAction == 94) {
                switch (selectedOption) {
                case 1: // '\001'
                    loader.writeRecord("1", null, false);
                    loader.writeRecord("2", null, true);
                    world.nextRoom.append(roomNames[roomIndex]);
                    submitCommand();
                    gameState = 0;
                    break;

                case 0: // '\0'
                    inputAction = 0;
                    gameState = 22;
                    break;
                }
                needsRedraw = true;
            }
            break;

        // Option 0 restores the saved script state and enters its room; option 1 asks for
        // confirmation in 29, with text 212 wrapped as the message.
        case 23: // '\027'
            if (inputAction == 94) {
                switch (selectedOption) {
                case 0: // '\0'
                    world.restoreSavedState();
                    submitCommand();
                    gameState = 0;
                    break;

                case 1: // '\001'
                    optionTexts[0].setLength(0);
                    optionTexts[1].setLength(0);
                    optionTexts[0].append(game.getText(210));
                    optionTexts[1].append(game.getText(211));
                    wrapText(textLines, game.getText(212), wrapWidth);
                    choiceY = 48;
                    selectedOption = 0;
                    gameState = 29;
                    break;
                }
                inputAction = 0;
                needsRedraw = true;
            }
            break;

        // Item menu. Both argument 2 and argument 3 get the item name. Option 0 runs inv_look and
        // then reloads the current room's handlers into frame 0. Option 1 builds the use list and
        // moves to 20, or stays in 17 when that list is empty.
        case 17: // '\021'
            if (inputAction == 94) {
                previousState = 17;
                savedChoice = selectedOption;
                world.arguments[3] = world.currentNames[1];
                world.arguments[2] = world.currentNames[1];
                switch (selectedOption) {
                case 0: // '\0'
                    verbName = "inv_look";
                    world.runEvent(verbName);
                    selectName(world.currentNames[0], 0);
                    gameState = 2;
                    lastInputTime = System.currentTimeMillis();
                    break;

                case 1: // '\001'
                    inventoryItems.removeAllElements();
                    if (world.optionCounts[1] >= 0) {
                        for (loopIndex = 0; loopIndex < world.optionCounts[1]; loopIndex++) {
                            inventoryItems.addElement(world.useOptions[loopIndex]);
                        }

                    }
                    // The selected item itself is left out, matched by name with currentNames[1].
                    for (loopIndex = 0; loopIndex < world.optionCounts[5]; loopIndex++) {
                        if ( ! world.inventory[loopIndex].toString().equals(world.currentNames[1])) {
                            inventoryItems.addElement(world.inventory[loopIndex]);
                        }
                    }

                    if (inventoryItems.size() > 0) {
                        optionCount = 0;
                        for (loopIndex = 0; loopIndex < inventoryItems.size(); loopIndex++) {
                            // optionTexts has 15 slots, so the use options plus the other items
                            // must come to at most 15.
                            optionTexts[optionCount].setLength(0);
                            optionTexts[optionCount++].append(inventoryItems.elementAt(loopIndex));
                        }

                        gameState = 20;
                    }
                    break;
                }
                inputAction = 0;
                selectedOption = 0;
                needsRedraw = true;
            }
            break;

        // Loads the item's handlers into frame 1, unless coming back from 20, then offers the two
        // labels taken from texts 214 and 216.
        case 19: // '\023'
            if (previousState != 20) {
                selectName(world.inventory[selectedOption].toString(), 1);
            }
            optionCount = 2;
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                optionTexts[loopIndex].setLength(0);
                optionTexts[loopIndex].append(choiceLabels[loopIndex]);
            }

            setInfoText(world.currentNames[1]);
            gameState = 17;
            selectedOption = 0;
            hideButtons = true;
            needsRedraw = true;
            break;

        // Entries below optionCounts[1] are room targets and run on_useinv in the room's frame.
        // Later entries are items: that item's handlers are loaded and inv_useinv runs, then the
        // room is loaded back. For example, with 2 use options, selection 2 is the first other
        // item. The event only runs when argument 3 is not empty.
        case 20: // '\024'
            if (inputAction == 94) {
                for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
                    listLines[loopIndex].setLength(0);
                }

                textLines.removeAllElements();
                previousState = 20;
                world.arguments[2] = inventoryItems.elementAt(selectedOption).toString();
                if (selectedOption >= world.optionCounts[1]) {
                    verbName = "inv_useinv";
                    selectName(inventoryItems.elementAt(selectedOption).toString(), 1);
                } else {
                    selectName(world.currentNames[0], 0);
                    verbName = "on_useinv";
                }
                if ( ! world.arguments[3].equals("")) {
                    world.runEvent(verbName);
                }
                lastInputTime = System.currentTimeMillis();
                if (verbName.equals("inv_useinv")) {
                    selectName(world.currentNames[0], 0);
                }
                gameState = 2;
                needsRedraw = true;
            }
            break;

        case 27: // '\033'
        default:
            break;

        // Runs the timed event named by the upper-cased timer entry and removes that entry. If it
        // printed text, the machine goes to 12 with returnToList set, so state 10 returns to 2;
        // otherwise the interrupted state resumes.
        case 16: // '\020'
            commandBuffer.setLength(0);
            commandBuffer.append(world.timerEvents.elementAt(timerIndex).toString().toUpperCase());
            world.timerEvents.removeElementAt(timerIndex);
            world.timerDelays.removeElementAt(timerIndex);
            world.runEvent(commandBuffer.toString());
            if (world.outputText.length() > 0) {
                returnToList = true;
                waitingChoice = false;
                if (gameState == 24) {
                    previousState = 24;
                }
                gameState = 12;
            } else {
                gameState = previousState;
            }
            if (world.timerEvents.isEmpty()) {
                world.timersActive = false;
            } else {
                world.timersActive = true;
            }
            lastInputTime = System.currentTimeMillis();
            needsRedraw = true;
            break;
        }
    }

    /**
     * Before play (game.state not 2), only the loading bar is drawn. While selectName has
     * drawingText set, a small box with a loading word is shown. A full redraw happens only when
     * needsRedraw is set: the lower panel, sprites, verb bar and rows first, then the part for the
     * current state, and last the option popup when showOptions is set.
     */
    public void drawScreen(Graphics g)
    {
        if (game.state != 2) {
            drawLoadingBar(g);
            return;
        }
        if (drawingText) {
            needsRedraw = false;
            g.setColor(255, 255, 255);
            g.fillRect(40, 1, 47, 10);
            g.setColor(0, 0, 0);
            g.setFont(gameFont);
            // The word drawn depends on whether menu label 0 equals the listed word.
            if (menuLabels[0].equals("CONTINUER")) {
                g.drawString("Charger", 43, 10, 36);
            } else {
                g.drawString("Loading", 43, 10, 36);
            }
        }
        if (needsRedraw) {
            g.setFont(gameFont);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(200, 200, 255);
            // The lower panel covers y 76 to 127.
            g.fillRect(0, 76, screenWidth, 51);
            g.setColor(0, 0, 0);
            if (gameState != 22 && gameState != 23 && gameState != 29) {
                if (overlayImage != null) {
                    g.drawImage(overlayImage, 9, 2, 0);
                }
                g.setColor(255, 255, 255);
                g.fillRect(0, 120, 128, 7);
                g.setColor(0, 0, 0);
                // Sprites are offset by (9, 2), the same offset as the overlay image.
                for (drawIndexByte = 0; drawIndexByte < world.spriteCount; drawIndexByte++) {
                    if (world.spriteVisible[drawIndexByte]) {
                        g.drawImage(world.spriteImages[drawIndexByte], world.spriteX[drawIndexByte] + 9, world.spriteY[drawIndexByte] + 2, 0);
                    }
                }

                g.drawString("MENU", 104, 127, 36);
                if ( ! hideButtons) {
                    // The background image is drawn after the sprites, over them.
                    g.drawImage(background, 0, 0, 0);
                    if (gameState == 3 || gameState == 10 || gameState == 28 || gameState == 31) {
                        for (drawIndexByte = 0; drawIndexByte < menuSize; drawIndexByte++) {
                            g.drawString(listLines[drawIndexByte].toString(), textStartX, textBaseY + drawIndexByte * lineHeight, 36);
                        }

                    }
                    g.drawString(promptText, 1, 127, 36);
                    // Clipping to the 21-pixel square of the selected icon, while drawing the
                    // whole cursor image at iconX[0], shows only the part under that icon;
                    // menuIndex 2 shows x 43 to 63.
                    g.setClip(iconX[menuIndex], 54, 21, 21);
                    g.drawImage(cursorImage, iconX[0], 54, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // whether the option list is drawn after the state specific part
            boolean showOptions = false;
            switch (gameState) {
            case 5: // '\005'
                showOptions = true;
                break;

            case 10: // '\n'
            case 11: // '\013'
            case 17: // '\021'
            case 20: // '\024'
            case 25: // '\031'
            case 28: // '\034'
                // The info band between y 53 and 75 shows up to three wrapped lines, or a single
                // line at y 68 when the second line is blank.
                g.setColor(255, 255, 255);
                g.fillRect(0, 54, screenWidth, 21);
                g.setColor(0, 0, 0);
                g.drawLine(0, 53, screenWidth, 53);
                g.drawLine(0, 75, screenWidth, 75);
                if ( ! infoLines[1].equals("") && ! infoLines[1].equals(" ")) {
                    g.drawString(infoLines[0], 1, 62, 36);
                    g.drawString(infoLines[1], 1, 68, 36);
                    g.drawString(infoLines[2], 1, 74, 36);
                } else {
                    g.drawString(infoLines[0], 1, 68, 36);
                }
                // States 17 and 20 also draw the two-entry item menu from choiceLabels. State 20
                // keeps the width from 17, highlights savedChoice in a lighter colour and also
                // draws the use list.
                if (gameState == 17 || gameState == 20) {
                    menuWidth = 0;
                    for (drawIndexByte = 0; drawIndexByte < optionCount; drawIndexByte++) {
                        textWidth = gameFont.stringWidth(optionTexts[drawIndexByte].toString());
                        if (textWidth > menuWidth) {
                            menuWidth = textWidth;
                        }
                    }

                    menuWidth++;
                    if (gameState == 17) {
                        boxWidth = menuWidth;
                        highlightIndex = selectedOption;
                        highlightColor = 255;
                    } else {
                        highlightIndex = savedChoice;
                        highlightColor = 200;
                    }
                    boxX = choiceX + 1;
                    g.setColor(150, 150, 255);
                    g.fillRect(boxX, choiceBoxY, boxWidth, 1 + lineHeight * choiceLabels.length);
                    g.setColor(255, 255, 255);
                    g.drawLine(boxX, choiceBoxY, boxX, choiceBoxY + lineHeight * choiceLabels.length);
                    g.drawLine(boxX, choiceBoxY, boxX + boxWidth, choiceBoxY);
                    g.setColor(0, 0, 0);
                    g.drawLine(boxX + boxWidth, choiceBoxY, boxX + boxWidth, choiceBoxY + lineHeight * choiceLabels.length);
                    g.drawLine(boxX + 1, choiceBoxY + 1 + lineHeight * choiceLabels.length, boxX + boxWidth, choiceBoxY + 1 + lineHeight * choiceLabels.length);
                    for (drawIndexByte = 0; drawIndexByte < choiceLabels.length; drawIndexByte++) {
                        if (highlightIndex == drawIndexByte) {
                            g.setColor(highlightColor, highlightColor, 255);
                            g.fillRect(boxX + 1, choiceY + drawIndexByte * lineHeight, boxWidth - 1, lineHeight);
                        }
                        g.setColor(0, 0, 0);
                        g.drawString(choiceLabels[drawIndexByte], boxX + 1, choiceBoxY + 1 + drawIndexByte * lineHeight + 6, 36);
                    }

                    if (gameState == 20) {
                        showOptions = true;
                    }
                }
                break;

            // Full-screen choice; 29 also shows the wrapped confirmation text starting near y 22.
            case 23: // '\027'
            case 29: // '\035'
                g.setColor(200, 200, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                if (gameState == 29) {
                    for (drawIndexByte = 0; drawIndexByte < textLines.size(); drawIndexByte++) {
                        g.drawString(textLines.elementAt(drawIndexByte).toString(), 2, 16 + drawIndexByte * lineHeight + 6, 36);
                    }

                }
                showOptions = true;
                break;

            // The final overlay is drawn at the origin, and the prompt is cleared.
            case 27: // '\033'
                if (menuLabels[0].equals("WEITER")) {
                    promptText = "";
                    if (overlayImage != null) {
                        g.drawImage(overlayImage, 0, 0, 0);
                    }
                }
                break;

            // In state 3 the list shows only while waitingChoice is set.
            case 3: // '\003'
                showOptions = waitingChoice;
                break;

            default:
                break;
            }
            // The popup is as wide as its widest entry plus one. For verbs 0 to 2, the box lines
            // up with the icon's left edge and moves left to fit. For verbs 3 to 5, its right edge
            // lines up near the icon's right edge, with x clamped at 0; for example, menuIndex 4
            // at width 60 gives 85 + 20 - 60 = 45.
            if (showOptions && optionCount != 0) {
                menuWidth = 0;
                for (drawIndexByte = 0; drawIndexByte < optionCount; drawIndexByte++) {
                    textWidth = gameFont.stringWidth(optionTexts[drawIndexByte].toString());
                    if (textWidth > menuWidth) {
                        menuWidth = textWidth;
                    }
                }

                menuWidth++;
                textX = iconX[menuIndex];
                if (menuIndex < 3) {
                    if (textX + menuWidth > screenWidth) {
                        // This leaves textX at screenWidth - menuWidth.
                        textX -= iconX[menuIndex] + menuWidth - screenWidth;
                    }
                } else {
                    textX += 20 - menuWidth;
                    if (textX < 0) {
                        textX = 0;
                    }
                }
                textY = choiceY;
                // The use list in 20 sits at x 40, moved left if it would pass the edge; states 23
                // and 29 centre the box on x 64.
                if (gameState == 20) {
                    textX = 40;
                    if (textX + menuWidth > screenWidth) {
                        textX -= 40 + menuWidth - screenWidth;
                    }
                } else
                if (gameState == 23 || gameState == 29) {
                    textX = (short)(64 - menuWidth / 2);
                }
                g.setColor(150, 150, 255);
                g.fillRect(textX, textY, menuWidth, lineHeight * optionCount + 1);
                g.setColor(255, 255, 255);
                g.drawLine(textX, textY, textX, textY + 1 + lineHeight * optionCount);
                g.drawLine(textX, textY, textX - 2 + menuWidth, textY);
                g.setColor(0, 0, 0);
                g.drawLine(textX + menuWidth, textY + 1, textX + menuWidth, textY + lineHeight * optionCount);
                g.drawLine(textX + 1, textY + 1 + lineHeight * optionCount, textX + menuWidth, textY + 1 + lineHeight * optionCount);
                for (drawIndexByte = 0; drawIndexByte < optionCount; drawIndexByte++) {
                    if (selectedOption == drawIndexByte) {
                        g.setColor(255, 255, 255);
                        g.fillRect(textX + 1, textY + drawIndexByte * lineHeight + 1, menuWidth - 1, lineHeight);
                    }
                    g.setColor(0, 0, 0);
                    g.drawString(optionTexts[drawIndexByte].toString(), textX + 1, textY + 1 + drawIndexByte * lineHeight + 6, 36);
                }

            }
            needsRedraw = false;
        }
    }

    /**
     * Passes the keys to onKeysChanged, which does nothing here, and clears inputAction, so
     * updateState only sees an action between a press and its release.
     */
    public void clearInput(long l)
    {
        onKeysChanged(l);
        inputAction = 0;
    }

    /**
     * First lets handleKeys switch screens; if that replaced the game thread or left the play
     * state, the key stops there. The mask then becomes one inputAction, checked in a fixed order
     * so the last match wins: keys 3 and 5 together give 3. Popup states move selectedOption with
     * wrap-around and close on back keys, and the verb bar moves between verbs.
     */
    public void processKeys(long l)
    {
        Thread thread = gameThread;
        handleKeys(l);
        if (gameThread != thread || game.state != 2) {
            return;
        }
        if ((l & 0x2000000L) > 0L || (l & 0x100L) > 0L) {
            inputAction = 93;
        }
        if ((l & 0x1000000L) > 0L || (l & 4L) > 0L) {
            inputAction = 2;
        }
        if ((l & 0x4000000L) > 0L || (l & 0x20L) > 0L || (l & 0x8000L) > 0L) {
            inputAction = 94;
        }
        if ((l & 0x800000L) > 0L || (l & 0x40L) > 0L) {
            inputAction = 91;
        }
        if ((l & 0x400000L) > 0L || (l & 0x10L) > 0L) {
            inputAction = 90;
        }
        if ((l & 8L) > 0L) {
            inputAction = 3;
        }
        switch (gameState) {
        case 5: // '\005'
        case 17: // '\021'
        case 20: // '\024'
        case 23: // '\027'
        case 29: // '\035'
            if (inputAction == 93) {
                // Down wraps from the last entry to 0, and up wraps from 0 to the last.
                if (selectedOption < optionCount - 1) {
                    selectedOption++;
                } else {
                    selectedOption = 0;
                }
            }
            if (inputAction == 2) {
                if (selectedOption > 0) {
                    selectedOption--;
                } else {
                    selectedOption = (byte)(optionCount - 1);
                }
            }
            if (inputAction == 94) {
                previousState = gameState;
            }
            // Left, right and key 3 act as back.
            if (inputAction == 91 || inputAction == 90 || inputAction == 3) {
                if (gameState == 20) {
                    previousState = gameState;
                    gameState = 19;
                    selectedOption = 0;
                } else
                if (gameState == 17) {
                    selectName(world.currentNames[0], 0);
                    gameState = 2;
                } else
                if (gameState == 5) {
                    gameState = 3;
                    optionCount = 0;
                    selectedOption = 0;
                }
            }
            // Key 3 goes to state 2, except when back has already switched to 19.
            if (inputAction == 3 && gameState != 19) {
                gameState = 2;
            }
            // Only a popup closed from 5 falls into the verb bar code, so the left or right key
            // that closed it also moves to the neighbouring verb.
            if (gameState != 3) {
                break;
            }
            // fall through

        case 3: // '\003'
            if (inputAction == 91) {
                if (menuIndex < 5) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            }
            if (inputAction == 90) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 5;
                }
            }
            if (inputAction == 93) {
                scrollForward();
            }
            if (inputAction == 2) {
                scrollBack();
            }
            // Fire opens the list for the selected verb on the next update.
            if (inputAction == 94) {
                previousState = gameState;
                lastAction = inputAction;
                gameState = 14;
                waitingChoice = true;
            }
            break;

        // Up pages back except during a {MORE} continuation; down and fire page forward.
        case 10: // '\n'
            if (inputAction == 2 && previousState != 11) {
                scrollBack();
            }
            if (inputAction == 93 || inputAction == 94) {
                scrollForward();
            }
            break;
        }
        // lastAction lets state 3 skip empty verbs in the direction of the last key.
        lastAction = inputAction;
        needsRedraw = true;
    }

    boolean fillListPage(Vector lines, boolean ended)
    {
        short totalLines = (short)lines.size();
        if (pendingIndex != -1) {
            listIndex = pendingIndex;
            pendingIndex = -1;
        }
        short firstLine = listIndex;
        for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
            listLines[loopIndex].setLength(0);
        }

        for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
            if (listIndex >= totalLines) {
                // Rows past the last line stay empty.
                continue;
            }
            if (lines.elementAt(listIndex).toString().toUpperCase().equals("{MORE}")) {
                lines.removeElementAt(listIndex);
                pendingIndex = listIndex;
                previousState = gameState;
                promptText = menuLabels[0];
                gameState = 11;
                break;
            }
            listLines[loopIndex].setLength(0);
            listLines[loopIndex].append(lines.elementAt(listIndex++));
        }

        // While a pause is pending, ended is returned unchanged.
        if (pendingIndex == -1) {
            ended = listIndex >= totalLines || totalLines <= 7;
        }
        listIndex = (short)(firstLine + 1);
        return ended;
    }

    /**
     * During or right after a pause, it always refills so pendingIndex takes effect. Otherwise it
     * only moves while a line below the page remains: with 10 lines, listIndex must be below 4.
     */
    void scrollForward()
    {
        if (gameState == 11 || previousState == 11) {
            hasMore = fillListPage(textLines, hasMore);
        } else if (listIndex < textLines.size() - 6 && textLines.size() > 7) {
            hasMore = fillListPage(textLines, hasMore);
        }
    }

    void scrollBack()
    {
        if (textLines.size() > 7) {
            if (listIndex > 1) {
                listIndex -= 2;
            } else {
                listIndex = 0;
            }
            hasMore = fillListPage(textLines, hasMore);
        }
    }

    /**
     * Keeps the first three wrapped lines and drops the rest.
     */
    void setInfoText(String s)
    {
        wrapLines.removeAllElements();
        infoLines[0] = "";
        infoLines[1] = "";
        infoLines[2] = "";
        wrapText(wrapLines, s, wrapWidth);
        for (loopIndex = 0; loopIndex < wrapLines.size(); loopIndex++) {
            if (loopIndex < 3) {
                infoLines[loopIndex] = wrapLines.elementAt(loopIndex).toString();
            }
        }

    }

    /**
     * Acts only when nextRoom names a room. It clears verb and timer state and loads the room's
     * handlers into frame 0. nextRoom is emptied before on_enter, so the event can set a new room,
     * which state 3 then picks up.
     */
    void submitCommand()
    {
        if (world.nextRoom.length() > 0) {
            resetState();
            selectName(world.nextRoom.toString(), 0);
            world.nextRoom.setLength(0);
            world.runEvent("on_enter");
            lastInputTime = System.currentTimeMillis();
            setInfoText(world.roomDescription.toString());
        }
    }

    /**
     * Looks s up among room names (i is 0) or other names (i is 1) and loads that handler table;
     * frame i's base is the position right after the table. The paint with drawingText set shows
     * the loading box while a script file may be read. With no match, targetIndex keeps its last
     * value and that table is loaded again.
     */
    void selectName(String s, int i)
    {
        drawingText = true;
        repaint();
        serviceRepaints();
        if (i == 0) {
            for (loopIndex = 0; loopIndex < roomCount; loopIndex++) {
                if (roomNames[loopIndex].equals(s)) {
                    targetIndex = roomOffsets[loopIndex];
                    world.currentRoom = (byte) loopIndex;
                    break;
                }
            }

        } else if (i == 1) {
            for (loopIndex = 0; loopIndex < nameCount; loopIndex++) {
                if (nameTable[loopIndex].equals(s)) {
                    targetIndex = nameOffsets[loopIndex];
                    break;
                }
            }

        }
        world.currentNames[i] = s;
        loadTargetData();
        world.frameBases[i] = scriptPos;
        world.frame = i;
        drawingText = false;
    }

    /**
     * Clears the option counts of verbs 0 to 4 only, so the inventory count in slot 5 carries over
     * between rooms.
     */
    void resetState()
    {
        waitingChoice = false;
        hideButtons = false;
        promptText = "";
        verbName = "";
        selectedOption = 0;
        inputAction = 0;
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            world.optionCounts[loopIndex] = 0;
        }

        world.timerEvents.removeAllElements();
        world.timerDelays.removeAllElements();
        world.timersActive = false;
        world.spriteCount = 0;
        needsRedraw = true;
    }

    /**
     * Reloads the script file only when the bank changes. The table is a count byte followed, for
     * each handler, by a verb index byte and a little-endian 16-bit offset. For example,
     * targetIndex 0x4123 means bank 1, file /_31.raw, offset 0x0123. savedChoice is the loop
     * counter here, so it ends holding handlerCount.
     */
    void loadTargetData()
    {
        // low 14 bits: offset in the script file, top bits: which file
        scriptPos = (short)(targetIndex & 0xffff & 0x3fff);
        if (dataBank != (byte)((targetIndex & 0xffff) >> 14)) {
            dataBank = (byte)((targetIndex & 0xffff) >> 14);
            scriptData = GameEngine.loadResource(this, "/_" + (30 + dataBank) + ".raw");
        }
        handlerCount = scriptData[scriptPos++];
        world.symbolCount = 0;
        for (savedChoice = 0; savedChoice < handlerCount; savedChoice++) {
            // The verb byte indexes verbTable, so it must lie from 0 to 32.
            world.symbolNames[world.symbolCount] = verbTable[scriptData[scriptPos++]];
            world.symbolOffsets[world.symbolCount] = (short)(scriptData[scriptPos++] & 0xff);
            world.symbolOffsets[world.symbolCount] |= (short)((scriptData[scriptPos++] & 0xff) << 8);
            world.symbolCount++;
        }

    }

    /**
     * Copies count entries in order; optionTexts must have at least count slots.
     */
    public void setOptions(StringBuffer[] buffers, byte count)
    {
        optionCount = 0;
        for (loopIndex = 0; loopIndex < count; loopIndex++) {
            optionTexts[optionCount].setLength(0);
            optionTexts[optionCount++].append(buffers[loopIndex]);
        }

    }

    /**
     * Splits text into lines of at most 21 characters; width is not read. A space or newline at
     * the start of a line is skipped. A chunk that ends at a space, hyphen or newline, or that is
     * followed by a space or newline, is kept whole. Otherwise the line is cut after its last
     * space or hyphen, and reading resumes there. A chunk with no break is cut at 20 characters
     * with a hyphen added, so 30 letters become 20 plus a hyphen, then 10.
     */
    void wrapText(Vector outLines, String text, int width)
    {
        int totalLen = text.length();
        int pos = 0;
        int maxCharsPerLine = 21;
        StringBuffer lineBuffer = new StringBuffer();
        outLines.removeAllElements();
        while (pos < totalLen) {
            lineBuffer.setLength(0);
            boolean forceBreak = false;
            int breakCount = -1;
            char c = text.charAt(pos);
            if (c == ' ' || c == '\n') {
                pos++;
            }
            int lineStart = pos;
            for (int col = 0; col < maxCharsPerLine; col++) {
                if (pos >= totalLen) {
                    if (col > 0) {
                        forceBreak = true;
                    }
                    continue;
                }
                c = text.charAt(pos++);
                // A newline ends the line without being added to it.
                if (c == '\n' || pos > totalLen) {
                    break;
                }
                if (c == ' ' || c == '-') {
                    breakCount++;
                    wordBreaks[breakCount] = col + 1;
                }
                lineBuffer.append(c);
            }

            if (c == ' ' || c == '\n' || c == '-') {
                forceBreak = true;
            } else
            if (pos < totalLen && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) {
                forceBreak = true;
            }
            if (forceBreak) {
                outLines.addElement(lineBuffer.toString());
            } else
            if (breakCount != -1) {
                // wordBreaks holds the column after the break character, so the space or hyphen
                // stays at the end of the kept line.
                lineBuffer.setLength(wordBreaks[breakCount--]);
                outLines.addElement(lineBuffer.toString());
                pos = lineStart + wordBreaks[breakCount + 1];
            } else {
                lineBuffer.setLength(20);
                pos = lineStart + 20;
                lineBuffer.append('-');
                outLines.addElement(lineBuffer.toString());
            }
        }
    }

}
