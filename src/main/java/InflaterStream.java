/*
 * read, read() and close choose the mode by testing inflating first, then wrapped with finished,
 * then wrapped alone, and otherwise hand the work to the attached engine. While decoding, read
 * steps through block states. It builds trees with buildTree and decodes with inflateBlock,
 * decodeSymbol and readBits, which pull bytes through nextByte and ask the engine for more when
 * the data from setInput runs out. Fields change meaning by mode: in the decoder, errorCode is the
 * window write position, length the final-block bit and pending the match source. In engine mode,
 * blockState counts redirects. setWindow must be called before decoding starts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Input stream with several modes: a raw DEFLATE inflater over input supplied
 * by an engine, wrappers around an InputStream or a DataInputStream, and a
 * buffer that an attached engine fills on request.
 */
public final class InflaterStream extends InputStream implements RecordStore2, DataInput {

    /**
     * Index of the next buffered byte, bytes read so far under the length bound, the caller's
     * offset in engine mode, or the input bytes consumed by the last decoding read.
     */
    private int readPosition;
    /**
     * Match source index in the window while decoding; in engine mode, the requested count,
     * replaced by the count the engine delivered.
     */
    private int pending;
    /**
     * Input bytes from setInput while decoding; in engine mode, the caller's array, which
     * setPendingAndWake clears once it has been filled.
     */
    private byte[] buffer;
    /**
     * Write position in window while decoding; otherwise the code passed to fail.
     */
    private int errorCode;
    /**
     * Window length set by setWindow while decoding, or the value given to attach.
     */
    private int limit;
    private Hashtable attributes;
    private GameEngine engine;
    private InputStream source;

    /**
     * Bytes held in the 1 KB buffer, the read bound for dataIn, or the final-block bit while
     * decoding.
     */
    public int length;
    public DataInputStream dataIn;
    /**
     * Set for dataIn readers and by markUnbuffered; after fail, an engine read returns -1 instead
     * of throwing when this is set.
     */
    private boolean unbuffered;
    /**
     * Link to the following stream in the singly linked list that unlink edits.
     */
    private InflaterStream next;

    private Object[] state;
    private int[] flags;
    private boolean finished;
    private boolean wrapped;
    private boolean inflating;
    /**
     * Decoder states: 0 stored header, 1 fixed codes, 2 dynamic header, 3 copying stored bytes, 4
     * and 5 decoding with fixed or dynamic trees, 6 before the first header, 7 after the final
     * block. In engine mode, the redirect count.
     */
    private int blockState;
    /**
     * Circular output buffer while decoding; 1 KB read buffer or one-byte scratch in the other
     * modes.
     */
    private byte[] window;
    /**
     * Range of buffer still to be consumed by nextByte.
     */
    private int inputPos;
    private int inputLimit;
    /**
     * Unused bits of the last input byte, least significant first, and how many remain.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Window position at which the current read stops decoding.
     */
    private int outLimit;
    /**
     * Bytes left in a stored block or match; in engine mode, the constructor's length or a
     * redirect lookup result.
     */
    private int copyLength;
    /**
     * Scratch for the fixed-code lengths and the code-length alphabet.
     */
    private byte[] codeLengths;
    /**
     * Decoding trees from buildTree: a pair of slots per node, leaves marked by bit 15.
     */
    private short[] literalTree;
    private short[] distanceTree;
    private long startTime;

    /**
     * Base lengths for length symbols 257-285 and base distances for distance codes 0-29, filled
     * once by setWindow.
     */
    private static int[] LENGTH_BASE = new int[29];
    private static int[] DIST_BASE = new int[30];

    // Reads from dataIn, which the factories assign.
    public InflaterStream(byte mode) {
        wrapped = true;
        // unbuffered selects the dataIn branch in read and read().
        unbuffered = true;
    }

    // Reads directly from the given stream.
    public InflaterStream(InputStream source, byte mode) {
        // With unbuffered false, reads go straight to source.
        wrapped = true;
        this.source = source;
    }

    // Buffer filled by an attached engine; takes over the attributes in state[9].
    public InflaterStream(Object[] state, int[] flags, int length) {
        blockState = 0;
        // The one-byte window lets read() fetch a single byte through read(window, 0, 1).
        window = new byte[1];
        this.state = state;
        this.flags = flags;
        this.copyLength = length;
        // flags[46] is the cancel flag tested by isCancelled, so the stream starts uncancelled.
        flags[46] = 0;
        // Moving the table out of state[9] makes this stream its only holder until takeAttributes.
        this.attributes = (Hashtable) state[9];
        state[9] = null;
    }

    // Reads the given stream through a 1 KB buffer.
    public InflaterStream(InputStream source) {
        wrapped = true;
        // finished together with wrapped selects the buffered branch; length and readPosition both
        // start at 0, so the first read refills.
        finished = true;
        this.source = source;
        window = new byte[1024];
    }

    // Inflater; the output window is supplied through setWindow.
    public InflaterStream() {
        inflating = true;
        // State 6 reaches the default case, so the first pass reads a block header.
        blockState = 6;
        length = 0;
        bitCount = 0;
        // Sized for 288 literal/length symbols and 32 distance codes; the output window arrives
        // later through setWindow.
        literalTree = new short[574];
        distanceTree = new short[62];
        codeLengths = new byte[288];
    }

    // Opens a named entry of the given store.
    public static InflaterStream open(int index, String name) {
        return GameEngine.openStream(
            GameEngine.storeName(index),
            GameEngine.entryName(index, name));
    }

    // Reads at most length bytes from the given stream.
    public static InflaterStream open(InputStream source, int length) {
        // The mode byte is unused by the constructor; the reader reads dataIn up to length bytes,
        // counted in readPosition.
        InflaterStream r = new InflaterStream((byte) 0);
        r.dataIn = new DataInputStream(source);
        r.length = length;
        return r;
    }

    // Opens an entry of the packed data through its index table.
    public static InflaterStream openPacked(int index) throws IOException {
        InflaterStream r = new InflaterStream((byte) 0);
        // Only the low 15 bits choose the slot, so index 0x8002 and index 2 open the same entry.
        int slot = index & 0x7fff;
        r.dataIn = new DataInputStream(
            new ByteArrayInputStream(GameEngine.packedData()));
        GameEngine engine = GameEngine.current();
        // The first short gives a number of bytes to skip.
        GameEngine.skipInput(r.dataIn,
            r.dataIn.readShort());
        r.dataIn.readShort(); // second header value, skipped
        // Example: slot 2 gives offset 18, so 18 plus entryOffset(2) more bytes are skipped, and
        // tracked reads then stop after entryLength(2) bytes.
        int offset = slot * 6 + 6;
        int base = engine.entryOffset(slot);
        r.length = engine.entryLength(slot);
        GameEngine.skipInput(r.dataIn, offset + base);
        return r;
    }

    public int read(byte[] b, int off, int len) {
        try {
            if (inflating) {
                // nextByte counts the input bytes consumed during this call.
                readPosition = 0;
                // At the end of the window the write position wraps to 0; output is never split
                // across the wrap.
                if (errorCode == limit) {
                    errorCode = 0;
                }
                // Example: limit 32768, errorCode 32700 and len 100 give avail 68 and outLimit
                // 32768.
                int avail = limit - errorCode;
                if (len < avail) {
                    avail = len;
                }
                outLimit = errorCode + avail;
                int start = errorCode;
                // Decodes while input or bits already fetched into bitBuffer remain.
                inflate:
                while (outLimit != errorCode && (inputPos < inputLimit || bitCount > 0)) {
                    switch (blockState) {
                        case 0:
                            // Stored block: dropping leftover bits aligns to a byte boundary; the
                            // first 16-bit value is the length, and the second, its complement, is
                            // read and discarded.
                            bitCount = 0;
                            copyLength = readBits(16);
                            readBits(16);
                            blockState = 3;
                            // fall through
                        case 3:
                            // Copies stored bytes straight from input; if the chunk fills first,
                            // copyLength keeps the rest and state 3 resumes on the next read.
                            while (copyLength > 0) {
                                copyLength--;
                                window[errorCode++] = (byte) nextByte();
                                if (outLimit == errorCode) {
                                    break inflate;
                                }
                            }
                            break;
                        case 1: {
                            int symbol;
                            // Fixed-code block: literal/length lengths are 8, 9, 7 and 8 bits by
                            // symbol range, and all distances are 5 bits, then decoding proceeds
                            // as in state 4.
                            for (symbol = 0; symbol < 144; symbol++) {
                                codeLengths[symbol] = 8;
                            }
                            while (symbol < 256) {
                                codeLengths[symbol++] = 9;
                            }
                            while (symbol < 280) {
                                codeLengths[symbol++] = 7;
                            }
                            while (symbol < 288) {
                                codeLengths[symbol++] = 8;
                            }
                            buildTree(codeLengths, 288, literalTree);
                            for (int j = 0; j < 32; j++) {
                                codeLengths[j] = 5;
                            }
                            buildTree(codeLengths, 32, distanceTree);
                            blockState = 4;
                        }
                            // fall through
                        case 4:
                            // True means output filled and blockState stays, so the same block
                            // resumes; false means end of block, so the header read below runs.
                            if (inflateBlock()) {
                                break inflate;
                            }
                            break;
                        case 2: {
                            // Dynamic header counts, e.g. a 5-bit value of 29 gives 286
                            // literal/length codes.
                            int literalCount = readBits(5) + 257;
                            int distanceCount = readBits(5) + 1;
                            int codeLengthCount = readBits(4) + 4;
                            for (int position = 0; position < 19; position++) {
                                int symbol;
                                // Maps position to the code-length order
                                // 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15. Positions at or
                                // after codeLengthCount get length 0.
                                if (position < 3) {
                                    symbol = position + 16;
                                } else if (position == 3) {
                                    symbol = 0;
                                } else if ((position & 1) == 1) {
                                    symbol = 7 - (position - 5 >>> 1);
                                } else {
                                    symbol = 8 + (position - 4 >>> 1);
                                }
                                codeLengths[symbol] = position < codeLengthCount ?
                                    (byte) readBits(3) : 0;
                            }
                            short[] codeLengthTree = new short[36];
                            // The code-length tree is built first and then read both length lists,
                            // which may use repeat codes.
                            buildTree(codeLengths, 19, codeLengthTree);
                            buildTree(readCodeLengths(codeLengthTree, literalCount), literalCount,
                                literalTree);
                            buildTree(readCodeLengths(codeLengthTree, distanceCount), distanceCount,
                                distanceTree);
                            blockState = 5;
                        }
                            // fall through
                        case 5:
                            if (inflateBlock()) {
                                break inflate;
                            }
                            break;
                        case 7:
                            return -1;
                        default:
                            break;
                    }
                    // length holds the final-block flag of the current block
                    if (length == 1) {
                        // State 7 makes a later pass through the switch return -1.
                        blockState = 7;
                        break;
                    }
                    // Next block header: one final-block bit, then two bits giving the block type,
                    // which becomes the new blockState.
                    length = readBits(1);
                    blockState = readBits(2);
                }
                // b is null when read() calls this, and the byte is then taken from window.
                if (b != null) {
                    System.arraycopy(window, start, b, off, errorCode - start);
                }
                return errorCode - start;
            } else if (wrapped && finished) {
                // buffered read
                if (b == null) {
                    throw new NullPointerException();
                } else if (off < 0 || len < 0 || off + len > b.length) {
                    throw new IndexOutOfBoundsException();
                } else if (len == 0) {
                    return 0;
                }
                // If the buffer is empty, read() refills it and supplies the first byte, so one
                // call reads source at most once. Example: 1024 buffered, readPosition 1000, len
                // 50 returns 24.
                int done = 0;
                if (readPosition == length) {
                    int c = read();
                    if (c < 0) {
                        return -1;
                    }
                    b[off++] = (byte) c;
                    len--;
                    done = 1;
                }
                int n = Math.min(length - readPosition, len);
                if (n > 0) {
                    System.arraycopy(window, readPosition, b, off, n);
                    readPosition += n;
                }
                return done + n;
            } else if (wrapped) {
                // Made with a source stream: reads it directly, as read() does.
                if (!unbuffered) {
                    return source.read(b, off, len);
                }
                // At the bound a positive request throws EOFException, whereas read() returns -1;
                // otherwise the count is clipped to the bytes left.
                if (readPosition == length && len > 0) {
                    throw new EOFException();
                }
                int result = dataIn.read(b, off,
                    Math.min(len, length - readPosition));
                if (result < 0) {
                    throw new EOFException();
                }
                readPosition += result;
                return result;
            } else {
                return readWithEngine(b, off, len);
            }
        } catch (Throwable t) {
            // Any Throwable, including an IOException from the source or engine, leaves unwrapped.
            throw InflaterStream.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Hands the buffer to the attached engine and waits until it has been filled.
     */
    private int readWithEngine(byte[] b, int off, int len) throws IOException {
        // Publishes offset, count and array so the engine can fill b.
        this.readPosition = off;
        this.pending = len;
        buffer = b;
        GameEngine.notifyWaiters(this);
        // Loops until fail sets finished; each turn lets the attached engine process this stream.
        while (!finished) {
            GameEngine current = engine;
            if (current != null) {
                current.process(this);
            }
            if (buffer != null) {
                // the engine clears buffer once it has delivered the data
                GameEngine.waitOn(this, 1000);
            } else if (pending == 0) {
                return read(b, off, len);
            } else {
                return pending;
            }
        }
        // After fail, a stream marked unbuffered reports end of data, and any other stream throws.
        if (unbuffered) {
            return -1;
        }
        throw new IOException();
    }

    public int read() throws IOException {
        if (inflating) {
            // Decodes one byte with a null target; the byte is the one just before errorCode.
            if (read(null, 0, 1) <= 0) {
                return -1;
            }
            return window[errorCode - 1] & 0xff;
        }
        if (wrapped) {
            if (finished) {
                if (readPosition == length) {
                    // Refills up to 1024 bytes; at end of source, length is set back so
                    // readPosition == length still holds and the next call tries source again.
                    length = source.read(window);
                    if (length < 0) {
                        length = readPosition;
                        return -1;
                    }
                    readPosition = 0;
                }
                return window[readPosition++] & 0xff;
            }
            if (unbuffered) {
                if (readPosition == length) {
                    return -1;
                }
                int c = dataIn.read();
                if (c < 0) {
                    return -1;
                }
                readPosition++;
                return c;
            }
            return source.read();
        }
        // Engine mode: fetches one byte through the one-byte window.
        if (read(window, 0, 1) < 0) {
            return -1;
        }
        return window[0] & 0xff;
    }

    public int getPosition() {
        return readPosition;
    }

    public int getCopyLength() {
        return copyLength;
    }

    public GameEngine getEngine() {
        return engine;
    }

    public InflaterStream getNext() {
        return this.next;
    }

    public int getLimit() {
        return limit;
    }

    public int[] getFlags() {
        return flags;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getReadPosition() {
        return readPosition;
    }

    public int getPending() {
        return pending;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getOutLimit() {
        return outLimit;
    }

    public boolean isComplete() {
        return finished;
    }

    public boolean isReleased() {
        // True once releaseState has dropped the shared arrays.
        return state == null;
    }

    public boolean isCancelled() {
        // Needs flags, so it is only valid before releaseState.
        return flags[46] != 0;
    }

    public boolean isReady() {
        return engine != null && engine.isAvailable();
    }

    public boolean isEngineFinished() {
        // Both this and getEngineOwner need an attached engine.
        return engine.isFinished();
    }

    public GameEngine getEngineOwner() {
        return engine.getOwner();
    }

    public Hashtable takeAttributes(boolean clear) {
        Hashtable result = attributes;
        // With clear set, the table is handed over and this stream keeps no reference.
        if (clear) {
            attributes = null;
        }
        return result;
    }

    public Object[] getState() {
        return this.state;
    }

    public void setEngine(GameEngine engine) {
        this.engine = engine;
    }

    public void setNext(InflaterStream next) {
        this.next = next;
    }

    // Removes item from the list that starts here and returns the new head.
    public InflaterStream unlink(InflaterStream item) {
        if (item == this) {
            InflaterStream rest = this.next;
            this.next = null;
            return rest;
        }
        // Searches for the node before item; if item is absent, the list is unchanged and this
        // head is returned.
        for (InflaterStream node = this; node.next != null; node = node.next) {
            if (node.next == item) {
                node.next = item.next;
                item.next = null;
                break;
            }
        }
        return this;
    }

    public void setWindow(byte[] b) {
        window = b;
        limit = window.length;
        // The shared tables are filled on the first call only, detected by DIST_BASE[0] still
        // being 0.
        if (DIST_BASE[0] != 0) {
            return;
        }
        DIST_BASE[0] = 1;
        DIST_BASE[1] = 2;
        int di = 1;
        while (di < 29) {
            // Example: di=3 gives 2+2+1=5 for code 4, and di=4 gives 4+2+1=7 for code 5.
            DIST_BASE[di + 1] = (1 << di / 2)
                + (1 << (di - 1) / 2) + 1;
            di++;
        }
        di = 3;
        // Steps of 1 for the first eight codes, then steps that double every four codes: 3..10,
        // then 11, 13, 15, 17, 19, 23; code 28 is set to 258.
        for (int li = 0; li < 28; li++) {
            LENGTH_BASE[li] = di;
            di += li < 8 ? 1 : 1 << (li - 4) / 4;
        }
        LENGTH_BASE[28] = 258;
    }

    public void setLength(int totalLength) {
        this.length = totalLength;
    }

    public synchronized void setPendingAndWake(int size) {
        // The engine passes the delivered count; clearing buffer and notifying ends the wait in
        // readWithEngine.
        this.pending = size;
        buffer = null;
        notifyAll();
    }

    public void setInput(byte[] data, int offset, int remaining) {
        buffer = data;
        // nextByte consumes from inputPos up to offset + remaining.
        inputPos = offset;
        inputLimit = offset + remaining;
    }

    public void attach(GameEngine eng, int limit) {
        this.engine = eng;
        this.limit = limit;
    }

    public void detachEngine() {
        engine = null;
    }

    public void persist() {
        // 32768 bytes matches the largest DEFLATE back-reference distance, so every match source
        // is still in the window.
        setWindow(new byte[32768]);
    }

    // Switches to another target; blockState counts the switches, at most three.
    public boolean redirect(String target) {
        if (blockState >= 3) {
            return false;
        }
        blockState++;
        copyLength = GameEngine.lookup(target, null);
        // The engine is dropped so another can be attached; only the first redirect copies the
        // original state[53] into state[90].
        engine = null;
        if (blockState == 1) {
            state[90] = state[53];
        }
        state[53] = target;
        // Each redirect clears the cancel flag.
        flags[46] = 0;
        return true;
    }

    public void addToOutLimit(int v) {
        outLimit += v;
    }

    public void releaseState() {
        state = null;
        flags = null;
    }

    public void cancel() {
        flags[46] = 1;
    }

    public void fail(int code) {
        // finished ends the wait loop in readWithEngine, and the code is kept in errorCode.
        finished = true;
        errorCode = code;
        GameEngine.notifyWaiters(this);
    }

    public void markUnbuffered() {
        unbuffered = true;
        GameEngine.notifyWaiters(this);
    }

    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    public int getElapsedMillis() {
        // The difference is cast to int milliseconds since markStartTime.
        return (int) (System.currentTimeMillis() - startTime);
    }

    private int nextByte() throws IOException {
        // Asks the engine repeatedly until setInput supplies more bytes; each consumed byte
        // advances readPosition.
        while (inputPos >= inputLimit) {
            engine.requestInput(true);
        }
        readPosition++;
        return buffer[inputPos++] & 0xff;
    }

    private int readBits(int count) throws IOException {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (bitCount == 0) {
                bitBuffer = nextByte();
                bitCount = 8;
            }
            // Bits fill the result from the bottom and may span bytes; e.g. bits 1, 0, 1 read with
            // count 3 give 5.
            result |= (bitBuffer & 1) << i;
            bitBuffer >>>= 1;
            bitCount--;
        }
        return result;
    }

    private static void buildTree(byte[] codeLengths, int count, short[] tree) {
        for (int i = 0; i < tree.length; i++) {
            tree[i] = 0;
        }
        // Canonical code: codes are assigned by length, then by symbol. code is the next code and
        // doubles at each length. Each node is a pair of slots for bit 0 and bit 1, and nextNode is
        // the next free pair. Leaves hold the symbol with bit 15 set, and zero-length symbols get
        // no code.
        short nextNode = 2;
        int code = 0;
        for (int bits = 1; bits <= 16; bits++) {
            for (short sym = 0; sym < count; sym++) {
                if (codeLengths[sym] != bits) {
                    continue;
                }
                int node = 0;
                // The code is walked from its top bit, which decoding reads first; a set bit
                // selects the second slot of the pair.
                for (int bit = bits - 1; bit >= 0; bit--) {
                    if ((code & 1 << bit) != 0) {
                        node++;
                    }
                    // At the last bit the current slot takes the leaf instead of a child.
                    if (bit == 0) {
                        break;
                    }
                    if (tree[node] == 0) {
                        tree[node] = nextNode;
                        node = nextNode;
                        nextNode += 2;
                    } else {
                        node = tree[node];
                    }
                }
                // Bit 15 makes the short negative, which stops decodeSymbol.
                tree[node] = (short) (sym | 0x8000);
                code++;
            }
            // Example: lengths 1, 2, 2 for A, B, C give A=0, then code becomes 2, so B=10 and
            // C=11.
            code <<= 1;
        }
    }

    private int decodeSymbol(short[] tree) throws IOException {
        // Follows one bit per level from the root pair at 0 until a leaf; & 4095 drops the
        // sign-extended marker, e.g. 0x8100 gives 256.
        int node = 0;
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = nextByte();
                bitCount = 8;
            }
            node = tree[node + (bitBuffer & 1)];
            bitBuffer >>>= 1;
            bitCount--;
        }
        return node & 4095;
    }

    private byte[] readCodeLengths(short[] tree, int count) throws IOException {
        byte[] result = new byte[count];
        int i = 0;
        while (i < count) {
            int sym = decodeSymbol(tree);
            if (sym < 16) {
                result[i++] = (byte) sym;
                continue;
            }
            // 16 repeats the previous length with 2 extra bits and 17 writes zeros with 3 bits
            // (sym - 14); 18 reads 7 bits and adds 8, e.g. 127 gives 138 zeros.
            int n = readBits(sym == 18 ? 7 : sym - 14) + 3;
            if (sym == 18) {
                n += 8;
            }
            byte val;
            if (sym > 16) {
                val = 0;
            } else {
                val = result[i - 1];
            }
            while (n-- > 0) {
                result[i++] = val;
            }
        }
        return result;
    }

    private boolean inflateBlock() throws IOException {
        // A match left unfinished by the last read is finished first; the method returns true when
        // outLimit is reached and false at symbol 256.
        if (copyLength > 0 && copyPendingMatch()) {
            return true;
        }
        int sym;
        while ((sym = decodeSymbol(literalTree)) != 256) {
            if (sym > 256) {
                // Example: symbol 265 is index 8, so its base 11 plus one extra bit gives 11 or
                // 12.
                sym -= 257;
                copyLength = LENGTH_BASE[sym];
                if (sym > 7 && sym != 28) {
                    copyLength += readBits(sym / 4 - 1);
                }
                sym = decodeSymbol(distanceTree);
                int distance = DIST_BASE[sym];
                // Codes above 3 carry sym/2 - 1 extra bits, e.g. code 4 gives 5 or 6.
                if (sym > 3) {
                    distance += readBits(sym / 2 - 1);
                }
                // The source lies distance bytes back and wraps in the window: errorCode 10,
                // distance 20 and limit 32768 give 32758.
                pending = errorCode - distance;
                if (pending < 0) {
                    pending = limit + pending;
                }
                if (copyPendingMatch()) {
                    return true;
                }
            } else {
                window[errorCode++] = (byte) sym;
            }
            if (outLimit == errorCode) {
                return true;
            }
        }
        return false;
    }

    private boolean copyPendingMatch() {
        // Copying byte by byte lets a distance shorter than the length repeat bytes just written;
        // a true return leaves copyLength as the bytes still owed.
        while (copyLength-- > 0) {
            window[errorCode++] = window[pending++];
            if (pending == limit) {
                pending = 0;
            }
            if (outLimit == errorCode) {
                return true;
            }
        }
        return false;
    }

    public int getTotalLength() {
        return length;
    }

    public int getLength() {
        return length;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        // DataInputStream reads again while the source delivers fewer bytes than asked.
        new DataInputStream(source).readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        return (int) skip(n);
    }

    public int skipTracked(int n) throws IOException {
        // Skips at most the bytes left under length; if fewer than n remain, those are still
        // skipped and counted before EOFException.
        int skipped = Math.min(n, length - readPosition);
        GameEngine.skipInput(dataIn, skipped);
        readPosition += skipped;
        if (n != skipped) {
            throw new EOFException();
        }
        return n;
    }

    public void close() {
        try {
            // Decoder and buffered modes call InputStream.close, dataIn readers close and drop
            // dataIn, and engine mode hands the stream to GameEngine.release.
            if (inflating) {
                super.close();
            } else if (wrapped && finished) {
                super.close();
            } else if (wrapped) {
                GameEngine.closeInput(dataIn);
                dataIn = null;
            } else {
                GameEngine.release(this, false);
            }
        } catch (Throwable t) {
            throw InflaterStream.<RuntimeException>rethrow(t);
        }
    }

    public boolean readBoolean() throws IOException {
        // These DataInput reads use source, while the Tracked variants use dataIn and the length
        // bound.
        return readRawByte() != 0;
    }

    public int readTrackedByte() throws IOException {
        // The bound is checked before readPosition advances; e.g. with 3 bytes left,
        // readTrackedInt throws without reading.
        if (readPosition == length) {
            throw new EOFException();
        }
        readPosition++;
        return dataIn.readByte();
    }

    public byte readByte() throws IOException {
        return (byte) readRawByte();
    }

    public int readUnsignedByte() throws IOException {
        return readRawByte();
    }

    public int readTrackedShort() throws IOException {
        if (readPosition + 2 > length) {
            throw new EOFException();
        }
        readPosition += 2;
        return dataIn.readShort();
    }

    public int readUnsignedShort() throws IOException {
        // Values arrive as 7-bit groups here, not as a fixed two bytes.
        return readVarInt();
    }

    public char readChar() throws IOException {
        return (char) readVarInt();
    }

    public int readTrackedInt() throws IOException {
        if (readPosition + 4 > length) {
            throw new EOFException();
        }
        readPosition += 4;
        return dataIn.readInt();
    }

    public int readInt() throws IOException {
        return readVarInt();
    }

    public long readTrackedLong() throws IOException {
        if (readPosition + 8 > length) {
            throw new EOFException();
        }
        readPosition += 8;
        return dataIn.readLong();
    }

    private int readRawByte() throws IOException {
        // End of source becomes EOFException instead of -1.
        int b = source.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    // Reads a big-endian value stored in 7-bit groups; the high bit marks continuation.
    private int readVarInt() throws IOException {
        int b = readRawByte();
        // Example: bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133.
        int v = b & 127;
        while ((b & 128) != 0) {
            v <<= 7;
            b = readRawByte();
            v |= b & 127;
        }
        return v;
    }

    public String readUTF() {
        // These DataInput methods return fixed values without reading.
        return null;
    }

    public long readLong() {
        return -1L;
    }

    public String readLine() {
        return null;
    }

    public float readFloat() {
        return -1f;
    }

    public double readDouble() {
        return -1d;
    }

    public short readShort() throws IOException {
        return (short) readVarInt();
    }

    public int getRecordCount() {
        // The RecordStore2 store operations from here on return fixed -1, null or false, or do
        // nothing.
        return -1;
    }
    public int getFreeSpace() {
        return -1;
    }
    public int getCapacity() {
        return -1;
    }
    public int getRecordSize() {
        return -1;
    }
    public int findRecord(String name) {
        return -1;
    }
    public long lastModified(String name) {
        return -1L;
    }
    public int appendChar(char c) {
        return -1;
    }
    public int countEntries() {
        return -1;
    }
    public DataOutputStream openWriter() {
        return null;
    }
    public String describeEntry(GameEngine engine, String prefix) {
        return null;
    }
    public String nameOf(int index) {
        return null;
    }
    public String getLabel() {
        return null;
    }
    public int[] getSlotMap() {
        return null;
    }
    public int appendChars(char[] chars, int offset, int count) {
        return -1;
    }
    public void renameEntry(String oldName, String newName) {
    }

    public DataInputStream openReader() {
        return null;
    }

    public String resolvePath(String name) {
        return null;
    }

    public long getTimestamp() {
        return -1L;
    }

    public GameEngine openEntry(String name, boolean readOnly, int mode) {
        return null;
    }

    public boolean exists(String name) {
        return false;
    }

    public long sizeOf(String name) {
        return -1L;
    }

    public byte[] readAll(String name) {
        return null;
    }

    public int writeAll(byte[] data, String name) {
        return -1;
    }

    public boolean deleteEntry(String name) {
        return false;
    }

    public boolean isLocked(String name) {
        return false;
    }

    public void commit() {
    }

    public void rollback() {
    }

    // Rethrows checked exceptions from methods whose RecordStore2 signature declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
