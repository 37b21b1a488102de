/*
 * Builds a workflow MessageInfo from a business id, template number, receiver ids and a parameter
 * map, then hands it to the message center. The public entry points differ only in how they
 * assemble that map. sendTemplateMessage returns the message id; sendMessage discards it.
 */
package kd.tdc.tjga.business.application.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息发送服务：按消息模板给接收人发送业务消息
 */
public final class SendMessageService {

    private SendMessageService() {
    }

    /**
     * 按消息模板向用户发送单据的待处理消息，返回消息id
     *
     * @param bizId          业务数据id
     * @param templateNumber 消息模板编码
     * @param billId         单据id
     * @param entityNumber   单据实体
     * @param userIds        接收用户
     * @param params         模板参数，可为空
     */
    public static long sendTemplateMessage(long bizId, String templateNumber, long billId, String entityNumber,
                                           List<Long> userIds, Map<String, Object> params) {
        // The caller's map is copied rather than modified; a null map starts empty.
        Map<String, Object> messageParams = params == null ? new HashMap<>(8) : new HashMap<>(params);
        messageParams.put("templateNumber", templateNumber);
        messageParams.put("bizId", bizId);
        messageParams.put("billId", billId);
        messageParams.put("entityNumber", entityNumber);
        // Receivers are copied both into the parameters and into the receiver list; a null userIds
        // list throws here.
        messageParams.put("userIds", new ArrayList<>(userIds));
        // billId and entityNumber travel only inside the parameters, while bizId also becomes the
        // message's business data id.
        return send(bizId, templateNumber, new ArrayList<>(userIds), messageParams);
    }

    /**
     * 发送模板消息
     *
     * @param applyId        业务单据id
     * @param templateNumber 消息模板编码
     * @param receiverIds    接收人（用户id）
     * @param params         消息链接参数
     */
    public static void sendMessage(long applyId, String templateNumber, List<Long> receiverIds,
            Map<String, Object> params) {
        // An empty business map means only the link parameters are sent.
        sendMessage(applyId, templateNumber, receiverIds, params, new HashMap<>(0));
    }

    /**
     * 发送模板消息，并附带业务参数
     *
     * @param busParams 业务参数，随消息保存，打开消息时读取
     */
    public static void sendMessage(long applyId, String templateNumber, List<Long> receiverIds,
            Map<String, Object> params, Map<String, Object> busParams) {
        // params must be non-null. On a shared key, the business parameter overwrites the link
        // parameter because it is added second.
        Map<String, Object> messageParams = new HashMap<>(params);
        messageParams.putAll(busParams);
        send(applyId, templateNumber, receiverIds, messageParams);
    }

    private static long send(long bizId, String templateNumber, List<Long> userIds, Map<String, Object> params) {
        MessageInfo message = new MessageInfo();
        message.setBizDataId(bizId);
        message.setTemplateNumber(templateNumber);
        message.setUserIds(userIds);
        message.setParams(params);
        // The id comes straight from the message center; callers such as
        // ExamArrangeApplicationService store it to find the message later.
        return MessageCenterServiceHelper.sendMessage(message);
    }
}
