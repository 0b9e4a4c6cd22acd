import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The Nokia program's MIDlet and the engine that AdventureCanvas and ScriptVm call: the screens,
 * the main menu, the game's texts, settings, images and sounds, and the saved records. The game's
 * files lie in a folder of their own, /nokia.
 */
public class GameState extends MIDlet implements CommandListener {

    static final String FOLDER = "/nokia";

    // the sound the main menu plays, and the text ids of the menu's title and entries
    static final int TITLE_TUNE = 1;
    static final int TEXT_TITLE = 100, TEXT_PLAY = 101, TEXT_SOUND_ON = 102, TEXT_SOUND_OFF = 103, TEXT_EXIT = 104;

    public boolean soundEnabled = true;
    // 7 intro and loading, 1 main menu, 2 game
    public int currentScreen;
    // the canvas's mode: 7 while the intro shows, 2 while the game runs
    public int gameMode;
    public boolean gameInitialized = false;

    AdventureCanvas canvas;
    List menu;
    Hashtable texts;

    protected void startApp() {
        if (canvas == null) {
            canvas = new AdventureCanvas(this);
            setScreen(7);
        } else if (currentScreen == 2) {
            setScreen(1);
        }
    }

    protected void pauseApp() {
        canvas.stopGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopGame();
        canvas.stopSounds();
    }

    public void setScreen(int screen) {
        currentScreen = screen;
        if (screen == 7) {
            gameMode = 7;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else if (screen == 1) {
            // Leaving mode 2 makes the canvas drop the key that opened the menu.
            canvas.stopGame();
            gameMode = 1;
            if (menu == null) {
                menu = new List(getText(TEXT_TITLE), Choice.IMPLICIT);
                menu.append(getText(TEXT_PLAY), null);
                menu.append(getText(soundEnabled ? TEXT_SOUND_ON : TEXT_SOUND_OFF), null);
                menu.append(getText(TEXT_EXIT), null);
                menu.setCommandListener(this);
            }
            Display.getDisplay(this).setCurrent(menu);
            canvas.playSoundIfEnabled(TITLE_TUNE);
        } else if (screen == 2) {
            gameMode = 2;
            Display.getDisplay(this).setCurrent(canvas);
            // State 22 offers Continue / New game when a save exists, else enters the first room.
            canvas.resetToStart();
            canvas.startGameThread();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command != List.SELECT_COMMAND) {
            return;
        }
        switch (menu.getSelectedIndex()) {
            case 0:
                setScreen(2);
                break;
            case 1:
                soundEnabled = !soundEnabled;
                menu.set(1, getText(soundEnabled ? TEXT_SOUND_ON : TEXT_SOUND_OFF), null);
                if (soundEnabled) {
                    canvas.playSoundIfEnabled(TITLE_TUNE);
                } else {
                    canvas.stopSounds();
                }
                break;
            case 2:
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    /**
     * Image id n is /_n.png, n in upper-case hex; null when there is none.
     */
    public Image loadImage(int id) {
        try {
            return Image.createImage(FOLDER + "/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text by id from the game's text table, texts.txt, one "id=text" a line; "" when there is
     * none.
     */
    public String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                String table = new String(loadData(this, "/texts.txt"), "UTF-8");
                int start = 0;
                while (start < table.length()) {
                    int end = table.indexOf('\n', start);
                    if (end < 0) {
                        end = table.length();
                    }
                    int equals = table.indexOf('=', start);
                    if (equals > start && equals < end) {
                        texts.put(new Integer(Integer.parseInt(table.substring(start, equals).trim())),
                                table.substring(equals + 1, end));
                    }
                    start = end + 1;
                }
            } catch (Exception ignored) {
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * A numeric setting from the text table, as an unsigned 16-bit value; 0 when there is none.
     */
    public int getConfigValue(int id) {
        try {
            return Integer.parseInt(getText(id)) & 0xffff;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The game's sounds are WAV files (format 4); 2 would be a tone sequence.
     */
    public int getSoundFormat() {
        return 4;
    }

    /**
     * Saves text under a record name; null clears the record. Each name has a record store of its
     * own, written through at once, so last, which marks the last record of a save, needs nothing
     * more.
     */
    public void writeRecord(String name, String text, boolean last) {
        try {
            if (text == null) {
                RecordStore.deleteRecordStore("nokia" + name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore("nokia" + name, true);
            byte[] data = text.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * The text saved under a record name, null when there is none.
     */
    public String readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore("nokia" + name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The numbered resources are the game's sounds: id n is /_n.wav, n in upper-case hex; null
     * when there is none.
     */
    public static byte[] loadResource(int id) {
        return loadData(GameState.class, "/_" + Integer.toHexString(id).toUpperCase() + ".wav");
    }

    /**
     * The bytes of a file of the game, such as "/_30.raw", found through the class of owner, or
     * through owner when it is a class; null when there is none.
     */
    public static byte[] loadData(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            InputStream in = type.getResourceAsStream(FOLDER + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
