/* Stand-in for the host platform's TXHandle: the stand-in's store writes at once, so there is nothing to roll back. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
