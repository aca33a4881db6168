// Stand-in for the host platform's list filter-panel conditions, by field path ("org.id", "ruletype").
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** Stand-in: a user chooses these values for the field in the list's filter panel. */
    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ControlFilter(values));
    }
}
