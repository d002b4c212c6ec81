/*
 * Server-side plugin for tax-file operations. It adds a validator that admits only eligible files
 * to the unable operation. In the operation transaction it changes each file according to the
 * operation key. Status "D" marks expired and "E" abandoned, and unable requires "C". Declaration
 * state is "1" when marked and "0" when unmarked. Dates passed as operation variables go through
 * parseDate, which turns empty or unparsable text into null.
 */
package kd.sit.itc.opplugin.web.tax;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sit.itc.business.tax.TaxFileDBHelper;

/**
 * 个税档案 - 操作插件
 */
public class TaxFileOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(TaxFileOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added after the base validators; it only acts on the unable operation.
        e.addValidator(new UnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] taxFiles = e.getDataEntities();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        switch (e.getOperationKey()) {
            case "audit": // 审核: 失效日期已过的档案为已失效, 其余为已生效(由审核保存)
                for (DynamicObject taxFile : taxFiles) {
                    // An end date that has passed marks the file "D". A null end date never counts
                    // as passed, because isPassed returns false for null.
                    if (isPassed(taxFile.getDate("bsled"))) {
                        taxFile.set("status", "D");
                    }
                }
                break;
            case "unable": // 失效: 通过校验的档案写入失效日期, 失效日期已过则为已失效
                // An empty or unparsable newBrled gives null, which leaves each file open-ended
                // and not expired.
                Date newBrled = parseDate(getOption().getVariableValue("newBrled", ""));
                for (DynamicObject taxFile : taxFiles) {
                    taxFile.set("bsled", newBrled);
                    if (isPassed(newBrled)) {
                        taxFile.set("status", "D");
                    }
                    serviceHelper.save(taxFile);
                }
                break;
            case "abandon": // 废弃
                for (DynamicObject taxFile : taxFiles) {
                    taxFile.set("status", "E");
                    serviceHelper.save(taxFile);
                }
                break;
            case "donothing_delete": // 删除档案及其各卡片数据
                for (DynamicObject taxFile : taxFiles) {
                    String taxFileId = taxFile.getString("id");
                    // Card records are deleted first, each by its own id, and the file itself
                    // last.
                    Map<String, String> relatedPkIds = TaxFileDBHelper.getInstance().queryAllTaxFileRelatedPkId(taxFileId);
                    relatedPkIds.forEach((entity, pkId) ->
                            new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[]{new QFilter("id", "=", pkId)}));
                    serviceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "=", taxFileId)});
                }
                break;
            case "mark_declarestatus": // 标记报送
                // An empty or unparsable month clears declaremonth while the file is still marked
                // as declared.
                Date declareMonth = parseDate(getOption().getVariableValue("para_declaremonth", ""));
                for (DynamicObject taxFile : taxFiles) {
                    taxFile.set("declarestatus", "1");
                    taxFile.set("declaremonth", declareMonth);
                    serviceHelper.save(taxFile);
                }
                break;
            case "unmark_declarestatus": // 撤销标记报送
                for (DynamicObject taxFile : taxFiles) {
                    taxFile.set("declarestatus", "0");
                    taxFile.set("declaremonth", null);
                    serviceHelper.save(taxFile);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 失效: 与列表的校验相同, 只有已生效且失效日期为空或不早于2199-12-31的档案可以失效, 其余档案保持不变
     */
    private static class UnableValidator extends AbstractValidator {

        @Override
        public void validate() {
            if (!"unable".equals(getOperateKey())) {
                return;
            }
            Date maxBrled = parseDate("2199-12-31");
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject taxFile = dataEntity.getDataEntity();
                Date brled = taxFile.getDate("bsled");
                // Example: status "C" with bsled 2199-12-31 passes, since that date is not before
                // the limit. "C" with 2030-06-30, or any status other than "C", gets an error.
                if (!HRStringUtils.equals("C", taxFile.getString("status")) || (brled != null && brled.before(maxBrled))) {
                    addErrorMessage(dataEntity, taxFile.getString("number")
                            + ResManager.loadKDString(": 只有已生效且未维护失效日期的档案可以失效。", "TaxFileOp_0", "sit-itc-opplugin"));
                }
            }
        }
    }

    private static boolean isPassed(Date date) {
        // True only for a date strictly earlier than now; null means open-ended and never counts
        // as passed.
        return date != null && date.before(new Date());
    }

    /**
     * 空字符串表示未选择日期
     */
    private static Date parseDate(String date) {
        if (HRStringUtils.isEmpty(date)) {
            return null;
        }
        try {
            return HRDateTimeUtils.parseDate(date);
        } catch (ParseException e) {
            // A parse failure is logged and then treated the same as an empty value.
            logger.error(e);
            return null;
        }
    }
}
