/* Stand-in for the host platform's OperationResult: whether an operation ran, and the refusals of its validators. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final boolean success;
    private final String message;
    private final List<String> errors = new ArrayList<>();

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /** An operation with a refused record is not a success, though the other records went through. */
    public boolean isSuccess() {
        return success && errors.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<String> getErrors() {
        return errors;
    }
}
