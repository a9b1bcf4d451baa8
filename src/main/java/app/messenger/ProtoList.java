package app.messenger;

import java.util.List;

/**
 * Raw List of strings kept as String or ByteString: raw access by index, adding raw bytes, the
 * underlying list, and a read-only view that is another ProtoList.
 */
public interface ProtoList extends List<String> {
    Object getRaw(int i);

    void addRaw(ByteString bytes);

    List<?> getRawList();

    ProtoList asReadOnly();
}
