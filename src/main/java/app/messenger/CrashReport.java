/*
 * Describes one pending crash report: its name, id, main file, all attached files, extra key-value
 * parameters, a remove operation and whether it came from Java or native code.
 */
package app.messenger;

import java.io.File;
import java.util.Map;

/**
 * A crash report waiting to be sent: its file(s), id and name, the extra values sent with it, and
 * whether it comes from Java or native code.
 */
interface CrashReport {
    enum ReportType {
        JAVA,
        NATIVE
    }

    String getReportName();

    String getReportId();

    File getReportFile();

    File[] getFiles();

    Map<String, String> getCustomParams();

    void remove();

    ReportType getReportType();
}
