// Stand-in for the host platform's bill entity type (a main entity type).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BillEntityType(String name) {
        super(name);
    }
}
