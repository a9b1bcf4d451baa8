/*
 * Immutable description of one form input: its name, label, hint, placeholder and initial value,
 * and whether it is required and enabled.
 */
package app.messenger;

public class FormField {
    public final String hint;
    public final String label;
    public final String name;
    public final String placeholder;
    public final String value;
    public final boolean enabled;
    public final boolean required;

    /**
     * The arguments come in this order: name, hint, value, required, placeholder, enabled, label.
     * This is not the order the fields are declared in.
     */
    public FormField(String str, String str2, String str3, boolean z, String str4, boolean z2, String str5) {
        this.name = str;
        this.hint = str2;
        this.value = str3;
        this.required = z;
        this.placeholder = str4;
        this.enabled = z2;
        this.label = str5;
    }
}
