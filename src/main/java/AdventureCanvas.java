/*
 * Runs a menu-driven text adventure on a full-screen canvas. A fixed 128 by 128 panel shows a
 * scene, four lines of wrapped story text, a bar of six verb icons and pop-up choice lists.
 * Loading runs on an intro thread that shows a splash and a progress bar while initGame reads room
 * and subject tables from packed data files; a later start launches the game thread. That thread
 * alternates updateGame, a state machine over state and previousState that runs ScriptVm events,
 * with a synchronous repaint through paintGame. Key presses become keyMask bits and then one
 * inputCode that updateGame consumes, and most fields are shared by these methods.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so one run method serves both the intro thread and the game thread; run
 * tells them apart by comparing thread identity.
 */
public class AdventureCanvas extends FullCanvas implements Runnable {
    Vector spareList;
    public GameState gameState;
    /**
     * Set by paint and cleared by gameLoop after each pass, so updateGame runs at most once per
     * completed paint; it starts true so the first pass updates.
     */
    public boolean repaintPending = true;
    Vector soundIds = new Vector(), soundObjects = new Vector(), soundKeys = new Vector(), soundTypes = new Vector();
    public short dataPos;
    private int volumeLevel = 100;
    public Thread gameThread = null;
    /**
     * Target frame length in milliseconds for gameLoop's sleep; with 0 every pass sleeps the 5 ms
     * floor.
     */
    int frameMillis = 0;
    /**
     * Chooses how direction and fire game actions are recorded: false maps them onto the digit
     * bits 2, 4, 5, 6 and 8 so they act like the keypad, true sets the separate ALT_ bits;
     * handleKeys treats both the same.
     */
    public boolean altKeyMode = false;
    public byte[] dataBlock;
    /**
     * Bit flags for keyMask, one per key: digits take bits 0 to 9, star 10, pound 11, the two
     * configurable keys 14 and 15, and the game actions in altKeyMode bits 22 to 26.
     */
    public final static int KEY_0 = 1;
    public final static int KEY_1 = (1 << 1);
    public final static int KEY_2 = (1 << 2);
    public final static int KEY_3 = (1 << 3);
    public final static int KEY_4 = (1 << 4);
    public final static int KEY_5 = (1 << 5);
    public final static int KEY_6 = (1 << 6);
    public final static int KEY_7 = (1 << 7);
    public final static int KEY_8 = (1 << 8);
    public final static int KEY_9 = (1 << 9);
    public final static int KEY_STAR = (1 << 10);
    public final static int KEY_POUND = (1 << 11);
    public final static int KEY_BIT_12 = (1 << 12);
    public final static int KEY_BIT_13 = (1 << 13);
    public final static int CUSTOM_KEY_0 = (1 << 14);
    public final static int CUSTOM_KEY_1 = (1 << 15);
    public final static int KEY_BIT_16 = (1 << 16);
    public final static int KEY_BIT_17 = (1 << 17);
    public final static int KEY_BIT_18 = (1 << 18);
    public final static int KEY_BIT_19 = (1 << 19);
    public final static int KEY_BIT_20 = (1 << 20);
    public final static int KEY_BIT_21 = (1 << 21);
    public final static int ALT_LEFT = (1 << 22);
    public final static int ALT_RIGHT = (1 << 23);
    public final static int ALT_UP = (1 << 24);
    public final static int ALT_DOWN = (1 << 25);
    public final static int ALT_FIRE = (1 << 26);
    /**
     * Sound format code for which playSound builds a tone-format Sound.
     */
    public final static int SOUND_TYPE_MIDI = 2;
    /**
     * Two device key codes read from config values 5000 and 5001 in init; a press matching one
     * sets CUSTOM_KEY_0 or CUSTOM_KEY_1.
     */
    public int[] customKeyCodes = new int[2];
    /**
     * Bits of the keys pressed since the last release; keyPressed ORs bits in and keyReleased
     * empties it.
     */
    protected long keyMask;
    Thread introThread = null;
    /**
     * Loading progress percentage read by paintLoading; 100 shows the intro strip instead of a
     * bar, and 0, left at the end of initGame, lets handleInput switch screens.
     */
    int screenMode = 1;
    Image introImage = null;
    public boolean firstStart = true;
    public int bgColor = 0;
    /**
     * introShown keeps the splash from showing twice if showIntro runs again.
     */
    boolean ready = false, introShown = false;
    Image introFrame;
    public GameState loader;
    public byte[] romData;
    /**
     * pageStart is one past the top line of the visible page after fillPage; pendingPage is -1
     * unless a {MORE} marker paused paging, and then it holds where the next page starts.
     */
    short pageStart, menuX, menuY, pendingPage = -1, promptY, textY, promptX, textX = 0, lineHeight, boxY, wrapWidth, panelX, panelWidth,
            panelHeight;
    public short roomIndex = 0;
    /**
     * roomOffsets and subjectOffsets hold a packed block position, bank in the top two bits and
     * offset in the low 14, for each room and subject name; iconX is the left edge of each of the
     * six verb icon cells.
     */
    public short[] roomOffsets, subjectOffsets, iconX;
    /**
     * loopIndex is one counter shared by most loops here, so a call made inside a loop over
     * loopIndex must not run a loop of its own.
     */
    int boxWidth, loopIndex, selectedIndex, highlightIndex, highlightColor, boxLeft, maxTextWidth, textWidth, timerSeconds;
    /**
     * inputCode is the current command: 93 down, 2 up, 94 select, 91 right, 90 left, 3 for the 3
     * key. lastInput keeps the previous one, and pendingAction is the scriptVm.strings slot that
     * receives a chosen list entry, or -1 for none.
     */
    byte lineIndex, maxFrameWidth, pendingAction = -1, queueIndex, inputCode, lastInput, labelCount;
    /**
     * state drives both updateGame and paintGame, and previousState records where it came from;
     * menuIndex 0 to 5 selects look, use, take, walk, talk or inventory, the order of
     * scriptVm.counts.
     */
    public byte startRoom, nameCount, subjectCount, registerCount, dataBank = 0, state, previousState, lineCount = 0, selectedLine, menuIndex = 0;
    long startTime = 0, elapsed;
    Integer currentTimeSec;
    /**
     * wrapPending becomes true once fillPage has shown the last page of a message; skipNextWrap
     * makes the end of a timer's message return straight to state 2.
     */
    boolean wrapPending, menuOpen, hasItems, skipNextWrap = false;
    String pendingVerb, promptText;
    String[] titleLines, menuLabels = new String[7];
    public String[] subjectNames, textTable, roomNames;
    StringBuffer[] pageLines;
    /**
     * Rows of the pop-up choice list; only the first lineCount rows are current.
     */
    public StringBuffer[] lineBuffers = new StringBuffer[15];
    StringBuffer scratchBuffer = new StringBuffer();
    /**
     * wrapLines holds every wrapped line of the current message, wrapQueue the scratch result for
     * showText, and inventoryList the targets offered for using an item.
     */
    Vector wrapLines, wrapQueue, inventoryList;
    ScriptVm scriptVm;
    public Image backgroundImage, portraitImage, cursorImage;
    String[] optionLabels;
    Font font;

    public void setState(GameState gameState) {
        this.gameState = gameState;
    }

    /**
     * Marks that a frame has been drawn so gameLoop may run the next update.
     */
    public void paint(Graphics g) {
        paintGame(g);
        repaintPending = true;
    }

    public void playSound(int songId) {
        playSound(songId, false);
    }

    public void playSound(int songId, boolean loop) {
        playSound(songId, loop, true);
    }

    /**
     * Plays one sound, loading and caching it on first use. stopSounds runs first, so at most one
     * cached sound plays at a time. A failed or null load returns before anything is cached, so
     * the next call tries again.
     */
    public void playSound(int songId, boolean loop, boolean force) {
        if (!gameState.soundEnabled) {
            return;  // Sound disabled in settings
        }

        stopSounds();

        Sound sound = null;
        byte[] soundData = null;
        int type = 0;

        // Cache lookup by song id; Integer.equals compares values, so a new Integer finds the
        // stored one.
        int idx = soundKeys.indexOf(new Integer(songId));
        if (idx > -1) {
            type = ((Integer) soundTypes.elementAt(soundKeys.indexOf(new Integer(songId)))).intValue();
            try {
                // 0 loops forever, 1 plays once
                ((Sound) soundObjects.elementAt(soundKeys.indexOf(new Integer(songId))))
                        .play(loop ? 0 : 1);
            } catch (Exception ignored) {
            }
        } else {
            try {
                soundData = GameState.loadResource(songId);
                if (soundData == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // The format comes from the game state after loading and is stored at the same index
            // as the song id.
            type = gameState.getSoundFormat();

            soundKeys.addElement(new Integer(songId));
            soundTypes.addElement(new Integer(type));

            // Format 2 is played as a tone sequence and format 4 as WAV. Other formats, and a
            // sound that could not be made, keep a null sound object, so the lists stay aligned.
            if (type == SOUND_TYPE_MIDI) {
                try {
                    sound = new Sound(soundData, Sound.FORMAT_TONE);
                    soundObjects.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception ignored) {
                }
            } else if (type == 4) {
                try {
                    sound = new Sound(soundData, Sound.FORMAT_WAV);
                    soundObjects.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception ignored) {
                }
            }
            if (soundObjects.size() < soundKeys.size()) {
                soundObjects.addElement(null);
            }
        }
    }

    /**
     * Stops every cached sound; null slots are formats that were never built.
     */
    public void stopSounds() {
        for (int i = 0; i < soundObjects.size(); i++) {
            if (soundObjects.elementAt(i) != null) {
                ((Sound) soundObjects.elementAt(i)).stop();
            }
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Called from the constructor: stores the game state, loads data resource 5 into dataBlock and
     * reads the two custom key codes.
     */
    public void init(GameState gs) {
        setState(gs);

        dataBlock = GameState.loadResource(5);
        for (int i = 0; i < 2; ++i) {
            this.customKeyCodes[i] = gs.getConfigValue(5000 + i);
            // Config values arrive as unsigned 16-bit numbers; subtracting 65536 turns them back
            // into negative key codes, so 65530 becomes -6.
            if (this.customKeyCodes[i] > 32767) {
                this.customKeyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Runs until stopThread clears gameThread or startThread replaces it, checked against the
     * running thread on each pass.
     */
    public void gameLoop() {
        final long TARGET_SLEEP_TIME = 5L;
        long lastTime = System.currentTimeMillis();
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long elapsed = (int) (currentTimeMillis - lastTime);
            lastTime = currentTimeMillis;
            // The game advances only after paint has run since the last update, so logic never
            // gets ahead of the screen.
            if (repaintPending) {
                updateGame(elapsed);
            }
            repaintPending = false;
            repaint();
            // serviceRepaints waits for the pending paint, so the frame is drawn before the sleep.
            serviceRepaints();
            try {
                // Sleeps what is left of frameMillis but never less than 5 ms: with frameMillis 50
                // and a 12 ms frame it sleeps 38 ms, with a 48 ms frame only 5 ms.
                Thread.sleep(Math.max(TARGET_SLEEP_TIME, frameMillis - (System.currentTimeMillis() - currentTimeMillis)));
            } catch (Exception ie) {
                System.out.println("ERRIR: " + ie);
            }
        }
    }

    public void onTick(long l) {
    }

    /**
     * Turns a press into a keyMask bit, then runs handleKeys with the mask. Codes 48 to 57, 35 and
     * 42 (digits, pound, star) are tested first, so a custom key code equal to one of them is
     * never matched.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == 48) {
            this.keyMask |= KEY_0;
        } else if (keyCode == 49) {
            this.keyMask |= KEY_1;
        } else if (keyCode == 50) {
            this.keyMask |= KEY_2;
        } else if (keyCode == 51) {
            this.keyMask |= KEY_3;
        } else if (keyCode == 52) {
            this.keyMask |= KEY_4;
        } else if (keyCode == 53) {
            this.keyMask |= KEY_5;
        } else if (keyCode == 54) {
            this.keyMask |= KEY_6;
        } else if (keyCode == 55) {
            this.keyMask |= KEY_7;
        } else if (keyCode == 56) {
            this.keyMask |= KEY_8;
        } else if (keyCode == 57) {
            this.keyMask |= KEY_9;
        } else if (keyCode == 35) {
            this.keyMask |= KEY_POUND;
        } else if (keyCode == 42) {
            this.keyMask |= KEY_STAR;
        } else if (keyCode == this.customKeyCodes[0]) {
            this.keyMask |= CUSTOM_KEY_0;
        } else if (keyCode == this.customKeyCodes[1]) {
            this.keyMask |= CUSTOM_KEY_1;
        } else {
            // Other keys go through getGameAction, whose constants are UP 1, LEFT 2, RIGHT 5, DOWN
            // 6 and FIRE 8; without altKeyMode the directions reuse the keypad bits 2, 4, 6, 8 and
            // fire reuses 5.
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ignored) {
            }
            if (gameAction == 2) {
                if (this.altKeyMode) {
                    this.keyMask |= ALT_LEFT;
                } else {
                    this.keyMask |= KEY_4;
                }
            } else if (gameAction == 5) {
                if (this.altKeyMode) {
                    this.keyMask |= ALT_RIGHT;
                } else {
                    this.keyMask |= KEY_6;
                }
            } else if (gameAction == 1) {
                if (this.altKeyMode) {
                    this.keyMask |= ALT_UP;
                } else {
                    this.keyMask |= KEY_2;
                }
            } else if (gameAction == 6) {
                if (this.altKeyMode) {
                    this.keyMask |= ALT_DOWN;
                } else {
                    this.keyMask |= KEY_8;
                }
            } else if (gameAction == 8) {
                if (this.altKeyMode) {
                    this.keyMask |= ALT_FIRE;
                } else {
                    this.keyMask |= KEY_5;
                }
            }
        }
        // If neither this press nor an earlier unreleased one set a bit, nothing runs.
        if (this.keyMask != 0) {
            handleKeys(this.keyMask);
        }
    }

    /**
     * Any release empties keyMask first, so the bit clears below leave it at zero and onKeyState
     * gets 0, which clears inputCode.
     */
    public final void keyReleased(int keyCode) {
        this.keyMask = 0;
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        // Each AND mask clears one bit: 0xFFBFFFFF clears bit 22 (ALT_LEFT) and 0xFFFFFFEF bit 4
        // (KEY_4), mirroring what keyPressed set for the same action.
        if (gameAction == 2) {
            if (this.altKeyMode) {
                this.keyMask &= 0xFFBFFFFF;
            } else {
                this.keyMask &= 0xFFFFFFEF;
            }
        } else if (gameAction == 5) {
            if (this.altKeyMode) {
                this.keyMask &= 0xFF7FFFFF;
            } else {
                this.keyMask &= 0xFFFFFFBF;
            }
        } else if (gameAction == 1) {
            if (this.altKeyMode) {
                this.keyMask &= 0xFEFFFFFF;
            } else {
                this.keyMask &= 0xFFFFFFFB;
            }
        } else if (gameAction == 6) {
            if (this.altKeyMode) {
                this.keyMask &= 0xFDFFFFFF;
            } else {
                this.keyMask &= 0xFFFFFEFF;
            }
        } else if (gameAction == 8) {
            if (this.altKeyMode) {
                this.keyMask &= 0xFBFFFFFF;
            } else {
                this.keyMask &= 0xFFFFFFDF;
            }
        }
        // Digit masks clear bit n for digit n, from 0xFFFFFFFE for KEY_0 to 0xFFFFFDFF for KEY_9;
        // pound and star clear bits 11 and 10, the custom keys bits 14 and 15.
        if (keyCode == 48) {
            this.keyMask &= 0xFFFFFFFE;
        } else if (keyCode == 49) {
            this.keyMask &= 0xFFFFFFFD;
        } else if (keyCode == 50) {
            this.keyMask &= 0xFFFFFFFB;
        } else if (keyCode == 51) {
            this.keyMask &= 0xFFFFFFF7;
        } else if (keyCode == 52) {
            this.keyMask &= 0xFFFFFFEF;
        } else if (keyCode == 53) {
            this.keyMask &= 0xFFFFFFDF;
        } else if (keyCode == 54) {
            this.keyMask &= 0xFFFFFFBF;
        } else if (keyCode == 55) {
            this.keyMask &= 0xFFFFFF7F;
        } else if (keyCode == 56) {
            this.keyMask &= 0xFFFFFEFF;
        } else if (keyCode == 57) {
            this.keyMask &= 0xFFFFFDFF;
        } else if (keyCode == 35) {
            this.keyMask &= 0xFFFFF7FF;
        } else if (keyCode == 42) {
            this.keyMask &= 0xFFFFFBFF;
        } else if (keyCode == this.customKeyCodes[0]) {
            this.keyMask &= 0xFFFFBFFF;
        } else if (keyCode == this.customKeyCodes[1]) {
            this.keyMask &= 0xFFFF7FFF;
        }
        onKeyState(this.keyMask);
    }

    public void initWith(GameState g) {
        init(g);
    }

    /**
     * Handles screen-switching keys before the game sees them: on screen 7, or when CUSTOM_KEY_0
     * is held, it switches to screen 1 once loading has finished (screenMode 0) and then runs the
     * release path with the mask passed as a key code.
     */
    public void handleInput(long key) {
        int key2 = (int) key;
        if (this.gameState.currentScreen == 7) {
            if (this.screenMode == 0) {
                this.gameState.setScreen(1);
            }
            keyReleased(key2);
        } else if ((CUSTOM_KEY_0 & key) > 0) {
            if (this.screenMode == 0) {
                this.gameState.setScreen(1);
            }
            keyReleased(key2);
        }
    }

    /**
     * The first call only starts the intro thread; each later call drops the intro thread and
     * starts the game thread, so the game loop starts from the second call on.
     */
    public void startThread() {
        if (this.firstStart) {
            this.firstStart = false;
            this.introThread = new Thread(this);
            this.introThread.start();
            return;
        }
        this.introThread = null;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Clearing both fields ends gameLoop at its next check; a running showIntro is not
     * interrupted.
     */
    public void stopThread() {
        gameThread = null;
        introThread = null;
    }

    /**
     * A thread matching neither field returns at once. The game thread first drops the intro
     * images and asks for a collection before play.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == this.introThread) {
            showIntro();
        } else if (currentThread == this.gameThread) {
            introImage = null;
            introFrame = null;
            System.gc();
            gameLoop();
        }
    }

    /**
     * Shows splash image 0 for two seconds once, then prepares the intro strip and initializes the
     * game on this intro thread; errors during the splash are swallowed so loading goes on.
     */
    public void showIntro() {
        try {
            if (!this.introShown) {
                this.introImage = this.gameState.loadImage(0);
                if (this.introImage != null) {
                    repaint();
                    Thread.sleep(2000);
                }
                this.introShown = true;
            }
        } catch (Exception ignored) {
        }
        this.introImage = this.gameState.loadImage(2);
        // Copies a 4-pixel-high band: drawing image 2 at y = 4 - screenHeight puts its row
        // screenHeight - 4 at the top, so for a screen-high image the band is its bottom four
        // rows; 20 is TOP | LEFT.
        this.introFrame = Image.createImage(getWidth(), 4);
        ((this.introFrame).getGraphics()).drawImage(this.introImage, 0, -getHeight() + 4, 20);
        repaint();
        // initGame runs once per GameState even if the intro runs again.
        if (!this.gameState.gameInitialized) {
            initGame();
            this.gameState.gameInitialized = true;
        }
        System.out.println("intro komplett");
    }

    /**
     * Sets the loading percentage and paints it at once; serviceRepaints and the 10 ms pause make
     * the bar visibly step while initGame works off the event thread.
     */
    public void setProgress(int n) {
        this.screenMode = n;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
    }

    public int getPlaceholder() {
        return 0;
    }

    /**
     * Draws the loading screen only in game mode 7: the splash centred on black, then either the
     * intro strip or a progress bar along the bottom four pixels.
     */
    public void paintLoading(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (this.gameState.gameMode == 7) {
            if (this.introImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(this.introImage, (getWidth() - this.introImage.getWidth()) / 2,
                        (getHeight() - this.introImage.getHeight()) / 2, 20);
                // The splash is drawn once and released so its memory can be freed.
                this.introImage = null;
            }
            if (this.screenMode == 100) {
                if (this.introFrame != null) {
                    g.drawImage(this.introFrame, 0, getHeight() - 4,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.screenMode > 0) {
                g.setColor(this.bgColor);
                // Bar width is screenMode - 1 percent of the screen: at 60 on a 128-pixel screen
                // it is 59 * 128 / 100 = 75 pixels.
                g.fillRect(0, getHeight() - 4, ((this.screenMode - 1) * getWidth()) / 100, 4);
            }
        }
    }

    public void playSoundIfEnabled(int songId) {
        if (this.gameState.soundEnabled) {
            playSound(songId);
        }
    }

    /**
     * init runs before loader is stored, so init must use its argument rather than loader.
     */
    public AdventureCanvas(GameState gameState) {
        initWith(gameState);
        loader = gameState;
    }

    /**
     * Builds all game tables on the intro thread, stepping the progress bar from 0 to 100; it ends
     * with screenMode 0, which handleInput treats as loading done.
     */
    public void initGame() {
        setProgress(0);
        setProgress(10);
        promptText = "";
        iconX = new short[6];
        // iconX spaces six 21-pixel icon cells from 0 to 105 across the 128-pixel panel.
        panelHeight = 128;
        panelWidth = 128;
        // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; wrapText's first
        // cut estimates five pixels per character of this font.
        font = Font.getFont(0, 0, 8);
        iconX[0] = 0;
        iconX[1] = 21;
        iconX[2] = 42;
        iconX[3] = 63;
        iconX[4] = 84;
        iconX[5] = 105;
        lineHeight = 10;
        boxY = 22;
        wrapWidth = 127;
        panelX = 123;
        // File _30.raw is bank 0, matching dataBank's starting value, so loadRoomData reloads only
        // when a target lies in another bank.
        romData = GameState.loadData(this, "/_30.raw");
        setProgress(20);
        cursorImage = loader.loadImage(63);
        inventoryList = new Vector();
        optionLabels = new String[2];
        optionLabels[0] = gameState.getText(214);
        optionLabels[1] = gameState.getText(216);
        // Header: four bytes, the start room and the room, subject and register counts. Then
        // subjectCount length-prefixed names, nameCount 16-bit room offsets, and subjectCount 16-bit
        // subject offsets, all read in this order.
        dataPos = 0;
        startRoom = romData[dataPos++];
        nameCount = romData[dataPos++];
        subjectCount = romData[dataPos++];
        registerCount = romData[dataPos++];
        // The counts are signed bytes, so each must lie between 0 and 127 for these arrays to be
        // made.
        subjectNames = new String[subjectCount];
        roomOffsets = new short[nameCount];
        subjectOffsets = new short[subjectCount];
        textTable = new String[27];
        roomNames = new String[nameCount];
        loopIndex = 0;
        int entryCount = subjectCount;
        while (loopIndex < entryCount) {
            // Each name is a length byte followed by that many bytes, decoded with the platform
            // default encoding; the length is signed, so a name holds at most 127 bytes.
            byte b = this.romData[this.dataPos++];
            subjectNames[loopIndex] = new String(this.romData, this.dataPos, b);
            this.dataPos += b;
            ++loopIndex;
        }
        loopIndex = 0;
        entryCount = nameCount;
        while (loopIndex < entryCount) {
            // Offsets are little-endian: bytes 0x23 then 0x41 give 0x4123, which loadRoomData
            // reads as bank 1, offset 0x123.
            roomOffsets[loopIndex] = (short) (romData[dataPos++] & 0xff);
            roomOffsets[loopIndex] |= (short) ((romData[dataPos++] & 0xff) << 8);
            ++loopIndex;
        }
        loopIndex = 0;
        entryCount = subjectCount;
        while (loopIndex < entryCount) {
            subjectOffsets[loopIndex] = (short) (romData[dataPos++] & 0xff);
            subjectOffsets[loopIndex] |= (short) ((romData[dataPos++] & 0xff) << 8);
            ++loopIndex;
        }
        setProgress(30);
        // Every line slot gets a buffer; ScriptVm renews the first 10, and a use list of labels
        // and items can run past them.
        loopIndex = 0;
        while (loopIndex < lineBuffers.length) {
            lineBuffers[loopIndex] = new StringBuffer();
            ++loopIndex;
        }
        scriptVm = new ScriptVm(this);
        // Six slots are declared but only four get buffers; fillPage and paintGame use indices 0
        // to 3.
        pageLines = new StringBuffer[6];
        loopIndex = 0;
        while (loopIndex < 4) {
            pageLines[loopIndex] = new StringBuffer();
            pageLines[loopIndex].setLength(0);
            ++loopIndex;
        }
        setProgress(40);
        titleLines = new String[2];
        loopIndex = 0;
        while (loopIndex < 2) {
            titleLines[loopIndex] = "";
            ++loopIndex;
        }
        wrapLines = new Vector();
        wrapQueue = new Vector();
        setProgress(60);
        // Image 57 is drawn over the panel whenever no item menu is open.
        backgroundImage = loader.loadImage(57);
        loopIndex = 0;
        entryCount = nameCount;
        while (loopIndex < entryCount) {
            // Room names come from text ids 300 on, in the same order as roomOffsets, so index i
            // names the room whose block is at roomOffsets[i].
            roomNames[loopIndex] = gameState.getText(300 + loopIndex);
            ++loopIndex;
        }
        setProgress(80);
        loopIndex = 0;
        entryCount = 27;
        while (loopIndex < entryCount) {
            // textTable holds the 27 label names, text ids 400 to 426, that loadRoomData looks up
            // by index byte.
            textTable[loopIndex] = gameState.getText(400 + loopIndex);
            ++loopIndex;
        }
        loopIndex = 0;
        entryCount = 7;
        while (loopIndex < entryCount) {
            // menuLabels[0] is the prompt shown while text pages or a room changes; labels 1 to 6
            // are the prompts of the six verbs.
            menuLabels[loopIndex] = gameState.getText(201 + loopIndex);
            ++loopIndex;
        }
        // Clears menu and script state before the first frame; it needs scriptVm, built above.
        resetState();
        setProgress(100);
        setProgress(0);
    }

    /**
     * State 22 is the start screen: it rebuilds the script state and offers to continue a save.
     */
    public void resetToStart() {
        state = 22;
    }

    public void startGameThread() {
        startThread();
    }

    public void stopGame() {
        stopThread();
    }

    /**
     * Advances the state machine one step per frame. Timers come first: while they are active and
     * no text, list or {MORE} state (10, 11, 12, 17, 20, 28, 31) is showing, the first timer whose
     * delay has passed moves play to state 16.
     */
    public void updateGame(long l) {
        if (scriptVm.timersActive && state != 12 && state != 31 && state != 10 && state != 28 && state != 17 &&
                state != 20 && state != 11) {
            elapsed = System.currentTimeMillis() - startTime;
            queueIndex = 0;
            while (queueIndex < scriptVm.timerEvents.size()) {
                currentTimeSec = (Integer) scriptVm.timerDelays.elementAt(queueIndex);
                timerSeconds = currentTimeSec.intValue();
                // Delays are seconds from startTime, which each event resets: delays [5, 2] with
                // 2500 ms elapsed skip index 0 and fire index 1, left in queueIndex for state 16.
                if (timerSeconds * 1000 < elapsed) {
                    previousState = state;
                    state = 16;
                    break;
                }
                queueIndex++;
            }
        }
        switch (state) {
            // 0 only records itself as previousState and moves to 2, where previousState then
            // stays 0.
            case 0: {
                previousState = state;
                state = 2;
                break;
            }
            // 2: resets layout and list, then either pages out queued script messages (12) or
            // clears the title and waits on the verb bar (3).
            case 2: {
                menuOpen = false;
                hasItems = false;
                promptY = 21;
                promptX = 0;
                textY = 76;
                if (previousState != 0) {
                    previousState = state;
                }
                lineCount = 0;
                selectedLine = 0;
                if (scriptVm.messages.length() > 0) {
                    state = 12;
                    break;
                } else {
                    showText("");
                    state = 3;
                    break;
                }
            }
            // 3: idle on the verb bar. A pending room change goes to 18; otherwise the cursor
            // skips verbs whose option count is zero, moving left if the last input was 90 and
            // right otherwise, so at least one of the six counts must be nonzero for the skip to
            // stop.
            case 3: {
                if (scriptVm.nextRoom.length() <= 0) {
                    while (scriptVm.counts[menuIndex] == 0) {
                        if (lastInput == 90) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 5;
                            }
                        } else {
                            menuIndex++;
                            if (menuIndex > 5) {
                                menuIndex = 0;
                            }
                        }
                    }
                    promptText = menuLabels[1 + menuIndex];
                } else {
                    promptText = menuLabels[0];
                    state = 18;
                }
                // hasItems is set by a select in handleKeys; state 14 then builds the list for the
                // chosen verb.
                if (hasItems) {
                    state = 14;
                    break;
                } else {
                    break;
                }
            }
            // 5: a verb's list is open; handleKeys moves selectedLine, and a select commits it
            // here.
            case 5: {
                if (inputCode == 94) {
                    inputCode = 0;
                    state++;
                    break;
                } else {
                    break;
                }
            }
            // 6: puts the chosen line in the title, then runs the verb's event with the choice
            // stored in scriptVm.strings[pendingAction], or for the inventory opens the item's
            // options in 19.
            case 6: {
                previousState = state;
                hasItems = false;
                showText(lineBuffers[selectedLine].toString());
                if (pendingVerb.equals("inv")) {
                    state = 19;
                } else if (pendingVerb != "") {
                    if (pendingAction != -1) {
                        scriptVm.strings[pendingAction] = lineBuffers[selectedLine].toString();
                        pendingAction = -1;
                    }
                    scriptVm.runEvent(pendingVerb);
                    state = 2;
                    // Restarts the timer clock so delays count from the end of this event.
                    startTime = System.currentTimeMillis();
                } else {
                    state = 2;
                }
                break;
            }
            // 10: a page of text is showing. Key 3 ends it at once; once wrapPending says the last
            // page was reached, messages are cleared and the next state chosen: 2 after a {MORE}
            // page or key 3, otherwise 28 to wait for a key, or 24 and then 25 for game over.
            case 10: {
                if (inputCode == 3) {
                    wrapPending = true;
                    state = 0;
                }
                if (wrapPending) {
                    scriptVm.messages.setLength(0);
                    if (!skipNextWrap) {
                        inputCode = 0;
                        // state is 0 here only when key 3 set it above.
                        if (previousState == 11 || state == 0) {
                            state = 2;
                        } else {
                            state = 28;
                        }
                    } else {
                        skipNextWrap = false;
                        state = 2;
                    }
                    if (scriptVm.gameOver) {
                        state = 24;
                    }
                    if (previousState == 24) {
                        state = 25;
                    }
                }
                break;
            }
            // 11: paused at a {MORE} marker; down or select goes to 31, keeping previousState 11
            // (or 24 during game over) so scrollDown fills the next page.
            case 11: {
                promptText = menuLabels[0];
                if (inputCode == 93 || inputCode == 94) {
                    state = 31;
                    if (previousState != 24) {
                        previousState = 11;
                    }
                }
                break;
            }
            // 12: wraps all queued messages into wrapLines and starts paging at the top; paintGame
            // skips this state, so the previous frame stays up.
            case 12: {
                wrapText(wrapLines, scriptVm.messages.toString(), wrapWidth);
                wrapPending = false;
                pageStart = 0;
                state = 31;
                break;
            }
            // 14: copies the option list of the chosen verb into lineBuffers and opens it in state
            // 5; pendingAction 2 routes the choice to scriptVm.strings[2], the inventory's 3 to
            // strings[3].
            case 14: {
                inputCode = 0;
                state = 5;
                switch (menuIndex) {
                    case 0: {
                        copyLines(scriptVm.lookOptions, scriptVm.counts[0]);
                        pendingVerb = "on_look";
                        pendingAction = 2;
                        break;
                    }
                    case 1: {
                        copyLines(scriptVm.useOptions, scriptVm.counts[1]);
                        pendingVerb = "on_use";
                        pendingAction = 2;
                        break;
                    }
                    case 2: {
                        copyLines(scriptVm.takeOptions, scriptVm.counts[2]);
                        pendingVerb = "on_take";
                        pendingAction = 2;
                        break;
                    }
                    case 3: {
                        copyLines(scriptVm.walkOptions, scriptVm.counts[3]);
                        pendingVerb = "on_walk";
                        pendingAction = 2;
                        break;
                    }
                    case 4: {
                        copyLines(scriptVm.talkOptions, scriptVm.counts[4]);
                        pendingVerb = "on_talk";
                        pendingAction = 2;
                        break;
                    }
                    case 5: {
                        copyLines(scriptVm.inventory, scriptVm.counts[5]);
                        pendingVerb = "inv";
                        pendingAction = 3;
                        break;
                    }
                }
                break;
            }
            // 16: runs the due timer event and removes it from both timer lists. Messages it
            // produced are paged out with skipNextWrap so the end returns to 2; without messages
            // the saved state resumes, and the clock restarts so the other timers count from now.
            case 16: {
                scratchBuffer.setLength(0);
                scratchBuffer.append(scriptVm.timerEvents.elementAt(queueIndex).toString());
                scriptVm.timerEvents.removeElementAt(queueIndex);
                scriptVm.timerDelays.removeElementAt(queueIndex);
                scriptVm.runEvent(scratchBuffer.toString());
                if (scriptVm.messages.length() > 0) {
                    skipNextWrap = true;
                    hasItems = false;
                    if (state == 24) {
                        previousState = 24;
                    }
                    state = 12;
                } else {
                    state = previousState;
                }
                if (scriptVm.timerEvents.isEmpty()) {
                    scriptVm.timersActive = false;
                } else {
                    scriptVm.timersActive = true;
                }
                startTime = System.currentTimeMillis();
                break;
            }
            // 17: the two-option menu for one inventory item, whose name is scriptVm.args[1] and
            // is copied to strings[2] and [3]. Option 0 runs inv_look and reselects the room;
            // option 1 builds the list of use targets.
            case 17: {
                if (inputCode == 94) {
                    previousState = 17;
                    selectedIndex = selectedLine;
                    scriptVm.strings[3] = scriptVm.args[1];
                    scriptVm.strings[2] = scriptVm.args[1];
                    switch (selectedLine) {
                        case 0: {
                            pendingVerb = "inv_look";
                            scriptVm.runEvent(pendingVerb);
                            selectTarget(scriptVm.args[0], 0);
                            state = 2;
                            startTime = System.currentTimeMillis();
                            break;
                        }
                        case 1: {
                            // Targets are the room's use options first, then every other inventory
                            // item, so index counts[1] is where items begin; state 20 relies on
                            // that split.
                            inventoryList.removeAllElements();
                            if (scriptVm.counts[1] >= 0) {
                                loopIndex = 0;
                                while (loopIndex < scriptVm.counts[1]) {
                                    inventoryList.addElement(scriptVm.useOptions[loopIndex]);
                                    loopIndex++;
                                }
                            }
                            loopIndex = 0;
                            while (loopIndex < scriptVm.counts[5]) {
                                if (!scriptVm.inventory[loopIndex].toString().equals(scriptVm.args[1])) {
                                    inventoryList.addElement(scriptVm.inventory[loopIndex]);
                                }
                                loopIndex++;
                            }
                            // With no targets the state stays 17 and the item menu remains.
                            if (inventoryList.size() > 0) {
                                lineCount = 0;
                                loopIndex = 0;
                                while (loopIndex < inventoryList.size()) {
                                    lineBuffers[lineCount].setLength(0);
                                    lineBuffers[lineCount++].append(inventoryList.elementAt(loopIndex));
                                    loopIndex++;
                                }
                                state = 20;
                            }
                            break;
                        }
                    }
                    inputCode = 0;
                    selectedLine = 0;
                    break;
                }
                break;
            }
            // 18: a room change is pending; while messages are queued and no key is held it waits,
            // otherwise it enters the room and restarts at 0.
            case 18: {
                if (inputCode == 0 && scriptVm.messages.length() != 0) {
                    break;
                }
                enterRoom();
                state = 0;
                break;
            }
            // 19: shows the options for the chosen inventory line. Coming back from 20 the item's
            // subject is already selected, so selectTarget is skipped.
            case 19: {
                if (previousState != 20) {
                    selectTarget(scriptVm.inventory[selectedLine].toString(), 1);
                }
                lineCount = 2;
                loopIndex = 0;
                while (loopIndex < 2) {
                    lineBuffers[loopIndex].setLength(0);
                    lineBuffers[loopIndex].append(optionLabels[loopIndex]);
                    loopIndex++;
                }
                // selectTarget stored the item name in args[1], shown here as the title.
                showText(scriptVm.args[1]);
                state = 17;
                selectedLine = 0;
                break;
            }
            // 20: choosing a target for the held item. Entries at or past counts[1] are inventory
            // items, handled by inv_useinv under the target item's subject; earlier entries are
            // room objects, handled by on_useinv under the room.
            case 20: {
                if (inputCode == 94) {
                    loopIndex = 0;
                    while (loopIndex < 4) {
                        pageLines[loopIndex].setLength(0);
                        loopIndex++;
                    }
                    wrapLines.removeAllElements();
                    previousState = 20;
                    scriptVm.strings[2] = inventoryList.elementAt(selectedLine).toString();
                    if (selectedLine >= scriptVm.counts[1]) {
                        pendingVerb = "inv_useinv";
                        selectTarget(inventoryList.elementAt(selectedLine).toString(), 1);
                    } else {
                        selectTarget(scriptVm.args[0], 0);
                        pendingVerb = "on_useinv";
                    }
                    // The event runs only when strings[3], set in state 17, holds an item name.
                    if (!scriptVm.strings[3].equals("")) {
                        scriptVm.runEvent(pendingVerb);
                    }
                    startTime = System.currentTimeMillis();
                    // inv_useinv ran under the target item, so the room is selected again for
                    // later events.
                    if (pendingVerb.equals("inv_useinv")) {
                        selectTarget(scriptVm.args[0], 0);
                    }
                    state = 2;
                }
                break;
            }
            case 22: {
                // Each play starts from a fresh script state, which a save then restores into.
                scriptVm = new ScriptVm(this);
                // A save found here offers continue or new game (texts 208 and 209) in state 23;
                // without one play begins in the start room.
                scriptVm.loadState();
                if (scriptVm.stateString != null) {
                    lineCount = 2;
                    promptY = 29;
                    lineBuffers[0].setLength(0);
                    lineBuffers[1].setLength(0);
                    lineBuffers[0].append(gameState.getText(208));
                    lineBuffers[1].append(gameState.getText(209));
                    selectedLine = 0;
                    state = 23;
                    break;
                } else {
                    // The first header byte (startRoom) is the index of the starting room in
                    // roomNames and must be below nameCount.
                    scriptVm.nextRoom.append(roomNames[startRoom]);
                    enterRoom();
                    state = 0;
                    break;
                }
            }
            // 23: continue restores the saved script state and enters its room; new game asks for
            // confirmation in 29 with text 212 wrapped above the choices.
            case 23: {
                if (inputCode == 94) {
                    switch (selectedLine) {
                        case 0: {
                            scriptVm.unpackState();
                            enterRoom();
                            state = 0;
                            break;
                        }
                        case 1: {
                            lineBuffers[0].setLength(0);
                            lineBuffers[1].setLength(0);
                            lineBuffers[0].append(gameState.getText(210));
                            lineBuffers[1].append(gameState.getText(211));
                            wrapText(wrapLines, gameState.getText(212), wrapWidth);
                            promptY = 48;
                            selectedLine = 0;
                            state = 29;
                            break;
                        }
                    }
                    inputCode = 0;
                }
                break;
            }
            // 24: game over. Loads image 58, queues text 250 for paging and shows 249 as title;
            // previousState 24 makes state 10 end in 25, which has no case here and which
            // paintGame draws as a title box with an empty prompt.
            case 24: {
                portraitImage = loader.loadImage(58);
                scriptVm.messages.append(gameState.getText(250));
                showText(gameState.getText(249));
                inputCode = 0;
                previousState = 24;
                state = 12;
                break;
            }
            // 28: waits after the last page for select, down or key 3, then resumes the verb bar
            // and restarts the timer clock.
            case 28: {
                if (inputCode == 94 || inputCode == 93 || inputCode == 3) {
                    state = 2;
                    startTime = System.currentTimeMillis();
                    break;
                }
                break;
            }
            // 29: confirm a new game. Option 0 returns to the continue or new choice in 22; option
            // 1 writes records "1" and "2" through the loader and starts in the start room.
            case 29: {
                if (inputCode == 94) {
                    switch (selectedLine) {
                        case 0: {
                            inputCode = 0;
                            state = 22;
                            break;
                        }
                        case 1: {
                            loader.writeRecord("1", null, false);
                            loader.writeRecord("2", null, true);
                            scriptVm.nextRoom.append(roomNames[startRoom]);
                            enterRoom();
                            state = 0;
                            break;
                        }
                    }
                }
                break;
            }
            // 31: fills the next page unless just leaving a {MORE} pause, then waits in 10.
            case 31: {
                if (previousState != 11) {
                    wrapPending = fillPage(wrapLines, wrapPending);
                }
                promptText = menuLabels[0];
                state = 10;
                break;
            }
        }
    }

    /**
     * Draws the adventure panel for the current state; states 12 and 18 draw nothing, so the last
     * frame stays visible while text is wrapped or a room loads.
     */
    public void paintGame(Graphics g) {
        if (this.gameState.gameMode != 2) {
            paintLoading(g);
            return;
        }
        if (state == 12 || state == 18) {
            return;
        }
        g.setFont(font);
        g.setClip(0, 0, panelWidth, panelHeight);
        g.setColor(150, 150, 255);
        g.fillRect(0, 0, panelWidth, panelHeight);
        g.setColor(0, 0, 0);
        // The start, continue and confirm screens (22, 23, 29) use their own background, so the
        // scene parts are left out.
        if (state != 22 && state != 23 && state != 29) {
            // Scene area from y 22 to 73, between the title box and the text lines that start at
            // textY 76.
            g.fillRect(0, 22, panelWidth, 56 - 4);
            if (portraitImage != null) {
                g.drawImage(portraitImage, 24, 24, Graphics.TOP | Graphics.LEFT);
            }
            if (scriptVm.resourceId == 75) {
                g.setColor(255, 255, 255);
                g.fillRect(24, 24, 80, 48);
                g.setColor(0, 0, 0);
            }
            if (scriptVm.matched) {
                g.drawImage(scriptVm.image, 70, 27, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("MENU", panelWidth - 30, panelHeight - 9, Graphics.TOP | Graphics.LEFT);
            g.drawLine(0, panelHeight - 11, panelWidth, panelHeight - 11);
            // While an item menu is open (menuOpen) the background, text lines, prompt and icon
            // highlight are left out.
            if (!menuOpen) {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                lineIndex = 0;
                while (lineIndex < 4) {
                    g.drawString(pageLines[lineIndex].toString(), textX, textY + (lineIndex * lineHeight), Graphics.TOP | Graphics.LEFT);
                    lineIndex++;
                }
                g.drawString(promptText, 2, panelHeight - 9, Graphics.TOP | Graphics.LEFT);
                // The clip is the selected icon's 21 by 21 cell, so drawing cursorImage at x 0
                // shows only its part over that cell and highlights one verb.
                g.setClip(iconX[menuIndex], 0, 21, 21);
                g.drawImage(cursorImage, iconX[0], 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, panelWidth, panelHeight);
        // The labelled block sorts states: 5, 3 with hasItems, 20, 23 and 29 go on to the list
        // drawing after it, and the others return inside.
        popupMenu: {
            switch (state) {
                case 3:
                    break;
                case 5:
                    break popupMenu;
                // 25 blanks the prompt and then draws like 10, a title box with no list.
                case 25:
                    promptText = "";
                case 10:
                case 11:
                case 17:
                case 20:
                case 28:
                    g.setColor(150, 150, 255);
                    g.fillRect(1, 1, panelWidth - (4 - 2), 21);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, 0, panelWidth - (4 - 3), 22);
                    // A one-line title sits at y 7; two lines sit at y 2 and 12.
                    if (titleLines[1].equals("") || titleLines[1].equals(" ")) {
                        g.drawString(titleLines[0], textX + 2, 7, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(titleLines[0], textX + 2, 2, Graphics.TOP | Graphics.LEFT);
                        g.drawString(titleLines[1], textX + 2, 12, Graphics.TOP | Graphics.LEFT);
                    }
                    if (state != 17 && state != 20) {
                        return;
                    }
                    // menuOpen stays set until resetState or state 2 clears it.
                    menuOpen = true;
                    maxTextWidth = 0;
                    lineIndex = 0;
                    while (lineIndex < lineCount) {
                        textWidth = font.stringWidth(lineBuffers[lineIndex].toString());
                        if (textWidth > maxTextWidth) {
                            maxTextWidth = textWidth;
                        }
                        lineIndex++;
                    }
                    maxTextWidth += 3;
                    // In 17 the box takes the widest option's width and highlights the current row
                    // in white; in 20 it keeps that width and highlights selectedIndex, the option
                    // already chosen, in a paler tint while the target list draws below.
                    if (state == 17) {
                        boxWidth = maxTextWidth;
                        highlightIndex = selectedLine;
                        highlightColor = 255;
                    } else {
                        highlightIndex = selectedIndex;
                        highlightColor = 200;
                    }
                    boxLeft = promptX + 1;
                    g.setColor(150, 150, 255);
                    // The box is always optionLabels.length rows high, with white top and left
                    // edges and black bottom and right ones for a raised look.
                    g.fillRect(boxLeft, boxY, boxWidth, lineHeight * optionLabels.length);
                    g.setColor(255, 255, 255);
                    g.drawLine(boxLeft, boxY, boxLeft, boxY + lineHeight * optionLabels.length);
                    g.drawLine(boxLeft, boxY, boxLeft + boxWidth, boxY);
                    g.setColor(0, 0, 0);
                    g.drawLine(boxLeft + boxWidth, boxY, boxLeft + boxWidth,
                            boxY + lineHeight * optionLabels.length);
                    g.drawLine(boxLeft + 1, boxY + lineHeight * optionLabels.length, boxLeft + boxWidth,
                            boxY + lineHeight * optionLabels.length);
                    lineIndex = 0;
                    while (lineIndex < optionLabels.length) {
                        if (highlightIndex == lineIndex) {
                            g.setColor(highlightColor, highlightColor, 255);
                            g.fillRect(boxLeft + 1, promptY + 1 + lineIndex * lineHeight, boxWidth - 2, lineHeight);
                        }
                        g.setColor(0, 0, 0);
                        g.drawString(optionLabels[lineIndex], boxLeft + 2, promptY + 2 + lineIndex * lineHeight,
                                Graphics.TOP | Graphics.LEFT);
                        lineIndex++;
                    }
                    // 17 ends here; 20 falls into the next case, which draws nothing for it, and
                    // goes on to the target list.
                    if (state == 17) {
                        return;
                    }
                case 23:
                case 29:
                    if (state == 23 || state == 29) {
                        g.setColor(200, 200, 255);
                        g.fillRect(0, 0, panelWidth, panelHeight);
                        g.setColor(0, 0, 0);
                    }
                    if (state == 29) {
                        lineIndex = 0;
                        while (lineIndex < wrapLines.size()) {
                            g.drawString(wrapLines.elementAt(lineIndex).toString(), 4, 16 + lineIndex * lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                            lineIndex++;
                        }
                    }
                    break;
                default:
                    return;
            }
            // The idle verb bar without a chosen verb draws no list.
            if (state == 3 && !hasItems) {
                return;
            }
        }
        // Pop-up list of lineBuffers: its width is the widest line plus 3. For verbs 3 to 5 the
        // right edge is aligned 23 pixels past the icon's left so the list stays on the panel:
        // menuIndex 5 and width 60 give x = 105 + 23 - 60 = 68.
        if (lineCount != 0) {
            maxTextWidth = 0;
            lineIndex = 0;
            while (lineIndex < lineCount) {
                textWidth = font.stringWidth(lineBuffers[lineIndex].toString());
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
                lineIndex++;
            }
            maxTextWidth += 3;
            if (menuIndex > 2) {
                menuX = (short) (iconX[menuIndex] + 23 - maxTextWidth);
            } else {
                menuX = iconX[menuIndex];
            }
            menuY = promptY;
            // The target list sits at x 20 just under the two-row option box; the start screens
            // centre theirs, so width 60 gives 64 - 30 = 34.
            if (state == 20) {
                menuX = 20;
                menuY = (short) (promptY + lineHeight * optionLabels.length + 2);
            } else if (state == 23 || state == 29) {
                menuX = (short) (panelWidth / 2 - maxTextWidth / 2);
            }
            g.setColor(150, 150, 255);
            g.fillRect(menuX, menuY, maxTextWidth, lineHeight * lineCount + 1);
            g.setColor(255, 255, 255);
            g.drawLine(menuX, menuY, menuX, menuY + 1 + lineHeight * lineCount);
            g.drawLine(menuX, menuY, menuX - 2 + maxTextWidth, menuY);
            g.setColor(0, 0, 0);
            g.drawLine(menuX + maxTextWidth, menuY + 1, menuX + maxTextWidth, menuY + lineHeight * lineCount);
            g.drawLine(menuX + 1, menuY + 1 + lineHeight * lineCount, menuX + maxTextWidth, menuY + 1 + lineHeight * lineCount);
            lineIndex = 0;
            while (lineIndex < lineCount) {
                // The selected row is filled white behind its text.
                if (selectedLine == lineIndex) {
                    g.setColor(255, 255, 255);
                    g.fillRect(menuX + 1, menuY + 1 + lineIndex * lineHeight, maxTextWidth - 2, lineHeight);
                }
                g.setColor(0, 0, 0);
                g.drawString(lineBuffers[lineIndex].toString(), menuX + 2, menuY + 2 + lineIndex * lineHeight,
                        Graphics.TOP | Graphics.LEFT);
                lineIndex++;
            }
        }
    }

    /**
     * Runs on every key release; clearing inputCode means updateGame sees a command only if a
     * frame runs while its key is down.
     */
    public void onKeyState(long keyState) {
        onTick(keyState);
        inputCode = 0;
    }

    /**
     * Turns the key mask into one inputCode and applies list and menu movement at once, leaving
     * commits to updateGame. handleInput may switch screens first; if that replaced or stopped the
     * game thread or left game mode 2, nothing more happens.
     */
    public void handleKeys(long keyMask) {
        long currentKeyState = keyMask;
        Thread cacheThread = gameThread;
        handleInput(keyMask);
        if (gameThread != cacheThread || gameState.gameMode != 2) {
            return;
        }
        // Later checks overwrite earlier ones, so with several keys held the priority is key 3,
        // left, right, select, up, down: fire with left gives 90.
        if (((ALT_DOWN & currentKeyState) > 0) || ((KEY_8 & currentKeyState) > 0)) {
            inputCode = 93;
        }
        if (((ALT_UP & currentKeyState) > 0) || ((KEY_2 & currentKeyState) > 0)) {
            inputCode = 2;
        }
        if (((ALT_FIRE & currentKeyState) > 0) || ((KEY_5 & currentKeyState) > 0) || ((CUSTOM_KEY_1 & currentKeyState) > 0)) {
            inputCode = 94;
        }
        if (((ALT_RIGHT & currentKeyState) > 0) || ((KEY_6 & currentKeyState) > 0)) {
            inputCode = 91;
        }
        if (((ALT_LEFT & currentKeyState) > 0) || ((KEY_4 & currentKeyState) > 0)) {
            inputCode = 90;
        }
        if ((KEY_3 & currentKeyState) > 0) {
            inputCode = 3;
        }
        // List states share navigation with wrap-around: down on the last row goes to row 0, up on
        // row 0 to the last.
        switch (state) {
            case 5:
            case 17:
            case 20:
            case 23:
            case 29: {
                if (inputCode == 93) {
                    if (selectedLine < lineCount - 1) {
                        selectedLine++;
                    } else {
                        selectedLine = 0;
                    }
                }
                if (inputCode == 2) {
                    if (selectedLine > 0) {
                        selectedLine--;
                    } else {
                        selectedLine = (byte) (lineCount - 1);
                    }
                }
                if (inputCode == 94) {
                    // Select only records the state here; updateGame commits it.
                    previousState = state;
                }
                // Left, right and key 3 back out: from the target list to the item options, from
                // the item options to the verb bar with the room reselected, or from a verb list
                // to the idle bar.
                if (inputCode == 91 || inputCode == 90 || inputCode == 3) {
                    if (state == 20) {
                        previousState = state;
                        state = 19;
                        selectedLine = 0;
                    } else if (state == 17) {
                        selectTarget(scriptVm.args[0], 0);
                        state = 2;
                    } else if (state == 5) {
                        state = 3;
                        lineCount = 0;
                        selectedLine = 0;
                    }
                }
                // Key 3 returns to state 2 from any list unless it just backed out to 19.
                if (inputCode == 3 && state != 19) {
                    state = 2;
                }
                // A list closed into state 3 falls through, so the same left or right also moves
                // the verb cursor.
                if (state != 3) {
                    break;
                }
            }
            // Verb bar: left and right wrap the cursor over the six verbs, up and down scroll the
            // text, and select opens the verb's list through state 14.
            case 3: {
                if (inputCode == 91) {
                    if (menuIndex < 5) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                }
                if (inputCode == 90) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 5;
                    }
                }
                if (inputCode == 93) {
                    scrollDown();
                }
                if (inputCode == 2) {
                    scrollUp();
                }
                if (inputCode == 94) {
                    previousState = state;
                    lastInput = inputCode;
                    state = 14;
                    hasItems = true;
                }
                break;
            }
            // Text paging: up scrolls back except after a {MORE} pause; down and select both
            // scroll forward.
            case 10: {
                if (inputCode == 2) {
                    if (previousState != 11) {
                        scrollUp();
                    }
                }
                if (inputCode == 93) {
                    scrollDown();
                }
                if (inputCode == 94) {
                    scrollDown();
                    break;
                }
                break;
            }
        }
        // Kept for state 3, which skips empty verbs in the direction of this input.
        lastInput = inputCode;
    }

    /**
     * Fills pageLines with up to four lines from pageStart and returns whether the end of the
     * message was shown. A line reading {MORE} in any case is removed and ends the page early; its
     * position goes to pendingPage, previousState saves the state, state becomes 11, and the next
     * call starts there. While such a pause is pending the ended argument is returned unchanged.
     */
    boolean fillPage(Vector lines, boolean ended) {
        int totalLines = lines.size();
        if (pendingPage != -1) {
            pageStart = pendingPage;
            pendingPage = -1;
        }
        int firstLine = pageStart;
        boolean endReached = false;
        loopIndex = 0;
        while (loopIndex < 4) {
            pageLines[loopIndex].setLength(0);
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 4) {
            if (pageStart < lines.size()) {
                String text = lines.elementAt(pageStart).toString();
                if (text.toUpperCase().equals("{MORE}")) {
                    lines.removeElementAt(pageStart);
                    pendingPage = pageStart;
                    previousState = state;
                    state = 11;
                    break;
                } else {
                    pageLines[loopIndex].setLength(0);
                    pageLines[loopIndex].append(lines.elementAt(pageStart++));
                }
            }
            loopIndex++;
        }
        if (pendingPage == -1) {
            // totalLines was counted before any marker was removed; a text of four lines or fewer
            // counts as ended on its first page.
            if (pageStart >= lines.size() || totalLines <= 4) {
                endReached = true;
            }
            ended = endReached;
        }
        pageStart = (short) (firstLine + 1);
        return ended;
    }

    /**
     * Scrolls one line, but after a {MORE} pause always fills the next page; otherwise it needs
     * more than four lines and pageStart below size - 3, so 7 lines stop once pageStart reaches 4.
     */
    void scrollDown() {
        if (state == 11 || previousState == 11) {
            wrapPending = fillPage(wrapLines, wrapPending);
            return;
        }
        if (pageStart < wrapLines.size() - 3 && wrapLines.size() > 4) {
            wrapPending = fillPage(wrapLines, wrapPending);
        }
    }

    void scrollUp() {
        if (wrapLines.size() > 4) {
            if (pageStart > 1) {
                pageStart -= 2;
            } else {
                pageStart = 0;
            }
            wrapPending = fillPage(wrapLines, wrapPending);
        }
    }

    /**
     * Sets the title box text: wraps str to panelX pixels and keeps only its first two lines; an
     * empty string clears the title.
     */
    void showText(String str) {
        wrapQueue.removeAllElements();
        titleLines[0] = "";
        titleLines[1] = "";
        wrapText(wrapQueue, str, panelX);
        loopIndex = 0;
        while (loopIndex < wrapQueue.size()) {
            if (loopIndex < 2) {
                titleLines[loopIndex] = wrapQueue.elementAt(loopIndex).toString();
            }
            loopIndex++;
        }
    }

    void enterRoom() {
        // nextRoom is cleared before on_enter runs, so an event that sets a new next room makes
        // state 3 move rooms again.
        if (scriptVm.nextRoom.length() > 0) {
            resetState();
            selectTarget(scriptVm.nextRoom.toString(), 0);
            scriptVm.nextRoom.setLength(0);
            scriptVm.runEvent("on_enter");
            startTime = System.currentTimeMillis();
            showText(scriptVm.text.toString());
        }
    }

    /**
     * Selects a room (level 0) or subject (level 1) by name, loads its label table and records the
     * name, the table end and the level in scriptVm. A name not found leaves roomIndex as it was,
     * so the previous block is loaded again under the new name.
     */
    void selectTarget(String name, int level) {
        if (level == 0) {
            loopIndex = 0;
            while (loopIndex < nameCount) {
                if (roomNames[loopIndex].equals(name)) {
                    roomIndex = roomOffsets[loopIndex];
                    // trailer keeps the index of the current room.
                    scriptVm.trailer = (byte) loopIndex;
                    break;
                }
                loopIndex++;
            }
        } else if (level == 1) {
            loopIndex = 0;
            while (loopIndex < subjectCount) {
                if (subjectNames[loopIndex].equals(name)) {
                    roomIndex = subjectOffsets[loopIndex];
                    break;
                }
                loopIndex++;
            }
        }
        scriptVm.args[level] = name;
        loadRoomData();
        // bases[level] is the data position just after the label table.
        scriptVm.bases[level] = dataPos;
        scriptVm.level = level;
    }

    /**
     * Clears the counts of verbs 0 to 4 but not counts[5], so the inventory survives a room
     * change; all timers are dropped.
     */
    void resetState() {
        menuOpen = false;
        hasItems = false;
        promptText = " ";
        pendingVerb = "";
        selectedLine = 0;
        inputCode = 0;
        loopIndex = 0;
        while (loopIndex < 5) {
            scriptVm.counts[loopIndex] = 0;
            loopIndex++;
        }
        scriptVm.timerEvents.removeAllElements();
        scriptVm.timerDelays.removeAllElements();
        scriptVm.timersActive = false;
        scriptVm.matched = false;
    }

    void loadRoomData() {
        // low 14 bits: offset in the data file, upper bits: data file number
        dataPos = (short) (roomIndex & 0xffff & 0x3fff);
        // The 0xffff mask keeps a negative short from sign-extending: 0xC123 gives bank 3, read
        // from /_33.raw.
        if (dataBank != (byte) ((0xffff & roomIndex) >> 14)) {
            dataBank = (byte) ((0xffff & roomIndex) >> 14);
            // The old bank is released and a collection requested so its memory can be freed
            // before the new one loads.
            romData = null;
            System.gc();
            romData = GameState.loadData(this, "/_" + (30 + dataBank) + ".raw");
        }
        // Label table: a count byte, then per label a textTable index byte and a little-endian
        // 16-bit offset; selectedIndex serves as the loop counter, so it equals labelCount
        // afterward.
        labelCount = romData[dataPos++];
        scriptVm.labelCount = 0;
        selectedIndex = 0;
        while (selectedIndex < labelCount) {
            scriptVm.labelNames[scriptVm.labelCount] = textTable[romData[dataPos++]];
            scriptVm.labelOffsets[scriptVm.labelCount] = (short) (romData[dataPos++] & 0xff);
            scriptVm.labelOffsets[scriptVm.labelCount] |= (short) ((romData[dataPos++] & 0xff) << 8);
            scriptVm.labelCount++;
            selectedIndex++;
        }
    }

    /**
     * Copies the first dstStartOffset entries of src into lineBuffers from row 0 and sets
     * lineCount to that number, which must not exceed the 15 buffers.
     */
    public void copyLines(StringBuffer[] src, byte dstStartOffset) {
        lineCount = 0;
        for (loopIndex = 0; loopIndex < dstStartOffset; loopIndex++) {
            lineBuffers[lineCount].setLength(0);
            lineBuffers[lineCount++].append(src[loopIndex]);
        }
    }

    /**
     * Splits text into lines no wider than width pixels, clearing outLines first. Each line takes
     * up to width / 5 + 2 characters (27 for width 127), stopping at a newline, and is cut back to
     * a space or hyphen when it is too wide or ends inside a word.
     */
    void wrapText(Vector outLines, String text, int width) {
        int totalLen = text.length();
        int pos = 0;
        int maxCharsPerLine = (width / 5) + 2;
        // Break positions of the current line; up to 15 fit.
        int[] breakIndices = new int[15];
        StringBuffer lineBuffer = new StringBuffer();
        outLines.removeAllElements();
        while (pos < totalLen) {
            lineBuffer.setLength(0);
            boolean forceBreak = false;
            int breakCount = -1;
            char c = text.charAt(pos);
            // A single space or newline at a line start is skipped.
            if (c == ' ' || c == '\n') {
                pos++;
            }
            int lineStart = pos;
            int col = 0;
            while (col < maxCharsPerLine) {
                // Past the end of the text the loop only counts up, marking a line with any
                // characters as complete.
                if (pos >= totalLen) {
                    if (col > 0) {
                        forceBreak = true;
                    }
                    col++;
                    continue;
                }
                c = text.charAt(pos++);
                if (c == '\n' || pos > totalLen) {
                    break;
                }
                if (c == ' ' || c == '-') {
                    breakCount++;
                    // Stores the column after the space or hyphen, so cutting there keeps it at
                    // the end of the line.
                    breakIndices[breakCount] = col + 1;
                }
                lineBuffer.append(c);
                col++;
            }
            // A line ends on a word boundary when the last character read is a space, newline or
            // hyphen, or the next character is a space or newline.
            if (c == ' ' || c == '\n' || c == '-') {
                forceBreak = true;
            }
            if (pos < totalLen && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) {
                forceBreak = true;
            }
            // At width 127 with "the old door creaks open slowly now", the 27-character take ends
            // in "sl", so it cuts back to break 25 and, if that fits, emits "the old door creaks
            // open ".
            if (font.stringWidth(lineBuffer.toString()) > width || !forceBreak) {
                if (breakCount != -1) {
                    int breakPos;
                    do {
                        breakPos = breakIndices[breakCount--];
                        lineBuffer.setLength(breakPos);
                    } while (font.stringWidth(lineBuffer.toString()) > width);
                    outLines.addElement(lineBuffer.toString());
                    // Resumes just after the cut, so the cut-off characters begin the next line.
                    pos = lineStart + breakIndices[breakCount + 1];
                }
            } else {
                outLines.addElement(lineBuffer.toString());
            }
        }
    }
}
