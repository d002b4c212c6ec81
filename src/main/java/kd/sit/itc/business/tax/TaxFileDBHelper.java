/*
 * Answers tax-file queries for the other classes: whether a file with the same person, business
 * unit, tax region and tax unit exists, whether a file's validity period overlaps another file of
 * the same person and region, and which card records belong to a file. One shared instance holds a
 * data helper bound to itc_taxfile. Card lookups build a helper per entity in RELATED_ENTITIES, a
 * list that the export task and the delete operation also iterate.
 */
package kd.sit.itc.business.tax;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税档案数据查询
 */
public class TaxFileDBHelper {

    /**
     * 档案下的各卡片实体
     */
    public static final String[] RELATED_ENTITIES = {"itc_taxperson", "itc_employment", "itc_overseasperson",
            "itc_bankcard", "itc_investor", "itc_specialinfo"};

    private static final TaxFileDBHelper INSTANCE = new TaxFileDBHelper();

    private final HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");

    public static TaxFileDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 是否已存在人员、个税业务单元、个税管理属地、纳税单位相同的档案
     */
    public boolean uniqueValidation(String personId, String orgId, String taxRegionId, String taxUnitId) {
        // Returns true when at least one file matches all four values.
        return taxFileHelper.isExists(new QFilter[]{new QFilter("person", "=", personId), new QFilter("org", "=", orgId),
                new QFilter("taxregion", "=", taxRegionId), new QFilter("taxunit", "=", taxUnitId)});
    }

    /**
     * 同一人员、同一个税管理属地的其他档案与本档案的有效期是否不重叠, 失效日期为空表示长期有效
     *
     * @return 不重叠返回true, 重叠返回false
     */
    public boolean repeatValidation(DynamicObject taxFile) {
        Date bsed = taxFile.getDate("bsed");
        Date bsled = taxFile.getDate("bsled");
        // Loads every other file of the same person and region; the id condition keeps the file
        // from matching itself.
        DynamicObject[] others = taxFileHelper.query("id,bsed,bsled", new QFilter[]{
                new QFilter("person", "=", taxFile.getString("person.id")),
                new QFilter("taxregion", "=", taxFile.getString("taxregion.id")),
                new QFilter("id", "!=", taxFile.getLong("id"))});
        for (DynamicObject other : others) {
            Date otherBsed = other.getDate("bsed");
            Date otherBsled = other.getDate("bsled");
            // Two periods overlap when each starts no later than the other ends, and a null date
            // counts as unbounded. Example: this file runs from 2026-01-01 and is open-ended, the
            // other runs 2025-01-01 to 2025-12-31; bsed is after otherBsled, so they do not
            // overlap. Had the other ended on 2026-01-01, they would overlap.
            boolean startsBeforeOtherEnds = bsed == null || otherBsled == null || !bsed.after(otherBsled);
            boolean otherStartsBeforeEnd = otherBsed == null || bsled == null || !otherBsed.after(bsled);
            if (startsBeforeOtherEnds && otherStartsBeforeEnd) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询档案下已存在的各卡片数据id
     *
     * @return 卡片实体 -> 数据id
     */
    public Map<String, String> queryAllTaxFileRelatedPkId(String taxFileId) {
        Map<String, String> relatedPkIds = new HashMap<>(16);
        for (String entity : RELATED_ENTITIES) {
            // A card with no record for this file gets no key, so callers can read a missing key
            // as no card yet.
            DynamicObject related = new HRBaseServiceHelper(entity).loadDynamicObject(new QFilter("taxfile", "=", taxFileId));
            if (related != null) {
                relatedPkIds.put(entity, related.getString("id"));
            }
        }
        return relatedPkIds;
    }
}
