/* Stand-in for the host platform's IDataModel: the record a page edits. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);

    void setDataChanged(boolean changed);
}
