/* Stand-in for the host platform's session state: the open pages and the in-memory stores behind the service helpers. */
package kd.bos.mvc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public final class SessionManager {

    /** Open pages by page id. */
    public static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    /** Stored records by entity name and id. */
    public static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();
    /** Page caches by page id. */
    public static final Map<String, Map<String, String>> PAGE_CACHES = new ConcurrentHashMap<>();
    /** DataMutex locks by entity, key and group. */
    public static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();
    /** Permission grants by user id and kind. */
    public static final Map<String, Set<Object>> GRANTS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    /** Ends the session: every page, record, cache, lock and grant is dropped. */
    public static void reset() {
        PAGES.clear();
        STORE.clear();
        PAGE_CACHES.clear();
        LOCKS.clear();
        GRANTS.clear();
    }
}
