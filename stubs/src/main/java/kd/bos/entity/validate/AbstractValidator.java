// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator: a check of an operation's data entities
// that the operation's server plug-in adds; an error message refuses the operation (the host runs validate() and
// reads the errors).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    /** Host part: the data entities and option the operation hands the check. */
    public void setContext(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    /** Host part: the error messages added. */
    public List<String> getErrors() {
        return errors;
    }
}
