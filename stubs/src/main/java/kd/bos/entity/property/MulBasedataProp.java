// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: references to several records of another
// entity, held as rows whose fbasedataid is the referenced record.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
