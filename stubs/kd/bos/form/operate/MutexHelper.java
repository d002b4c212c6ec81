/* Stand-in for the host platform's MutexHelper: in the stand-in each operation locks in a group of its own. */
package kd.bos.form.operate;

public final class MutexHelper {

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }
}
