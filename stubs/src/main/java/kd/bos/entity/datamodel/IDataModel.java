// Stand-in for the host platform's data model of a form: one DynamicObject (the header) with its entry
// rows. The implementation is kd.bos.mvc.form.FormModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void beginInit();

    void endInit();

    boolean isDataChanged();

    void setDataChanged(boolean dataChanged);
}
