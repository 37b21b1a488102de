package kd.tdc.tjga.business.domain.service.applymatarial;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 申报材料服务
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
     * 申报材料模板附件的地址，没有模板时返回null
     */
    default String getAttachUrl(Long materialId) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("tjga_applymaterial",
                String.valueOf(materialId), "attachmentpanel");
        return attachments.isEmpty() ? null : (String) attachments.get(0).get("url");
    }
}
