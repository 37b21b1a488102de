// Stand-in for the platform class kd.bos.entity.property.DecimalProp: a decimal field of an entity; it holds its
// numbers as BigDecimal.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
    }
}
