// Part of the host stand-in: stands in for the platform's form metadata. A form id is registered by the file
// forms/<form id>.json on the class path: {"entity": ..., "kind": ..., "name": the form's display name,
// "table": the stored table when the entity shares one with other forms (the platform's entity inheritance),
// "plugins": [class names], "controls": {key: "label" | "image" | "combo" | other kinds},
// "operations": {operation key: type} for the form's own operations (see FormView.runOperation),
// "opPlugins": {operation key: [class names of its server plug-ins]} (see FormView.invokeOperation),
// and for the list of the form: "listPlugins": [class names], "listColumns": [list field keys],
// "filters": {filter field: {combo value: name}}}, and the entity's metadata where code reads it or fields live in
// entries: "properties": {key: type | {"type": ..., "name": display name, "items": {value: name}, "entity":
// referenced entity, "properties": {...} for the rows of an entry, "rows": blank rows a new row of the parent
// entry gets for this sub-entry, "mustInput": true for a required field, "default": the value new data starts
// with, "f7List": the list form a header field's selection list opens}}, type one of text, decimal (numbers held
// as BigDecimal), integer, date, boolean, combo, mulcombo, basedata, mulbasedata, entry, or another field type;
// and "visible": {field: the page states the field's control shows in,
// e.g. "new,edit"} where that is not every state ("init,new,edit,view"); and "operationColumns": {column key:
// [operation keys of its links]} for operation columns of entries and lists (a list column "key:operation" without
// it has one link, its key).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

public final class FormRegistry {

    /** One registered form. */
    public static final class Form {
        public final String formId;
        public final String entity;
        public final String kind;
        public final List<String> plugins = new ArrayList<>();
        public final String name;
        public final String table;
        public final Map<String, String> controls = new LinkedHashMap<>();
        public final List<String> listPlugins = new ArrayList<>();
        public final List<String> listColumns = new ArrayList<>();
        public final Map<String, Map<String, String>> filters = new LinkedHashMap<>();
        public final Map<String, String> operations = new LinkedHashMap<>();
        public final Map<String, List<String>> opPlugins = new LinkedHashMap<>();
        public final DataEntityPropertyCollection properties;
        public final Map<String, String> visible = new LinkedHashMap<>();
        public final Map<String, List<String>> operationColumns = new LinkedHashMap<>();
        public final Map<String, Object> defaults = new LinkedHashMap<>();
        public final Map<String, String> f7Lists = new LinkedHashMap<>();

        /** The field of the data's A/B/C status: status for base data (the HR base data), billstatus for bills. */
        public String statusField() {
            return "base".equals(kind) ? "status" : "billstatus";
        }

        Form(String formId, JSONObject json) {
            this.formId = formId;
            this.entity = json.getString("entity") == null ? formId : json.getString("entity");
            this.kind = json.getString("kind");
            this.name = json.getString("name");
            this.table = json.getString("table") == null ? entity : json.getString("table");
            if (json.containsKey("plugins")) {
                plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
            }
            if (json.containsKey("controls")) {
                json.getJSONObject("controls").forEach((key, type) -> controls.put(key, String.valueOf(type)));
            }
            this.properties = parseProperties(json.getJSONObject("properties"));
            if (json.containsKey("operationColumns")) {
                json.getJSONObject("operationColumns").forEach((key, operations) ->
                        operationColumns.put(key, ((com.alibaba.fastjson.JSONArray) operations).toJavaList(String.class)));
            }
            if (json.containsKey("visible")) {
                json.getJSONObject("visible").forEach((key, states) -> visible.put(key, String.valueOf(states)));
            }
            if (json.containsKey("operations")) {
                json.getJSONObject("operations").forEach((key, type) -> operations.put(key, String.valueOf(type)));
            }
            if (json.containsKey("opPlugins")) {
                json.getJSONObject("opPlugins").forEach((key, classes) ->
                        opPlugins.put(key, ((com.alibaba.fastjson.JSONArray) classes).toJavaList(String.class)));
            }
            if (json.containsKey("properties")) {
                json.getJSONObject("properties").forEach((key, spec) -> {
                    if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("default")) {
                        defaults.put(key, ((JSONObject) spec).get("default"));
                    }
                    if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("f7List")) {
                        f7Lists.put(key, ((JSONObject) spec).getString("f7List"));
                    }
                });
            }
            if (json.containsKey("listPlugins")) {
                listPlugins.addAll(json.getJSONArray("listPlugins").toJavaList(String.class));
            }
            if (json.containsKey("listColumns")) {
                listColumns.addAll(json.getJSONArray("listColumns").toJavaList(String.class));
            }
            if (json.containsKey("filters")) {
                json.getJSONObject("filters").forEach((field, items) -> {
                    Map<String, String> values = new LinkedHashMap<>();
                    ((JSONObject) items).forEach((value, name) -> values.put(value, String.valueOf(name)));
                    filters.put(field, values);
                });
            }
        }
    }

    private static final Map<String, Form> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> REGISTERED = new ConcurrentHashMap<>();

    private FormRegistry() {
    }

    /** The registered properties of an entity (none when it isn't registered). */
    public static DataEntityPropertyCollection propertiesOf(String entity) {
        return isRegistered(entity) ? get(entity).properties : new DataEntityPropertyCollection();
    }

    private static DataEntityPropertyCollection parseProperties(JSONObject json) {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        if (json == null) {
            return properties;
        }
        json.forEach((key, spec) -> {
            JSONObject detail = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String type = spec instanceof JSONObject ? detail.getString("type") : String.valueOf(spec);
            DynamicProperty property;
            switch (type) {
                case "combo":
                case "mulcombo":
                    List<ValueMapItem> items = new ArrayList<>();
                    JSONObject values = detail.getJSONObject("items");
                    if (values != null) {
                        values.forEach((value, name) -> items.add(new ValueMapItem(value, String.valueOf(name))));
                    }
                    property = new ComboProp(key, items);
                    break;
                case "basedata":
                    property = new BasedataProp(key, detail.getString("entity"));
                    break;
                case "mulbasedata":
                    property = new MulBasedataProp(key, detail.getString("entity"));
                    break;
                case "entry":
                    DynamicCollectionProperty entry = new DynamicCollectionProperty(key,
                            new DynamicObjectType(key, parseProperties(detail.getJSONObject("properties"))));
                    entry.setDefaultRows(detail.getIntValue("rows"));
                    property = entry;
                    break;
                case "text":
                    property = new TextProp(key);
                    break;
                case "decimal":
                    property = new DecimalProp(key);
                    break;
                case "integer":
                    property = new IntegerProp(key);
                    break;
                case "date":
                    property = new DateProp(key);
                    break;
                case "boolean":
                    property = new BooleanProp(key);
                    break;
                default:
                    property = new FieldProp(key);
                    break;
            }
            if (detail.containsKey("name")) {
                property.setDisplayName(new LocaleString(detail.getString("name")));
            }
            if (property instanceof FieldProp) {
                ((FieldProp) property).setMustInput(detail.getBooleanValue("mustInput"));
            }
            properties.add(property);
        });
        return properties;
    }

    /** The stored table of an entity: the "table" of its form when it is registered, else the entity itself. */
    public static String tableOf(String entity) {
        return isRegistered(entity) ? get(entity).table : entity;
    }

    public static boolean isRegistered(String formId) {
        return REGISTERED.computeIfAbsent(formId,
                id -> FormRegistry.class.getClassLoader().getResource("forms/" + id + ".json") != null);
    }

    public static Form get(String formId) {
        Form cached = CACHE.get(formId);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = FormRegistry.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("form not registered: " + formId);
            }
            Form form = new Form(formId, JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8),
                    Feature.OrderedField));
            CACHE.put(formId, form);
            return form;
        } catch (IOException e) {
            throw new IllegalStateException("form metadata unreadable: " + formId, e);
        }
    }
}
