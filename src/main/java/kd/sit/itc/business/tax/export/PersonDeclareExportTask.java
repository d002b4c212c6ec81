/*
 * Builds an xlsx of tax files and reports progress through a separate progress page. The list
 * page's cache, found by the id passed in, supplies the progress page id, the expected count, and
 * either an export-all flag or a Base64-serialized list of selected ids. For each file the task
 * loads its card records, writes one row whose cells follow COLUMNS, and updates the progress
 * cache. When the workbook has been written, it stores a temporary download url and sets progress
 * to 100. On any exception it stores an error message and a finish flag instead.
 */
package kd.sit.itc.business.tax.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.tax.TaxFileDBHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 引出人员申报信息: 每个档案一行, 列为档案及其各卡片的字段, 写入xlsx后提供下载
 */
public class PersonDeclareExportTask implements Runnable {

    private static final Log logger = LogFactory.getLog(PersonDeclareExportTask.class);

    /**
     * 引出列: 实体, 字段, 列名
     */
    private static final String[][] COLUMNS = {
        {"itc_taxfile", "number", "档案编号"}, {"itc_taxfile", "person.name", "姓名"},
        {"itc_taxfile", "person.empnumber", "工号"}, {"itc_taxfile", "org.name", "个税业务单元"},
        {"itc_taxfile", "taxregion.name", "个税管理属地"}, {"itc_taxfile", "taxunit.name", "纳税单位"},
        {"itc_taxfile", "admindivision.name", "行政区划"}, {"itc_taxfile", "empgroup.name", "员工分组"},
        {"itc_taxfile", "adminorg.name", "任职行政组织"}, {"itc_taxfile", "attachadminorg.name", "挂靠行政组织"},
        {"itc_taxfile", "depcytype.name", "用工关系类型"}, {"itc_taxfile", "isescrowstaff", "外部托管人员"},
        {"itc_taxfile", "bsed", "生效日期"}, {"itc_taxfile", "bsled", "失效日期"},
        {"itc_taxfile", "status", "档案状态"}, {"itc_taxfile", "declarestatus", "报送状态"},
        {"itc_taxfile", "declaremonth", "报送月份"}, {"itc_taxperson", "gender", "性别"},
        {"itc_taxperson", "birthdate", "出生日期"}, {"itc_taxperson", "nationality.name", "国籍"},
        {"itc_taxperson", "idtype.name", "证件类型"}, {"itc_taxperson", "idnumber", "证件号码"},
        {"itc_taxperson", "taxpayernum", "纳税人识别号"}, {"itc_taxperson", "phone", "手机号码"},
        {"itc_taxperson", "regpermres.name", "户籍所在地"}, {"itc_taxperson", "regpermresinfo", "户籍所在地（详细地址）"},
        {"itc_taxperson", "habitres.name", "经常居住地"}, {"itc_taxperson", "habitresinfo", "经常居住地（详细地址）"},
        {"itc_employment", "emptype.name", "任职受雇从业类型"}, {"itc_employment", "empdate", "任职受雇从业日期"},
        {"itc_employment", "quitdate", "离职日期"}, {"itc_employment", "personstatus", "人员状态"},
        {"itc_employment", "taxpayertype.name", "纳税人类型"}, {"itc_employment", "empsituation", "入职年度就业情形"},
        {"itc_overseasperson", "firstentrydate", "首次入境时间"}, {"itc_overseasperson", "departdate", "预计离境时间"},
        {"itc_overseasperson", "otheridtype.name", "其他证件类型"}, {"itc_overseasperson", "otheridnumber", "其他证件号码"},
        {"itc_overseasperson", "address.name", "联系地址"}, {"itc_overseasperson", "addressinfo", "联系地址（详细地址）"},
        {"itc_bankcard", "name", "户名"}, {"itc_bankcard", "bebank.name", "开户银行"},
        {"itc_bankcard", "province.name", "开户银行省份"}, {"itc_bankcard", "number", "银行账号"},
        {"itc_bankcard", "bankcardstatus", "银行卡状态"}, {"itc_investor", "investtotal", "个人投资总额"},
        {"itc_investor", "investratio", "个人投资比例（%）"}, {"itc_investor", "duty.name", "职务"},
        {"itc_investor", "description", "说明"}, {"itc_specialinfo", "disability", "残疾类型"},
        {"itc_specialinfo", "disabilitynum", "残疾证号"}, {"itc_specialinfo", "martyrsfamily", "烈属"},
        {"itc_specialinfo", "martyrsfamilynum", "烈属证号"}, {"itc_specialinfo", "oldandloney", "孤老"}};

    /**
     * Kept so that the log entry can name the user who started the export.
     */
    private final RequestContext requestContext;

    private final String pageId;

    /**
     * @param requestContext 发起引出的请求上下文
     * @param pageId         列表页面id, 其缓存中有引出参数
     */
    public PersonDeclareExportTask(RequestContext requestContext, String pageId) {
        this.requestContext = requestContext;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        // Both caches are addressed by page id, so the progress page can read the keys this task
        // writes.
        PageCache listCache = new PageCache(pageId);
        PageCache progressCache = new PageCache(listCache.get("progresspageid"));
        logger.info("2-开始引出, 用户: " + requestContext.getUserId() + ", 预计条数: " + listCache.get("exportTotal"));
        // try-with-resources closes the workbook on both success and failure.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            DynamicObject[] taxFiles = queryTaxFiles(listCache);
            // Resource keys follow the column index: the sheet uses _0, header column i uses
            // _(i+1), the file name uses _99 and the error prefix uses _98.
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("人员信息", "PersonDeclareExportTask_0", "sit-itc-business", new Object[0]));
            Row header = sheet.createRow(0);
            for (int i = 0; i < COLUMNS.length; i++) {
                // The header sits in row 0. Data rows start at 1 because complete is incremented
                // before each row is created.
                header.createCell(i).setCellValue(ResManager.loadKDString(COLUMNS[i][2], "PersonDeclareExportTask_" + (i + 1), "sit-itc-business", new Object[0]));
            }
            int complete = 0;
            // Loop progress is complete * 99 / total in integer division. With 3 files it reports
            // 33, 66, then 99. An empty result never enters the loop, so there is no division by
            // zero.
            for (DynamicObject taxFile : taxFiles) {
                Map<String, DynamicObject> records = queryRecords(taxFile);
                Row row = sheet.createRow(++complete);
                for (int i = 0; i < COLUMNS.length; i++) {
                    // A card with no record, or a field with no value, gives an empty cell.
                    row.createCell(i).setCellValue(format(records.get(COLUMNS[i][0]), COLUMNS[i][1]));
                }
                // 下载地址写入前进度不到100
                cacheProgress(progressCache, taxFiles.length, complete, complete * 99 / taxFiles.length);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            String fileName = ResManager.loadKDString("人员申报信息", "PersonDeclareExportTask_99", "sit-itc-business", new Object[0])
                    + "_" + System.currentTimeMillis() + ".xlsx";
            // The url is stored before progress is set to 100, so a reader that sees 100 can
            // already find it. 7200 is the lifetime passed to saveAsUrl.
            progressCache.put("url", TempFileCache.saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 7200));
            cacheProgress(progressCache, taxFiles.length, complete, 100);
        } catch (Exception e) {
            logger.error(e);
            // On failure no url is stored, and "data" and "progress" keep whatever the last
            // completed row wrote.
            progressCache.put("errorInfo", ResManager.loadKDString("引出失败：", "PersonDeclareExportTask_98", "sit-itc-business", new Object[0]) + e.getMessage());
            progressCache.put("isFinish", "1");
        }
    }

    /**
     * 引出全部时为用户可见的全部档案, 否则为列表选中的档案
     */
    private DynamicObject[] queryTaxFiles(PageCache listCache) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        // The flag is read as a string; any value other than "true" (ignoring case) falls through
        // to the selected ids.
        if (Boolean.parseBoolean(listCache.get("isExportALL"))) {
            // Super users get a null filter and so see every file. Others are limited to files
            // whose attached admin org is in their permitted set.
            QFilter permFilter = SITPermissionServiceHelper.isSuperUser() ? null : new QFilter("attachadminorg", "in",
                    SITPermissionServiceHelper.getAdminOrgSetByPermItem("17/+CT1QBPNP", "itc_taxfile", "47150e89000000ac", Boolean.TRUE));
            return serviceHelper.query("", new QFilter[]{permFilter});
        }
        // selectIds must be present and must deserialize to the list of ids chosen on the list
        // page.
        List<Long> selectIds = (List<Long>) SerializationUtils.deSerializeFromBase64(listCache.get("selectIds"));
        return serviceHelper.query("", new QFilter[]{new QFilter("id", "in", selectIds)});
    }

    /**
     * 档案及其各卡片数据
     */
    private Map<String, DynamicObject> queryRecords(DynamicObject taxFile) {
        // Keys are entity numbers, matching the first element of each COLUMNS row.
        Map<String, DynamicObject> records = new HashMap<>(16);
        records.put("itc_taxfile", taxFile);
        QFilter filter = new QFilter("taxfile", "=", taxFile.getLong("id"));
        // One lookup per card entity for each file, so every row costs one query per entry in
        // RELATED_ENTITIES.
        Arrays.stream(TaxFileDBHelper.RELATED_ENTITIES).forEach(entity ->
                records.put(entity, new HRBaseServiceHelper(entity).loadDynamicObject(filter)));
        return records;
    }

    private static String format(DynamicObject record, String field) {
        // A null record or value gives "". Dates go through HRDateTimeUtils.formatDate, and
        // anything else through String.valueOf, so a Boolean prints as "true" or "false" and
        // status codes appear as stored.
        Object value = record == null ? null : record.get(field);
        if (value == null) {
            return "";
        }
        return value instanceof Date ? HRDateTimeUtils.formatDate((Date) value) : String.valueOf(value);
    }

    private static void cacheProgress(PageCache progressCache, int total, int complete, int progress) {
        // Total and complete are serialized to Base64 under "data"; the percentage is stored as a
        // plain string under "progress".
        Map<String, Object> data = new HashMap<>(2);
        data.put("total", total);
        data.put("complete", complete);
        progressCache.put("data", SerializationUtils.serializeToBase64(data));
        progressCache.put("progress", String.valueOf(progress));
    }
}
