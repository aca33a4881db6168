// Stand-in for the host platform's bill plug-in base: adds the events of loading a stored bill
// (loadData before the stored record is read, afterLoadData after).
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void loadData(LoadDataEventArgs e) {
    }

    public void afterLoadData(EventObject e) {
    }
}
