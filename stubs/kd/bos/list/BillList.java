/* Stand-in for the host platform's BillList: the grid of a list page. */
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public int queryBillDataCount() {
        return ((ListView) getView()).getRows().size();
    }
}
