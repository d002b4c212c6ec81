/* Stand-in for the sibling app's SITFormatUtils: checks an ID number against the rule of its ID type. */
package kd.sit.sitbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SITFormatUtils {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private SITFormatUtils() {
    }

    /** The message for a number that breaks its type's rule, or an empty string; only the mainland resident card (1010_S) has a rule here. */
    public static String certfTypeCheck(String idTypeId, String idNumber) {
        DynamicObject idType = new HRBaseServiceHelper("hbss_credentialstype").queryOne(idTypeId);
        if (idType == null || !"1010_S".equals(idType.getString("number"))) {
            return "";
        }
        if (!idNumber.matches("\\d{17}[\\dX]")) {
            return ResManager.loadKDString("居民身份证号码应为18位。", "SITFormatUtils_0", "sit-sitbp-common");
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == idNumber.charAt(17) ? ""
                : ResManager.loadKDString("居民身份证号码校验位不正确。", "SITFormatUtils_1", "sit-sitbp-common");
    }
}
