/* Stand-in for the host platform's TX: the stand-in's store has no transactions. */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
