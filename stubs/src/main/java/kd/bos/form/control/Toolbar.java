// Stand-in for the host platform's toolbar control (item clicks: Control.itemClick).
package kd.bos.form.control;

public class Toolbar extends Control {
}
