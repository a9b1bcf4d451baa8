/*
 * Exposes the experiment reporting flag as a SettingsValue, answering asBoolean with the flag's
 * isDismissible result.
 */
package app.messenger;

/**
 * Reads the experiment reporting flag.
 */
final class SettingsFactory implements SettingsValue {
    private final ExperimentReportingFlag flag = new ExperimentReportingFlag();

    @Override
    public boolean asBoolean() {
        return flag.isDismissible();
    }
}
