// Stand-in for the platform class kd.bos.workflow.engine.msg.info.MessageInfo: a message of the message centre,
// with the parameters its sender attached.
package kd.bos.workflow.engine.msg.info;

import java.util.HashMap;
import java.util.Map;

public class MessageInfo {
    private Long id;
    private Map<String, Object> params = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
