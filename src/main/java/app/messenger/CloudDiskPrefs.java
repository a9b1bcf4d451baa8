/*
 * Keeps the cloud-disk login settings in memory and mirrors them to a private SharedPreferences
 * file. These settings are the domain, user name, password, token, device id and an app-source
 * code. The constructor loads the stored values at once. Setters change only the in-memory copy
 * until save() writes every field back. The password goes through AES.encrypt on save and
 * AES.decrypt on load, so the file never holds it as given. A shared instance built on the
 * application context is reached through getInstance.
 */
package app.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.miraria.encryptutils.aes.AES;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;

public class CloudDiskPrefs {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static CloudDiskPrefs instance;

    private Context context;

    private SharedPreferences prefs;

    private String domain;
    private String username;
    private String password;
    private String token;
    private String deviceId;
    /**
     * Has no setter here, so it is changed only by load and is written back unchanged by save.
     */
    private int fromApp;

    public String getDomain() {
        return domain;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("clouddisk_domain", domain).putString("clouddisk_username", username)
                .putString("clouddisk_password", AES.encrypt(password))
                .putInt("clouddisk_from_app", fromApp)
                .putString("clouddisk_token", token).putString("clouddisk_device_id", deviceId);
        // commit writes synchronously on the calling thread, so the values are on disk when save
        // returns.
        editor.commit();
    }

    public String getUsername() {
        return username;
    }

    public void load() {
        // Absent keys read as empty strings, so a fresh install yields empty domain, user name,
        // token and device id rather than null.
        domain = prefs.getString("clouddisk_domain", "");
        username = prefs.getString("clouddisk_username", "");
        password = AES.decrypt(prefs.getString("clouddisk_password", ""));
        token = prefs.getString("clouddisk_token", "");
        // When nothing was saved yet, the source falls back to the UNKNOWN code.
        fromApp = prefs.getInt("clouddisk_from_app", CloudDiskFileExplorer.AppSource.UNKNOWN.getCode());
        deviceId = prefs.getString("clouddisk_device_id", "");
    }

    public static CloudDiskPrefs getInstance(Context context) {
        if (instance == null) {
            // The application context is kept because a static field outlives any activity passed
            // in.
            instance = new CloudDiskPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public CloudDiskPrefs(Context context) {
        this.context = context;

        prefs = this.context.getSharedPreferences("Prefs_Clouddisk_File_Explorer", Context.MODE_PRIVATE);
        // Loading here lets the getters return stored values right after construction, with no
        // separate load call.
        load();
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
