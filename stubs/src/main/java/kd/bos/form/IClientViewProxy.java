// Stand-in for the host platform's client proxy: calls on the browser side of a form.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
