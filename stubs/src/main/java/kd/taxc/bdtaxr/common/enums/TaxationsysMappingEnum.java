// Stand-in for the base tax library's taxation systems (China: taxation system "001", id 1).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {

    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
