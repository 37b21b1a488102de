// Stand-in for the platform class kd.bos.bill.BillShowParameter: opens a bill form, for a stored record when a
// primary key is given (the host then loads it instead of creating new data). Its bill status is the one set, else
// the one of its status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        return getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : getStatus() == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
