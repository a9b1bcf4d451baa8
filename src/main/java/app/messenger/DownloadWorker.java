/*
 * Runs a background reader that splits a ClientSession's input stream into frames and turns each
 * frame into an item for the session's listeners and callback. Each frame is a 4-byte length
 * followed by that many body bytes. Every frame is spooled to a temp file, unzipped when it starts
 * with <ZIP>, then hex-decoded and decrypted when the session config enables crypto. Its first
 * bytes are matched by substring against the session's parser and listener maps. The loop runs
 * until stop(), a lost connection or any exception, then deletes its temp files, closes the
 * session and, unless the session was already closing, reports the last error.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;
import android.text.TextUtils;
import android.util.Base64;

import com.miraria.core.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

class DownloadWorker extends AbstractTask implements Runnable {
    private ClientSession owner;
    /**
     * Set by stop() and checked only at the top of each pass of the read loop, so the loop notices
     * it only between reads.
     */
    private boolean stopped;
    private Thread thread;

    public DownloadWorker(ClientSession clientSession) {
        super(clientSession);
        this.owner = clientSession;
        // The reader thread starts here, so reading begins without any separate start call.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Picks the first listener whose key, as a string, occurs anywhere in the response text; if
     * several keys match, the map's iteration order decides. Returns null for an empty map or no
     * match.
     */
    private ResponseListener findResponseListener(String response) {
        ResponseListener responseListener = null;
        if(owner.getListenerMap().size() == 0) {
            return responseListener;
        }

        for(Object key : owner.getListenerMap().keySet()) {
            if(response.contains(key.toString())) {
                responseListener = (ResponseListener) owner.getListenerMap().get(key.toString());
                break;
            }
        }
        return responseListener;
    }

    /**
     * Base64-decodes one extension string, keeping the raw text if that fails. It parses the
     * result with the parser whose key the text contains, marks the item as an extension and
     * passes it to the matching listener. Empty or null input, or no matching parser, does
     * nothing.
     */
    private void handleExtension(String extensions) {
        if(!TextUtils.isEmpty(extensions)) {
            extensions = decodeBase64(extensions);
            ResponseParser responseParser = findParser(extensions);
            if(responseParser != null) {
                BaseItem baseItem = (BaseItem) responseParser.parse(extensions);
                baseItem.setExtension(true);
                ResponseListener responseListener = findResponseListener(extensions);
                if(responseListener != null) {
                    responseListener.handle(baseItem);
                }
            }
        }
    }

    /**
     * Same substring matching as findResponseListener, over the parser map: the first key
     * contained in response wins, and null means no match.
     */
    private ResponseParser findParser(String response) {
        ResponseParser responseParser = null;
        if(owner.getParserMap().size() == 0) {
            return responseParser;
        }

        for (Object key : owner.getParserMap().keySet()) {
            if (response.contains(key.toString())) {
                responseParser = (ResponseParser) owner.getParserMap().get(key.toString());
                break;
            }
        }

        return responseParser;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
    }

    @Override
    public void run() {
        ResponseParser responseParser;
        BaseItem baseItem;
        String error = "unknown error";
        File recvLogFile = null;
        File recvLogUnzipFile = null;
        File recvLogHexFile = null;
        File recvLogDecryptFile = null;
        // All temp files live in this folder, which is emptied before use; a failure to clean,
        // such as a missing folder, is ignored and the folder is then created.
        File dir = new File(owner.config.getStorageDir(), "private");

        try {
            FileUtils.cleanDirectory(dir);
        } catch (Exception e) {

        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The start time suffixes all four temp file names, so the names are fixed for this run
        // and every frame reuses the same files.
        long t = System.currentTimeMillis();

        recvLogFile = new File(dir, "temp.user.abc.gksz.sss" + t);
        recvLogUnzipFile = new File(dir, "temp.user.abc.gksz.sss.crypt.unzip" + t);
        recvLogHexFile = new File(dir, "temp.user.abc.gksz.sss.crypt.unzip.hex" + t);
        recvLogDecryptFile = new File(dir, "temp.user.abc.gksz.sss.crypt.unzip.hex.decrypt" + t);

        FileOutputStream fileOutputStream = null;
        int length = 0;
        int step = 1; //1: 4-byte size, 2: body
        // size is the byte count expected in the current step and length the count written so far;
        // both restart for each step.
        int size = 4;
        // Socket reads go through the 8192-byte buffer; headerReadBuff serves readRange and
        // decryption, and readHexBuff serves hex decoding.
        byte[] readBuff = new byte[8192];
        byte[] headerReadBuff = new byte[1024];
        char[] readHexBuff = new char[2];
        while (!stopped) {
            try {
                if (this.owner.isConnected()) {
                    //write to file
                    if (fileOutputStream == null) {
                        // A new stream truncates recvLogFile, so a frame's body overwrites its
                        // 4-byte header and each step starts from an empty file.
                        fileOutputStream = new FileOutputStream(recvLogFile);
                        length = 0;
                    }
                    // Runs once per pass: continue and break leave only this block and return to
                    // the outer while, which rechecks stopped and the connection before the next
                    // read while the open file stream is kept.
                    do {
                        //Reading
                        int sizeToRead = size - length;
                        // Never asks for more than the rest of the current step, so bytes of the
                        // next frame stay in the stream; e.g. a 20000-byte body is read as 8192,
                        // 8192 and 3616 bytes, or in more calls if reads return fewer.
                        if (sizeToRead > readBuff.length) {
                            sizeToRead = readBuff.length;
                        }
                        int readBytesCnt = this.owner.getInputStream().read(readBuff, 0, sizeToRead);
                        // A negative count means end of stream; the thrown message is the current
                        // error text, which at this point is still "unknown error".
                        if ((readBytesCnt < 0)) {
                            Logger2.logDebug("DownloadWorker", "end of stream and throw exception" + readBytesCnt);
                            throw new Exception(error);
                        }

                        fileOutputStream.write(readBuff, 0, readBytesCnt);
                        length += readBytesCnt;
                        if (length < size) {
                            continue;
                        }
                        //---------------- OK Done -----------------------------------
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        fileOutputStream = null;
                        if(step == 1) {
                            //4 byte size
                            byte[] c = readHead(recvLogFile, size, headerReadBuff);
                            // The 4 header bytes become the body length for step 2. A negative
                            // value makes the next read throw, ending the loop, and zero yields an
                            // empty body.
                            size = HexUtils.bytesToInt(c);
                            step = 2;
                        } else {
                            //unzip first if it has the header <ZIP>
                            File unzipFile = null;
                            //try to unzip
                            String headerStr = "";
                            // The length check keeps readHead from reaching end of file, which
                            // would throw on bodies shorter than 5 bytes.
                            if(recvLogFile.length() >= 5) {
                                byte[] headTag = readHead(recvLogFile, 5, headerReadBuff);
                                headerStr = new String(headTag);
                            }
                            //if have header <ZIP>
                            if("<ZIP>".equalsIgnoreCase(headerStr)) {
                                //remove 5 byte first and unzip
                                this.owner.config.getZipHandler().unzip(recvLogFile, 5, recvLogUnzipFile);
                                //set new source to un zipfile
                                unzipFile = recvLogUnzipFile;
                            } else {
                                unzipFile = recvLogFile;
                            }
                            File hexFile = null;
                            // With crypto on, the body is hex-decoded into one temp file and that
                            // file is decrypted into another; otherwise the unzipped or raw file
                            // is used as is.
                            if(this.owner.config.getCrypto().isEnabled()) {
                                //decode HEX first, then decrypt
                                HexUtils.decodeHexFile(unzipFile, recvLogHexFile, readHexBuff);
                                this.owner.config.getCrypto().decrypt(recvLogHexFile, recvLogDecryptFile, headerReadBuff);
                                hexFile = recvLogDecryptFile;
                            } else {
                                hexFile = unzipFile;
                            }

                            // A disconnect during decoding drops this frame; break leaves only the
                            // do block, and the outer loop then stops at its own connection check.
                            if (!this.owner.isConnected()) {
                                break;
                            }

                            // Only the first 1000 bytes, or the whole file if shorter, are read as
                            // text for key matching, using the platform default charset; the
                            // parser itself receives the full file.
                            int headReadSize = (int) hexFile.length();
                            if(headReadSize > 1000) {
                                headReadSize = 1000;
                            }
                            byte[] headTag = readHead(hexFile, headReadSize, headerReadBuff);
                            //analyze headTag to start find function
                            String response = new String(headTag);
                            //Now find function to process
                            responseParser = findParser(response);
                            if (responseParser != null) {
                                // A null result from parse makes hasExtension throw, and the catch
                                // below then ends the loop.
                                baseItem = (BaseItem) responseParser.parse(hexFile);
                                // Extensions are dispatched before the main item: the list form
                                // when it has entries, otherwise the single string, which
                                // handleExtension skips if empty.
                                if (baseItem.hasExtension()) {
                                    if (baseItem.getListDecrypt() != null && baseItem.getListDecrypt().size() > 0) {
                                        for (String ext : baseItem.getListDecrypt()) {
                                            handleExtension(ext);
                                        }
                                    } else {
                                        handleExtension(baseItem.stringExtensionDecrypt());
                                    }
                                }
                                //find ResponseListener to handle
                                ResponseListener responseListener = findResponseListener(response);
                                if (responseListener != null) {
                                    responseListener.handle(baseItem);
                                }
                            } else {
                                baseItem = null;
                            }
                            // Only MessageItem and ChatRoomInfo results set the session's login
                            // state: a status code of zero or less counts as failure, anything
                            // positive as success; e.g. status 1 sets loggedIn and calls
                            // onSuccess.
                            if ((baseItem instanceof MessageItem || baseItem instanceof ChatRoomInfo)  && owner.getSessionCallback() != null) {
                                if (baseItem.getStatusCode() <= 0) {
                                    owner.loggedIn = false;
                                    owner.getSessionCallback().onFailure(baseItem.getStatusCode(), "");
                                } else {
                                    owner.loggedIn = true;
                                    owner.getSessionCallback().onSuccess(owner, baseItem);
                                }
                            }
                            //start a new recv log
                            step = 1;
                            size = 4;
                        }
                    } while (false);
                } else {
                    break;
                }
            } catch (SocketTimeoutException ste) {
                error = ste.getMessage();
                break;
            } catch (IOException ioe) {
                error = ioe.getMessage();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
                break;
            }
        }

        //close file
        try {
            // Closes a stream left open mid-step; close errors are ignored because the worker is
            // ending.
            if (fileOutputStream != null) {
                fileOutputStream.close();
                fileOutputStream = null;
            }
        } catch (Exception ex) {
        }

        //delete file
        if (recvLogFile.exists()) {
            recvLogFile.delete();
        }
        if (recvLogUnzipFile.exists()) {
            recvLogUnzipFile.delete();
        }
        if (recvLogHexFile.exists()) {
            recvLogHexFile.delete();
        }
        if (recvLogDecryptFile.exists()) {
            recvLogDecryptFile.delete();
        }

        // The session is closed either way; only an end that was not preceded by closing reports
        // the last error to the callback.
        if(this.owner.isClosing()) {
            this.owner.close();
        } else {
            this.owner.close();
            if(this.owner.getSessionCallback() != null ) {
                this.owner.getSessionCallback().onError(new ErrorEvent(error));
            }
        }
    }

    /**
     * Returns the Base64-decoded text, or the input unchanged if decoding throws, so a non-Base64
     * extension is still parsed as plain text.
     */
    private String decodeBase64(String content) {
        try {
            byte[] contentDecrypted = Base64.decode(content, Base64.DEFAULT);
            content = new String(contentDecrypted);
        } catch (Exception ex) {

        }
        return content;
    }

    /**
     * Reads exactly size bytes from the start of the file.
     */
    private byte[] readHead(File recvHeadFile, int size, byte[] headerReadBuff) throws Exception {
        return readRange(recvHeadFile, 0, size, headerReadBuff);
    }


    /**
     * Skips skipByte bytes, then collects exactly size bytes in reads no larger than readBuff;
     * e.g. 1000 bytes with a 1024-byte buffer take one read when the file delivers them at once. A
     * shorter file throws "end of stream", and both streams are closed even on failure.
     */
    private byte[] readRange(File file, int skipByte, int size, byte[] readBuff) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileInputStream fileInputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            fileInputStream = new FileInputStream(file);
            fileInputStream.skip(skipByte);
            int readBytesCnt = 0;
            int length = 0;
            for (; ; ) {
                //Reading
                int sizeToRead = size - length;
                if (sizeToRead > readBuff.length) {
                    sizeToRead = readBuff.length;
                }
                readBytesCnt = fileInputStream.read(readBuff, 0, sizeToRead);
                if ((readBytesCnt < 0)) {
                    Logger2.logDebug("DownloadWorker", "end of stream and throw exception" + readBytesCnt);
                    throw new Exception("end of stream");
                }
                length += readBytesCnt;

                //------------Write to output stream----------------------------
                byteArrayOutputStream.write(readBuff, 0, readBytesCnt);
                if (length < size) {
                    continue;
                }
                //---------------- OK Done -----------------------------------
                byteArrayOutputStream.flush();
                break;
            } //End of For loop
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }
 }
