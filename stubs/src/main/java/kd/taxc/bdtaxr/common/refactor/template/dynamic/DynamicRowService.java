// Stand-in for the base tax library's dynamic-row service: the identity of a dynamic-row cell
// that survives re-numbering of the rows.
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class DynamicRowService {

    /**
     * The unique value of a cell: "table#column#v1_v2..." where table is the report item's text
     * before the first '#', column the text after its last '#', and v1, v2... the row's values of
     * the identity columns (comma-separated column names, a "table#" prefix ignored; all the row's columns in name order when
     * blank). The row index in the report item plays no part.
     */
    public static String getDynamicUniqueValue(String reportItem, Map<String, String> rowData, String identityColumns) {
        String table = StringUtils.substringBefore(reportItem, "#");
        String column = StringUtils.substringAfterLast(reportItem, "#");
        List<String> values = new ArrayList<>();
        if (StringUtils.isBlank(identityColumns)) {
            values.addAll(new TreeMap<>(rowData).values());
        } else {
            for (String col : identityColumns.split(",")) {
                String name = col.trim();
                values.add(rowData.get(name.contains("#") ? StringUtils.substringAfterLast(name, "#") : name));
            }
        }
        return table + "#" + column + "#" + StringUtils.join(values, "_");
    }
}
