// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp: the description of a flex panel.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {
    private String direction;
    private boolean wrap;
    private String alignItems;
    private String justifyContent;
    private int grow;
    private boolean lazyLoad;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("direction", direction);
        control.put("wrap", wrap);
        control.put("alignItems", alignItems);
        control.put("justifyContent", justifyContent);
        control.put("grow", grow);
        control.put("lazyLoad", lazyLoad);
        return control;
    }
}
