/*
 * These tests start the MIDlet headless in MicroEmulator and wait for its engine to become
 * current. They then test resuming, the packed slots, named entries written with RecordWriter and
 * read back with InflaterStream, replacing an entry, writing straight through to a stream, and the
 * limit on redirects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, in this JVM, and tries the jobs that run through
 * it: the start, the packed data, the named entries and redirects.
 */
public class MainMidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The memory record store keeps saved entries in memory, so every run begins with none.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        // The loop polls up to 100 times at 100 ms, about ten seconds, for start() to make an
        // engine current.
        for (int i = 0; i < 100 && GameEngine.current() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("the engine started", GameEngine.current());
    }

    @Test
    public void startsOneEngineAndReadsThePackedEntries() throws Exception {
        GameEngine engine = GameEngine.current();
        // Pausing and then showing the screen twice must resume the engine, not replace it, so the
        // same instance stays current.
        GameEngine.midlet.pauseApp();
        MainMidlet.controller.showNotify();
        MainMidlet.controller.showNotify();
        assertSame(engine, GameEngine.current());

        // These are the texts that the packed data file holds in slots 0 to 2. The length of each
        // stream equals its text's byte count.
        String[] expected = {"first entry\n", "second entry, a little longer\n", "third\n"};
        for (int slot = 0; slot < expected.length; slot++) {
            InflaterStream in = InflaterStream.openPacked(slot);
            byte[] b = new byte[in.length];
            assertEquals(b.length, in.read(b, 0, b.length));
            assertEquals(expected[slot], new String(b, "US-ASCII"));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void savesAndReadsBackANamedEntry() throws Exception {
        RecordWriter w = RecordWriter.create(1, "save");
        // The entry holds 4 + 2 + 8 + 3 = 17 bytes.
        w.writeInt(123456789);
        w.writeShort(-2);
        w.writeLong(1L << 40);
        w.write(new byte[] {7, 8, 9});
        w.close();

        InflaterStream in = InflaterStream.open(1, "save");
        assertEquals(123456789, in.readTrackedInt());
        assertEquals(-2, in.readTrackedShort());
        assertEquals(1L << 40, in.readTrackedLong());
        byte[] b = new byte[3];
        assertEquals(3, in.read(b, 0, 3));
        assertEquals(9, b[2]);
        // All 17 bytes have been read, so one more byte raises EOFException.
        try {
            in.readTrackedByte();
            fail("read past the entry");
        } catch (EOFException expectedEnd) {
        }
    }

    @Test
    public void replacesAnEntryAndFindsNoOtherName() throws Exception {
        store(1, "again", new byte[] {1, 2, 3, 4});
        // Writing the same name again replaces its record, so only the one-byte version is left.
        store(1, "again", new byte[] {5});
        InflaterStream in = InflaterStream.open(1, "again");
        assertEquals(1, in.length);
        assertEquals(5, in.readTrackedByte());
        // Format 2 maps to another store name and another entry name, so "again" is not found
        // there.
        assertNull(InflaterStream.open(2, "again"));
        assertNull(InflaterStream.open(1, "nothing"));
    }

    @Test
    public void wrapWritesStraightThroughAndStoresNothing() throws Exception {
        // A one-slot array lets the anonymous subclass record that close() reached the target.
        final boolean[] closed = new boolean[1];
        ByteArrayOutputStream target = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        // Counting the records in every store before and after the writes shows that wrap stores
        // nothing.
        int records = storedRecords();
        RecordWriter w = RecordWriter.wrap(target);
        w.writeShort(0x0102);
        w.write(new byte[] {3, 4});
        w.close();
        // 0x0102 written as a short gives the bytes 1 and 2, high byte first, followed by 3 and 4.
        assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(target.toByteArray()));
        assertTrue(closed[0]);
        assertEquals(records, storedRecords());
    }

    @Test
    public void redirectsAtMostThreeTimes() throws Exception {
        Object[] state = new Object[100];
        // Slot 53 starts with "first". After the redirects the test expects slot 90 to hold that
        // name and slot 53 the last target.
        state[53] = "first";
        InflaterStream s = new InflaterStream(state, new int[50], 0);
        assertTrue(s.redirect("b"));
        // With no stored b the copy length is -1. Once five bytes are stored under format 0, it
        // becomes 5.
        assertEquals(-1, s.getCopyLength());
        store(0, "b", new byte[5]);
        assertTrue(s.redirect("b"));
        assertEquals(5, s.getCopyLength());
        assertTrue(s.redirect("c"));
        // The fourth redirect is refused, so only three succeed, and the refused name leaves slot
        // 53 unchanged.
        assertEquals(false, s.redirect("b"));
        assertEquals("first", state[90]);
        assertEquals("c", state[53]);
    }

    private static void store(int format, String name, byte[] data) throws Exception {
        RecordWriter w = RecordWriter.create(format, name);
        w.write(data);
        w.close();
    }

    private static int storedRecords() throws Exception {
        int count = 0;
        // listRecordStores returns null when no store exists, which the loop condition allows for.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore rs = RecordStore.openRecordStore(names[i], false);
            count += rs.getNumRecords();
            rs.closeRecordStore();
        }
        return count;
    }
}
