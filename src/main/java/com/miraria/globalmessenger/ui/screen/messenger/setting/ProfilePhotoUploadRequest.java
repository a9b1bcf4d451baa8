package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;

import com.google.gson.JsonObject;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.BaseMultipartRequest;
import app.messenger.FilePart;
import app.messenger.HttpHeaders;

/**
 * Posts the user's new photo (the cropped JPEG) to the address PhotoLoader loads users' photos
 * from; the server then tells the clients the photo's new time (USERMODINFO PHOTOTIMES).
 */
public class ProfilePhotoUploadRequest extends BaseMultipartRequest<JsonObject> {
    private final Context context;
    private final File photo;

    public ProfilePhotoUploadRequest(Context context, File photo) {
        super(JsonObject.class);
        this.context = context;
        this.photo = photo;
    }

    @Override
    public Vector<FilePart> getBody() {
        Vector<FilePart> body = new Vector<>();
        body.add(new FilePart("photo", photo, "image/jpeg"));
        return body;
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpHeaders.defaultHeaders();
    }

    @Override
    public String getURL() {
        return String.format(Locale.ENGLISH, "%s%s/eapproval/photo_mobiletalk.php?userkey=%s&authkey=%s", "http://",
                SessionUtil.getServerAddress(context).getHost(), AccountStore.getActiveAccount(context).getUserKey(), SessionUtil.getAuthKey(context));
    }
}
