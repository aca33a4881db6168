// Stand-in for the base tax library's licence-checked bill plug-in: as AbstractLicenseCheckFormPlugin,
// for bills.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractLicenseCheckBasePlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("org".equals(e.getProperty().getName())) {
            AbstractLicenseCheckFormPlugin.checkLicense(getView(), getModel());
        }
    }
}
