package app.messenger;

public interface FieldValue extends BaseFieldValue {
    FieldValueHandle getInput();
    int getFlags();
    FieldState getResult();
    void setListener(FieldListener l);
    FieldValueHandle getOutput();
}
