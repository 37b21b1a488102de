// Stand-in for the platform enum kd.bos.bill.OperationStatus: whether a page adds, edits or views its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
