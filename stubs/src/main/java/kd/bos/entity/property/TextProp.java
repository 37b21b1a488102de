// Stand-in for the platform class kd.bos.entity.property.TextProp: a text field of an entity.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
    }
}
