// Part of the host stand-in: stands in for the platform's form metadata. A form id is registered by the file
// forms/<form id>.json on the class path: {"entity": ..., "kind": ..., "name": the form's display name,
// "table": the stored table when the entity shares one with other forms (the platform's entity inheritance),
// "plugins": [class names], "controls": {key: "label" | "image" | "combo" | other kinds},
// and for the list of the form: "listPlugins": [class names], "listColumns": [list field keys],
// "filters": {filter field: {combo value: name}}}.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
