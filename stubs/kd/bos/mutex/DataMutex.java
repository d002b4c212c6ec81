/* Stand-in for the host platform's DataMutex: locks in memory by entity, key and group, held by the current user. */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.SessionManager;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String lockKey(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + dataObjId + "|" + groupId;
    }

    /** Takes the lock of an operation on a record; false when another holds it. */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        Map<String, String> info = new HashMap<>();
        info.put("userid", RequestContext.get().getUserId());
        info.put("opkey", operationKey);
        String key = lockKey(dataObjId, MutexHelper.getMutexGroupId(entityKey, operationKey), entityKey);
        return SessionManager.LOCKS.putIfAbsent(key, info) == null;
    }

    /** The holder of the lock, or null when the record is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return SessionManager.LOCKS.get(lockKey(dataObjId, groupId, entityKey));
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return SessionManager.LOCKS.remove(lockKey(dataObjId, MutexHelper.getMutexGroupId(entityKey, operationKey), entityKey)) != null;
    }

    /** Closing the client frees nothing in the stand-in: the locks live in the session. */
    @Override
    public void close() throws IOException {
    }
}
