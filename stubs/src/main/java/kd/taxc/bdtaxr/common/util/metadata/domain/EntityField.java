// Stand-in for the base tax library's description of a report field (only used as a map value type).
package kd.taxc.bdtaxr.common.util.metadata.domain;

public class EntityField {
}
