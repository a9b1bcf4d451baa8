/*
 * Encrypts strings with AES in ECB mode with zero-byte padding and hex-encodes the result, and
 * decrypts hex strings and encrypted files back to text. The constructor builds one key spec and
 * one cipher per direction from a key string that AES.decrypt returns when the class loads. Every
 * method initialises its cipher again before use, so calls need no particular order. Failures come
 * back as an empty string, a null result or nothing at all; they are never thrown to the caller.
 */
package app.messenger;

import com.miraria.encryptutils.aes.AES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher extends CryptoBase {

	/**
	 * Resolved once when the class loads. Its bytes in the platform default charset become the AES
	 * key, so their count must be 16, 24 or 32; any other count makes every init throw
	 * InvalidKeyException.
	 */
	private static final String key = AES.decrypt("7341350E14289880B220DDE353FC4189082D520E39BC89D55519189AD370AF46");
	private Cipher encryptCipher = null;
	private SecretKeySpec encryptKey = null;
	private Cipher decryptCipher = null;
	private SecretKeySpec decryptKey = null;

	public AesCipher() {
		super();
		try {
			encryptKey = new SecretKeySpec(key.getBytes(), "AES");
			decryptKey = new SecretKeySpec(key.getBytes(), "AES");
			// ECB encrypts each 16-byte block on its own. Zero-byte padding fills only a partial
			// last block, so 20 input bytes give 32 output bytes and 16 give 16.
			encryptCipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
			decryptCipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
		} catch(NoSuchAlgorithmException e) { e.printStackTrace(); }
		catch(NoSuchPaddingException e) { e.printStackTrace(); }
	}

	@Override
	public String encrypt(String unencrypted) {
		try {
			// Initialising again on each call resets the shared cipher, whatever an earlier call
			// left in it.
			encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
			byte[] myMessageAsByteArray = unencrypted.getBytes();
			byte[] encryptedAsByteArray = encryptCipher.doFinal(myMessageAsByteArray);
			// The hex form is twice as long as the ciphertext: 32 bytes become 64 characters.
			return HexUtils.toHex(encryptedAsByteArray);
        	} catch(InvalidKeyException e) {
        	} catch(BadPaddingException e) {
		} catch(IllegalBlockSizeException e) {
		   e.printStackTrace();
		}
		// Reached only after one of the three exceptions; only IllegalBlockSizeException prints a
		// trace.
		return "";
	}
	@Override
	public String decrypt(String encrypted) {
		StringBuilder sb = new StringBuilder(encrypted);
		String decryptedAsString = "";
		try {
			decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey);
			// Well-formed input of n blocks is 32n hex characters, which is always a multiple of
			// 16. In that case the fixed 32-character block is appended and decrypted along with
			// the input, so 64 characters become 96 and are decoded to 48 bytes.
			if (sb.length() % 16 == 0 )
			    sb.append("B718FF764937DD27CCCACDA7D299709F");
			byte[] encryptedAsByteArray = HexUtils.fromHex(sb.toString());
			byte[] decryptedAsByteArray = decryptCipher.doFinal(encryptedAsByteArray);
			// Uses the default charset, the same one encrypt used to turn the text into bytes.
			decryptedAsString = new String(decryptedAsByteArray);
        	} catch(InvalidKeyException e) {
        	} catch(BadPaddingException e) {
        	} catch(IllegalBlockSizeException e) {}
		// Stays empty when any of the caught exceptions occurs.
		return decryptedAsString;
	}
	@Override
	public String decryptFileToString(File file) {
		FileInputStream fis = null;
		CipherInputStream cis = null;
		ByteArrayOutputStream bos = null;
		String result = null;
		try {
    			fis = new FileInputStream(file);
    			bos = new ByteArrayOutputStream();
	    		decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey);
    			cis = new CipherInputStream(fis, decryptCipher);
            		// The CipherInputStream decrypts as it is read, in chunks of up to 32 KiB, and
            		// anzahl holds the count of bytes each read returns.
            		byte[] buffer = new byte[1024*32];
			int  anzahl;
			while ((anzahl = cis.read(buffer)) != -1) {
				bos.write(buffer, 0, anzahl);
			}

			bos.flush();
			result = new String(bos.toByteArray());
		}catch(Exception e) {} finally {
 
			try {
				if (cis != null)
    					cis.close();
    				if (bos != null)
    					bos.close();
    			} catch (Exception e) { return null; }
 		}
		return result;
	}
	@Override
	public void decryptFileTo(File encFile, File decFile, byte[] buff) {
		FileInputStream fis = null;
		CipherInputStream cis = null;
		FileOutputStream fos = null;
		try {
    			fis = new FileInputStream(encFile);
	    		fos = new FileOutputStream(decFile);
	    		decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey);
    			cis = new CipherInputStream(fis, decryptCipher);
			int  anzahl;
			while ((anzahl = cis.read(buff)) != -1) {
				fos.write(buff, 0, anzahl);
			}

			fos.flush();
		}catch(Exception e) {} finally {
			try {
				if (cis != null)
    					cis.close();
    				if (fos != null)
    					fos.close();
    			} catch (Exception e) {}
 		}
	}

	@Override
	public boolean isAvailable() {
		// Always reports true.
		return true;
	}
}
