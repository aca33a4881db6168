// Stand-in for the host platform's operation validator: the operation engine
// (OperationServiceHelper) hands it the batch as ExtendedDataEntity wrappers, the operation's
// option, entity and key, calls validate() and collects the messages added here.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    /** One message added against a record. */
    public static final class ValidationMessage {
        private final ExtendedDataEntity dataEntity;
        private final String message;
        private final boolean fatal;

        ValidationMessage(ExtendedDataEntity dataEntity, String message, boolean fatal) {
            this.dataEntity = dataEntity;
            this.message = message;
            this.fatal = fatal;
        }

        public ExtendedDataEntity getDataEntity() {
            return dataEntity;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFatal() {
            return fatal;
        }
    }

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ValidateContext validateContext;
    private final List<ValidationMessage> messages = new ArrayList<>();

    public abstract void validate();

    /** Stand-in: called by the operation engine before validate(). */
    public void setContext(String entityKey, String operateKey, OperateOption option,
                           ValidateContext validateContext, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = validateContext;
        this.dataEntities = dataEntities;
        this.messages.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new ValidationMessage(dataEntity, message, false));
    }

    /** A fatal error fails the whole batch. */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new ValidationMessage(dataEntity, message, true));
    }

    /** Stand-in: the messages added by the last validate(). */
    public List<ValidationMessage> getMessages() {
        return messages;
    }
}
