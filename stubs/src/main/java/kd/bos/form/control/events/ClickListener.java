// Stand-in for the host platform's control click listener (the event's source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject e);
}
