// Stand-in for the platform class kd.bos.db.tx.TXHandle: the handle of a transaction opened by TX; a no-op here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void commit() {
    }

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
