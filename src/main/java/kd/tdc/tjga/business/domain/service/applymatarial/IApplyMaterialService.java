/*
 * Application material service written as an interface whose behaviour sits in default methods.
 * `getInstance` returns a new anonymous implementation on each call, and `getAttachUrl` reads the
 * material's attachment panel.
 */
package kd.tdc.tjga.business.domain.service.applymatarial;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 申报材料领域服务
 */
public interface IApplyMaterialService {

    /**
     * 取服务实例
     */
    static IApplyMaterialService getInstance() {
        return new IApplyMaterialService() {
        };
    }

    /**
     * 申报材料模板附件的地址（申报材料 tjga_applymaterial 附件面板中的首个附件）；无附件时返回空串
     */
    default String getAttachUrl(long applyMaterialId) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("tjga_applymaterial",
                String.valueOf(applyMaterialId), "attachmentpanel");
        // Only the first attachment's url entry is used; `String.valueOf` turns a url entry that
        // is not present into the text "null".
        return attachments.isEmpty() ? "" : String.valueOf(attachments.get(0).get("url"));
    }
}
