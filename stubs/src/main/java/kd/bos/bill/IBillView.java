// Stand-in for the platform interface kd.bos.bill.IBillView: a bill page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus billStatus);
}
