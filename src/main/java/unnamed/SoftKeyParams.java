/*
 * Holds the left, center, right and extra slot entries that SoftKeyManager.applyParams copies onto
 * the soft keys; a null entry leaves its slot untouched. The arrays are stored as given, so later
 * changes to them show through.
 */
package unnamed;

public final class SoftKeyParams {
    private final Object[] centerParams;
    private final Object[] extraParams;
    private final Object[] leftParams;
    private final Object[] rightParams;

    public SoftKeyParams(Object[] objArr, Object[] objArr2, Object[] objArr3, Object[] objArr4) {
        // Only the first three arrays are checked for four elements; extraParams is accepted at
        // any length.
        if ((objArr != null && objArr.length != 4) || ((objArr2 != null && objArr2.length != 4) || (objArr3 != null && objArr3.length != 4))) {
            throw new IllegalArgumentException("The given softkey params array MUST have 4 elements!");
        }
        this.leftParams = objArr;
        this.centerParams = objArr2;
        this.rightParams = objArr3;
        this.extraParams = objArr4;
    }

    public final Object[] getLeftParams() {
        return this.leftParams;
    }

    public final Object[] getCenterParams() {
        return this.centerParams;
    }

    public final Object[] getRightParams() {
        return this.rightParams;
    }

    public final Object[] getExtraParams() {
        return this.extraParams;
    }
}
