// Stand-in for the host platform's list filter-panel condition: the values chosen for one field.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {

    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
