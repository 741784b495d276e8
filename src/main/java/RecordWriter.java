/*
 * Writes binary data through a DataOutputStream, either straight to a given stream (wrap) or into
 * a GrowableBuffer (create). close turns the format index and name into a store path and entry
 * name through GameEngine and writes the buffered bytes as one entry.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordWriter extends OutputStream {

    private DataOutputStream dataOut;
    private String name;
    private int format;
    private GrowableBuffer sink;

    public static RecordWriter wrap(OutputStream target) {
        RecordWriter writer = new RecordWriter();
        writer.sink = new GrowableBuffer();
        writer.dataOut = new DataOutputStream(target);
        return writer;
    }

    public static RecordWriter create(int index, String name) {
        RecordWriter writer = new RecordWriter();
        writer.sink = new GrowableBuffer();
        // Bytes stay in memory until close writes them as one entry.
        writer.dataOut = new DataOutputStream(writer.sink);
        writer.name = name;
        writer.format = index;
        return writer;
    }

    private RecordWriter() {
    }

    public void write(byte[] data) throws IOException {
        dataOut.write(data);
    }

    public void write(int b) throws IOException {
        dataOut.write(b);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        dataOut.write(data, offset, length);
    }

    public void writeByte(int value) throws IOException {
        dataOut.writeByte(value);
    }

    public void writeShort(int value) throws IOException {
        dataOut.writeShort(value);
    }

    public void writeInt(int value) throws IOException {
        dataOut.writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        dataOut.writeLong(value);
    }

    public void flush() throws IOException {
        dataOut.flush();
    }

    public void close() {
        try {
            // The entry name is resolved from format and the raw name at close time, not at
            // creation.
            String path = GameEngine.storeName(format);
            name = GameEngine.entryName(format, name);
            GameEngine.writeEntry(path, name, sink.buffer(), 0, sink.size());
        } finally {
            // Fields are reset in finally, so the stream is closed and the writer emptied even if
            // writeEntry throws.
            GameEngine.closeOutput(dataOut);
            dataOut = null;
            sink = null;
            name = null;
            format = 0;
        }
    }
}
