// Stand-in for the host platform's form show types (how a form opens).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
