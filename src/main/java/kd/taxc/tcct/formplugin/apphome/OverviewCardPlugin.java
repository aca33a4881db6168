/*
 * Overview card form plugin; its new-data hook is empty and changes nothing.
 */
package kd.taxc.tcct.formplugin.apphome;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class OverviewCardPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
    }
}
