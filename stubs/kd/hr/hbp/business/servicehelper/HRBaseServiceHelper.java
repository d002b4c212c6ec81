/* Stand-in for the host platform's HRBaseServiceHelper: queries and saves records of one entity in the in-memory store. */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private Map<Long, DynamicObject> table() {
        return SessionManager.STORE.computeIfAbsent(entityName, k -> new ConcurrentSkipListMap<>());
    }

    /** The fields to select are not narrowed: every stored value of a match is read. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return table().values().stream()
                .filter(record -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(query(selectFields, filters)));
        return collection;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = query(selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", new QFilter("id", "=", pk));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", filter);
    }

    public boolean isExists(QFilter[] filters) {
        return query("id", filters).length > 0;
    }

    /** Stores a copy of the record; a record without an id gets a new Long id. */
    public Object save(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", IDS.incrementAndGet());
        }
        table().put(record.getLong("id"), record.copy());
        return record.get("id");
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : query("id", filters)) {
            table().remove(record.getLong("id"));
        }
    }
}
