/*
 * Converts between an attachment field's rows, which reference bd_attachment records through
 * fbasedataid, and the list of maps that an attachment panel binds. buildAttachmentDataFromEdit
 * turns records into panel maps, and fieldEntryToPanel binds those maps to a panel.
 * panelDataToFieldEntry goes the other way, reusing stored records matched by uid and saving new
 * ones. Both directions copy the attributes listed in ATTACHMENT_FIELDS.
 */
package kd.tdc.tjga.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件工具：附件字段（bd_attachment 多选）与附件面板数据之间的转换
 */
public final class AttachmentUtils {
    private static final String ATTACHMENT_ENTITY = "bd_attachment";
    /**
     * Shared by both conversions, so an attribute added here is copied in both directions.
     */
    private static final String[] ATTACHMENT_FIELDS = {"uid", "name", "url", "size", "type"};

    private AttachmentUtils() {
    }

    /**
     * 由附件字段的值生成附件面板数据（可修改的列表）
     *
     * @param attField 附件字段的值
     * @param entityId 单据实体
     * @param pkId     单据id
     */
    public static List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection attField,
            String entityId, String pkId) {
        // Presized to the row count. Rows with no referenced attachment are skipped, so the result
        // can be shorter than the field.
        List<Map<String, Object>> attachments = new ArrayList<>(attField.size());
        for (DynamicObject row : attField) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment == null) {
                continue;
            }
            // Holds the five copied attributes plus the three link keys put below.
            Map<String, Object> data = new HashMap<>(8);
            for (String field : ATTACHMENT_FIELDS) {
                data.put(field, attachment.get(field));
            }
            // Each entry records the attachment's own id, the bill entity and the bill id
            // alongside the copied attributes.
            data.put("attPkId", attachment.getPkValue());
            data.put("entityNum", entityId);
            data.put("billPkId", pkId);
            attachments.add(data);
        }
        return attachments;
    }

    /**
     * 把附件面板数据转为附件字段的附件对象，新上传的附件先保存为附件
     *
     * @param plugin       表单插件
     * @param entityNumber 附件字段所在实体
     * @param fieldKey     附件字段
     * @param attachments  附件面板数据
     */
    public static List<DynamicObject> panelDataToFieldEntry(AbstractFormPlugin plugin, String entityNumber,
            String fieldKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> attachmentObjects = new ArrayList<>(attachments.size());
        for (Map<String, Object> data : attachments) {
            // Runs one query per panel entry, by uid, loading only the id of matching records.
            DynamicObject[] stored = BusinessDataServiceHelper.load(ATTACHMENT_ENTITY, "id",
                    new QFilter[]{new QFilter("uid", "=", data.get("uid"))});
            // An existing record is reused instead of creating another; if several share the uid,
            // the first returned is taken.
            if (stored.length > 0) {
                attachmentObjects.add(stored[0]);
                continue;
            }
            // When no record matches, a new one is built from the map and saved right away, one
            // save call per new attachment.
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            for (String field : ATTACHMENT_FIELDS) {
                attachment.set(field, data.get(field));
            }
            // entitynum and fieldkey tie the new record to the entity and field given by the
            // caller.
            attachment.set("entitynum", entityNumber);
            attachment.set("fieldkey", fieldKey);
            SaveServiceHelper.save(new DynamicObject[]{attachment});
            attachmentObjects.add(attachment);
        }
        // The result keeps the panel's order, mixing reused and newly saved records.
        return attachmentObjects;
    }

    /**
     * 把子页面附件面板数据转为父页面附件字段的附件对象
     */
    public static List<DynamicObject> panelDataToParentFieldEntry(AbstractFormPlugin plugin, String entityNumber,
            String fieldKey, List<Map<String, Object>> attachments) {
        // Delegates unchanged, so parent and child pages get the same lookup-or-save behaviour.
        return panelDataToFieldEntry(plugin, entityNumber, fieldKey, attachments);
    }

    /**
     * 在附件面板中显示附件字段的附件
     */
    public static void fieldEntryToPanel(AbstractFormPlugin plugin, DynamicObjectCollection attField, String pkId,
            String panelKey) {
        // Builds the panel data with the current view's entity id and replaces the panel's content
        // through bindData.
        AttachmentPanel panel = plugin.getView().getControl(panelKey);
        panel.bindData(buildAttachmentDataFromEdit(attField, plugin.getView().getEntityId(), pkId));
    }
}
