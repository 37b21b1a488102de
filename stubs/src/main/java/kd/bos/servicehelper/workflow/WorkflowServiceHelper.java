// Stand-in for the platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: the workflow service. The
// process designer and engine are not rebuilt: the processes deployed (per entity and operation) and the process
// instances started (per business key, with their participants) are kept in memory, and the answers come from
// that record.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkflowServiceHelper {
    private static final Log LOG = LogFactory.getLog(WorkflowServiceHelper.class);
    private static final Set<String> DEPLOYED = new LinkedHashSet<>();
    private static final Map<String, Long> INSTANCES = new LinkedHashMap<>();
    private static final Map<Long, List<Long>> PARTICIPANTS = new HashMap<>();

    /** Whether a process is deployed for the entity. */
    public static synchronized boolean existProcDefByEntityNumber(String entityNumber) {
        return DEPLOYED.stream().anyMatch(key -> key.startsWith(entityNumber + "|"));
    }

    /** The processes enabled for the bill's entity and the operation: one map each (entityNumber, operation). */
    public static synchronized List<Map<String, Object>> getEnabledProcesses(DynamicObject bill, String operation) {
        String entityNumber = bill.getDataEntityType().getName();
        List<Map<String, Object>> processes = new ArrayList<>();
        if (DEPLOYED.contains(entityNumber + "|" + operation)) {
            Map<String, Object> process = new HashMap<>();
            process.put("entityNumber", entityNumber);
            process.put("operation", operation);
            processes.add(process);
        }
        return processes;
    }

    /** The id of the process instance started for the business key (a bill's id), or null when none. */
    public static synchronized Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return INSTANCES.get(businessKey);
    }

    /** Makes the users the participants of the task (of the process instance with that id). */
    public static synchronized void updateParticipant(Long taskId, List<Long> userIds) {
        if (!PARTICIPANTS.containsKey(taskId)) {
            throw new IllegalArgumentException("no such workflow task: " + taskId);
        }
        PARTICIPANTS.put(taskId, new ArrayList<>(userIds));
    }

    /** Shows the flow chart of the bill's process in the page; there is no chart viewer here, so it is logged. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        LOG.info("flow chart of process instance {} (business key {}) shown in page {}",
                getProcessInstanceIdByBusinessKey(String.valueOf(businessKey)), businessKey, pageId);
    }

    /** Host part: an administrator deploys and enables a process for an entity's operation (e.g. submit). */
    public static synchronized void deployProcess(String entityNumber, String operation) {
        DEPLOYED.add(entityNumber + "|" + operation);
    }

    /**
     * Host part: the platform starts the process enabled for the entity's operation on the bill with that business
     * key; returns the new instance's id, or null when no process is enabled for it.
     */
    public static synchronized Long startProcess(String entityNumber, String operation, String businessKey) {
        if (!DEPLOYED.contains(entityNumber + "|" + operation)) {
            return null;
        }
        Long instanceId = MemoryStore.newId();
        INSTANCES.put(businessKey, instanceId);
        PARTICIPANTS.put(instanceId, new ArrayList<>());
        return instanceId;
    }

    /** Host part: the participants of the task of a running process instance, or null when there is no such task. */
    public static synchronized List<Long> getParticipants(Long taskId) {
        List<Long> participants = PARTICIPANTS.get(taskId);
        return participants == null ? null : new ArrayList<>(participants);
    }
}
