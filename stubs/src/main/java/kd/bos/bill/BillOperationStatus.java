// Stand-in for the platform enum kd.bos.bill.BillOperationStatus: the status a bill page is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW,
    SUBMIT,
    AUDIT
}
