// Stand-in for the platform class kd.bos.mvc.form.ClientViewProxy: the properties sent to the client are recorded
// in the view's control state.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.getControlState(key).put(property, value);
    }
}
