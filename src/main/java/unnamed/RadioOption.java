/*
 * Holds one radio option's label, wrapped in a one-element array for flow drawing, and the value
 * returned once it is chosen.
 */
package unnamed;

final class RadioOption {
    private final String[] labels;
    private final String value;

    RadioOption(final String label, final String value) {
        labels = new String[] {label};
        this.value = value;
    }

    public final String[] getLabels() {
        return labels;
    }

    public final String getValue() {
        return value;
    }
}
