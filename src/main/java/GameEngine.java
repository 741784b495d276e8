import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Reads one entry, plain or raw DEFLATE, and fills the streams attached to it. The static part
 * holds the packed data file, the packed index of the current engine and the named entries kept
 * in the phone's record stores.
 */
public final class GameEngine {

    public static Display display;
    public static MainMidlet midlet;
    private static int colorCount;
    private static byte[] packedData;
    private static GameEngine current;

    private final InputStream entry;
    // Set when the entry is deflated; the engine then reads through it.
    private InflaterStream inflater;
    private byte[] input;
    private final GameEngine owner;
    private boolean finished;
    private int[] offsets;
    private int[] lengths;

    /**
     * The owner is whichever engine was current at construction, before start() replaces it. A
     * deflated entry is read in chunks of at most 1024 bytes.
     */
    public GameEngine(InputStream entry, boolean deflated) {
        this.entry = entry;
        this.owner = current;
        if (deflated) {
            inflater = new InflaterStream();
            inflater.persist();
            inflater.setEngine(this);
            input = new byte[1024];
        }
    }

    // Reads the packed index from the entry and makes this engine the current one.
    public void start() {
        try {
            DataInputStream in = new DataInputStream(entry);
            // The layout is a short header length and that many bytes to skip, then a short slot
            // count, then per slot a 4-byte offset and a 2-byte length. With a 10-byte header and
            // 3 slots that is 2 + 10 + 2 + 3 × 6 = 32 bytes.
            skipInput(in, in.readShort());
            int count = in.readShort();
            offsets = new int[count];
            lengths = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = in.readInt();
                lengths[i] = in.readShort();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // Set only after the whole index is read, so a failed read leaves the previous engine
        // current.
        current = this;
    }

    public static GameEngine current() {
        return current;
    }

    // Counts from the end of the slot's index row.
    public int entryOffset(int slot) {
        return offsets[slot];
    }

    public int entryLength(int slot) {
        return lengths[slot];
    }

    public static void setColorCount(int count) {
        colorCount = count;
    }

    // Loads the packed data file from the jar.
    public static void init() {
        InputStream in = midlet.getClass().getResourceAsStream("/data.pak");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Stops at -1, the end of the resource.
            while ((n = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, n);
            }
            packedData = bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            closeInput(in);
        }
    }

    public static byte[] packedData() {
        return packedData;
    }

    public static InputStream mainEntry() {
        // Each call gives a new stream from position 0 over the same array.
        return new ByteArrayInputStream(packedData);
    }

    // Skips exactly n bytes.
    public static void skipInput(DataInputStream in, int n) throws IOException {
        // readFully throws EOFException when fewer than n bytes remain; n of 0 reads nothing.
        in.readFully(new byte[n]);
    }

    // Hands the inflater the entry's next bytes; the call blocks until they come.
    public void requestInput(boolean wait) throws IOException {
        int n = entry.read(input, 0, input.length);
        // At the end of the entry the engine is marked finished, and the EOFException tells
        // readEntry to report -1.
        if (n < 0) {
            finished = true;
            throw new EOFException();
        }
        inflater.setInput(input, 0, n);
    }

    // Serves a waiting read: fills its buffer, or fails it at the end of the entry or on an error.
    public void process(InflaterStream s) {
        byte[] b = s.getBuffer();
        // Without a buffer no read is waiting, so there is nothing to fill.
        if (b == null) {
            return;
        }
        try {
            if (s.isCancelled()) {
                // Cancellation takes the same path as an I/O error and ends in fail(1).
                throw new IOException();
            }
            int count = readEntry(b, s.getReadPosition(), s.getPending());
            if (count < 0) {
                finished = true;
                // Unbuffered and failed with code 0, the reader gets -1.
                s.markUnbuffered();
                s.fail(0);
            } else {
                s.setPendingAndWake(count);
            }
        } catch (IOException e) {
            s.fail(1);
        }
    }

    private int readEntry(byte[] b, int off, int len) throws IOException {
        // A plain entry is read straight. A deflated one loops until the inflater yields bytes or
        // the entry runs out.
        if (inflater == null) {
            return entry.read(b, off, len);
        }
        int count;
        // The inflater answers 0 when it needs input it has not got, and -1 after the last block.
        while ((count = inflater.read(b, off, len)) == 0) {
            try {
                requestInput(true);
            } catch (EOFException e) {
                return -1;
            }
        }
        return count;
    }

    public boolean isAvailable() {
        try {
            // True when the entry has bytes waiting, has ended, or available() fails.
            return finished || entry.available() > 0;
        } catch (IOException e) {
            return true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    // The engine that was current when this one was made; null for the main one.
    public GameEngine getOwner() {
        return owner;
    }

    // Called by close(): detaches the stream's engine and wakes its reader.
    public static void release(InflaterStream s, boolean keepState) {
        s.detachEngine();
        if (!keepState) {
            s.releaseState();
        }
        // Wakes threads waiting on the stream's monitor, so a blocked read sees the detach.
        notifyWaiters(s);
    }

    public static void notifyWaiters(Object o) {
        synchronized (o) {
            o.notifyAll();
        }
    }

    public static void waitOn(Object o, int millis) {
        synchronized (o) {
            try {
                // A millis of 0 waits until notified. An interrupt only ends the wait early.
                o.wait(millis);
            } catch (InterruptedException e) {
                // an interrupt ends the wait
            }
        }
    }

    public static String storeName(int format) {
        // Format 1 gives the store "data1".
        return "data" + format;
    }

    public static String entryName(int format, String name) {
        // Format 1 and name "save" give "1:save", so the same name under another format is a
        // different entry.
        return name == null ? null : format + ":" + name;
    }

    // Stores the bytes as the named entry, replacing an earlier one; a record holds the name, then
    // the bytes. A null name stores nothing.
    public static void writeEntry(String store, String name, byte[] data, int offset, int length) {
        if (name == null) {
            return;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF puts a 2-byte length before the name, so a reader can pass over it with
            // readUTF.
            out.writeUTF(name);
            out.write(data, offset, length);
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore(store, true);
            int id = findRecord(rs, name);
            // Record ids start at 1, so 0 can only mean that no record was found.
            if (id == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(id, record, 0, record.length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            closeStore(rs);
        }
    }

    // A reader over the named entry's bytes, or null when the store or the entry does not exist.
    public static InflaterStream openStream(String store, String name) {
        RecordStore rs = null;
        try {
            // With false, a missing store is not created: it throws RecordStoreNotFoundException,
            // which answers null.
            rs = RecordStore.openRecordStore(store, false);
            int id = findRecord(rs, name);
            if (id == 0) {
                return null;
            }
            ByteArrayInputStream in = new ByteArrayInputStream(rs.getRecord(id));
            new DataInputStream(in).readUTF();
            // After readUTF only the data is left. For the name "1:save", the first 8 bytes of the
            // record are passed over.
            return InflaterStream.open(in, in.available());
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            closeStore(rs);
        }
    }

    // The byte length of the entry that InflaterStream.open(0, name) reads, or -1 when there is
    // none; a null store means that store.
    public static int lookup(String name, String store) {
        InflaterStream in = openStream(store == null ? storeName(0) : store, entryName(0, name));
        if (in == null) {
            return -1;
        }
        // Only the length is used, so the stream is closed at once.
        in.close();
        return in.length;
    }

    // The id of the record that holds the named entry, or 0 when there is none.
    private static int findRecord(RecordStore rs, String name) throws Exception {
        // Reads and decodes the name of every record. The first match wins, and writeEntry keeps
        // names unique by replacing.
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] record = rs.getRecord(id);
                if (name.equals(new DataInputStream(new ByteArrayInputStream(record)).readUTF())) {
                    return id;
                }
            }
            return 0;
        } finally {
            // Frees the enumeration whether the scan returns or throws.
            records.destroy();
        }
    }

    private static void closeStore(RecordStore rs) {
        // Errors on close are dropped, so they never replace the result or an earlier exception.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    public static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // closes quietly
            }
        }
    }

    public static void closeInput(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // closes quietly
            }
        }
    }
}
