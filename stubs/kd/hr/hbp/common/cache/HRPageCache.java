/* Stand-in for the host platform's HRPageCache: the page's cache, holding strings as they are and other values serialized. */
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;

public class HRPageCache {

    private final PageCache cache;

    public HRPageCache(IFormView view) {
        cache = new PageCache(view.getPageId());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String value = cache.get(key);
        if (value == null || type == String.class) {
            return (T) value;
        }
        return (T) SerializationUtils.deSerializeFromBase64(value);
    }

    public void put(String key, Object value) {
        cache.put(key, value instanceof String ? (String) value : SerializationUtils.serializeToBase64(value));
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
