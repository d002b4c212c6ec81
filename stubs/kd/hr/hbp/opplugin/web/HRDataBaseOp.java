/* Stand-in for the host platform's HRDataBaseOp: the HR layer's base of operation plugins, which the host runs on the records an operation concerns. */
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class HRDataBaseOp {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    /** The host hands each operation plugin the operation's option. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
