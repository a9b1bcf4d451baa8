/*
 * Uploads a list of local photo files as one multipart request and parses the reply into
 * PatientUploadPhotoResponse. getBody turns each path into a file part, taking the content type
 * from the file's extension as looked up in a MIME table parsed from an XML resource. Headers and
 * URL are built from the session at call time, as in the other patient requests.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.content.Context;

import app.messenger.BaseMultipartRequest;
import app.messenger.FilePart;
import app.messenger.HttpHeaders;
import app.messenger.MimeTypeMap2;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class PatientUploadPhotoFilesRequest extends BaseMultipartRequest<PatientUploadPhotoResponse> {
    private static final String TAG = "PatientUploadPhotoFilesRequest";
    private List<String> files;
    private Context mContext;

    public PatientUploadPhotoFilesRequest (Context context, List<String> files) {
        super(PatientUploadPhotoResponse.class);
        this.mContext = context;
        this.files = files;
    }

    @Override
    public Vector<FilePart> getBody() {
        // The MIME table is parsed from the resource again on every getBody call.
        MimeTypeMap2 mime = FileUtils.parseXmlResource(mContext, R.xml.mimetypes);

        Vector<FilePart> body = new Vector<>();

        // A null list yields an empty body rather than an error here.
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                String filePath = files.get(i);
                // Only wraps the path; whether the file exists or is readable is not checked here.
                File file = new File(filePath);

                // The lookup uses the extension of the bare file name, so the directory part of
                // the path plays no role.
                String contentType = mime.getMimeTypeForExtension(FileUtils.getExtension(file.getName()));
                // Part names follow list order, so the third path in the list is sent as "photo2".
                FilePart filePart = new FilePart("photo" + i, file, contentType);
                body.add(filePart);
            }
        }

        return body;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = HttpHeaders.defaultHeaders();
        headers.put("login_key", SessionUtil.getLoginKey(mContext));
        return headers;
    }

    @Override
    public String getURL() {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient_new/upload_file", "https://", SessionUtil.getLastDomain(mContext));
        Logger2.logDebug(TAG, url);
        return url;
    }
}
