// Stand-in for the host platform's confirm-box buttons.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
