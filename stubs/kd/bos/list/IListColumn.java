/* Stand-in for the host platform's IListColumn: a list column by its field key, which may be frozen. */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    boolean isFixed();

    void setFixed(boolean fixed);
}
