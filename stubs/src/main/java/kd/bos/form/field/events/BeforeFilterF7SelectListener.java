// Stand-in for the host platform's before-F7 listener of a list filter field.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
