/*
 * Controls a parameter form: the oscillateprice flag enables ospricemon and totalamplitude, or
 * disables and blanks them. The org picker is filtered through OrgUtils before it opens.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

public class ParameterFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String OSCILL_KEY="oscillateprice";
    private static final String OSPRICE_KEY="ospricemon";
    private static final String TOTAL_KEY="totalamplitude";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Each entry in the change set reapplies the enable state; for oscillateprice the last
        // entry's value decides.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            if ("oscillateprice".equals(propName)){
                Boolean isTrue=false;
                if(newValue != null){
                    // Only a value whose text is exactly "1" enables the fields; null or any other
                    // value disables them.
                    isTrue=newValue.toString().equals("1");
                }
                changeAmplitudeStatus(isTrue);
            }
        }
    }

    /**
     * 改变波动幅度的状态
     * @param status  1 是否振荡定价
     */
    private void changeAmplitudeStatus(boolean status) {
        // 如果是false的时候 ,将波动幅度与平均供价置灰，并且原值置空
        if (!status) {
            getView().setEnable(false,OSPRICE_KEY);
            getView().setEnable(false,TOTAL_KEY);
            // Disabled fields are set to an empty string, so an earlier value does not stay on the
            // form.
            getModel().setValue(OSPRICE_KEY,"");
            getModel().setValue(TOTAL_KEY,"");
        }else {
            // 是true的时候置灰条件去掉
            getView().setEnable(true,OSPRICE_KEY);
            getView().setEnable(true,TOTAL_KEY);
        }

    }




    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if("org".equals(name)) {
            // Only the org field's picker is filtered; the three trailing condition arguments are
            // passed as null.
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, this.getView(), null, null, null);
        }
    }
}
