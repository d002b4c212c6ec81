/*
 * Supports the tax-file page. It opens the itc_taxbase page for a file and embeds one card page in
 * each container. It also lets card code find sibling pages, load a file's card records, check
 * file state and copy employment fields back to the file. openTaxBase stores two maps,
 * "targetKeys" and "pageids", in the base page's cache. getPageId reads "pageids" back, so it only
 * works after openTaxBase has run and must be given the base page. Status "D" marks expiry and "E"
 * abandonment, the same codes the operation plugin writes.
 */
package kd.sit.itc.business.tax;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 个税档案页面服务
 */
public class TaxFileServiceHelper {

    /**
     * 档案页面的卡片页面编号, 按展示顺序
     */
    private static final String[] PAGE_NUMBERS = {"itc_taxfile_preview", "itc_taxfile", "itc_taxperson", "itc_employment",
            "itc_overseasperson", "itc_bankcard", "itc_investor", "itc_specialinfo"};

    /**
     * 同步到档案基本信息的任职受雇字段
     */
    private static final String[] EMPLOYMENT_FIELDS = {"emptype", "empdate", "quitdate", "personstatus", "taxpayertype"};

    /**
     * 获取档案页面缓存的卡片页面id
     */
    public static String getPageId(IFormView view, String pageNumber) {
        // Returns null for a null view, for a cache without a "pageids" map, and for a page number
        // that had no data card when the page was opened.
        Map<String, String> pageIds = view == null ? null : new HRPageCache(view).get("pageids", Map.class);
        return pageIds == null ? null : pageIds.get(pageNumber);
    }

    /**
     * 获取页面参数taxfileid对应档案的实体数据
     */
    public static DynamicObject getRelateDyObj(IFormView view, String entity) {
        // Card pages receive "taxfileid" through the custom params that openTaxBase gives to every
        // card.
        String taxFileId = (String) view.getFormShowParameter().getCustomParam("taxfileid");
        if (HRStringUtils.isEmpty(taxFileId)) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        // The file itself is fetched by primary key; every other card entity is found through its
        // taxfile reference.
        if (HRStringUtils.equals("itc_taxfile", entity)) {
            return serviceHelper.queryOne(taxFileId);
        }
        return serviceHelper.loadDynamicObject(new QFilter("taxfile", "=", taxFileId));
    }

    public static boolean validateTaxFileIsExist(String taxFileId) {
        return new HRBaseServiceHelper("itc_taxfile").isExists(new QFilter[]{new QFilter("id", "=", taxFileId)});
    }

    public static boolean validateIsAbandonByTaxFile(long taxFileId) {
        DynamicObject taxFile = new HRBaseServiceHelper("itc_taxfile").queryOne(taxFileId);
        // "E" is the status that the abandon operation in TaxFileOp writes; a file that cannot be
        // found counts as not abandoned.
        return taxFile != null && HRStringUtils.equals("E", taxFile.getString("status"));
    }

    /**
     * 子页面尚未能找到时, 视为仍在加载中
     */
    public static boolean isChildPageLoaded(IFormView view, String pageId) {
        return view.getView(pageId) == null;
    }

    /**
     * 失效日期早于当前时间时, 状态置为已失效
     */
    public static void setTaxFileStatus(Date endDate, IFormView view) {
        // endDate must not be null, because before is called on it directly; it is compared with
        // the current instant.
        if (endDate.before(new Date())) {
            view.getModel().setValue("status", "D");
        }
    }

    /**
     * 同步任职受雇信息到档案基本信息
     *
     * @param view         档案页面
     * @param employmentId 任职受雇数据id
     */
    public static void syncEmploymentToTaxFile(IFormView view, String employmentId) {
        // Does nothing when the employment record or its tax file cannot be found.
        DynamicObject employment = new HRBaseServiceHelper("itc_employment").queryOne(employmentId);
        if (employment == null) {
            return;
        }
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject taxFile = taxFileHelper.queryOne(employment.getLong("taxfile.id"));
        if (taxFile == null) {
            return;
        }
        // The open itc_taxfile card, if there is one, is located through the base page's "pageids"
        // cache, so its on-screen data follows the copied values.
        IFormView taxFileView = view == null ? null : view.getView(getPageId(view, "itc_taxfile"));
        for (String field : EMPLOYMENT_FIELDS) {
            taxFile.set(field, employment.get(field));
            if (taxFileView != null) {
                taxFileView.getModel().getDataEntity().set(field, employment.get(field));
            }
        }
        // Saved once, after all five fields are copied. The open card's entity is changed only in
        // memory on this path.
        taxFileHelper.save(taxFile);
    }

    /**
     * 挂靠行政组织非空且与任职行政组织不同时, 为外部托管人员
     */
    public static void setIsEscrowStaff(IDataModel model, String adminOrgId, String attachAdminOrgId, IFormView view) {
        // Example: adminOrgId "A" with attachAdminOrgId "B" gives true; "A" with "A", or an empty
        // attached org, gives false.
        model.setValue("isescrowstaff", !HRStringUtils.isEmpty(attachAdminOrgId) && !HRStringUtils.equals(adminOrgId, attachAdminOrgId));
        view.updateView("isescrowstaff");
    }

    /**
     * 新增档案后打开档案页面
     */
    public static void assembleTaxFileDataAndOpenFormView(String pkId, IFormView view) {
        DynamicObject taxFileDyObj = new HRBaseServiceHelper("itc_taxfile").queryOne(pkId);
        DynamicObject taxPersonDyObj = new HRBaseServiceHelper("itc_taxperson").loadDynamicObject(new QFilter("taxfile", "=", pkId));
        openTaxBase(pkId, taxFileDyObj, taxPersonDyObj, view);
    }

    /**
     * 打开档案页面, 并在各卡片容器中嵌入卡片: 数据存在时嵌入卡片, 否则嵌入空白页
     */
    public static void openTaxBase(String pkId, DynamicObject taxFileDyObj, DynamicObject taxPersonDyObj, IFormView view) {
        // The map holds entity to record id only for cards that have data. The file's own id is
        // added under itc_taxfile, so its card always gets a real form.
        Map<String, String> relateFileIds = TaxFileDBHelper.getInstance().queryAllTaxFileRelatedPkId(pkId);
        relateFileIds.put("itc_taxfile", pkId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("itc_taxbase");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (taxPersonDyObj != null) {
            showParameter.setCaption(taxPersonDyObj.getString("name"));
        }
        Map<String, Object> fileParams = new HashMap<>(16);
        fileParams.put("taxfileid", pkId);
        // taxFileDyObj must not be null, because its person id and status are read here.
        fileParams.put("personid", taxFileDyObj.getString("person.id"));
        showParameter.setCustomParams(fileParams);
        showParameter.setCustomParam("status", taxFileDyObj.getString("status"));
        showParameter.setCustomParam("relateFileIds", relateFileIds);
        // The base form has to be shown before getView can return it and before cards can be
        // embedded in its containers.
        view.showForm(showParameter);
        IFormView baseView = view.getView(showParameter.getPageId());

        // Insertion order keeps the container keys in PAGE_NUMBERS order.
        Map<String, String> targetKeys = new LinkedHashMap<>(16);
        Map<String, String> pageIds = new HashMap<>(16);
        for (String pageNumber : PAGE_NUMBERS) {
            // The container key is the page number without its "itc_" prefix, plus "flex". For
            // example, "itc_bankcard" gives "bankcardflex" and "itc_taxfile_preview" gives
            // "taxfile_previewflex".
            String targetKey = pageNumber.substring("itc_".length()) + "flex";
            targetKeys.put(pageNumber, targetKey);
            BaseShowParameter cardParameter = new BaseShowParameter();
            // Every card receives the taxfileid and personid params, plus its own container key
            // and page number.
            cardParameter.setCustomParams(fileParams);
            cardParameter.setStatus(OperationStatus.VIEW);
            cardParameter.setCustomParam("pageKey", targetKey);
            cardParameter.setCustomParam("pageNumber", pageNumber);
            // 预览页和已有数据的卡片注册到pageids, 没有数据的卡片嵌入空白页
            if (HRStringUtils.equals("itc_taxfile_preview", pageNumber) || relateFileIds.containsKey(pageNumber)) {
                cardParameter.setFormId(pageNumber);
                cardParameter.setPkId(relateFileIds.get(pageNumber));
                pageIds.put(pageNumber, cardParameter.getPageId());
            } else {
                // A card with no record gets the blank page, which also receives the file status.
                cardParameter.setFormId("itc_nullpage");
                cardParameter.setCustomParam("status", taxFileDyObj.getString("status"));
            }
            cardParameter.getOpenStyle().setShowType(ShowType.InContainer);
            cardParameter.getOpenStyle().setTargetKey(targetKey);
            baseView.showForm(cardParameter);
        }
        // Both maps are cached on the base page so that later card code can locate containers and
        // embedded pages.
        HRPageCache pageCache = new HRPageCache(baseView);
        pageCache.put("targetKeys", targetKeys);
        pageCache.put("pageids", pageIds);
    }
}
