/*
 * Interprets byte-code scripts read from host.romData. runEvent finds a label, sets pc and runs
 * opcodes that push typed values onto a byte stack and take them off again through readOperand,
 * normalize and pushValue, with jumps taken relative to bases[level]. Opcodes 0xd0 to 0xff are
 * host calls: they edit six sorted string lists whose sizes live in counts, set text, messages,
 * images, timers and the next room, and syncList copies a changed list to the screen.
 * OP_SAVE_STATE ends a run and saves registers, trailer and inventory; loadState followed by
 * unpackState reads them back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

class ScriptVm {

  /**
   * Only slots 2 and 3 are read here, by host calls 0xd9 and 0xe0, which push them as strings.
   */
  public String[] strings;
  
  // code position, operand stack pointer and current level
  public int pc, sp, level = 0; 

  // the operand stack
  byte[] stack;

  // string lists kept in sorted order by the script;
  // their sizes are stored in counts[]
  public StringBuffer[] lookOptions = new StringBuffer[10];
  public StringBuffer[] useOptions = new StringBuffer[10];
  public StringBuffer[] walkOptions = new StringBuffer[10];
  public StringBuffer[] takeOptions = new StringBuffer[10];
  public StringBuffer[] talkOptions = new StringBuffer[10];
  public StringBuffer[] inventory = new StringBuffer[10];
  /**
   * Each entry is passed by value into insertSorted or removeEntry and replaced by the size that
   * call returns.
   */
  public byte[] counts = new byte[6];

  // text set by the script
  public StringBuffer text = new StringBuffer();

  // messages, separated by newlines
  public StringBuffer messages = new StringBuffer();

  /**
   * Sized registerCount + 1 in the constructor: one low byte per register, with the trailer in the
   * last slot.
   */
  byte[] stateBytes;
  /**
   * Record "1" as characters 0 to 255, one per stateBytes entry; saveState builds it, loadState
   * reads it and unpackState decodes it.
   */
  public String stateString;
  StringBuffer buffer = new StringBuffer();
  /**
   * Record "2" as read by loadState: inventory entries separated by '|'.
   */
  String packedFields;
  /**
   * Room name chosen by host call 0xdc or by the saved trailer byte in unpackState.
   */
  public StringBuffer nextRoom = new StringBuffer();
  
  /**
   * Indexed by an unsigned code byte in OP_COPY, OP_INCREMENT and OP_DECREMENT, and by a popped
   * register operand in OP_STORE.
   */
  Operand[] registers;

  /**
   * Parallel with timerDelays: host call 0xdb adds a label here and its delay there at the same
   * position.
   */
  public Vector timerEvents;
  public Vector timerDelays;
  public boolean timersActive = false;
  public boolean gameOver = false;
  
  AdventureCanvas host;
  GameState loader;
  /**
   * Shared scratch fields: saveState, unpackState, insertSorted, removeEntry and host call 0xe4
   * all overwrite index, and removeEntry and parseHex overwrite scratch, so neither keeps a value
   * across these calls.
   */
  int index, digit, scratch;
  StringBuffer token = new StringBuffer();
  boolean found, labelFound;

  /**
   * Set by host call 0xe4 together with image; host call 0xe5 sets matched when a popped name
   * equals it.
   */
  public String currentName;
  public Image image;
  public int resourceId;
  public boolean matched = false;
  String pendingName;

  // named jump targets; offsets are relative to bases[level]
  public String[] labelNames = new String[10];
  public short[] labelOffsets = new short[10];
  /**
   * runEvent searches the first labelCount names in order, and the first match wins.
   */
  public byte labelCount = 0;

  public String[] args = new String[2];

  // start of the code for each level
  public int[] bases = new int[2];

  // stored after the registers when the state is saved
  public byte trailer = 0; 

  /**
   * A type byte sits on top of each stack value; block strings use the further types 0x10 to 0x2a,
   * which have no constant here.
   */
  public static final byte 
    TYPE_NUMBER = 1, TYPE_STRING = 3, TYPE_BOOLEAN = 4, 
    TYPE_REGISTER = 6, TYPE_INT = 10;

  public static final byte 
    STATE_IDLE = 0, STATE_ACTIVE = 1, STATE_PAUSED = 2, 
    STATE_DONE = 3;

  // the byte-code instructions evaluated by the interpreter
  public static final int OP_NOP = 0x01;
  public static final int OP_COPY = 0x02;              // 0x02 0-255 ; copy register to top of stack
  public static final int OP_ADD = 0x03;
  public static final int OP_STORE = 0x04;
  public static final int OP_NEGATE = 0x06;
  public static final int OP_MULTIPLY = 0x07;
  public static final int OP_DIVIDE = 0x08;
  public static final int OP_EVAL = 0x09;              // push the value kept by OP_LOAD_VALUE
  public static final int OP_LOAD_VALUE = 0x0a;        // pop value off stack and keep it
  public static final int OP_TO_BOOLEAN = 0x0b;
  public static final int OP_OR = 0x0c;
  public static final int OP_AND = 0x0d;
  public static final int OP_XOR = 0x0e;
  public static final int OP_NOT = 0x0f;
  public static final int OP_IS_NON_NEGATIVE = 0x10;
  public static final int OP_INCREMENT = 0x11;
  public static final int OP_DECREMENT = 0x12;
  public static final int OP_JUMP = 0x13;
  public static final int OP_JUMP_IF_FALSE = 0x14;
  public static final int OP_SAVE_STATE = 0x15;
  public static final int OP_JUMP_IF_TRUE = 0x16;
  public static final int OP_UNUSED = 0x17;
  public static final int OP_EQUALS = 0x18;

  /**
   * Needs canvas.loader already set and canvas.lineBuffers with at least ten slots, which are
   * filled here alongside the six lists.
   */
  public ScriptVm(AdventureCanvas canvas) {
    host = canvas;
    loader = canvas.loader;
    timerEvents = new Vector();
    timerDelays = new Vector();
    
    sp = 0;
    pc = 0;
    
    for(index=0; index < 6; index++) {
      counts[index] = 0;
    }
    // 4096 bytes; push pre-increments sp, so slot 0 is never written and sp indexes the top byte.
    stack = new byte[0x1000];
    
    for(index=0; index < 0xa; ++index) {
      lookOptions[index] = new StringBuffer();
      useOptions[index] = new StringBuffer();
      walkOptions[index] = new StringBuffer();
      takeOptions[index] = new StringBuffer();
      talkOptions[index] = new StringBuffer();
      inventory[index] = new StringBuffer();
      canvas.lineBuffers[index] = new StringBuffer();
    }

    // One register per host.registerCount. Register operands are code bytes 0 to 255 and must stay
    // below that count.
    registers = new Operand[host.registerCount];
    for(index=0; index < host.registerCount; index++) {
       registers[index] = new Operand();
    }

    strings = new String[4];
    stateBytes = new byte[host.registerCount + 1];
  }
  
  // stores the registers, the trailer and the inventory
  void saveState() {
    
    // Inventory entries are joined with '|': key and lamp give "key|lamp", and an empty inventory
    // gives an empty string.
    buffer.setLength(0);
    
    for (index = 0; index < counts[5]; ++index) {

      if (index != 0) {
        buffer.append("|");
      }
      buffer.append(inventory[index].toString());
    }
    
    for(index = 0; index < host.registerCount; index++) {
      // Only the low byte of each number is kept; type and text are not saved, and a number 300 is
      // saved as 44.
      stateBytes[index] = (byte) (registers[index].number & 0xff);
    }
    
    // index is a field left at host.registerCount by the loop above, so the trailer lands in the extra
    // last slot of stateBytes.
    stateBytes[index] = trailer;
    // One character per byte, 0 to 255, so no platform charset changes the values.
    char[] chars = new char[stateBytes.length];
    for (index = 0; index < stateBytes.length; index++) {
      chars[index] = (char) (stateBytes[index] & 0xff);
    }
    stateString = new String(chars);
    // Record "1" holds registers and trailer, record "2" the joined inventory; loadState reads the
    // same two keys.
    host.loader.writeRecord("1", stateString, false);
    host.loader.writeRecord("2", buffer.toString(), true);
  }

  /**
   * Only fetches the two records; unpackState must run afterwards to apply them and expects
   * stateString to have at least stateBytes.length characters.
   */
  public void loadState() {
    stateString = host.loader.readRecord("1");
    packedFields = host.loader.readRecord("2");
  }

  public void unpackState() {
    for (index = 0; index < stateBytes.length; index++) {
      // The byte cast keeps the low eight bits of each character, matching the & 0xff used when
      // saveState wrote them.
      stateBytes[index] = (byte) stateString.charAt(index);
    }
    
    token.setLength(0);
    
    for(index = 0; index < host.registerCount; ++index) {
      // Every register comes back as a number, whatever type it had when saved.
      registers[index].type = TYPE_NUMBER;
      // Bytes come back unsigned, as numbers come off the stack: a register saved as 200 is 200.
      registers[index].number = stateBytes[index] & 0xff;
      normalize(registers[index]);
    }

    nextRoom.setLength(0);
    // After the loop index equals host.registerCount, so the saved trailer byte selects the room name
    // for nextRoom.
    nextRoom.append(host.roomNames[stateBytes[index]]);
    buffer.setLength(0);

    // split the '|' separated inventory
    buffer.append(packedFields);
    
    // Characters collect in token until a '|', which closes one entry: for "key|lamp" the loop
    // adds key, and the block after the loop adds lamp.
    while (buffer.length() > 0) {
            
      if (buffer.charAt(0) != '|') {
        token.append(buffer.charAt(0));
        buffer.deleteCharAt(0);
      } else {
        // New entries go in from slot counts[5] onward, since this method does not reset that
        // count.
        inventory[counts[5]].setLength(0);
        inventory[counts[5]++].append(token.toString());
        token.setLength(0);
        buffer.deleteCharAt(0);
      }
    }

    // The last token has no closing '|', so it is added here unless the record is empty or a
    // single space.
    if (!packedFields.equals("") && !packedFields.equals(" ")) {
      inventory[counts[5]].setLength(0);
      inventory[counts[5]++].append(token.toString());
    }
  }

  /**
   * Advances pc past each byte read, so operands that follow an opcode are read in code order.
   */
  byte nextCodeByte() {
    return host.romData[pc++];
  }

  /**
   * sp is raised first and then written, so after the call sp points at the new top byte.
   */
  void push(byte b) {
    stack[++sp] = (byte) (b & 0xff);
  }

  /**
   * Values come back in reverse of the order they were pushed.
   */
  byte pop() {
    return stack[sp--];
  }

  /**
   * The register number comes from the code stream, not the stack; normalize leaves TYPE_REGISTER
   * untouched, so number stays 0 to 255.
   */
  Operand readRegisterOperand() {
    Operand value;

    value = new Operand();
    value.type = TYPE_REGISTER;
    value.number = (nextCodeByte() & 0xff);

    return normalize(value);
  }

  /**
   * Pops the type byte first, then its payload: plain strings run to a zero byte, block strings
   * carry a length, numbers, ints and register references are one unsigned byte, and booleans are
   * four bytes read least significant first.
   */
  Operand readOperand() {
    Operand value;
    int op, size = 0x0, total = 0;
    
    value = new Operand();
    value.type = pop();

    if (value.type == TYPE_STRING) {
      
      // pushValue left the first character on top, so characters pop in reading order until the
      // zero terminator.
      op = (stack[sp--] & 0xff);
      
      while (op != 0x0) {
        value.text.append((char) op);
        op = stack[sp--] & 0xff;
      }
      
    } else if (value.type >= 0x10 && value.type <= 0x2a) {
      // string stored in one block, its length split between type and next byte
      size = ((value.type - 0x10) << 8) + (pop() & 0xff);
      // Example: type 0x11 with length byte 5 gives (1 << 8) + 5 = 261 bytes, the size literal
      // opcode 0x26 with byte 5 laid down; the bytes become text in the platform's default
      // charset.
      value.text.append(new String(stack, sp - size + 1, size));
      sp -= size;
    } else {
      switch (value.type) {
      case TYPE_NUMBER:
      case TYPE_REGISTER:
      case TYPE_INT:
        // One byte read unsigned, so these values span 0 to 255: a number pushed as -1 reads back
        // as 255.
        value.number = (pop() & 0xff);
        break;
      case TYPE_BOOLEAN:
        for (size = 0x0; size < 4; size++) {
          // The first byte popped is the lowest: popping 1, 0, 0, 0 gives total 1 and flag true.
          total += (pop() & 0xff) << 8 * size;
        }
        value.flag = (total != 0);
      }
    }

    return normalize(value);
  }

  /**
   * Normalizes first so text and flag match the value, then writes the payload and the type byte
   * last, the reverse of what readOperand takes off.
   */
  void pushValue(Operand value) {
    int index = 0;

    Operand result = normalize(value);
 
    if (result.type == TYPE_STRING) {
      // The zero terminator goes in first and the characters follow from last to first, so the
      // first character ends just below the type byte.
      push((byte) 0);
      for (index = result.text.length(); index > 0; index--) {
        stack[++sp] = (byte) (result.text.charAt(index - 1) & 0xff);
      }
    } else {
      switch (result.type) {
      case TYPE_NUMBER:
      case TYPE_REGISTER:
      case TYPE_INT:
        // Only the low byte is stored: 300 becomes 44 on the stack.
        push((byte) (result.number));
        break;
      case TYPE_BOOLEAN:
        int bitmask = result.flag ? 1 : 0;
        index = 0;
        while (index < 4) {
          // Takes the top byte of bitmask and shifts it left each round, so true pushes 0, 0, 0, 1
          // with the 1 nearest the top.
          push((byte) ((bitmask & ~0xffffff) >> 24));
          ++index;
          bitmask <<= 8;
        }
        break;
      default:
        // A block string (0x10 to 0x2a) goes back as the literal opcodes lay it: its bytes in
        // order, then the low byte of its length.
        if (result.type >= 0x10 && result.type <= 0x2a) {
          byte[] block = result.text.toString().getBytes();
          System.arraycopy(block, 0, stack, sp + 1, block.length);
          sp += block.length;
          push((byte) block.length);
        }
        break;
      }
    }
    push(result.type);
  }

  /**
   * Brings the derived fields in line with type: numbers get a non-zero flag and decimal text,
   * ints only text, strings number 0 and a flag true only for the exact text "TRUE", booleans
   * number 1 or 0 and text TRUE or FALSE; other types come back unchanged.
   */
  Operand normalize(Operand value) {
    switch (value.type) {
    case TYPE_NUMBER:
      value.flag = (value.number != 0x0);
      value.text.setLength(0);
      value.text.append(value.number);
      break;
    case TYPE_INT:
      value.text.setLength(0);
      value.text.append(value.number);
      break;
    case TYPE_STRING:
      value.flag = value.text.toString().equals("TRUE");
      value.number = 0x0;
      break;
    case TYPE_BOOLEAN:
      value.number = value.flag ? 0x1 : 0x0;
      value.text.setLength(0);
      if (value.flag) {
        value.text.append("TRUE");
      } else {
        value.text.append("FALSE");
      }
    }
    return value;
  }

    // read the current code position from the labels array and execute
    // code of label.
 
  int runEvent(String targetLabel) {
    // Returns -1 when targetLabel matches no label, leaving pc as it was; otherwise the loop runs
    // until OP_SAVE_STATE, its only return, which gives 0.
    labelFound = false;
    // value keeps what OP_LOAD_VALUE popped; destination starts as a fresh Operand, but many
    // opcodes point it at the operand they popped.
    Operand value = new Operand(), destination = new Operand(), operand1, operand2;

    if (!targetLabel.equals("")) {
      // identify the label address
      for (int j=0; j < labelCount; ++j) {
        if (targetLabel.equals(labelNames[j])) {
          // Example: offset 12 at level 1 with bases[1] = 400 starts execution at 412.
          pc = bases[level] + labelOffsets[j];
          labelFound = true;
          break;
        }
      }
    } else {
      // an empty label starts at the base of the current level
      pc = bases[level];
      labelFound = true;
    }

    if (labelFound) {
  
      while (true) {
        // Opcodes fall in three bands: 0x25 to 0x3f push block strings, 0xd0 to 0xff call the
        // host, and the rest go through the switch below.
        int opcode = nextCodeByte() & 0xff, size = 0;

        // push string to stack
        if (opcode >= 0x25 && opcode <= 0x3f) {
            // Length is (opcode - 0x25) * 256 plus the next byte: 0x25 followed by 0x0c copies 12
            // bytes.
            size = (opcode - 0x25) << 8;
            size += nextCodeByte() & 0xff;
            // The string bytes are copied in code order, then the low length byte and the type
            // opcode - 0x15 (0x10 to 0x2a) are pushed, the layout readOperand expects.
            System.arraycopy(host.romData, pc, stack, ++sp, size);
            pc += size; sp += size - 1;
            push((byte) (size & 0xff));
          push((byte) ((opcode - 0x15) & 0xff));
            continue;
        } else if (opcode >= 0xd0 && opcode <= 0xff) {
          // Opcodes 0xd0 to 0xff are host calls. counts[0] to counts[5] hold the sizes of
          // lookOptions, useOptions, takeOptions, walkOptions, talkOptions and inventory, in that
          // order.
          switch (opcode - 0xd0) {
          case 0x00:
            text.setLength(0);
            // text is replaced by the popped operand's own buffer, not copied into.
            text = readOperand().text;
            break;
          case 0x01:
            // The operand's first two characters are read as hex; an id of 75 leaves the current
            // portrait in place, and otherwise the old image is dropped and System.gc requested
            // before the load.
            resourceId = parseHex(readOperand().text.toString());
            
            if (resourceId != 75) {
              host.portraitImage = null;
              System.gc();
              host.portraitImage = loader.loadImage(resourceId);
            }
            break;
          case 0x02:
            
            // A newline goes only between messages, so "a" then "b" gives a, a newline, then b.
            if (messages.length() != 0) {
              messages.append("\n");
            }
            messages.append(readOperand().text);
            
            break;
          case 0x03:
            counts[0] = insertSorted(lookOptions, counts[0], 0);
            break;
          case 0x04:
            counts[1] = insertSorted(useOptions, counts[1], 1);
            break;
          case 0x05:
            counts[2] = insertSorted(takeOptions, counts[2], 2);
            break;
          case 0x06:
            counts[3] = insertSorted(walkOptions, counts[3], 3);
            break;
          case 0x07:
            counts[0] = removeEntry(lookOptions, counts[0], 0);
            break;
          case 0x08:
            counts[2] =  removeEntry(takeOptions, counts[2], 2);
            break;
          case 0x09:
            Operand stringValue = new Operand();
            stringValue.type = TYPE_STRING;
            stringValue.text.append(strings[0x2]);
            pushValue(stringValue);
            break;
          case 0x0a:
            counts[5] = insertSorted(inventory, counts[5], 5);
            break;
          case 0x0b:
            // The label is popped first and the delay second, so the script pushes the delay
            // before the label.
            timerEvents.addElement(readOperand().text.toString());
            timerDelays.addElement(new Integer(readOperand().number));
            timersActive = true;
            break;
          case 0x0c: // setRoomName
            nextRoom.setLength(0);
            // The popped number indexes host.roomNames directly.
            nextRoom.append(host.roomNames[readOperand().number]);
            break;
          case 0x0d:
            counts[5] = removeEntry(inventory, counts[5], 5);
            break;
          case 0x0e:
            // Does the same as host call 0xd3: inserts into lookOptions.
            counts[0] = insertSorted(lookOptions, counts[0], 0);
            break;
          case 0x0f:
            counts[4] = insertSorted(talkOptions, counts[4], 4);
            break;
          case 0x10:
            Operand stringValue2 = new Operand();
            stringValue2.type = TYPE_STRING;
            stringValue2.text.append(strings[0x3]);
            pushValue(stringValue2);
            break;
          case 0x11:
            counts[3] = removeEntry(walkOptions, counts[3], 3);
            break;
          case 0x12:
            counts[1] = removeEntry(useOptions, counts[1], 1);
            break;
          case 0x13:
            counts[4] = removeEntry(talkOptions, counts[4], 4);
            break;
          case 0x16:
            gameOver = true;
            break;
          case 0x14:
            // The first two operands are popped and discarded into the shared index field; the
            // third is a hex image id and the fourth the name that 0xe5 later compares.
            index = readOperand().number;
            index = readOperand().number;
            image = loader.loadImage(parseHex(readOperand().text.toString()));
            matched = false;
            currentName = readOperand().text.toString();
            break;
          case 0x15:
            // matched stays true until the next 0xe4 clears it.
            if (currentName.equals(readOperand().text.toString())) {
              matched = true;  
            } break;
          default:
            break;
          }
          // Host calls never reach the switch below; calls 0xe7 to 0xff match no case and do
          // nothing.
          continue;
        }

        switch (opcode) {

        case OP_COPY:
          operand1 = readRegisterOperand();
          destination.flag = registers[operand1.number].flag;
          destination.number = registers[operand1.number].number;
          // The copy gets text of its own, so operators that reuse destination leave the register.
          destination.text = new StringBuffer(registers[operand1.number].text.toString());
          destination.type = registers[operand1.number].type;
          pushValue(destination);
          break;

        case OP_ADD:
          // operand1 is the later push and operand2 the earlier one, so 2 then 3 gives 5 and "ab"
          // then "cd" gives "abcd"; a non-number operand2 makes the result a string.
          operand1 = readOperand();
          operand2 = readOperand();
          destination = operand2;
          if (operand2.type == TYPE_NUMBER) {
            destination.number = operand1.number + operand2.number;
          } else {
            destination.text.append( operand1.text.toString());
            destination.type = TYPE_STRING;
          }
          pushValue(destination);
          break;

            /* store the first operand into the register given by the second */
        case OP_STORE:
          // The script pushes the register reference, then the value, so operand1 is the value and
          // operand2 the target; any other operand2 type drops both.
          operand1 = readOperand();
          operand2 = readOperand();
                    
          if (operand2.type == TYPE_REGISTER) {
            registers[operand2.number].flag = operand1.flag;
            registers[operand2.number].number = operand1.number;
            // The register takes operand1's buffer, which readOperand made new for this pop.
            registers[operand2.number].text = operand1.text;
            registers[operand2.number].type = operand1.type;
          }
          break;

        case OP_NEGATE:
          operand1 = readOperand();
          destination = operand1;
          if (operand1.type == TYPE_NUMBER) {
            // The result is pushed as one byte, so 5 becomes -5 and reads back as 251.
            destination.number = operand1.number * -1;
          }
          pushValue(destination);
          break;

        case OP_MULTIPLY:
          operand1 = readOperand();
          operand2 = readOperand();
          destination = operand2;
          if (operand2.type == TYPE_NUMBER) {
            destination.number = operand1.number * operand2.number;
          }
          pushValue(destination);
          break;

        case OP_DIVIDE:
          operand1 = readOperand();
          operand2 = readOperand();
          destination = operand2;
          if (operand2.type == TYPE_NUMBER) {
            // Divides the earlier push by the later one: 10 then 2 gives 5; integer division
            // truncates, and a zero divisor throws ArithmeticException.
            destination.number = operand2.number / operand1.number;
          }
          pushValue(destination);
          break;

        // value is local to this call, so a value kept by OP_LOAD_VALUE is gone once runEvent
        // returns.
        case OP_EVAL:
          pushValue(value);
          break;

        case OP_LOAD_VALUE:
          value = readOperand();
          break;

	case OP_TO_BOOLEAN:
          operand1 = readOperand();
          destination = operand1;
          destination.type = TYPE_BOOLEAN;
          // A non-number keeps the flag normalize gave it, so the string "TRUE" becomes true and
          // any other string false.
          if (operand1.type == TYPE_NUMBER) {
            destination.flag = (operand1.number != 0x0);
          }
          pushValue(destination);
	  break;

            /* or operator on two booleans */
        case OP_OR:
          operand1 = readOperand();
          operand2 = readOperand();
          destination = operand2;
          // When operand2 is not a boolean it is pushed back unchanged; the same holds for OP_AND
          // and OP_XOR.
          if (operand2.type == TYPE_BOOLEAN) {
            destination.flag = (operand1.flag || operand2.flag);
          }
          
          pushValue(destination);
          break;
            /* and operator on two booleans */
        case OP_AND:
          operand1 = readOperand();
          operand2 = readOperand();
          destination = operand2;
          if (operand2.type == TYPE_BOOLEAN) {
            destination.flag = ((operand1.flag) && (operand2.flag));
          }
          pushValue(operand2);
          break;

            /* xor operator on two booleans */
        case OP_XOR:
          operand1 = readOperand();
          operand2 = readOperand();
          destination = operand2;
          if (operand2.type == TYPE_BOOLEAN) {
            destination.flag = operand1.flag ^ operand2.flag;
          }
          pushValue(destination);
          break;

        case OP_NOT:
          operand1 = readOperand();
          destination = operand1;
          if (operand1.type == TYPE_BOOLEAN) {
            destination.flag = !operand1.flag;
          }
          pushValue(destination);
          break;

        case OP_IS_NON_NEGATIVE:
          operand1 = readOperand();
          destination = operand1;
          // The type is tested before destination, which is operand1, becomes a boolean.
          switch (operand1.type) {
          case TYPE_NUMBER:
            // readOperand yields numbers 0 to 255, so a popped number always tests non-negative
            // here; other types keep the flag normalize gave them.
            destination.flag = (operand1.number >= 0x0);
            break;
          default:
            break;
          }
          destination.type = TYPE_BOOLEAN;
          pushValue(destination);
          break;
 
        case OP_INCREMENT:
          operand1 = readRegisterOperand();
          // Strings grow by a space, booleans become true, and any other type, including int and
          // register, becomes a number one higher.
          switch (registers[operand1.number].type) {
          case TYPE_STRING:
            registers[operand1.number].text.append(" ");
            break;
          case TYPE_BOOLEAN:
            registers[operand1.number].flag = true;
            break;
          default:
            registers[operand1.number].type = TYPE_NUMBER;
            registers[operand1.number].number = (registers[operand1.number].number + 0x1);
            break;
          }
        break;
            
        case OP_DECREMENT:
          operand1 = readRegisterOperand();
          // Numbers drop by one, strings lose their last character and booleans become false;
          // other types are left alone.
          switch (registers[operand1.number].type) {
          case TYPE_NUMBER:
            registers[operand1.number].number = (registers[operand1.number].number - 0x1);
            break;
          case TYPE_STRING:
            registers[operand1.number].text.setLength(registers[operand1.number].text.length() - 1);
            break;
          case TYPE_BOOLEAN:
            registers[operand1.number].flag = false;
            break;
          }
          break;
	    
            /* unconditional branch, offset relative to bases[level] */
	case OP_JUMP:
          // Two code bytes, low first: 0x34 then 0x12 give offset 0x1234; Java evaluates the left
          // call first, which fixes that order.
          int offset = nextCodeByte() & 0xff | (nextCodeByte() & 0xff) << 8;
          pc = bases[level] + offset;
	  break;

        case OP_JUMP_IF_FALSE:
          // The offset is read from code before the condition is popped, so the condition must
          // already be on the stack; a string tests true only when it equals "TRUE".
          offset = (nextCodeByte() & 0xff) + ((nextCodeByte() & 0xff) << 8);
          if (!readOperand().flag) {
            pc = bases[level] + offset;
          }
          break;

        case OP_SAVE_STATE:

          // pc is left just past this opcode.
          saveState();
            
          return 0;

        case OP_JUMP_IF_TRUE:
          offset = (nextCodeByte() & 0xff) + ((nextCodeByte() & 0xff) << 8);
          if (readOperand().flag) {
	    pc = bases[level] + offset;
          }
	  break;

	case OP_EQUALS:
          operand1 = readOperand();
          operand2 = readOperand();
          destination.type = TYPE_BOOLEAN;
          // operand2's type picks the comparison; a number against a string compares numbers, and
          // a string's number is 0 after normalize, so "x" equals 0.
          switch (operand2.type) {
          case TYPE_NUMBER:
          case TYPE_REGISTER:
          case TYPE_INT:
            destination.flag = (operand1.number == operand2.number);
            break;
          case TYPE_STRING:
            destination.flag = ((operand2.text.toString()).equals(operand1.text.toString()));
            break;
          case TYPE_BOOLEAN:
            destination.flag = (operand1.flag == operand2.flag);
            break;
          default:
            // A block string compares by its text too.
            if (operand2.type >= 0x10 && operand2.type <= 0x2a) {
              destination.flag = ((operand2.text.toString()).equals(operand1.text.toString()));
            }
            break;
          }
	  pushValue(destination);
          break;

            /* push literal number to stack */
        case 0x20:
          // The literal byte follows the opcode and reads back as a number 0 to 255.
          push(nextCodeByte());
          push(TYPE_NUMBER);
          break;

            /* push literal int to stack */
        case 0x23:
          push(nextCodeByte());
          push(TYPE_INT);
          break;

            /* push register reference to stack */
        case 0x24:
          // The byte is the register index that OP_STORE writes to.
          push(nextCodeByte());
          push(TYPE_REGISTER);
          break;

        default:
          break;
        }
      }
    }

    // Reached only when no label matched.
    return -1;
  }
  
    // returns the new size
  byte insertSorted(StringBuffer[] box, byte size, int id) {
    // Pops the word to add; position counts the entries that compareTo puts before it, which is
    // the insert point while the list stays sorted, and a duplicate stops the scan and leaves the
    // list as it is.
    String word = readOperand().text.toString();
    byte position = 0;
    index = 0;
    found = false;
    while (index < size) {
      found = box[index].toString().equals(word);

      if (box[index].toString().compareTo(word) < 0) {
        position++;
      }

      if (found) {
        break;
      }

      index++;
    }

    // Example: [apple, pear] with banana gives position 1 and size 3; slot 2 takes pear, then slot
    // 1 takes banana.
    if (!found) {
      size = (byte)(size + 1);

      // The shift starts at the new last slot and opens the gap at position.
      for (index = size - 1; index > position; index--) {
        box[index].setLength(0);
        box[index].append(box[index - 1].toString());
      }
      box[position].setLength(0);
      box[position].append(word);
    }

    // Also runs for a duplicate, with the size unchanged.
    syncList(id, box, size);
    
    return (byte) size;
  }

  // removes the entry and closes the gap; returns the new size
  byte removeEntry(StringBuffer[] buffer, byte size, int pagerIndex) {
    byte lastIndex;
    index = 0;
    // Pops the option and removes only its first match; with no match the size comes back
    // unchanged.
    String option = readOperand().text.toString();
    while (index < size) {
      if (!buffer[index].toString().equals(option)) {
        index++;
        continue;
      }
      buffer[index].setLength(0);
      lastIndex = (byte)(size - 1);
    
      // Later entries move down one: removing a from [a, b, c] gives [b, c], and slot 2 keeps its
      // old text beyond the new size.
      if (index < lastIndex) {
        scratch = index;
        while (scratch < lastIndex) {
          buffer[scratch].setLength(0);
          buffer[scratch].append(buffer[scratch + 1]);
          scratch++;
        }
      }
      size--;
      break;
    }
    
    syncList(pagerIndex, buffer, size);

    return size;  
  }

  void syncList(int index, StringBuffer[] destinationLines, byte lineCount) {
    // The screen list is refreshed only in state 16, while a timed event runs, for the list shown
    // at host.menuIndex, and when its line count differs from the new one.
    if (host.state == 16 
        && index == host.menuIndex && host.lineCount != lineCount) {
      
      // refresh the list shown on screen
      host.copyLines(destinationLines, lineCount);
      // The selection starts again at the first line of the copied list.
      host.selectedLine = 0;
    }
  }
  
  // parses a two-digit hex value
  int parseHex(String value2) {
    scratch = 0;
    String haystack = "0123456789ABCDEF";
    String upper = value2.toUpperCase();
    // Only the first two characters count, units from the second: "1f" gives 15 + 16 * 1 = 31.
    digit = haystack.indexOf(upper.charAt(1));
    scratch += digit;
    digit = haystack.indexOf(upper.charAt(0));
    scratch += 16 * digit;
    return scratch;
  }
}
