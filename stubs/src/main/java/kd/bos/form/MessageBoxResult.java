// Stand-in for the platform enum kd.bos.form.MessageBoxResult: the button a confirm was answered with.
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2),
    Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
