// Stand-in for the host platform's "prepare properties" event of an operation: the field keys the
// plug-ins want loaded (the stand-in always loads whole records, so the list is only collected).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
