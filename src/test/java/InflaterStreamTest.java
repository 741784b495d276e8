/*
 * These tests compress text with java.util.zip.Deflater in raw mode and check that InflaterStream
 * gives the same bytes back. In some tests the stream gets the whole input at once through
 * setInput. In others a GameEngine fills it from an entry stream that is either deflated or plain.
 * The tests also cover answers of -1 at the end, short source reads, and reads that fail on a
 * cancelled or truncated entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

/**
 * The raw DEFLATE inflater and the streams that an engine fills.
 */
public class InflaterStreamTest {

    // Over 40 KB, so that the 32 KB window wraps, and compressible, so that matches reach back.
    private static byte[] text() {
        // A fixed seed builds the same text on every run, so a failure can be repeated.
        Random random = new Random(7);
        String[] words = {"engine ", "stream ", "window ", "block ", "abc", "\n"};
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 45000) {
            sb.append(words[random.nextInt(words.length)]);
            // About one word in ten is followed by a random letter, which breaks up repeats so the
            // compressed data mixes literals with back-references.
            if (random.nextInt(10) == 0) {
                sb.append((char) ('a' + random.nextInt(26)));
            }
        }
        return sb.toString().getBytes();
    }

    private static byte[] deflate(byte[] data, int level) {
        // Passing true drops the zlib header and checksum, which leaves the raw DEFLATE form the
        // inflater reads.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // After finish(), each deflate call drains up to 4096 bytes until the final block has been
        // written.
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in, int piece) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[piece];
        int n;
        // The copy stops at -1 and also at 0, so a read that returns nothing ends it.
        while ((n = in.read(b, 0, piece)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static InflaterStream attached(byte[] entry, boolean deflated, int length) {
        InflaterStream s = new InflaterStream(new Object[100], new int[50], length);
        // With deflated set, the engine builds its own inflater and reads the entry through it.
        // Otherwise it passes the entry's bytes on unchanged.
        s.attach(new GameEngine(new ByteArrayInputStream(entry), deflated), length);
        return s;
    }

    @Test
    public void inflatesWholeInputReadInAnyPieces() throws Exception {
        byte[] small = "abcabcabcabcabcabcabcabc".getBytes();
        byte[] large = text();
        // Level 0 writes stored blocks and levels 1 and 9 write compressed ones. The short input
        // repeats "abc", so it compresses to a back-reference.
        Object[][] cases = {{small, Deflater.DEFAULT_COMPRESSION}, {large, 0}, {large, 1}, {large, 9}};
        for (Object[] c : cases) {
            byte[] data = (byte[]) c[0];
            byte[] compressed = deflate(data, (Integer) c[1]);
            // Pieces of 1 and 3 bytes make the inflater stop and resume in the middle of blocks,
            // while 1000 takes large runs at once.
            for (int piece : new int[] {1, 3, 1000}) {
                InflaterStream s = new InflaterStream();
                s.persist();
                // The whole compressed input is given in one call, so no engine has to supply
                // more.
                s.setInput(compressed, 0, compressed.length);
                assertArrayEquals("level " + c[1] + ", pieces of " + piece, data, readAll(s, piece));
            }
        }
    }

    @Test
    public void inflaterAnswersMinusOneBeforeInputAndAfterTheLastBlock() throws Exception {
        InflaterStream s = new InflaterStream();
        s.persist();
        assertEquals(-1, s.read());
        // Its last block ends inside a byte, so bits are left after it.
        byte[] compressed = deflate("hello".getBytes(), Deflater.DEFAULT_COMPRESSION);
        s.setInput(compressed, 0, compressed.length);
        readAll(s, 1000);
        // The array read and the single-byte read both keep answering -1 after the end.
        assertEquals(-1, s.read(new byte[10], 0, 10));
        assertEquals(-1, s.read());
    }

    @Test
    public void sourceReaderReadsAcrossShortReads() throws Exception {
        // This source hands out at most 2 bytes per read, so readFully must loop: it gets 2 bytes
        // and then 1 for the first three.
        InputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        InflaterStream s = new InflaterStream(trickle, (byte) 0);
        byte[] b = new byte[3];
        s.readFully(b);
        assertEquals("[1, 2, 3]", Arrays.toString(b));
        // Only 4 and 5 are left, so a request for 3 returns 2, placed at b[0] and b[1].
        assertEquals(2, s.read(b, 0, 3));
        assertEquals(5, b[1]);
    }

    @Test
    public void readsDeflatedAndPlainEntriesThroughTheirEngines() throws Exception {
        byte[] data = text();
        byte[][] entries = {deflate(data, 0), deflate(data, Deflater.DEFAULT_COMPRESSION), data};
        for (int i = 0; i < entries.length; i++) {
            // Entries 0 and 1 are deflated and entry 2 is the plain text.
            InflaterStream s = attached(entries[i], i < 2, data.length);
            assertArrayEquals("entry " + i, data, readAll(s, 1000));
            assertEquals(-1, s.read(new byte[10], 0, 10));
            // close() goes through the engine's release, which detaches the engine and wakes any
            // waiting reader.
            s.close();
            assertTrue(s.isReleased());
        }
    }

    @Test
    public void cancelledOrTruncatedEntriesFailTheRead() throws Exception {
        byte[] data = text();
        InputStream cancelled = attached(data, false, data.length);
        ((InflaterStream) cancelled).cancel();
        byte[] compressed = deflate(data, 9);
        // Cutting the compressed bytes in half ends the stream before its final block. Reading
        // must then throw an IOException rather than end like a short but complete entry.
        InputStream truncated = attached(Arrays.copyOf(compressed, compressed.length / 2), true, 0);
        for (InputStream in : new InputStream[] {cancelled, truncated}) {
            try {
                // readAll must throw IOException for both streams; a normal return reaches fail().
                readAll(in, 1000);
                fail("the read should fail");
            } catch (IOException expected) {
            }
        }
    }
}
