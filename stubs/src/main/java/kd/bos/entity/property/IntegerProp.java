// Stand-in for the platform class kd.bos.entity.property.IntegerProp: an integer field of an entity.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name);
    }
}
