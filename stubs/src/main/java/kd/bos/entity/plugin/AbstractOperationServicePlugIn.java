// Stand-in for the platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn: an operation's server part,
// bound to the operation in the form's metadata (the registry's "opPlugins"). The host calls onAddValidators and runs
// the validators; unless one refuses, beginOperationTransaction, the platform's own part of the operation (a save
// stores the data), then endOperationTransaction.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    /** Host part: the option the operation was invoked with. */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
