/*
 * Applies the shared organization filter to the org, useorg and taxorg pickers of the form this
 * plugin is attached to. Each name is looked up as a control, and only BasedataEdit controls get
 * this plugin as their before-F7 listener, so missing or other kinds of controls are skipped. The
 * filtering is delegated to OrgUtils, with null passed for its last three arguments.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

public class LiquorOrgBeforeF7SelectFormPlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String[] ORG_FIELDS_NAME = new String[]{"org","useorg","taxorg"};

    @Override
    public void registerListener(EventObject e) {
        for(String fieldName : ORG_FIELDS_NAME) {
            setF7Select(fieldName);
        }
    }
    private void setF7Select(String fieldName) {
        Control control = this.getView().getControl(fieldName);
        if(control instanceof BasedataEdit) {
            BasedataEdit base = (BasedataEdit)control;
            base.addBeforeF7SelectListener(this);
        }
    }
    public void beforeF7Select(BeforeF7SelectEvent event) {
        OrgUtils.addFilterByConditionBeforeF7Select(event,getView(),null,null,null);
    }
}
