// Stand-in for the base tax library's declaration result: a code (OK or FAIL), a message and data.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult<T> {

    public static final String OK = "200";
    public static final String FAIL = "500";

    private String code;
    private String message;
    private T data;

    public BaseResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public BaseResult(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> BaseResult<T> ok() {
        return new BaseResult<>(OK, (String) null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(FAIL, message);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
