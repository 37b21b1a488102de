// Stand-in for the platform class kd.bos.entity.property.BooleanProp: a yes/no field of an entity.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name);
    }
}
