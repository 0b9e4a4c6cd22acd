/*
 * Checks the script interpreter's arithmetic, jumps, option lists and save records, and the
 * canvas's text wrapping and paging. code() turns opcodes and literals into bytes. run() installs
 * those bytes as the canvas's romData at level 0 and runs them, and each test then reads
 * registers, lists or the saved record back. One loaded GameState and its canvas are set up once
 * in load() and shared by every test, so canvas fields such as state and menuIndex carry over
 * unless a test sets them. freshVm gives each test a new ScriptVm attached to that canvas, so
 * registers and lists start empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScriptVm's rules, run on small byte code of the tests' own, and AdventureCanvas's wrapping and
 * paging, on a canvas of the Nokia program that has loaded its data.
 */
public class ScriptVmTest {

    /**
     * These are the opcode bytes the tests use. The same int values also serve as plain operand
     * bytes, so NUMBER, 2 is an opcode followed by its one-byte value.
     */
    static final int COPY = 0x02, ADD = 0x03, STORE = 0x04, MUL = 0x07, DIV = 0x08, EVAL = 0x09, KEEP = 0x0a,
            TO_BOOLEAN = 0x0b, OR = 0x0c, AND = 0x0d, NOT = 0x0f, NON_NEGATIVE = 0x10, INC = 0x11, DEC = 0x12,
            JUMP = 0x13, JUMP_IF_FALSE = 0x14, SAVE = 0x15, JUMP_IF_TRUE = 0x16, EQUALS = 0x18, NUMBER = 0x20,
            INT = 0x23, REGISTER = 0x24;
    /**
     * WorldStateTest gives these five list and inventory opcodes different values, so byte code
     * built here is for ScriptVm only.
     */
    static final int ADD_LOOK = 0xd3, ADD_USE = 0xd4, REMOVE_LOOK = 0xd7, ADD_ITEM = 0xda, PUSH_ARGUMENT = 0xd9;

    /**
     * Set once in load(), so a field one test changes stays changed for the tests after it.
     */
    static GameState game;
    static AdventureCanvas canvas;
    ScriptVm vm;

    @BeforeClass
    public static void load() {
        // Harness.start returns the running program; its canvas is where run() puts the byte code.
        game = (GameState) Harness.start("GameState");
        canvas = game.canvas;
        // Blocks until the data is initialised and the canvas is in screen mode 0, so no test runs
        // against half-loaded data.
        Harness.waitFor("the data to load", () -> game.gameInitialized && canvas.screenMode == 0);
        // Sixteen registers cover the indices 0 to 13 that the tests store into.
        canvas.registerCount = 16;
    }

    @AfterClass
    public static void stop() {
        // Shuts the shared program down after the last test.
        game.destroyApp(true);
    }

    @Before
    public void freshVm() {
        // Setting the new VM on the canvas lets copyLines and updateGame work on the same lists
        // the byte code fills.
        vm = new ScriptVm(canvas);
        canvas.scriptVm = vm;
        // In state 3, adding a look option leaves the lines on screen alone; the list test
        // switches to 16 to see them follow.
        canvas.state = 3;
    }

    /** Byte code from opcodes and bytes; a string is a literal. */
    static byte[] code(Object... parts) {
        // Each String becomes the literal marker 0x25, one length byte and one byte per character,
        // so "AB" yields 0x25, 2, 'A', 'B'. ByteArrayOutputStream.write keeps only the low eight
        // bits of each value.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                String text = (String) part;
                out.write(0x25);
                out.write(text.length());
                for (int i = 0; i < text.length(); i++) {
                    out.write(text.charAt(i));
                }
            } else {
                // Every Integer is written as one byte. NUMBER, 200 restores as 200 in the save
                // test, so the VM reads that operand as unsigned.
                out.write(((Integer) part).intValue());
            }
        }
        return out.toByteArray();
    }

    int run(Object... parts) {
        // The assembled code fills all of romData, so it starts at offset 0 and level 0's base is
        // set to match.
        canvas.romData = code(parts);
        vm.bases[0] = 0;
        vm.level = 0;
        // With an empty event name, the code at the current level's base runs; callers that only
        // check registers ignore the returned status.
        return vm.runEvent("");
    }

    Operand register(int index) {
        // The Operand held in the VM's array, read after the run has finished.
        return vm.registers[index];
    }

    @Test
    public void operatorsWorkOnNumbersAndTakeTheTypeOfTheFirstOperand() {
        // Worked values: register 0 is 2+3=5; register 1 is 6*4=24, then 24/3=8; register 3 is NOT
        // of false, so true; register 5 is true AND false; register 7 is false OR true; register 8
        // shows that 0 counts as non-negative.
        run(REGISTER, 0, NUMBER, 2, NUMBER, 3, ADD, STORE,
                REGISTER, 1, NUMBER, 6, NUMBER, 4, MUL, NUMBER, 3, DIV, STORE,
                REGISTER, 2, "AB", "C", ADD, STORE,
                REGISTER, 3, NUMBER, 0, TO_BOOLEAN, NOT, STORE,
                REGISTER, 4, COPY, 2, "ABC", EQUALS, STORE,
                REGISTER, 5, COPY, 3, NUMBER, 0, TO_BOOLEAN, AND, STORE,
                REGISTER, 6, COPY, 0, NUMBER, 5, EQUALS, STORE,
                REGISTER, 7, COPY, 5, COPY, 3, OR, STORE,
                REGISTER, 8, NUMBER, 0, NON_NEGATIVE, STORE,
                // a literal on the left, and a register that holds one, compare by text
                REGISTER, 9, "ABC", "ABD", EQUALS, STORE,
                REGISTER, 10, INT, 5, INT, 5, EQUALS, STORE,
                REGISTER, 11, "AB", STORE,
                REGISTER, 12, COPY, 11, "AC", EQUALS, STORE,
                REGISTER, 13, COPY, 11, "C", ADD, STORE,
                SAVE);
        assertEquals(5, register(0).number);
        // The value pushed first is divided by the one pushed last.
        assertEquals(8, register(1).number);
        // Adding two literals keeps the string type of the first and concatenates them to ABC.
        assertEquals(ScriptVm.TYPE_STRING, register(2).type);
        assertEquals("ABC", register(2).text.toString());
        assertTrue(register(3).flag);
        // A boolean's text form is the upper-case word TRUE.
        assertEquals("TRUE", register(3).text.toString());
        assertTrue(register(4).flag);
        assertFalse(register(5).flag);
        assertTrue(register(6).flag);
        assertTrue(register(7).flag);
        assertTrue(register(8).flag);
        // ABC and ABD differ in the last letter, so the result is false.
        assertFalse(register(9).flag);
        // INT operands compare as numbers: 5 equals 5.
        assertTrue(register(10).flag);
        // Register 11 holds AB, which is not AC; register 13 then appends C to the same AB.
        assertFalse(register(12).flag);
        assertEquals("ABC", register(13).text.toString());
    }

    @Test
    public void normalizeKeepsNumberFlagAndTextInStepWithTheType() {
        // normalize fills in the other two views of an Operand from the one its type selects, and
        // returns the Operand it was given.
        Operand value = new Operand();
        value.type = ScriptVm.TYPE_NUMBER;
        value.number = 0;
        // Number 0 gives flag false and text "0".
        vm.normalize(value);
        assertFalse(value.flag);
        assertEquals("0", value.text.toString());
        value.type = ScriptVm.TYPE_STRING;
        value.text.setLength(0);
        value.text.append("TRUE");
        // A string counts as true only as the exact upper-case TRUE; lower-case true gives false.
        assertTrue(vm.normalize(value).flag);
        value.text.setLength(0);
        value.text.append("true");
        assertFalse(vm.normalize(value).flag);
        value.type = ScriptVm.TYPE_BOOLEAN;
        value.flag = true;
        // A true boolean becomes number 1 and text TRUE.
        vm.normalize(value);
        assertEquals(1, value.number);
        assertEquals("TRUE", value.text.toString());
    }

    @Test
    public void jumpsAreRelativeToTheLevelsBaseAndTakeTheirCondition() {
        // Three bytes of another record come first; the script starts at base 3.
        byte[] script = code(REGISTER, 0, NUMBER, 1, STORE,
                COPY, 0, JUMP_IF_FALSE, 25, 0,
                REGISTER, 1, NUMBER, 1, STORE,
                // register 6 is empty, so false
                COPY, 6, JUMP_IF_FALSE, 25, 0,
                REGISTER, 2, NUMBER, 1, STORE,
                COPY, 0, JUMP_IF_TRUE, 35, 0,
                REGISTER, 3, NUMBER, 1, STORE,
                JUMP, 44, 0,
                REGISTER, 5, NUMBER, 1, STORE, SAVE,
                REGISTER, 4, NUMBER, 1, STORE,
                SAVE);
        // The script is copied three bytes in, so a jump measured from romData's start would land
        // three bytes short of its target.
        canvas.romData = new byte[script.length + 3];
        System.arraycopy(script, 0, canvas.romData, 3, script.length);
        // Level 1's base is 3, so the label offset 0 and every jump offset count from romData byte
        // 3.
        vm.bases[1] = 3;
        vm.level = 1;
        vm.labelNames[0] = "on_look";
        vm.labelOffsets[0] = 0;
        vm.labelCount = 1;
        // An event name with no label gives -1, while on_look is found and gives 0.
        assertEquals(-1, vm.runEvent("on_take"));
        // Trace: register 0 becomes 1, so the first JUMP_IF_FALSE falls through and register 1 is
        // set. Empty register 6 jumps to offset 25, skipping register 2. True register 0 jumps to
        // 35, skipping register 3. JUMP 44 passes over register 5 and its SAVE, so register 4 is
        // set last.
        assertEquals(0, vm.runEvent("on_look"));
        assertEquals(1, register(1).number);
        // Type 0 marks a register that was never stored to.
        assertEquals(0, register(2).type);
        assertEquals(0, register(3).type);
        assertEquals(0, register(5).type);
        assertEquals(1, register(4).number);
    }

    @Test
    public void registersCountUpAndDownByTheirType() {
        // Worked values: register 0 goes 5, 6, 7, 6; "ab" after two increments and one decrement
        // ends as "ab " with one trailing space; false incremented is true, and true decremented
        // is false.
        run(REGISTER, 0, NUMBER, 5, STORE, INC, 0, INC, 0, DEC, 0,
                REGISTER, 1, "a", "b", ADD, STORE, INC, 1, INC, 1, DEC, 1,
                REGISTER, 2, NUMBER, 0, TO_BOOLEAN, STORE, INC, 2,
                REGISTER, 3, NUMBER, 1, TO_BOOLEAN, STORE, DEC, 3,
                // an empty register becomes the number 1
                INC, 4,
                REGISTER, 5, COPY, 0, KEEP, EVAL, STORE,
                SAVE);
        assertEquals(6, register(0).number);
        assertEquals("ab ", register(1).text.toString());
        assertTrue(register(2).flag);
        assertFalse(register(3).flag);
        // INC on the empty register 4 sets its type to number as well as its value.
        assertEquals(ScriptVm.TYPE_NUMBER, register(4).type);
        assertEquals(1, register(4).number);
        // COPY 0, KEEP, EVAL carries register 0's value 6 into register 5.
        assertEquals(6, register(5).number);
    }

    @Test
    public void listsStaySortedWithoutDuplicatesAndTheListOnScreenFollowsATimedEvent() {
        // The second b is dropped, so four adds leave three entries, sorted b, c, d whatever the
        // insertion order.
        run("d", ADD_LOOK, "b", ADD_LOOK, "c", ADD_LOOK, "b", ADD_LOOK, SAVE);
        assertEquals(3, vm.counts[0]);
        assertEquals("b", vm.lookOptions[0].toString());
        assertEquals("c", vm.lookOptions[1].toString());
        assertEquals("d", vm.lookOptions[2].toString());
        // Removing c moves d down to slot 1; removing x, which is not listed, changes nothing.
        run("c", REMOVE_LOOK, "x", REMOVE_LOOK, SAVE);
        assertEquals(2, vm.counts[0]);
        assertEquals("b", vm.lookOptions[0].toString());
        assertEquals("d", vm.lookOptions[1].toString());

        // Outside a timed event the list on screen stays as it is.
        canvas.copyLines(vm.lookOptions, vm.counts[0]);
        // Menu index 0 marks the look list as the one now shown, with its two lines b and d.
        canvas.menuIndex = 0;
        run("a", ADD_LOOK, SAVE);
        // In state 3 the list becomes a, b, d, but the screen still holds two lines.
        assertEquals(2, canvas.lineCount);
        canvas.state = 16;
        canvas.selectedLine = 1;
        run("e", ADD_LOOK, SAVE);
        assertEquals(4, canvas.lineCount);
        assertEquals("a", canvas.lineBuffers[0].toString());
        assertEquals("e", canvas.lineBuffers[3].toString());
        assertEquals(0, canvas.selectedLine);
        // Another verb's list is left alone.
        canvas.menuIndex = 2;
        // With menu index 2 the look list shrinks to a, d, e, but the four lines shown stay.
        run("b", REMOVE_LOOK, SAVE);
        assertEquals(4, canvas.lineCount);
        // A list fills all its 10 slots.
        run("f", ADD_LOOK, "g", ADD_LOOK, "h", ADD_LOOK, "i", ADD_LOOK, "j", ADD_LOOK, "k", ADD_LOOK, "c", ADD_LOOK,
                SAVE);
        // Seven adds to a, d, e give a, c, d, e, f, g, h, i, j, k: ten entries, with c sorted into
        // slot 1 and k last.
        assertEquals(10, vm.counts[0]);
        assertEquals("c", vm.lookOptions[1].toString());
        assertEquals("k", vm.lookOptions[9].toString());

        // Using an item lists the scene labels, then the other items: 3 and 8 here.
        run("t1", ADD_USE, "t2", ADD_USE, "t3", ADD_USE, SAVE);
        // Nine items, i0 to i8, are added one per run; the inventory stays in the VM between runs.
        for (int i = 0; i < 9; i++) {
            run("i" + i, ADD_ITEM, SAVE);
        }
        // args[1] names the item being used, so i0 is left out of the other items.
        vm.args[1] = "i0";
        canvas.state = 17;
        canvas.selectedLine = 1;
        canvas.inputCode = 94;
        canvas.updateGame(0);
        assertEquals(20, canvas.state);
        assertEquals(11, canvas.lineCount);
        assertEquals("i8", canvas.lineBuffers[10].toString());
    }

    @Test
    public void saveAndRestoreKeepRegistersRoomAndInventory() {
        // PUSH_ARGUMENT pushes strings[2], so key is the first item added; trailer 1 is what
        // restores as the room name Garden.
        vm.strings[2] = "key";
        vm.trailer = 1;
        run(REGISTER, 0, NUMBER, 5, STORE, REGISTER, 1, NUMBER, 200, STORE, PUSH_ARGUMENT, ADD_ITEM, "lamp", ADD_ITEM,
                SAVE);
        // SAVE writes record 2 itself, holding the item names joined by '|'.
        assertEquals("key|lamp", game.readRecord("2"));

        ScriptVm restored = new ScriptVm(canvas);
        // Restoring takes loadState and then unpackState; the fields are read only after both.
        restored.loadState();
        restored.unpackState();
        assertEquals(ScriptVm.TYPE_NUMBER, restored.registers[0].type);
        assertEquals(5, restored.registers[0].number);
        assertEquals(200, restored.registers[1].number);
        // The room comes back as a name from the loaded data, not as the number set before saving.
        assertEquals("Garden", restored.nextRoom.toString());
        // counts[5] is the inventory size, two here.
        assertEquals(2, restored.counts[5]);
        assertEquals("key", restored.inventory[0].toString());
        assertEquals("lamp", restored.inventory[1].toString());

        // An empty record 2 restores to an empty inventory.
        game.writeRecord("2", "", true);
        ScriptVm empty = new ScriptVm(canvas);
        empty.loadState();
        empty.unpackState();
        assertEquals(0, empty.counts[5]);
    }

    @Test
    public void textIsWrappedToTheWidthAfterSpacesHyphensAndNewlines() {
        Vector lines = new Vector();
        String text = "A well-known saying goes on and on about nothing much at all.\nNew line";
        // The width 40 is in pixels of the canvas font, so each line is checked with stringWidth,
        // not by its length.
        canvas.wrapText(lines, text, 40);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.elementAt(i).toString();
            assertTrue(line, canvas.font.stringWidth(line) <= 40);
            joined.append(line);
        }
        // Nothing is lost but the newline, and a line breaks after a hyphen or a space.
        assertEquals(text.replace('\n', '|').replace("|", ""), joined.toString());
        // The first break falls right after the hyphen in well-known.
        assertEquals("A well-", lines.elementAt(0));
        // A line broken at a space keeps that space at its end.
        assertTrue(lines.elementAt(1).toString().endsWith(" "));
        int end = lines.size() - 1;
        // Walks back from the last line to the one that begins after the newline.
        while (!lines.elementAt(end).toString().startsWith("New")) {
            end--;
        }
        // The line before it ends with all., so the newline forces a break there.
        assertTrue(lines.elementAt(end - 1).toString().endsWith("all."));
    }

    @Test
    public void pagesShowFourLinesScrollByOneAndPauseAtMore() {
        Vector lines = new Vector();
        // A {more} line marks a pause, and each page holds four lines.
        String[] text = {"1", "2", "3", "4", "5", "{more}", "6"};
        for (int i = 0; i < text.length; i++) {
            lines.addElement(text[i]);
        }
        // The paging state is set by hand: lines start at index 0, and state and previousState are
        // both 10.
        canvas.wrapLines = lines;
        canvas.pageStart = 0;
        canvas.pendingPage = -1;
        canvas.state = 10;
        canvas.previousState = 10;
        assertFalse(canvas.fillPage(lines, false));
        assertEquals("1", canvas.pageLines[0].toString());
        assertEquals("4", canvas.pageLines[3].toString());
        // Each scroll moves the page by one line.
        canvas.scrollDown();
        assertEquals("2", canvas.pageLines[0].toString());
        canvas.scrollUp();
        assertEquals("1", canvas.pageLines[0].toString());
        canvas.scrollDown();
        canvas.scrollDown();
        // The break is taken out and the page stops before it.
        assertEquals(11, canvas.state);
        // Two scrolls reach 3, 4, 5, {more}, so the page ends at 5 with its last slot blank and
        // the state set to 11.
        assertEquals("5", canvas.pageLines[2].toString());
        assertEquals("", canvas.pageLines[3].toString());
        // Seven lines less the removed break leave six.
        assertEquals(6, lines.size());
        // The next fill starts after the removed break, with 6 at the top, and returns true.
        assertTrue(canvas.fillPage(lines, false));
        assertEquals("6", canvas.pageLines[0].toString());
    }
}
