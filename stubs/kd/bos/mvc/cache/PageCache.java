/* Stand-in for the host platform's PageCache: one store of strings per page id, kept in memory. */
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

public class PageCache implements IPageCache {

    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = SessionManager.PAGE_CACHES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
