// Stand-in for the platform class kd.bos.db.tx.TX: opens a transaction. The host's store has no transactions, so
// the handle does nothing: what was saved inside stays saved, also after markRollback.
package kd.bos.db.tx;

public class TX {

    /** Joins the running transaction or opens one. */
    public static TXHandle required() {
        return new TXHandle();
    }

    /** Opens a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
