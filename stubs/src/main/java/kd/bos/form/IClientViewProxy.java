// Stand-in for the platform interface kd.bos.form.IClientViewProxy: sends control properties to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);
}
