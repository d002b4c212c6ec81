/*
 * Stand-in for the host platform's AbstractValidator: checks the records of an operation before its plugins run;
 * a record given an error message is left out of the operation, and the message goes to the operation's result.
 */
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private final Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;

    /** The host hands the validator the operation and its records before it validates. */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.put(dataEntity, message);
    }

    public Map<ExtendedDataEntity, String> getErrors() {
        return errors;
    }
}
