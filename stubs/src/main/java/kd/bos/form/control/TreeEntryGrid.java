// Stand-in for the host platform's tree entry grid (rows linked by pid).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
