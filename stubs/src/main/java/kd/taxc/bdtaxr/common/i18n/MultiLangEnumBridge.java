// Stand-in for the base tax library's localisable enum text: default text, resource id and bundle.
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String bundle;

    public MultiLangEnumBridge(String text, String resourceId, String bundle) {
        this.text = text;
        this.resourceId = resourceId;
        this.bundle = bundle;
    }

    public String getDescription() {
        return ResManager.loadKDString(text, resourceId, bundle);
    }
}
