// Stand-in for the platform class kd.bos.metadata.entity.commonfield.DecimalField: the description of a decimal
// field (scale, precision, allowed range).
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalField {
    private final Map<String, Object> description = new LinkedHashMap<>();

    public void setName(LocaleString name) {
        description.put("name", name.getLocaleValue());
    }

    public void setScale(int scale) {
        description.put("scale", scale);
    }

    public void setPrecision(int precision) {
        description.put("precision", precision);
    }

    public void setDataScope(String dataScope) {
        description.put("dataScope", dataScope);
    }

    public void setZeroShow(boolean zeroShow) {
        description.put("zeroShow", zeroShow);
    }

    /** What the field is described with. */
    public Map<String, Object> getDescription() {
        return description;
    }
}
