// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityState: what the platform remembers of a record
// (changed, dirty, to be pushed to the client); the host keeps the flags.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean bizChanged;
    private boolean dirty;
    private boolean pushChanged;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
