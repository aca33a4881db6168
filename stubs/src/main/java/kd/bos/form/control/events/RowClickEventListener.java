// Stand-in for the host platform's grid row-click listener (no row click is raised by the stand-in).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
