// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to a record of another entity
// (base data); a value given as an id is loaded from that entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
