/*
 * Declares store, stream and decoder-setup operations under one type. In InflaterStream the store
 * members return fixed values, while persist, getPosition, close, setWindow, setEngine, setInput
 * and read act on the stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface RecordStore2 {
    void persist();
    int getRecordCount();
    int getPosition();
    int getFreeSpace();
    int getCapacity();
    int getRecordSize();
    int findRecord(String name);

    long lastModified(String recordName);

    int appendChars(char[] chars, int offset, int length);
    int appendChar(char ch);

    int countEntries();
    void close();

    void renameEntry(String oldName, String newName);

    DataOutputStream openWriter();
    DataInputStream openReader();

    String resolvePath(String entity);
    long getTimestamp();
    GameEngine openEntry(String entity, boolean mode, int flag);
    boolean exists(String entity);
    long sizeOf(String entity);
    byte[] readAll(String entity);
    int writeAll(byte[] data, String entity);
    boolean deleteEntry(String entity);
    boolean isLocked(String entity);
    void commit();
    void rollback();

    String describeEntry(GameEngine entity, String className);
    String nameOf(int index);
    String getLabel();
    int[] getSlotMap();

    void setWindow(byte[] window);
    void setEngine(GameEngine engine);
    void setInput(byte[] buffer, int offset, int remaining);

    /**
     * Declares no checked exception, so implementations must pass I/O failures unchecked.
     */
    int read(byte[] b, int off, int len);
}
