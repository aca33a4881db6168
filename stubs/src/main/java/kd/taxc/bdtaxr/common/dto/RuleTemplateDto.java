// Stand-in for the base tax library's rule-template descriptor: which rule-setting entry a form
// key belongs to. The rule-setting fields are named <field><suffix> (table1, amountfield11,
// conditionjson1...), on the entry entryentity<suffix>.
package kd.taxc.bdtaxr.common.dto;

import java.util.Arrays;
import java.util.List;

public class RuleTemplateDto {

    private static final List<String> FIELDS = Arrays.asList("bizname", "table", "amountfield", "datadirection",
            "filtercondition", "conditionjson", "advancedconfjson", "absolute", "datatype", "vatrate", "jsbl");

    private final String suffix;

    public RuleTemplateDto(String suffix) {
        this.suffix = suffix == null ? "" : suffix;
    }

    /** The rule-setting field names without suffix. */
    public List<String> getAllFields() {
        return FIELDS;
    }

    public String getSuffix() {
        return suffix;
    }

    /** The name of a rule-setting field of this entry, e.g. field("table") gives "table1". */
    public String field(String name) {
        return name + suffix;
    }

    /** The entry holding this template's rule settings. */
    public String getEntryName() {
        return "entryentity" + suffix;
    }
}
