// Stand-in for the host platform's list column: a field of the list's entity, with a caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String listFieldKey;
    private LocaleString caption;
    private boolean blankFieldCanOrderAndFilter;

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    @Override
    public String toString() {
        return listFieldKey + (caption == null ? "" : "(" + caption + ")");
    }
}
