// Stand-in for the host platform's confirm-box answer: Yes for the first button (OK or Yes), No for
// the other (Cancel or No).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1), No(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
