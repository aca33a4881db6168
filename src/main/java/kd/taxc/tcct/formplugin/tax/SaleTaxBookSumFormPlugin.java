/*
 * Keeps the computed fields of a sales tax book summary form in step with user edits. After data
 * binds, the stored price method and tax type are read into isTaxprice and taxType, which then
 * decide field visibility and which calculations run. Changing the org, material or period looks
 * up a profit rate or, under the product method, the latest ledger price and amount; picking a tax
 * rate record fills the rate fields. Edits to quantity, price, rates or amount recompute the tax
 * amount and tax price, using the current model values for every input not being changed.
 */
package kd.taxc.tcct.formplugin.tax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleTaxBookSumFormPlugin extends AbstractFormPlugin {
    private static final String PRICEMETHOD_KEY = "pricemethod";
    private static final String PROFITRATE_KEY = "profitrate";
    private static final String TAXTYPE_KEY = "taxtype";
    private static final String FLATRATE_KEY = "flatrate";
    private static final String FIXEDRATE_KEY = "fixedrate";
    private static final String LEGALUNIT_KEY = "legalunit";
    private static final String COEFFICIENT_KEY = "coefficient";
    private static final String LEGALQTY_KEY = "legalqty";
    private static final String TAXPRICE_KEY = "taxprice";
    private static final String TAXAMOUNT_KEY = "taxamount";
    private static final String USEORG_KEY = "org";
    private static final String MATERIEID_KEY = "materieid";
    private static final String TAXPERIODSTART_KEY = "taxperiodstart";
    private static final String TAXPERIODEND_KEY = "taxperiodend";
    private static final String TAXRATE_KEY = "taxrate";
    private static final String USEQTY_KEY = "useqty";
    private static final String PRICE_KEY = "price";
    /**
     * True for the tax price method and false otherwise. The tax amount and tax price are computed
     * only when it is true, and it selects which lookup changeProfitrateValue runs. It stays true
     * until a stored bill or an edit of the price method sets it.
     */
    private boolean isTaxprice=true;
    /**
     * Numeric tax type, handled for the values 1 to 4, which picks the tax amount formula and the
     * visible rate fields. It starts at 1 until a stored or edited value replaces it.
     */
    private int taxType=1;
    /**
     * Ledger entity that the product-method branch of changeProfitrateValue reads for the latest
     * tax price and amount.
     */
    private static final String TABLE_LEDGER = "tcct_sale_tax_ledger";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A stored bill brings its own price method and tax type; blank values keep the defaults.
        String priceMethod = (String) getModel().getValue(PRICEMETHOD_KEY);
        if (StringUtils.isNotBlank(priceMethod)) {
            isTaxprice = "taxprice".equals(priceMethod);
        }
        String storedTaxType = (String) getModel().getValue(TAXTYPE_KEY);
        if (StringUtils.isNotBlank(storedTaxType)) {
            // Integer.parseInt throws NumberFormatException if the stored text is not a number.
            taxType = Integer.parseInt(storedTaxType);
        }
        // Runs after isTaxprice is read, so the profit rate and tax type fields match the stored
        // price method.
        changePriceMethodVisibleAndEnable();
        // initTaxType hides the rate, legal unit, coefficient and legal quantity fields whatever
        // taxType was read. They are shown only when a tax type change reaches
        // changeTaxTypeVisibleAndEnable.
        initTaxType();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            if (PRICEMETHOD_KEY.equals(propName)) {
                String enumStr = (String) newValue;
                // Maps the method text to 1 for "taxprice" and 2 for "product", leaving 0 for
                // anything else. Only 1 sets isTaxprice, so any other non-blank text turns the tax
                // price method off. A blank value leaves isTaxprice and the layout unchanged.
                int priceMethodValue = 0;
                if (StringUtils.isNotBlank(enumStr)) {
                    switch (enumStr) {
                        case "taxprice":
                            priceMethodValue = 1;
                            break;
                        case "product":
                            priceMethodValue = 2;
                            break;
                        default:
                            break;
                    }
                    isTaxprice = priceMethodValue == 1;
                    changePriceMethodVisibleAndEnable();
                }
            } else if (TAXTYPE_KEY.equals(propName)) {
                String taxTypeText = (String) newValue;
                // A blank tax type changes nothing; any other value is numeric text and parsed.
                if (StringUtils.isNotBlank(taxTypeText)) {
                    taxType = Integer.parseInt(taxTypeText);
                    // Relies on taxType already holding the new value. Values outside 1 to 4 leave
                    // the layout as it was.
                    changeTaxTypeVisibleAndEnable();
                }

            } else if (USEORG_KEY.equals(propName)) {
                // Org, material, period start and period end all feed one lookup, and it runs only
                // once all four are filled.
                changeProfitrateValue(newValue, getModel().getValue(MATERIEID_KEY),
                                    getModel().getValue(TAXPERIODSTART_KEY),
                                    getModel().getValue(TAXPERIODEND_KEY));
            } else if (MATERIEID_KEY.equals(propName)) {
                changeProfitrateValue(getModel().getValue(USEORG_KEY), newValue,
                                    getModel().getValue(TAXPERIODSTART_KEY),
                                    getModel().getValue(TAXPERIODEND_KEY));
            } else if (TAXPERIODSTART_KEY.equals(propName)) {
                changeProfitrateValue(getModel().getValue(USEORG_KEY),
                                    getModel().getValue(MATERIEID_KEY), newValue,
                                    getModel().getValue(TAXPERIODEND_KEY));
            } else if (TAXPERIODEND_KEY.equals(propName)) {
                changeProfitrateValue(getModel().getValue(USEORG_KEY),
                                    getModel().getValue(MATERIEID_KEY),
                                    getModel().getValue(TAXPERIODSTART_KEY), newValue);
            } else if ( TAXRATE_KEY.equals(propName) && newValue != null) {
                DynamicObject taxRate=(DynamicObject) newValue;
                // Picking a tax rate record fills tax type, legal unit, fixed rate and flat rate
                // from that record; clearing the field leaves them as they are.
                getModel().setValue(TAXTYPE_KEY, taxRate.getString("taxabletype"));
                getModel().setValue(LEGALUNIT_KEY, taxRate.getString("quotaunit"));
                getModel().setValue(FIXEDRATE_KEY, taxRate.getString("quotataxrate"));
                String proportionaltaxrate = taxRate.getString("proportionaltaxrate");
                // The rate text drops its percent sign and is scaled to a fraction, e.g. "13%"
                // becomes 13 / 100 = 0.13 for the flat rate. A record without one empties the flat
                // rate.
                BigDecimal flatRate = StringUtils.isBlank(proportionaltaxrate) ? null
                                    : BigDecimal.valueOf(Double.parseDouble(proportionaltaxrate.replace("%","")) / 100);
                getModel().setValue(FLATRATE_KEY, flatRate);
            } else if (USEQTY_KEY.equals(propName)){
                // The tax price is computed first from the amount currently in the model, and then
                // the amount is recomputed from the new quantity. If that write is reported as a
                // change, the tax amount branch below recomputes the price from the new amount.
                setTaxPriceValue(newValue, getModel().getValue(TAXAMOUNT_KEY));
                setTaxamountValue(newValue, getModel().getValue(PRICE_KEY), getModel().getValue(FLATRATE_KEY),
                                    getModel().getValue(PROFITRATE_KEY), getModel().getValue(FIXEDRATE_KEY));
            }else if (TAXAMOUNT_KEY.equals(propName)){
                // A hand-entered or computed tax amount gives the unit tax price, e.g. an amount
                // of 1381.25 over a quantity of 10 gives 138.1250.
                setTaxPriceValue(getModel().getValue(USEQTY_KEY), newValue);
            }else if (PROFITRATE_KEY.equals(propName)){
                // Profit rate, flat rate, price and fixed rate edits each rerun the tax amount
                // formula, with the other inputs taken from the model.
                setTaxamountValue(getModel().getValue(USEQTY_KEY), getModel().getValue(PRICE_KEY),
                                    getModel().getValue(FLATRATE_KEY), newValue, getModel().getValue(FIXEDRATE_KEY));
            }else if (FLATRATE_KEY.equals(propName)){
                setTaxamountValue(getModel().getValue(USEQTY_KEY), getModel().getValue(PRICE_KEY), newValue,
                                    getModel().getValue(PROFITRATE_KEY), getModel().getValue(FIXEDRATE_KEY));
            }else if (PRICE_KEY.equals(propName)){
                setTaxamountValue(getModel().getValue(USEQTY_KEY), newValue, getModel().getValue(FLATRATE_KEY),
                                    getModel().getValue(PROFITRATE_KEY), getModel().getValue(FIXEDRATE_KEY));
            }else if (FIXEDRATE_KEY.equals(propName)){
                setTaxamountValue(getModel().getValue(USEQTY_KEY), getModel().getValue(PRICE_KEY),
                                    getModel().getValue(FLATRATE_KEY), getModel().getValue(PROFITRATE_KEY),newValue);
            }



        }
    }

    /**
     * Computes and writes the tax amount under the tax price method. Nothing is written if
     * isTaxprice is false or if the quantity, price, flat rate or profit rate is null; the fixed
     * rate may be null and then counts as zero. Each non-null input must be a BigDecimal, or the
     * cast throws ClassCastException. E.g. type 1 with quantity 10, price 100, profit rate 0.1,
     * flat rate 0.2 and fixed rate 0.5 gives (10 × 100 × 1.1 + 10 × 0.5) / 0.8 = 1105 / 0.8 =
     * 1381.2500. Type 3 with the same inputs gives 1100 / 0.8 = 1375.0000.
     */
    private void setTaxamountValue(Object qty, Object price, Object flatrate, Object profitrate, Object fixedrate) {


        if(isTaxprice&& qty!=null &&  price!=null &&  flatrate!=null &&  profitrate!=null){
            BigDecimal qty1=(BigDecimal)qty;
            BigDecimal flatrate1=(BigDecimal)flatrate;
            BigDecimal price1=(BigDecimal)price;
            BigDecimal profitrate1=(BigDecimal)profitrate;
            // A profit rate of 0.1 makes this factor 1.1, marking the price up before the flat
            // rate is applied.
            BigDecimal onePlusProfitRate = profitrate1.add(BigDecimal.ONE);
            BigDecimal divisor = BigDecimal.ONE;
            BigDecimal taxAmount =BigDecimal.ZERO;
            // A flat rate of zero leaves the divisor at one. A flat rate of 1 makes it zero, and
            // then the amount written is zero.
            if (flatrate1.compareTo(BigDecimal.ZERO) != 0) {
                divisor = BigDecimal.ONE.subtract(flatrate1);
            }
            // tax amount = (qty * price * (1 + profit rate) [+ qty * fixed rate]) / (1 - flat rate)
            if (divisor.compareTo(BigDecimal.ZERO) != 0) {
                // Type 1 uses both the flat and the fixed rate, and type 3 uses only the flat
                // rate. Types 2 and 4 write zero. This matches which rate fields
                // changeTaxTypeVisibleAndEnable shows.
                if(taxType==3){
                    // Division rounds half up to four decimal places, so 1100 / 0.3 gives
                    // 3666.6667.
                    taxAmount= qty1.multiply(price1).multiply(onePlusProfitRate).divide(divisor, 4, RoundingMode.HALF_UP);
                }else if(taxType==1){
                    BigDecimal fixedrate1 = fixedrate == null ? BigDecimal.ZERO : (BigDecimal) fixedrate;
                    taxAmount= qty1.multiply(price1).multiply(onePlusProfitRate).add(qty1.multiply(fixedrate1))
                                        .divide(divisor, 4, RoundingMode.HALF_UP);
                }else if(taxType==4){
                }

            }
            // The amount is written for every tax type once the inputs are present, so it replaces
            // any amount already in the form.
            getModel().setValue(TAXAMOUNT_KEY, taxAmount);
            
        }
    }

    /**
     * Writes tax price = amount / quantity, rounded half up to four decimal places. It does so
     * only under the tax price method and only when both values are present. A zero quantity
     * leaves the tax price as it was rather than dividing by zero.
     */
    private void setTaxPriceValue(Object qty, Object amount) {
        if(isTaxprice&& qty!=null &&  amount!=null ) {
            BigDecimal qty1=(BigDecimal)qty;
            BigDecimal amount1=(BigDecimal)amount;
            if (qty1.compareTo(BigDecimal.ZERO) != 0) {
                getModel().setValue(TAXPRICE_KEY, amount1.divide(qty1, 4, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Fills values that depend on org, material and period, and does nothing unless all four
     * arguments are non-null. Under the tax price method it reads the profit rate from
     * tcct_sale_taxrate_base. Otherwise it copies the tax price and tax amount from the latest
     * ledger row for the same org and material.
     */
    private void changeProfitrateValue(Object taxOrg, Object materiel, Object periodstart, Object periodend) {
        if (taxOrg!=null && materiel!=null && periodstart!=null && periodend!=null && isTaxprice) {
                        QFilter qf = new QFilter("org_entity.org.id", "=", ((DynamicObject)taxOrg).getLong("id"));
                        qf.and(new QFilter("me_entry.materieid.id", "=",
                                            Long.valueOf(((DynamicObject)materiel).getLong("id"))));
                        // Together with the open-ended or later-ending condition below, this keeps
                        // only records whose org validity period overlaps the chosen period. Such
                        // records start on or before the period end and either have no end or end
                        // on or after the period start.
                        qf.and(new QFilter("org_entity.o_periodstart", "<=", periodend));
                        QFilter f1 = new QFilter("org_entity.o_periodend", "is null", null);
                        QFilter f2 = new QFilter("org_entity.o_periodend", ">=", (Date)periodstart);
                        // Only enabled base records count.
                        qf.and(new QFilter("enable", "=", "1"));
                        qf.and(f1.or(f2));
                        String select_field = "id,profitrate,org_entity.org.id,me_entry.materieid.id,"
                                            + "org_entity.o_periodstart,org_entity.o_periodend";
                        DynamicObjectCollection query = QueryServiceHelper.query("tcct_sale_taxrate_base",
                                            select_field, qf.toArray(), "org_entity.o_periodend DESC");
                        if (query != null && query.size() > 0) {
                            getModel().setValue(PROFITRATE_KEY, query.get(0).getBigDecimal("profitrate"));
                        } else {
                            // When no record matches, the profit rate is set to zero instead of
                            // keeping an older value.
                            getModel().setValue(PROFITRATE_KEY, 0);
                        }
                    } else if (!isTaxprice && taxOrg != null && materiel != null && periodstart != null
                                        && periodend != null) {
                        // The product method filters only by org and material. The period values
                        // must be non-null to reach this branch, but they do not narrow the ledger
                        // query.
                        QFilter qf = new QFilter("org.id", "=", ((DynamicObject)taxOrg).getLong("id"));
                        qf.and(new QFilter("material.id", "=", Long.valueOf(((DynamicObject)materiel).getLong("id"))));
                        DynamicObjectCollection query = QueryServiceHelper.query(TABLE_LEDGER,
                                            "taxprice,taxamount,enddate,org.id,material.id", qf.toArray(), "enddate DESC");
                        // The row with the latest end date supplies both values. With no ledger
                        // row, the tax price and amount keep their current values.
                        if (query.size() > 0) {
                            getModel().setValue(TAXPRICE_KEY, query.get(0).getBigDecimal("taxprice"));
                            getModel().setValue(TAXAMOUNT_KEY, query.get(0).getBigDecimal("taxamount"));
                        }
                    }
    }

    /**
     * The profit rate field is shown, editable and required only under the tax price method, and
     * the tax type field is shown only then. This matches the formulas, which run only when
     * isTaxprice is true.
     */
    private void changePriceMethodVisibleAndEnable() {
        this.getView().setVisible(isTaxprice, new String[] { PROFITRATE_KEY });
        this.getView().setEnable(isTaxprice, new String[] { PROFITRATE_KEY });
        DecimalEdit control = (DecimalEdit)this.getControl(PROFITRATE_KEY);
        control.setMustInput(isTaxprice);
        this.getView().setVisible(isTaxprice, new String[] {TAXTYPE_KEY });
        
    }
    /**
     * Default layout after binding: of these fields only tax price and tax amount are visible, and
     * no required flags are changed.
     */
    private void initTaxType() {
        this.getView().setVisible(false, new String[] { FLATRATE_KEY });
        this.getView().setVisible(false, new String[] { FIXEDRATE_KEY });
        this.getView().setVisible(false, new String[] { LEGALUNIT_KEY });
        this.getView().setVisible(false, new String[] { COEFFICIENT_KEY });
        this.getView().setVisible(false, new String[] { LEGALQTY_KEY });
        this.getView().setVisible(true, new String[] { TAXPRICE_KEY });
        this.getView().setVisible(true, new String[] { TAXAMOUNT_KEY });
    }
    /**
     * Sets visibility and required flags from taxType. Values other than 1 to 4 change nothing.
     */
    private void changeTaxTypeVisibleAndEnable() {
        DecimalEdit control_coe = null;
        DecimalEdit control_leqty = null;
        DecimalEdit control_amount = null;
        switch (taxType) {
            // Type 1 shows all rate fields, legal unit, coefficient and legal quantity, and makes
            // coefficient, legal quantity and tax amount required.
            case 1:
                                
                this.getView().setVisible(true, new String[] { FLATRATE_KEY });
                this.getView().setVisible(true, new String[] { FIXEDRATE_KEY });
                this.getView().setVisible(true, new String[] { LEGALUNIT_KEY });
                this.getView().setVisible(true, new String[] { COEFFICIENT_KEY });
                control_coe = (DecimalEdit)this.getControl(COEFFICIENT_KEY);
                control_coe.setMustInput(true);
                this.getView().setVisible(true, new String[] { LEGALQTY_KEY });
                control_leqty = (DecimalEdit)this.getControl(LEGALQTY_KEY);
                control_leqty.setMustInput(true);
                this.getView().setVisible(true, new String[] { TAXPRICE_KEY });
                this.getView().setVisible(true, new String[] { TAXAMOUNT_KEY });
                control_amount = (DecimalEdit)this.getControl(TAXAMOUNT_KEY);
                control_amount.setMustInput(true);
                break;
            // Type 2 hides the flat rate, tax price and tax amount and clears the amount's
            // required flag. Fixed rate, legal unit, coefficient and legal quantity are shown,
            // with the last two required.
            case 2:
                
                this.getView().setVisible(false, new String[] { FLATRATE_KEY });
                this.getView().setVisible(true, new String[] { FIXEDRATE_KEY });
                this.getView().setVisible(true, new String[] { LEGALUNIT_KEY });
                this.getView().setVisible(true, new String[] { COEFFICIENT_KEY });
                control_coe = (DecimalEdit)this.getControl(COEFFICIENT_KEY);
                control_coe.setMustInput(true);
                this.getView().setVisible(true, new String[] { LEGALQTY_KEY });
                control_leqty = (DecimalEdit)this.getControl(LEGALQTY_KEY);
                control_leqty.setMustInput(true);
                this.getView().setVisible(false, new String[] { TAXPRICE_KEY });
                this.getView().setVisible(false, new String[] { TAXAMOUNT_KEY });
                control_amount = (DecimalEdit)this.getControl(TAXAMOUNT_KEY);
                control_amount.setMustInput(false);
                break;
            // Type 3 shows only the flat rate among the rates and hides the legal unit,
            // coefficient and legal quantity, clearing their required flags. It requires the tax
            // amount.
            case 3:
                this.getView().setVisible(true, new String[] { FLATRATE_KEY });
                this.getView().setVisible(false, new String[] { FIXEDRATE_KEY });
                this.getView().setVisible(false, new String[] { LEGALUNIT_KEY });
                this.getView().setVisible(false, new String[] { COEFFICIENT_KEY });
                control_coe = (DecimalEdit)this.getControl(COEFFICIENT_KEY);
                control_coe.setMustInput(false);
                this.getView().setVisible(false, new String[] { LEGALQTY_KEY });
                control_leqty = (DecimalEdit)this.getControl(LEGALQTY_KEY);
                control_leqty.setMustInput(false);
                this.getView().setVisible(true, new String[] { TAXPRICE_KEY });
                this.getView().setVisible(true, new String[] { TAXAMOUNT_KEY });
                control_amount = (DecimalEdit)this.getControl(TAXAMOUNT_KEY);
                control_amount.setMustInput(true);
                break;
            // Type 4 hides every rate and legal field and keeps only the tax price and tax amount,
            // with the amount required.
            case 4:   
                this.getView().setVisible(false, new String[] { FLATRATE_KEY });
                this.getView().setVisible(false, new String[] { FIXEDRATE_KEY });
                this.getView().setVisible(false, new String[] { LEGALUNIT_KEY });
                this.getView().setVisible(false, new String[] { COEFFICIENT_KEY });
                control_coe = (DecimalEdit)this.getControl(COEFFICIENT_KEY);
                control_coe.setMustInput(false);
                this.getView().setVisible(false, new String[] { LEGALQTY_KEY });
                control_leqty = (DecimalEdit)this.getControl(LEGALQTY_KEY);
                control_leqty.setMustInput(false);
                this.getView().setVisible(true, new String[] { TAXPRICE_KEY });
                this.getView().setVisible(true, new String[] { TAXAMOUNT_KEY });
                control_amount = (DecimalEdit)this.getControl(TAXAMOUNT_KEY);
                control_amount.setMustInput(true);
                break;
            default:
                break;
        }
    }

}
