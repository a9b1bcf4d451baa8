// Stand-in for the device's native "crypt" library behind com.miraria.encryptutils.aes.AES (a
// native library that is not part of the project): a Robolectric shadow for the tests, not the real
// cipher. read gives the file's bytes; crypt and cryptdecode hand the bytes back unchanged, so what
// the app encrypts and stores it reads back the same.
package stub.crypt;

import com.miraria.encryptutils.aes.AES;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(AES.class)
public class ShadowAES {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static byte[] read(String path, long fileSize) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] crypt(byte[] bytes, long fileSize, int msgId) {
        return bytes;
    }

    @Implementation
    protected static byte[] cryptdecode(byte[] bytes, long fileSize) {
        return bytes;
    }
}
