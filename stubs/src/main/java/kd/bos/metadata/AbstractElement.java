// Stand-in for the platform class kd.bos.metadata.AbstractElement: an element of a form's design-time metadata,
// known by its key.
package kd.bos.metadata;

public class AbstractElement {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
