// Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper: the files uploaded into a form's
// attachment panel, per form, record and panel. The attachment server is not rebuilt: the host keeps what was
// uploaded in memory, each file as the panel's data (name, url, size...).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new LinkedHashMap<>();

    /** The attachments of the record's panel, in upload order; copies, so a caller changes none of them. */
    public static synchronized List<Map<String, Object>> getAttachments(String formId, String pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> kept = ATTACHMENTS.getOrDefault(key(formId, pkId, attachKey), new ArrayList<>());
        for (Map<String, Object> attachment : kept) {
            result.add(new LinkedHashMap<>(attachment));
        }
        return result;
    }

    /** Host part: a user uploads a file into the record's attachment panel (its data: name, url, size...). */
    public static synchronized void upload(String formId, String pkId, String attachKey,
            Map<String, Object> attachment) {
        ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>())
                .add(new LinkedHashMap<>(attachment));
    }

    private static String key(String formId, String pkId, String attachKey) {
        return formId + "/" + pkId + "/" + attachKey;
    }
}
