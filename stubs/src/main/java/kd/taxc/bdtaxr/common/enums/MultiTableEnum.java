// Stand-in for the base tax library's declaration table sets: main table, cell table and report model.
// TSCOO1 holds declarations (tpo_declare_main_tsc), TSD001 holds drafts (tpo_declare_main_tsd). A
// stored declaration is a main record (org, templatetype, skssqq, skssqz, billno, modelid) plus cell
// rows in the detail table (entryid = main id, cellnumber, value).
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {

    TSCOO1("tpo_declare_main_tsc", "tpo_declare_detail_tsc", "TSC001", 1L),
    TSD001("tpo_declare_main_tsd", "tpo_declare_detail_tsd", "TSD001", 2L);

    private final String declareMainTable;
    private final String declareDetailTable;
    private final String model;
    private final Long modelId;

    MultiTableEnum(String declareMainTable, String declareDetailTable, String model, Long modelId) {
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
        this.model = model;
        this.modelId = modelId;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTable() {
        return declareDetailTable;
    }

    /** The number of the report model (tpo_model). */
    public String getModel() {
        return model;
    }

    public Long getModelId() {
        return modelId;
    }

    /** The table set of a model id; null for an unknown id. */
    public static MultiTableEnum getByModelId(Long modelId) {
        for (MultiTableEnum value : values()) {
            if (value.modelId.equals(modelId)) {
                return value;
            }
        }
        return null;
    }
}
