/*
 * Static HTTP helpers that build an Apache SSLSocketFactory over an empty key store, download a
 * URL into a file, and read a stream into text. downloadFile opens the connection, sets the method
 * and 30-second timeouts, then streams the response body through copyStream into the target file;
 * it reports any failure as false. TrustAllSocketFactory makes its sockets from a TLS SSLContext
 * set up with the default managers, and it checks the host name on sockets layered over an
 * existing connection.
 */
package app.messenger;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

public final class HttpHelper {

    public static SSLSocketFactory createTrustAllSocketFactory(final Context ctx) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream sets up an empty key store. A KeyStore that was never loaded
        // throws when it is used, so this step must come before the factory is built.
        trustStore.load(null, null);

        final SSLSocketFactory _socketFactory = new TrustAllSocketFactory(trustStore);

        // createSocket(Socket, String, int, boolean) calls this verifier after layering TLS over
        // an existing socket.
        _socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        return _socketFactory;
    }

    public static boolean downloadFile(final String fileUrl, final String httpMethod, final File targetFile) {
        BufferedOutputStream out = null;
        DataInputStream in = null;

        try {
            final URL url = new URL(fileUrl);
            URLConnection urlConnection = url.openConnection();

            // Only HTTP and HTTPS connections take a request method. For other URL schemes the
            // httpMethod argument is ignored.
            if(urlConnection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsCon = (HttpsURLConnection) urlConnection;

                httpsCon.setRequestMethod(httpMethod);
            } else if(urlConnection instanceof HttpURLConnection) {
                final HttpURLConnection httpCon = (HttpURLConnection) urlConnection;

                httpCon.setRequestMethod(httpMethod);
            }

            // Output is enabled only for POST, and no request body is written here.
            if("POST".equals(httpMethod)) {
                urlConnection.setDoOutput(true);
            }

            urlConnection.setDoInput(true);
            // Both the connect and the read give up after 30000 ms. A timeout surfaces as an
            // exception, and the method then returns false.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            // The target file is opened before the response is requested, so a failed request can
            // leave an empty or partial file behind.
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            in = new DataInputStream(urlConnection.getInputStream());

            copyStream(in, out);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // An error while closing also makes the method return false, even after a successful
            // copy.
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static void copyStream(final InputStream in, final OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1 at end of stream. Only the len bytes
        // actually read are written, so a final read of 300 bytes writes just those 300.
        byte[] buf = new byte[1024];

        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Flushing pushes the last buffered bytes to the file before the caller closes the
        // streams.
        out.flush();
    }

    /**
     * Decodes with the platform default charset and ends every line with '\n', so "a\r\nb" becomes
     * "a\nb\n". Read and close errors are swallowed, and the text read before the error is
     * returned, so the result is never null.
     */
    public static String readStream(final InputStream is) {
        final StringBuilder sb = new StringBuilder();

        try {
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            try {
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } catch (IOException ex) {

            } finally {
                bufferedReader.close();
            }
        } catch (Exception ex) {

        }

        return sb.toString();
    }

    private static final class TrustAllSocketFactory extends SSLSocketFactory {
        /**
         * Set up after the superclass constructor but before the constructor body, so init below
         * sees a ready context.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Null arguments make the context use the default key managers, the default trust
            // managers and the default random source.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // The host is checked against the layered socket's session; a failing check throws, so
            // that socket is not returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
    }
}
