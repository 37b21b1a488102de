// Stand-in for the platform class kd.bos.entity.property.DateProp: a date field of an entity.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp(String name) {
        super(name);
    }
}
