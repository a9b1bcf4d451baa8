/*
 * Represents one crash report stored as a single file on disk and exposes it as a JAVA-type
 * CrashReport. The constructor copies the given parameters and, for an empty file, merges in
 * default parameters. The getters derive the report's name and id from the file, and remove
 * deletes it.
 */
package app.messenger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class CrashReportFile implements CrashReport {
    private final File reportFile;
    private final File[] files;
    private final Map<String, String> customParams;

    public CrashReportFile(File reportFile) {
        this(reportFile, Collections.<String, String>emptyMap());
    }

    public CrashReportFile(File reportFile, Map<String, String> customParams) {
        this.reportFile = reportFile;
        this.files = new File[] { reportFile };
        // Copied into a private HashMap, so later changes to the caller's map don't reach this
        // report; defaults merged next overwrite any caller keys they share.
        this.customParams = new HashMap<>(customParams);
        if(reportFile.length() == 0L) {
            this.customParams.putAll(ReportDefaults.defaultParams);
        }
    }

    @Override
    public File[] getFiles() {
        return files;
    }

    @Override
    public String getReportId() {
        String reportName = getReportName();
        // Keeps the name up to its last character with code 46; when there is none, lastIndexOf
        // returns -1 and substring throws.
        return reportName.substring(0, reportName.lastIndexOf(46));
    }

    @Override
    public Map<String, String> getCustomParams() {
        return Collections.unmodifiableMap(customParams);
    }

    @Override
    public String getReportName() {
        return getReportFile().getName();
    }

    @Override
    public CrashReport.ReportType getReportType() {
        return CrashReport.ReportType.JAVA;
    }

    @Override
    public File getReportFile() {
        return reportFile;
    }

    @Override
    public void remove() {
        CrashReporter.getLogger().log("CrashlyticsCore", "Removing report at " + reportFile.getPath());
        reportFile.delete();
    }
}
