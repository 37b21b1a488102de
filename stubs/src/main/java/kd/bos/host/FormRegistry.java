// Part of the host stand-in: stands in for the platform's form metadata. A form id is registered by the file
// forms/<form id>.json on the class path: {"entity": ..., "kind": ..., "plugins": [class names],
// "controls": {key: "label" | "image" | other kinds}}.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

public final class FormRegistry {

    /** One registered form. */
    public static final class Form {
        public final String formId;
        public final String entity;
        public final String kind;
        public final List<String> plugins = new ArrayList<>();
        public final Map<String, String> controls = new LinkedHashMap<>();

        Form(String formId, JSONObject json) {
            this.formId = formId;
            this.entity = json.getString("entity") == null ? formId : json.getString("entity");
            this.kind = json.getString("kind");
            if (json.containsKey("plugins")) {
                plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
            }
            if (json.containsKey("controls")) {
                json.getJSONObject("controls").forEach((key, type) -> controls.put(key, String.valueOf(type)));
            }
        }
    }

    private FormRegistry() {
    }

    public static Form get(String formId) {
        try (InputStream in = FormRegistry.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("form not registered: " + formId);
            }
            return new Form(formId, JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("form metadata unreadable: " + formId, e);
        }
    }
}
