/*
 * Field contract used by FieldValidator: a numeric state, error text and an owning component, plus
 * a checked flag.
 */
package unnamed;

public interface ValidatedField {
    UiComponent getComponent();

    int getState();

    boolean isChecked();

    void setChecked(boolean z);

    void setError(String str);

    void setState(int i);
}
