/*
 * Runs a login on its own thread. It fetches server.xml for the configured host over HTTPS, then
 * over HTTP, then from a file cached in the app data directory, and copies the parsed settings
 * into ServerAddress and SessionUtil. It then opens a ClientSession and logs in, in some cases
 * after an OTP check, and failed attempts close the session and retry with growing delays. The
 * running flag, the session and the retry count are shared between the login loop and shutdown(),
 * which may run on another thread. Set the listener and the login provider before start(); results
 * come back only through ConnectionListener callbacks.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.miraria.bravotalk.R;
import com.miraria.core.util.DeviceIdUtils;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.client.talk.OTPRequest;
import com.miraria.globalmessenger.client.talk.OTPResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public class XmppConnector extends Thread {
    /**
     * Current session. connect() reuses it while it is connected; a failed attempt closes it and
     * sets it to null, and shutdown() closes it.
     */
    protected ClientSession session;
    /**
     * Volatile because shutdown() clears it from another thread. login() checks it before each
     * attempt and in its catch block, to tell a shutdown from a real failure.
     */
    protected volatile boolean running;
    private ConnectionListener listener;
    private ServerAddress serverAddress;
    /**
     * Consecutive failed attempts. It is reset to 0 after an attempt that ends normally or during
     * shutdown, and once it reaches 3 the next failure ends the loop.
     */
    private int retries;
    private final Context context;
    /**
     * When true, login(Account) enters its loop even with a null account instead of reporting
     * onError(null).
     */
    protected boolean allowEmpty;
    /**
     * When null, run() loads the stored account and login() takes the plain connect path. When
     * set, the server info is fetched on every attempt and the OTP path may apply.
     */
    protected Account loginProvider;
    private OTPRequest otpRequest;
    private boolean connecting;
    /**
     * When false, the first failed attempt is reported through onError and no retry is made.
     */
    protected boolean reconnect = true;

    /**
     * The thread is named XMPPConnector. loginProvider starts null, so run() uses the stored
     * account unless setLoginProvider is called before start().
     */
    public XmppConnector(Context context, ServerAddress serverAddress, boolean allowEmpty) {
        super("XMPPConnector");
        this.context = context;
        this.serverAddress = serverAddress;
        this.allowEmpty = allowEmpty;
        loginProvider = null;
    }

    /**
     * Reads the copy that saveServerXml writes, named host plus _server.xml. When the file is
     * missing or cannot be opened, the stream stays null and is still passed to readStream;
     * fetchServerInfo treats an empty or null result as no cache.
     */
    private String readCachedServerXml(String host) {
        InputStream inputStream = null;
        try {
            String fileName = host + "_server.xml";
            File file = new File(context.getApplicationInfo().dataDir, fileName);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
        } catch (Exception e) {
        }
        return HttpHelper.readStream(inputStream);
    }

    public void setLoginProvider(Account account) {
        loginProvider = account;
    }

    public void setListener(ConnectionListener connectionCloseListener) {
        listener = connectionCloseListener;
    }

    /**
     * Does nothing when there is no server address. All of login's network calls, backoff sleeps
     * and listener callbacks happen on this thread.
     */
    @Override
    public void run() {
        if (serverAddress != null) {
            if (loginProvider == null) {
                login();
            } else {
                login(loginProvider);
            }
        }
    }

    /**
     * running is set before the thread starts, because login's loop breaks at once when it is
     * false. Calling run() directly without start() would therefore make no attempt at all.
     */
    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    /**
     * running is cleared before the thread is interrupted and the session closed. An exception
     * caused by the closed session is then treated in login's catch as a shutdown: retries is
     * reset and the next loop check exits. If the thread is sleeping in backoff, the interrupt
     * lands in the InterruptedException branch instead, which calls onError.
     */
    public void shutdown() {
        Logger2.debug("MessengerCenterService", "shutdown connection helper");
        if (otpRequest != null) {
            otpRequest.close();
        }
        running = false;
        interrupt();
        if (session != null) {
            session.close();
        }
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    /**
     * Short form that passes empty u_no and u_cn.
     */
    public void connect(boolean isXML, String userName, String siteId) throws ConnectionException, AppException3 {
        connect(isXML, userName, siteId, "", "");
    }

    /**
     * Opens or reuses a session and logs in. Exceptions from building, starting or logging in to
     * the session pass up to login()'s retry loop.
     */
    public void connect(boolean isXML, String userName, String siteId, String u_no, String u_cn) throws ConnectionException, AppException3 {
        if (connecting) {
            connecting = false;
            if (session != null) {
                session.close();
                session = null;
            }
        }
        // A new session is built only when none exists or the old one is disconnected: type 0
        // gives AppStorageConfig and any other type gives DataDirSession. onConnected fires before
        // the listener is attached to the new session.
        if (session == null || !session.isConnected()) {
            if (serverAddress.getType() == 0) {
                session = new AppStorageConfig(context, serverAddress);
            } else {
                session = new DataDirSession(context, serverAddress);
            }
            if (listener != null) {
                listener.onConnected(session);
            }
            session.setListener(listener);
        }
        // start() is called even on a reused, connected session, and onConnectionCreated follows
        // it every time.
        session.start();
        if (listener != null) {
            listener.onConnectionCreated(session);
        }
        String uniqueDeviceId = "";
        try {
            uniqueDeviceId = DeviceIdUtils.getDeviceUuid(context);
            SessionUtil.setUniqueDeviceId(context, uniqueDeviceId);
        } catch (Exception e2) {
            // If the device id cannot be read, the method returns without logging in and without
            // throwing, so login() counts the attempt as finished and resets retries.
            return;
        }
        String token = SessionUtil.getPushToken(context);
        // The short login sends only userName, the push token and the device id, so siteId goes
        // unused. The full login also sends siteId, the last update value, u_no and u_cn, and runs
        // only when isXML is true and both names are non-null.
        if (!isXML || userName == null || siteId == null) {
            session.login(userName, token, uniqueDeviceId);
            return;
        }
        session.login(userName, siteId, token, SessionUtil.getLastUpdate(context), uniqueDeviceId, u_no, u_cn);
    }

    /**
     * Returns true only if the whole string parses as a DOM document. External entities and entity
     * expansion are switched off first, and any exception, including the one a null string causes,
     * gives false.
     */
    private boolean isValidXml(String str) {
        boolean valid = false;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the platform parser may not support these features
            }
            factory.setExpandEntityReferences(false);
            factory.newDocumentBuilder().parse(new InputSource(new StringReader(str)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return valid;
        }
    }

    /**
     * The loop is entered only with an account or when allowEmpty is set; otherwise onError(null)
     * is the only result. Each pass is one attempt, and a pass that ends without an exception
     * counts as done and exits. That includes a pass where the network is down or where the OTP
     * step only reports a message.
     */
    public void login(Account account) {
        if (account != null || allowEmpty) {
            if (otpRequest != null) {
                otpRequest.close();
            }
            while (true) {
                if (!running) break;
                try {
                    // A missing network is reported as an error but is not retried, because that
                    // pass ends normally.
                    if (MessengerCenterService.isNetworkConnected(context)) {
                        if (loginProvider == null) {
                            // A config refresh happens only when SessionUtil asks for one. The
                            // flag is cleared when the fetch fails or when connect succeeds; if
                            // connect throws after a good fetch, the flag stays set and the next
                            // retry fetches again.
                            if (SessionUtil.isRequestConfigXml(context)) {
                                if (!fetchServerInfo(serverAddress.getIp())) {
                                    SessionUtil.setRequestConfigXml(context, false);
                                    throw new ConnectionException("Cannot get resolve IP from DNS.");
                                }
                                // With isXML false, connect performs the short login, so the
                                // password passed here as siteId is not sent.
                                connect(false, account.getUserKey(), account.getPassword());
                                SessionUtil.setRequestConfigXml(context, false);
                            } else {
                                connect(false, account.getUserKey(), account.getPassword());
                            }
                        } else if (!fetchServerInfo(serverAddress.getIp())) {
                            throw new ConnectionException("Cannot get resolve IP from DNS.");
                        } else if (serverAddress.isTypeOne()) {
                            // The web login setting comes from the weblogin tag that
                            // fetchServerInfo stores. The OTP request uses loginProvider's fields
                            // while connect uses the account's; when run() starts the login, these
                            // are the same object.
                            if (SessionUtil.isRequireAnythingAaaBbb(context) && !loginProvider.isSelected()) {
                                String username = loginProvider.getUserName();
                                String sideId = loginProvider.getPassword();
                                String displayName = loginProvider.getDisplayName();
                                OTPRequest request = new OTPRequest(username, sideId, displayName);
                                OTPResponse response = request.request(context);
                                // Only a response saying no OTP is needed leads to a connection.
                                // The other outcomes report to the listener and end the loop
                                // without connecting.
                                if (response.isNotNeedOTP()) {
                                    SessionUtil.setCloudDiskSupportFromOtp(context, response.isCloudDiskSupport());
                                    SessionUtil.setWhisperSupportFromOtpLogin(context, response.isWhisperSupport());
                                    connect(true, account.getUserName(), account.getPassword(), response.getU_no(), response.getU_cn());
                                } else if (response.isRequireOTP()) {
                                    listener.onComplete();
                                } else if (response.isOTPNotRegisterYet()) {
                                    String err_otp_not_register = context.getString(R.string.login_otp_not_register);
                                    listener.onCodeMessage(1000, err_otp_not_register);
                                } else {
                                    listener.onCodeMessage(1000, response.getMsg());
                                }
                            } else {
                                connect(true, account.getUserName(), account.getPassword());
                            }
                        } else if (listener != null) {
                            listener.onCodeMessage(100, "");
                        }
                    } else if (listener != null) {
                        listener.onError(new ConnectionException("Network not available."));
                    }
                    // Reached after any pass that ends without an exception, so the retry count
                    // starts over for the next failure.
                    retries = 0;
                    break;
                } catch (Exception ex) {
                    // A failure after shutdown() is neither retried nor reported; the next loop
                    // check exits.
                    if (!running) {
                        retries = 0;
                    } else {
                        Logger2.error("MessengerCenterService", "connection error", ex);
                        try {
                            // session can be null here, for example when the fetch failed before
                            // connect ran, and the resulting exception is ignored.
                            session.close();
                        } catch (Exception ignored) {
                        }
                        session = null;
                        if (!reconnect) {
                            if (listener != null) {
                                listener.onError(ex);
                            }
                            break;
                        }
                        try {
                            if (retries >= 3) {
                                Logger2.error("MessengerCenterService", "maximum number of reconnections - stopping message center");
                                if (listener != null) {
                                    listener.onError(ex);
                                }
                                break;
                            }
                            retries++;
                            // After the increment, the delay in seconds is (2^retries − 1) / 2:
                            // 0.5 s, 1.5 s and 3.5 s for retries 1 to 3. That allows at most four
                            // attempts over about 5.5 s of waiting, and onCode receives the
                            // truncated values 0, 1 and 3.
                            double backOffTime = Math.pow(2.0, retries) - 1.0;
                            float waitFor = (float) (backOffTime / 2.0f);
                            Logger2.error("MessengerCenterService", "retrying in " + waitFor + " seconds (retry=" + retries + ")");
                            if (listener != null) {
                                listener.onCode((int) waitFor);
                            }

                            Thread.sleep((long) (1000.0f * waitFor));
                        } catch (InterruptedException e2) {
                            Logger2.warn("MessengerCenterService", "- interrupted.");
                            if (listener != null) {
                                listener.onError(e2);
                            }
                            break;
                        }
                    }
                }
            }
            // Cleared once the loop ends, so a later call to login() on this object exits at the
            // first check.
            running = false;
        } else if (listener != null) {
            listener.onError(null);
        }

    }

    /**
     * A null account from AccountStore is handled by login(Account) according to allowEmpty.
     */
    public void login() {
        login(AccountStore.getAccount(context));
    }

    /**
     * Overwrites the cached copy that readCachedServerXml reads, using OutputStreamWriter's
     * default charset. Write errors are ignored, so a later fallback may find no usable cache.
     */
    private void saveServerXml(String host, String body) {
        String fileName = host + "_server.xml";
        File file = new File(context.getApplicationInfo().dataDir, fileName);

        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(body);
            outputStreamWriter.flush();
        } catch (IOException e) {

        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only after a document has been read and parsed and its values applied. If all
     * three sources give no valid document, it returns false; an exception during parsing also
     * returns false, before serverAddress is touched.
     */
    protected boolean fetchServerInfo(String host) {
        boolean isSuccess = false;
        InputStream inputStream = null;
        // These defaults apply when a tag is absent. mobile, webdisk and memo start at 1, so those
        // features stay on unless the document turns them off; the rest start at 0.
        int osport = 0, sslport = 0, newver = 0, sslflag = 0, zip = 0, cnt = 0, mobile = 1, attach = 0, trackgps = 0, webdisk = 1, memo = 1, cloundDiskMode = 0;
        int chatBoardMode = 0, webLoginMode = 0, groupCallMode = 0;
        long maxsize = 0;
        String host2 = "", title = "";
        String response;
        StringReader stringReader;
        XmlPullParser xmlPullParser;
        int eventType;
        VoiceIPServer voiceIPServer = new VoiceIPServer();
        try {
            // The host appears twice in the URL: as the server name and as a path segment under
            // winapp.
            String url = String.format(Locale.ENGLISH, "https://%s/winapp/%s/messenger/server.xml", host, host);
            Logger2.info("MessengerCenterService", "resolve dns ip with url " + url);
            inputStream = UrlStreamOpener.open(context, url);
            response = HttpHelper.readStream(inputStream);
            // A null stream, or text that does not parse as XML, moves on to plain HTTP and then
            // to the cached file.
            if (inputStream == null || !isValidXml(response)) {
                url = String.format(Locale.ENGLISH, "http://%s/winapp/%s/messenger/server.xml", host, host);

                Logger2.info("MessengerCenterService", "resolve dns ip with url " + url);
                inputStream = UrlStreamOpener.open(context, url);
                response = HttpHelper.readStream(inputStream);
                if (inputStream == null || !isValidXml(response)) {
                    response = readCachedServerXml(host);
                    if (TextUtils.isEmpty(response)) {
                        return isSuccess;
                    }
                }
            }

            // Whichever text was chosen, including the cached copy, is written to the cache before
            // it is parsed.
            saveServerXml(host, response);
            try {

                stringReader = new StringReader(response);
                xmlPullParser = Xml.newPullParser();
                xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlPullParser.setInput(stringReader);
                eventType = xmlPullParser.getEventType();


                // Event 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG. Tags are matched by
                // name at any depth, and unknown tags are skipped.
                while (eventType != 1) {
                    if (eventType == 2) {
                        String tagName = xmlPullParser.getName();
                        if (tagName.equals("title")) {
                            title = xmlPullParser.nextText();
                        } else if (tagName.equals("serverinfo")) {
                            host2 = xmlPullParser.getAttributeValue(null, "ip");
                            // These values have no local catch: the serverinfo port, newver, zip,
                            // onelimit, maxfilesize, the ssl text, and the sip video and active
                            // values. A bad number in any of them ends parsing, and the method
                            // returns false.
                            osport = Integer.parseInt(xmlPullParser.getAttributeValue(null, "port"));
                        } else if (tagName.equals("newver")) {
                            newver = Integer.parseInt(xmlPullParser.nextText());
                        } else if (tagName.equals("zip")) {
                            zip = Integer.parseInt(xmlPullParser.nextText());
                        } else if (tagName.equals("chatroom")) {
                            String oneLimit = xmlPullParser.getAttributeValue(null, "onelimit");
                            if (!TextUtils.isEmpty(oneLimit)) {
                                cnt = Integer.parseInt(oneLimit);
                            }
                        } else if (tagName.equals("fileconfig")) {
                            String maxFileSize = xmlPullParser.getAttributeValue(null, "maxfilesize");
                            if (!TextUtils.isEmpty(maxFileSize)) {
                                maxsize = Long.parseLong(maxFileSize);
                            }
                        } else if (tagName.equals("savebutton")) {
                            String mo = xmlPullParser.getAttributeValue(null, "mobile");
                            mobile = 1;
                            try {
                                // For these tags, a value that is not a number keeps the default
                                // set just above it: 1 for savebutton and memo, 0 for the others.
                                // So a webdisk tag with bad text turns that feature off, while a
                                // memo tag with bad text leaves it on.
                                mobile = Integer.parseInt(mo);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("transferfilebyweb")) {
                            String at = xmlPullParser.nextText();
                            attach = 0;
                            try {
                                attach = Integer.parseInt(at);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("trackgps")) {
                            String gps = xmlPullParser.nextText();
                            trackgps = 0;
                            try {
                                trackgps = Integer.parseInt(gps);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("webdisk")) {
                            String web = xmlPullParser.nextText();
                            webdisk = 0;
                            try {
                                webdisk = Integer.parseInt(web);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("memo")) {
                            String myMemo = xmlPullParser.nextText();
                            memo = 1;
                            try {
                                memo = Integer.parseInt(myMemo);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("roomlist")) {
                            String cloundDiskUse = xmlPullParser.getAttributeValue(null, "division_onetoone");
                            cloundDiskMode = 0;
                            try {
                                cloundDiskMode = Integer.parseInt(cloundDiskUse);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("chatboard")) {
                            String chatBoard = xmlPullParser.nextText();
                            chatBoardMode = 0;
                            try {
                                chatBoardMode = Integer.parseInt(chatBoard);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("weblogin")) {
                            String webLogin = xmlPullParser.nextText();
                            webLoginMode = 0;
                            try {
                                webLoginMode = Integer.parseInt(webLogin);
                            } catch (Exception e) {

                            }
                        } else if (tagName.equals("ssl")) {
                            String ssl_port = xmlPullParser.getAttributeValue(null, "port");
                            // Without a port attribute, the SSL port copies osport. osport is set
                            // only if serverinfo came earlier in the document; otherwise it is
                            // still 0.
                            sslport = TextUtils.isEmpty(ssl_port) ? osport : Integer.parseInt(ssl_port);
                            sslflag = Integer.parseInt(xmlPullParser.nextText());
                        } else if (tagName.equals("sip")) {
                            voiceIPServer.setSipIP(xmlPullParser.getAttributeValue(null, "ip"));
                            voiceIPServer.setSipPort(xmlPullParser.getAttributeValue(null, "port"));
                            voiceIPServer.setSipProtocol(xmlPullParser.getAttributeValue(null, "protocol"));
                            String videoCall = xmlPullParser.getAttributeValue(null, "video");
                            // A video value above 0 marks video calls as supported. The groupcall
                            // attribute is then parsed into groupCallMode with its own local
                            // catch.
                            boolean isSupport = (TextUtils.isEmpty(videoCall) ? 0 : Integer.parseInt(videoCall)) > 0;
                            voiceIPServer.setSupportVideoCall(isSupport);
                            videoCall = xmlPullParser.getAttributeValue(null, "groupcall");
                            groupCallMode = 0;
                            try {
                                groupCallMode = Integer.parseInt(videoCall);
                            } catch (Exception e) {

                            }
                            String active = xmlPullParser.nextText();
                            // The sip element's text is the active flag, which is 0 when the text
                            // is empty.
                            voiceIPServer.setIsActiveSip(TextUtils.isEmpty(active) ? 0 : Integer.parseInt(active));
                        }
                    }
                    eventType = xmlPullParser.next();
                }
                // Applied only after the whole document has parsed. Without a serverinfo tag, the
                // host becomes the empty string and the port 0.
                serverAddress.setHost(host2);
                serverAddress.setPort(osport);
                serverAddress.setVersion(newver);
                serverAddress.setSsl(sslflag);
                serverAddress.setZip(zip);
                serverAddress.setSslPort(sslport);
                // A value of 0 means the limit was missing, and it becomes 200 × 1024 × 1024 =
                // 209,715,200 bytes. A missing onelimit likewise gives 50 contacts.
                if (maxsize == 0) maxsize = 200 * 1024 * 1024;
                SessionUtil.setMaxFileSize(context, maxsize);
                SessionUtil.setMaxNumberContact(context, cnt == 0 ? 50 : cnt);
                SessionUtil.setFileCanDownload(context, (mobile > 0));
                SessionUtil.setVoiceIPServer(context, voiceIPServer);
                SessionUtil.setFileTransferByWeb(context, attach);
                SessionUtil.setSupportTrackGps(context, trackgps);
                SessionUtil.setCloudDiskSupported(context, webdisk > 0);
                SessionUtil.setWhisperSupported(context, memo > 0);
                SessionUtil.setGroupCallSupported(context, groupCallMode > 0);
                SessionUtil.setChatBoardSupported(context, chatBoardMode > 0);
                // login() reads this back to decide whether the OTP check is needed.
                SessionUtil.setRequireAnythingAaaBbb(context, webLoginMode > 0);
                SessionUtil.setRequireDivisionOneOne(context, cloundDiskMode > 0);

                if (listener != null) {
                    listener.onInfo(title, host2, osport, serverAddress.getType(), sslflag, zip, sslport);
                }
                if (inputStream != null) inputStream.close();
                return true;
            } catch (Exception e) {
                Logger2.info("MessengerCenterService", e.getMessage());
                e.printStackTrace();
            }

        } catch (Exception ex) {
            Logger2.info("MessengerCenterService", ex.getMessage());
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) {
                Logger2.info("MessengerCenterService", ex.getMessage());
            }

        }
        return isSuccess;

    }

    /**
     * Callbacks from login and connect. onConnected fires on a newly built session before it gets
     * the listener, onConnectionCreated after each session.start(), onError on final failures, and
     * onComplete when an OTP is required.
     */
    public interface ConnectionListener extends SessionCallback {
        void onComplete();

        void onError(Exception exception);

        void onConnected(ClientSession session);

        void onConnectionCreated(ClientSession session);

        void onConnectionError(Exception exception);
    }
}
