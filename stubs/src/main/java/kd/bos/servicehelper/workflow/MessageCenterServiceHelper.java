// Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: the message centre.
// Delivery is not rebuilt: the messages sent are kept in memory, each under the id it was given, until retracted.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.MemoryStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final Map<Long, MessageInfo> MESSAGES = new LinkedHashMap<>();

    /** Sends the message: it gets a new id, which is returned. */
    public static synchronized Long sendMessage(MessageInfo message) {
        message.setId(MemoryStore.newId());
        MESSAGES.put(message.getId(), message);
        return message.getId();
    }

    /** Takes a sent message back from its receivers; false when there is no such message. */
    public static synchronized boolean retractMessage(Long messageId) {
        return MESSAGES.remove(messageId) != null;
    }

    /** The messages of the ids that are there, under the key "messageInfos". */
    public static synchronized Map<String, Object> getMessageById(List<Long> messageIds) {
        List<MessageInfo> found = new ArrayList<>();
        for (Long messageId : messageIds) {
            if (MESSAGES.containsKey(messageId)) {
                found.add(MESSAGES.get(messageId));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("messageInfos", found);
        return result;
    }

    /** Host part: the messages sent and not retracted, in sending order (what the receivers' message centre holds). */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(MESSAGES.values());
    }

    /** Host part: forgets every message (a fresh message centre). */
    public static synchronized void clear() {
        MESSAGES.clear();
    }
}
