/*
 * Runs a byte-coded game script and keeps the world state it changes: registers, option lists,
 * inventory, sprites, timers, room text and the next room. runEvent finds an event's offset among
 * symbolNames, then reads opcodes from context.scriptData at pc, passing typed values through a
 * byte stack. popOperand and pushOperand carry those values, and coerceOperand keeps each value's
 * text, number and flag in step. Opcodes 208 and up call the command methods, which pop their own
 * arguments and update the lists, sprites, timers and the canvas menu. The return opcode writes
 * registers, room and inventory through saveState; loadSavedState and then restoreSavedState read
 * them back in that order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

class WorldState
{

    GameEngine loader;
    public String arguments[];
    /**
     * Offset of the next script byte in context.scriptData; readByte advances it and jumps set it
     * relative to frameBases[frame].
     */
    public int pc;
    /**
     * Index of the top byte of stack. pushByte increments before writing, so slot 0 is never
     * written and sp 0 means an empty stack.
     */
    public int sp;
    /**
     * Selects the frameBases entry that symbol offsets and jump targets are added to.
     */
    public int frame;
    /**
     * Each value lies payload first with a one-byte type tag on top, so popOperand reads the tag
     * before the payload.
     */
    byte stack[];
    public StringBuffer lookOptions[] = new StringBuffer[10];
    public StringBuffer useOptions[] = new StringBuffer[10];
    public StringBuffer walkOptions[] = new StringBuffer[10];
    public StringBuffer takeOptions[] = new StringBuffer[10];
    public StringBuffer talkOptions[] = new StringBuffer[10];
    public StringBuffer inventory[] = new StringBuffer[10];
    /**
     * Entry counts for lookOptions, useOptions, takeOptions, walkOptions, talkOptions and
     * inventory, in that order; each list has 10 slots.
     */
    public byte optionCounts[] = new byte[6];
    /**
     * Replaced by the popped text in setRoomDescription.
     */
    public StringBuffer roomDescription;
    public StringBuffer outputText;
    /**
     * Save buffer with one byte per register plus one trailing byte for the room.
     */
    byte encoded[];
    /**
     * Text of record "1", one char per byte of encoded.
     */
    public String savedState;
    /**
     * Scratch text: the joined inventory in saveState, and the part still to split in
     * restoreSavedState.
     */
    StringBuffer buffer;
    /**
     * Text of record "2" as loaded, with inventory items separated by '|'.
     */
    String joined;
    /**
     * Filled from context.roomNames by setNextRoom and by restoreSavedState.
     */
    public StringBuffer nextRoom;
    /**
     * Script variables addressed by a one-byte index; STORE, COPY, INCREMENT and DECREMENT act on
     * them.
     */
    Operand registers[];
    /**
     * Event names added by addTimer; timerDelays holds the matching delay at the same index.
     */
    public Vector timerEvents;
    public Vector timerDelays;
    /**
     * Set to true by addTimer.
     */
    public boolean timersActive;
    /**
     * Set by command opcode 231.
     */
    public boolean gameOver;
    GameCanvas context;
    /**
     * index, digit and temp are shared scratch counters, so a method looping on index must not
     * call another that uses it. saveState and restoreSavedState read index after their loops.
     */
    int index;
    int digit;
    int temp;
    /**
     * Builds the current inventory item while restoreSavedState splits the record.
     */
    StringBuffer word;
    boolean found;
    /**
     * Set by runEvent when a symbol or the frame start has been chosen.
     */
    boolean matched;
    String pendingName;
    /**
     * Parallel sprite tables of six slots that share one index; spriteCount is how many slots
     * defineSprite has filled.
     */
    public String spriteNames[];
    public Image spriteImages[];
    public int spriteX[];
    public int spriteY[];
    public boolean spriteVisible[];
    public byte spriteCount;
    /**
     * Event names and their offsets from the current frame base; runEvent matches names ignoring
     * case, over the first symbolCount entries.
     */
    public String symbolNames[];
    public short symbolOffsets[];
    public byte symbolCount;
    public String currentNames[];
    /**
     * Start offsets in context.scriptData, one per frame.
     */
    public int frameBases[];
    /**
     * Saved as the trailing byte of record "1"; restoring turns it into nextRoom, not back into
     * currentRoom.
     */
    public byte currentRoom;
    /**
     * Type tags kept as the top byte of each stack value. TYPE_SHORT shares 1 with TYPE_NUMBER and
     * TYPE_TEXT shares 3 with TYPE_STRING, so each pair names one tag; tags 16 to 42 mark raw
     * strings.
     */
    public static final byte TYPE_NUMBER = 1;
    public static final byte TYPE_STRING = 3;
    public static final byte TYPE_BOOLEAN = 4;
    public static final byte TYPE_REGISTER = 6;
    public static final byte TYPE_INTEGER = 10;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_SHORT = 1;
    public static final byte TYPE_REFERENCE = 2;
    public static final byte TYPE_TEXT = 3;
    /**
     * The opcodes that runEvent runs.
     */
    public static final int TAG_NOP = 1;
    public static final int TAG_COPY = 2;
    public static final int TAG_ADD = 3;
    public static final int TAG_STORE = 4;
    public static final int TAG_NEGATE = 6;
    public static final int TAG_MULTIPLY = 7;
    public static final int TAG_DIVIDE = 8;
    public static final int TAG_EVALUATE = 9;
    public static final int TAG_LOAD_VALUE = 10;
    public static final int TAG_TO_BOOLEAN = 11;
    public static final int TAG_OR = 12;
    public static final int TAG_AND = 13;
    public static final int TAG_XOR = 14;
    public static final int TAG_NOT = 15;
    public static final int TAG_IS_NONNEGATIVE = 16;
    public static final int TAG_INCREMENT = 17;
    public static final int TAG_DECREMENT = 18;
    public static final int TAG_JUMP = 19;
    public static final int TAG_JUMP_IF_FALSE = 20;
    public static final int TAG_RETURN = 21;
    public static final int TAG_JUMP_IF_TRUE = 22;
    public static final int TAG_UNUSED = 23;
    public static final int TAG_EQUALS = 24;

    /**
     * context.optionTexts needs at least 10 slots and context.registerCount must already be set,
     * since both are used here.
     */
    public WorldState(GameCanvas canvas)
    {
        frame = 0;
        word = new StringBuffer();
        roomDescription = new StringBuffer();
        outputText = new StringBuffer();
        buffer = new StringBuffer();
        nextRoom = new StringBuffer();
        timersActive = false;
        gameOver = false;
        spriteNames = new String[6];
        spriteImages = new Image[6];
        spriteVisible = new boolean[6];
        spriteCount = 0;
        symbolNames = new String[10];
        symbolOffsets = new short[10];
        symbolCount = 0;
        currentNames = new String[2];
        frameBases = new int[2];
        currentRoom = 0;
        context = canvas;
        loader = canvas.loader;
        spriteX = new int[6];
        spriteY = new int[6];
        timerEvents = new Vector();
        timerDelays = new Vector();
        pc = 0;
        sp = 0;
        for (index = 0; index < 6; index++)
            optionCounts[index] = 0;

        // 4096 bytes shared by every value pushed while an event runs.
        stack = new byte[4096];
        for (index = 0; index < 10; index++)
        {
            lookOptions[index] = new StringBuffer();
            useOptions[index] = new StringBuffer();
            walkOptions[index] = new StringBuffer();
            takeOptions[index] = new StringBuffer();
            talkOptions[index] = new StringBuffer();
            inventory[index] = new StringBuffer();
            context.optionTexts[index] = new StringBuffer();
        }

        // One register per context.registerCount; register indices read from the script must stay
        // below it.
        registers = new Operand[context.registerCount];
        for (index = 0; index < context.registerCount; index++)
            registers[index] = new Operand();

        // Four slots; pushArgument2 and pushArgument3 read slots 2 and 3.
        arguments = new String[4];
        encoded = new byte[context.registerCount + 1];
    }

    /**
     * Writes record "1" as one character per register, its low byte, followed by currentRoom, and
     * record "2" as the inventory entries joined by '|'. An entry containing '|' comes back split in two.
     */
    void saveState()
    {
        // Joins inventory entries with '|' so that restoreSavedState can split them; ["key","map"]
        // gives "key|map".
        buffer.setLength(0);
        for (index = 0; index < optionCounts[5]; index++)
        {
            if (index != 0)
                buffer.append("|");
            buffer.append(inventory[index].toString());
        }

        // Only the low byte of each number is kept, so 300 is saved as 44 and restores as 44.
        for (index = 0; index < context.registerCount; index++)
            encoded[index] = (byte)(registers[index].number & 0xff);

        // index equals context.registerCount here, so this fills the extra trailing byte.
        encoded[index] = currentRoom;
        // One character per byte, 0 to 255, so no platform charset changes the values.
        char chars[] = new char[encoded.length];
        for (index = 0; index < encoded.length; index++)
            chars[index] = (char)(encoded[index] & 0xff);
        savedState = new String(chars);
        context.loader.writeRecord("1", savedState, false);
        context.loader.writeRecord("2", buffer.toString(), true);
    }

    /**
     * Must run before restoreSavedState, which reads savedState and joined.
     */
    public void loadSavedState()
    {
        savedState = context.loader.loadRecord("1");
        joined = context.loader.loadRecord("2");
    }

    /**
     * Restores every register as a number in 0..255, nextRoom from the room named by the trailing
     * byte, and the '|'-separated inventory. Items are appended after the existing optionCounts[5]
     * entries.
     */
    public void restoreSavedState()
    {
        // Each char came from one byte, so casting back to byte rebuilds encoded; savedState needs
        // at least registerCount + 1 chars.
        for (index = 0; index < encoded.length; index++)
            encoded[index] = (byte)savedState.charAt(index);
        word.setLength(0);
        // Every register becomes TYPE_NUMBER, whatever type it had when saved, and coerceOperand
        // then rebuilds its text and flag.
        for (index = 0; index < context.registerCount; index++)
        {
            registers[index].type = TYPE_NUMBER;
            registers[index].number = encoded[index] & 0xff;
            coerceOperand(registers[index]);
        }

        // index equals registerCount after the loop above, so encoded[index] is the saved
        // currentRoom, used as the index into context.roomNames.
        nextRoom.setLength(0);
        nextRoom.append(context.roomNames[encoded[index]]);
        buffer.setLength(0);
        buffer.append(joined);
        // Characters gather in word until a '|' ends an item; "a||b" yields "a", then an empty
        // item, then "b".
        while (buffer.length() > 0)
        {
            if (buffer.charAt(0) != '|')
            {
                word.append(buffer.charAt(0));
                buffer.deleteCharAt(0);
                continue;
            }
            inventory[optionCounts[5]].setLength(0);
            inventory[optionCounts[5]++].append(word.toString());
            word.setLength(0);
            buffer.deleteCharAt(0);
        }

        // The last piece has no trailing '|', so it is added here; an empty or single-space record
        // adds nothing. Example: "a|b" gives items "a" and "b".
        if (!joined.equals("") && !joined.equals(" "))
        {
            inventory[optionCounts[5]].setLength(0);
            inventory[optionCounts[5]++].append(word.toString());
        }
    }

    /**
     * Returns the script byte at pc and moves pc past it; every opcode operand is read this way.
     */
    byte readByte()
    {
        return context.scriptData[pc++];
    }

    /**
     * Increments sp first, so after the call sp indexes the byte just written.
     */
    void pushByte(byte value)
    {
        stack[++sp] = (byte)(value & 0xff);
    }

    /**
     * Returns the top byte and moves sp down one; the byte itself is not cleared.
     */
    byte popByte()
    {
        return stack[sp--];
    }

    /**
     * Reads one script byte as an unsigned register index 0..255, tagged TYPE_REGISTER;
     * coerceOperand changes nothing for that tag.
     */
    Operand readIndexOperand()
    {
        Operand operand = new Operand();
        operand.type = TYPE_REGISTER;
        operand.number = readByte() & 0xff;
        return coerceOperand(operand);
    }

    /**
     * Reads a value laid out by pushOperand or by a literal opcode: the type byte first, then the
     * payload beneath it.
     */
    Operand popOperand()
    {
        Operand operand = new Operand();
        operand.type = popByte();
        if (operand.type == TYPE_STRING)
        {
            // A TYPE_STRING payload is a zero byte under the chars, with the first char nearest
            // the top, so reading down to the zero gives the text in order; "AB" lies as 0, 'B',
            // 'A', 3.
            for (int ch = stack[sp--] & 0xff; ch != 0; ch = stack[sp--] & 0xff)
                operand.text.append((char)ch);

        } else
        if ((operand.type < 16) || (operand.type > 42))
            switch (operand.type)
            {
            default:
                break;
            case TYPE_BOOLEAN:
                // Four bytes with the low byte on top: a true value pushed by pushOperand lies as
                // 0, 0, 0, 1, the 1 is popped first, and bits comes out as 1.
                int bits = 0;
                for (int n = 0; n < 4; n++)
                    bits += (popByte() & 0xff) << 8 * n;

                operand.flag = bits != 0;
                break;

            case TYPE_NUMBER:
            case TYPE_REGISTER:
            case TYPE_INTEGER:
                // One unsigned byte, so numbers come back in 0..255; a pushed -1 pops as 255.
                operand.number = popByte() & 0xff;
                break;
            }
        else
        {
            // types 16..42 hold raw string bytes; the type carries the high bits of the length
            int length = (operand.type - 16 << 8) + (popByte() & 0xff);
            // Type 17 with length byte 5 gives 256 + 5 = 261 bytes, taken from just below the
            // length byte and decoded with the platform default charset.
            operand.text.append(new String(stack, sp - length + 1, length));
            sp -= length;
        }
        // The text, number and flag views are refreshed for the popped type before returning.
        return coerceOperand(operand);
    }

    /**
     * Writes the reverse of popOperand's layout: payload, then the type byte on top. The operand
     * is coerced first, which changes its fields in place.
     */
    void pushOperand(Operand operand)
    {
        int bits = 0;
        Operand coerced = coerceOperand(operand);
        if (coerced.type == TYPE_STRING)
        {
            // The zero terminator goes in first so it lies under the chars, and the chars go last
            // to first so the first char ends on top; only each char's low byte is kept.
            pushByte((byte)0);
            for (int length = coerced.text.length(); length > 0; length--)
                stack[++sp] = (byte)(coerced.text.charAt(length - 1) & 0xff);

        } else
        {
            switch (coerced.type)
            {
            default:
                // A raw string (types 16..42) goes back as the literal opcodes lay it: its bytes in
                // order, then the low byte of its length.
                if (coerced.type >= 16 && coerced.type <= 42)
                {
                    byte raw[] = coerced.text.toString().getBytes();
                    System.arraycopy(raw, 0, stack, sp + 1, raw.length);
                    sp += raw.length;
                    pushByte((byte)raw.length);
                }
                break;
            case TYPE_BOOLEAN:
                // Pushed most significant byte first, so the low byte ends on top, where
                // popOperand reads it first.
                bits = coerced.flag ? 1 : 0;
                for (int n = 0; n < 4; n++)
                {
                    pushByte((byte)((bits & 0xff000000) >> 24));
                    bits <<= 8;
                }

                break;

            case TYPE_NUMBER:
            case TYPE_REGISTER:
            case TYPE_INTEGER:
                // Only the low byte of the number is stored.
                pushByte((byte)coerced.number);
                break;
            }
        }
        // The type byte always goes last so that popOperand sees it first; a tag with no payload
        // case pushes only this byte.
        pushByte(coerced.type);
    }

    /**
     * Refreshes the derived views from the field that defines each type: number for TYPE_NUMBER,
     * flag for TYPE_BOOLEAN, text for TYPE_STRING. TYPE_INTEGER gets only its text; registers, raw
     * strings and other tags come back unchanged. Example: number 7 gives flag true and text "7".
     */
    Operand coerceOperand(Operand operand)
    {
        switch (operand.type)
        {
        case TYPE_NUMBER:
            operand.flag = operand.number == 0 ? false : true;
            operand.text.setLength(0);
            operand.text.append(operand.number);
            break;

        case TYPE_BOOLEAN:
            operand.number = operand.flag ? 1 : 0;
            operand.text.setLength(0);
            if (operand.flag)
                operand.text.append("TRUE");
            else
                operand.text.append("FALSE");
            break;

        case TYPE_STRING:
            // Only the exact text "TRUE" counts as true; "true" or "1" give false.
            operand.flag = operand.text.toString().equals("TRUE");
            operand.number = 0;
            break;

        case TYPE_INTEGER:
            operand.text.setLength(0);
            operand.text.append(operand.number);
            break;
        }
        return operand;
    }

    /**
     * Starts the named event, or the current frame's start for an empty name, and runs opcodes
     * until the return opcode, which saves state and yields 0. When no symbol matches it returns
     * -1 without running anything; inside the loop only the return opcode leaves.
     */
    int runEvent(String name)
    {
        matched = false;
        // saved is the one-slot hold filled by TAG_LOAD_VALUE and pushed back by TAG_EVALUATE.
        // result is reused across operators, and after result = left it is the same object as
        // left.
        Operand saved = new Operand();
        Operand right = new Operand();
        Operand left = new Operand();
        Operand result = new Operand();
        if (!name.equals(""))
        {
            // Names match ignoring case and the first match wins; the stored offset is added to
            // frameBases[frame].
            String upper = name.toUpperCase();
            for (int k = 0; k < symbolCount; k++)
                if (symbolNames[k].toUpperCase().equals(upper))
                {
                    pc = frameBases[frame] + symbolOffsets[k];
                    matched = true;
                    break;
                }

        } else
        {
            pc = frameBases[frame];
            matched = true;
        }
        if (matched)
        {
            while (true)
            {
                int i = readByte() & 0xff;
                // 37..63: inline string literal, the opcode carries the high bits of its length
                if (i >= 37 && i <= 63)
                {
                    // Example: opcode 38 with next byte 5 copies 261 script bytes to the stack,
                    // then pushes 5 and type 17, matching popOperand's raw string layout.
                    int high = i - 37 << 8;
                    int low = readByte() & 0xff;
                    // ++sp makes sp the first free slot; adding length - 1 afterwards leaves it on
                    // the last copied byte.
                    System.arraycopy(context.scriptData, pc, stack, ++sp, high + low);
                    pc += high + low;
                    sp += high + low - 1;
                    pushByte((byte)(low & 0xff));
                    pushByte((byte)((i - 37) + 16 & 0xff));
                    continue;
                }
                // 208..255: built-in commands
                if (i >= 208 && i <= 255)
                {
                    // Opcode 208 + n runs command n, so opcode 231 sets gameOver and 232 to 255 do
                    // nothing. Each command pops its own arguments from the stack.
                    switch (i - 208)
                    {
                    case 0:
                        setRoomDescription();
                        break;

                    case 1:
                        loadPicture();
                        break;

                    case 2:
                        defineSprite();
                        break;

                    case 3:
                        appendLine();
                        break;

                    case 4:
                        addLookOption();
                        break;

                    case 5:
                        addUseOption();
                        break;

                    case 6:
                        enableSprite();
                        break;

                    case 7:
                        addTakeOption();
                        break;

                    case 8:
                        addWalkOption();
                        break;

                    case 9:
                        removeLookOption();
                        break;

                    case 10:
                        disableSprite();
                        break;

                    case 11:
                        removeTakeOption();
                        break;

                    case 12:
                        pushArgument2();
                        break;

                    case 13:
                        addInventoryItem();
                        break;

                    case 14:
                        addTimer();
                        break;

                    case 15:
                        setNextRoom();
                        break;

                    case 16:
                        removeInventoryItem();
                        break;

                    case 17:
                        addLookOptionCopy();
                        break;

                    case 18:
                        addTalkOption();
                        break;

                    case 19:
                        removeWalkOption();
                        break;

                    case 20:
                        pushArgument3();
                        break;

                    case 21:
                        removeUseOption();
                        break;

                    case 22:
                        removeTalkOption();
                        break;

                    case 23:
                        gameOver = true;
                        break;

                    default:
                        break;
                    }
                    continue;
                }
                switch (i)
                {
                // Unlisted opcodes, TAG_NOP and TAG_UNUSED among them, are skipped without reading
                // any operand.
                default:
                    break;

                // Each completed event writes the save records before it returns.
                case TAG_RETURN:
                    saveState();
                    return 0;

                case TAG_LOAD_VALUE:
                    // Moves the top value into saved; TAG_EVALUATE pushes that same object back
                    // each time it runs.
                    saved = popOperand();
                    break;

                case TAG_EVALUATE:
                    pushOperand(saved);
                    break;

                case TAG_STORE:
                    // Pops the value, then the target. Only a TYPE_REGISTER target, as pushed by
                    // opcode 36, is written, using left.number as the register index, and the
                    // register takes the popped text buffer itself.
                    right = popOperand();
                    left = popOperand();
                    if (left.type == TYPE_REGISTER)
                    {
                        registers[left.number].flag = right.flag;
                        registers[left.number].number = right.number;
                        registers[left.number].text = right.text;
                        registers[left.number].type = right.type;
                    }
                    break;

                case TAG_ADD:
                    right = popOperand();
                    left = popOperand();
                    result = left;
                    // Numbers add; any other left value becomes a string with the right value's
                    // text appended, so "AB" and 5 give "AB5". The right value's type does not
                    // matter.
                    if (left.type == TYPE_NUMBER)
                    {
                        result.number = right.number + left.number;
                    } else
                    {
                        result.text.append(right.text.toString());
                        result.type = TYPE_STRING;
                    }
                    pushOperand(result);
                    break;

                case TAG_MULTIPLY:
                    right = popOperand();
                    left = popOperand();
                    result = left;
                    // Multiply, divide and negate act only when the left or sole operand is a
                    // number; otherwise it is pushed back unchanged. Division truncates toward
                    // zero, so 7 / 2 gives 3.
                    if (left.type == TYPE_NUMBER)
                        result.number = right.number * left.number;
                    pushOperand(result);
                    break;

                case TAG_DIVIDE:
                    right = popOperand();
                    left = popOperand();
                    result = left;
                    if (left.type == TYPE_NUMBER)
                        result.number = left.number / right.number;
                    pushOperand(result);
                    break;

                case TAG_NEGATE:
                    right = popOperand();
                    result = right;
                    if (right.type == TYPE_NUMBER)
                        result.number = right.number * -1;
                    pushOperand(result);
                    break;

                case TAG_TO_BOOLEAN:
                    right = popOperand();
                    result = right;
                    // Non-numbers keep their own flag, so a string becomes true only if its text
                    // was "TRUE".
                    result.type = TYPE_BOOLEAN;
                    if (right.type == TYPE_NUMBER)
                        result.flag = right.number != 0;
                    pushOperand(result);
                    break;

                case TAG_OR:
                    right = popOperand();
                    left = popOperand();
                    result = left;
                    // OR, AND and XOR combine flags only when the left value is a boolean; any
                    // other left value is pushed back as it was.
                    if (left.type == TYPE_BOOLEAN)
                        result.flag = right.flag || left.flag;
                    pushOperand(result);
                    break;

                case TAG_AND:
                    right = popOperand();
                    left = popOperand();
                    result = left;
                    if (left.type == TYPE_BOOLEAN)
                        result.flag = right.flag && left.flag;
                    pushOperand(result);
                    break;

                case TAG_XOR:
                    right = popOperand();
                    left = popOperand();
                    result = left;
                    if (left.type == TYPE_BOOLEAN)
                        result.flag = right.flag ^ left.flag;
                    pushOperand(result);
                    break;

                case TAG_NOT:
                    right = popOperand();
                    result = right;
                    if (right.type == TYPE_BOOLEAN)
                        result.flag = !right.flag;
                    pushOperand(result);
                    break;

                case TAG_IS_NONNEGATIVE:
                    right = popOperand();
                    result = right;
                    // True for numbers at or above zero; other types keep their existing flag. The
                    // type is tested before result, which is right, becomes a boolean.
                    switch (right.type)
                    {
                    case TYPE_NUMBER:
                        result.flag = right.number >= 0;
                        break;
                    }
                    result.type = TYPE_BOOLEAN;
                    pushOperand(result);
                    break;

                case TAG_EQUALS:
                    right = popOperand();
                    left = popOperand();
                    result.type = TYPE_BOOLEAN;
                    // Compared by the left type: number, exact text (raw strings too), or flag.
                    switch (left.type)
                    {
                    case TYPE_NUMBER:
                    case TYPE_REGISTER:
                    case TYPE_INTEGER:
                        // The right value is read by its number whatever its type, so a string on
                        // the right, whose number is 0, equals a left number of 0.
                        result.flag = right.number == left.number;
                        break;

                    case TYPE_STRING:
                        result.flag = left.text.toString().equals(right.text.toString());
                        break;

                    case TYPE_BOOLEAN:
                        result.flag = right.flag == left.flag;
                        break;

                    default:
                        if (left.type >= 16 && left.type <= 42)
                            result.flag = left.text.toString().equals(right.text.toString());
                        break;
                    }
                    pushOperand(result);
                    break;

                case TAG_JUMP:
                    // Two script bytes, low byte first, form an offset from frameBases[frame]:
                    // bytes 0x10 and 0x02 jump to the base plus 528.
                    i = readByte() & 0xff;
                    i |= (readByte() & 0xff) << 8;
                    pc = frameBases[frame] + i;
                    break;

                case TAG_JUMP_IF_FALSE:
                    {
                        // The offset is read before the condition is popped, so pc passes it
                        // whether or not the jump is taken.
                        int target = (readByte() & 0xff) + ((readByte() & 0xff) << 8);
                        // Any popped value is tested by its flag: a number is true when nonzero, a
                        // string only when its text is "TRUE".
                        if (!popOperand().flag)
                            pc = frameBases[frame] + target;
                    }
                    break;

                case TAG_JUMP_IF_TRUE:
                    {
                        int target = (readByte() & 0xff) + ((readByte() & 0xff) << 8);
                        if (popOperand().flag)
                            pc = frameBases[frame] + target;
                    }
                    break;

                case TAG_INCREMENT:
                    {
                        // INCREMENT adds a space to a string, sets a boolean true, and turns any
                        // other register into a number one higher. Its text is refreshed only when
                        // the register is later copied and pushed.
                        Operand slot = readIndexOperand();
                        switch (registers[slot.number].type)
                        {
                        case TYPE_STRING:
                            registers[slot.number].text.append(" ");
                            break;

                        case TYPE_BOOLEAN:
                            registers[slot.number].flag = true;
                            break;

                        default:
                            registers[slot.number].type = TYPE_NUMBER;
                            registers[slot.number].number++;
                            break;
                        }
                    }
                    break;

                case TAG_DECREMENT:
                    {
                        Operand slot = readIndexOperand();
                        // DECREMENT drops the last char of a string and leaves types other than
                        // number, string and boolean untouched.
                        switch (registers[slot.number].type)
                        {
                        case TYPE_NUMBER:
                            registers[slot.number].number--;
                            break;

                        case TYPE_STRING:
                            registers[slot.number].text.setLength(registers[slot.number].text.length() - 1);
                            break;

                        case TYPE_BOOLEAN:
                            registers[slot.number].flag = false;
                            break;
                        }
                    }
                    break;

                case TAG_COPY:
                    {
                        // Pushes the register's value with its own type; pushOperand recomputes
                        // the derived views on the way.
                        Operand slot = readIndexOperand();
                        result.flag = registers[slot.number].flag;
                        result.number = registers[slot.number].number;
                        // The copy gets text of its own, so operators that reuse result leave the
                        // register.
                        result.text = new StringBuffer(registers[slot.number].text.toString());
                        result.type = registers[slot.number].type;
                        pushOperand(result);
                    }
                    break;

                case 32:
                    // Opcodes 32, 35 and 36 push the next script byte as a number, an integer or a
                    // register index, each as payload byte then type tag.
                    pushByte(readByte());
                    pushByte(TYPE_NUMBER);
                    break;

                case 35:
                    pushByte(readByte());
                    pushByte(TYPE_INTEGER);
                    break;

                case 36:
                    pushByte(readByte());
                    pushByte(TYPE_REGISTER);
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Pushes arguments[2] as a TYPE_STRING value; a null slot appends the text "null".
     */
    void pushArgument2()
    {
        Operand operand = new Operand();
        operand.type = TYPE_STRING;
        operand.text.append(arguments[2]);
        pushOperand(operand);
    }

    void pushArgument3()
    {
        Operand operand = new Operand();
        operand.type = TYPE_STRING;
        operand.text.append(arguments[3]);
        pushOperand(operand);
    }

    /**
     * Each add and remove wrapper passes its list, its optionCounts entry and the list id that
     * notifyListChanged compares with context.menuIndex; ids 0 to 5 follow the optionCounts order.
     */
    void addLookOption()
    {
        optionCounts[0] = insertSorted(lookOptions, optionCounts[0], 0);
    }

    void removeLookOption()
    {
        optionCounts[0] = removeFromList(lookOptions, optionCounts[0], 0);
    }

    void addUseOption()
    {
        optionCounts[1] = insertSorted(useOptions, optionCounts[1], 1);
    }

    void removeUseOption()
    {
        optionCounts[1] = removeFromList(useOptions, optionCounts[1], 1);
    }

    void addTakeOption()
    {
        optionCounts[2] = insertSorted(takeOptions, optionCounts[2], 2);
    }

    void removeTakeOption()
    {
        optionCounts[2] = removeFromList(takeOptions, optionCounts[2], 2);
    }

    void addWalkOption()
    {
        optionCounts[3] = insertSorted(walkOptions, optionCounts[3], 3);
    }

    void removeWalkOption()
    {
        optionCounts[3] = removeFromList(walkOptions, optionCounts[3], 3);
    }

    /**
     * Reached by command opcode 225, and acts exactly as addLookOption.
     */
    void addLookOptionCopy()
    {
        optionCounts[0] = insertSorted(lookOptions, optionCounts[0], 0);
    }

    void addTalkOption()
    {
        optionCounts[4] = insertSorted(talkOptions, optionCounts[4], 4);
    }

    void removeTalkOption()
    {
        optionCounts[4] = removeFromList(talkOptions, optionCounts[4], 4);
    }

    void addInventoryItem()
    {
        optionCounts[5] = insertSorted(inventory, optionCounts[5], 5);
    }

    void removeInventoryItem()
    {
        optionCounts[5] = removeFromList(inventory, optionCounts[5], 5);
    }

    void setRoomDescription()
    {
        roomDescription.setLength(0);
        // roomDescription now refers to the popped operand's buffer; the old buffer is only cleared.
        roomDescription = popOperand().text;
    }

    /**
     * Each popped text becomes a new line of outputText; the first line gets no leading newline.
     */
    void appendLine()
    {
        if (outputText.length() != 0)
            outputText.append("\n");
        outputText.append(popOperand().text);
    }

    /**
     * Pops a two-char hex code such as "0A", whose value 10 is passed to loader.loadImage; the
     * image becomes context.overlayImage.
     */
    void loadPicture()
    {
        context.overlayImage = loader.loadImage(parseHexByte(popOperand().text.toString()));
    }

    /**
     * Pops y, x, the image hex code and then the name, so the script pushes them in
     * reverse. At most six slots, each starting disabled.
     */
    void defineSprite()
    {
        spriteY[spriteCount] = popOperand().number;
        spriteX[spriteCount] = popOperand().number;
        spriteImages[spriteCount] = loader.loadImage(parseHexByte(popOperand().text.toString()));
        spriteVisible[spriteCount] = false;
        spriteNames[spriteCount++] = popOperand().text.toString();
    }

    void enableSprite()
    {
        // Matches names exactly, unlike runEvent's case-insensitive lookup, and shows every sprite
        // with that name.
        String name = popOperand().text.toString();
        for (index = 0; index < spriteCount; index++)
            if (spriteNames[index].equals(name))
                spriteVisible[index] = true;

    }

    void disableSprite()
    {
        String name = popOperand().text.toString();
        for (index = 0; index < spriteCount; index++)
            if (spriteNames[index].equals(name))
                spriteVisible[index] = false;

    }

    /**
     * Pops a room number, in 0..255, and copies that entry of context.roomNames.
     */
    void setNextRoom()
    {
        nextRoom.setLength(0);
        nextRoom.append(context.roomNames[popOperand().number]);
    }

    /**
     * Pops the event name first, then the delay, so the script pushes the delay before the name.
     * Both vectors grow together, keeping each name and its delay at the same index.
     */
    void addTimer()
    {
        timerEvents.addElement(popOperand().text.toString());
        timerDelays.addElement(new Integer(popOperand().number));
        timersActive = true;
    }

    /**
     * Pops a text and inserts it into the first count slots, kept in ascending compareTo order,
     * unless an equal entry exists, and returns the new count. Example: ["apple","pear"] with
     * "fig" finds one smaller entry, so "pear" moves to slot 2, "fig" goes to slot 1 and 3 is
     * returned. A duplicate leaves count unchanged. count must be below 10 before an insert, since
     * each list has 10 slots.
     */
    byte insertSorted(StringBuffer list[], byte count, int listId)
    {
        String s = popOperand().text.toString();
        byte position = 0;
        found = false;
        for (index = 0; index < count; index++)
        {
            found = list[index].toString().equals(s);
            if (list[index].toString().compareTo(s) < 0)
                position++;
            if (found)
                break;
        }

        if (!found)
        {
            count++;
            // Shifts entries up from the new last slot down to position to open the gap.
            for (index = count - 1; index > position; index--)
            {
                // Text is copied into the existing buffers rather than swapping them, so each slot
                // keeps the StringBuffer the constructor made.
                list[index].setLength(0);
                list[index].append(list[index - 1].toString());
            }

            list[position].setLength(0);
            list[position].append(s);
        }
        notifyListChanged(listId, list, count);
        return count;
    }

    /**
     * Pops a text and removes its first exact match, moving later entries down one; a text not in
     * the list leaves count as it was. Example: ["a","b","c"] minus "a" gives ["b","c"] and count
     * 2, while slot 2 still holds "c" beyond the count.
     */
    byte removeFromList(StringBuffer list[], byte count, int listId)
    {
        String s = popOperand().text.toString();
        for (index = 0; index < count; index++)
        {
            if (!list[index].toString().equals(s))
                continue;
            list[index].setLength(0);
            int removed = index;
            count--;
            if (removed < count)
            {
                // temp, not index, drives the shift, so index still marks the match; the loop
                // breaks right after.
                for (temp = index; temp < count; temp++)
                {
                    list[temp].setLength(0);
                    list[temp].append(list[temp + 1]);
                }

            }
            break;
        }

        notifyListChanged(listId, list, count);
        return count;
    }

    /**
     * Refreshes the canvas menu only when context.gameState is 16, the menu shows this list and
     * its count changed; the selection then resets to 0. An unchanged count, such as after a
     * duplicate insert or removing an absent text, leaves the menu alone.
     */
    void notifyListChanged(int listId, StringBuffer list[], byte count)
    {
        if (context.gameState == 16 && listId == context.menuIndex && context.optionCount != count)
        {
            context.setOptions(list, count);
            context.selectedOption = 0;
        }
    }

    /**
     * Reads the first two chars as a hex byte, ignoring case, with the first char as the high
     * digit: "1a" gives 1 * 16 + 10 = 26. Chars after the second are ignored, and the text needs
     * at least two chars. Uses the shared temp and digit fields.
     */
    int parseHexByte(String hex)
    {
        temp = 0;
        String upper = hex.toUpperCase();
        digit = "0123456789ABCDEF".indexOf(upper.charAt(1));
        temp += digit;
        digit = "0123456789ABCDEF".indexOf(upper.charAt(0));
        temp += digit * 16;
        return temp;
    }
}
