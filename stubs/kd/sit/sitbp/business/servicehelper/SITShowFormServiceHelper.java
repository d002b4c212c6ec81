/* Stand-in for the sibling app's SITShowFormServiceHelper: the parameter of its operation-result page. */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SITShowFormServiceHelper {

    private SITShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String title, String message, List<String> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sitbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(title);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("errors", new ArrayList<>(errors));
        return parameter;
    }
}
