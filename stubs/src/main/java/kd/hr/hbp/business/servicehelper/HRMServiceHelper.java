// Stand-in for the HR base platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: calls a service of
// another HR app by app, service and method name. The services called here have stand-ins:
// - hrpi IHRPIPersonService getUserIdByPersonInfo({"person": [person ids]}): the users of the persons, from the
//   person-user relations in the host's store (entity hrpi_personuserrel: person, user);
// - hrcs IHRCSActivityService assignTask(instance id, user ids, comment) and batchConsentTask(task ids, user id,
//   opinion): the tasks of the process instances the workflow stand-in has started.
// Any other service is refused.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class HRMServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        String service = appId + "." + serviceName + "." + methodName;
        switch (service) {
            case "hrpi.IHRPIPersonService.getUserIdByPersonInfo":
                return getUserIdByPersonInfo((Map<String, List<Long>>) params[0]);
            case "hrcs.IHRCSActivityService.assignTask":
                return assignTask(toLong(params[0]), (List<Long>) params[1]);
            case "hrcs.IHRCSActivityService.batchConsentTask":
                return batchConsentTask((List<Long>) params[0], toLong(params[1]));
            default:
                throw new UnsupportedOperationException("no such HR service here: " + service);
        }
    }

    /** {"success": true, "data": {person id: {"person": id, "user": user id when the person has one}}}. */
    private static Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> ids) {
        HashMap<Long, Map<String, Long>> data = new HashMap<>();
        List<Long> personIds = ids.get("person");
        if (personIds != null) {
            for (Long personId : personIds) {
                Map<String, Long> person = new HashMap<>();
                person.put("person", personId);
                DynamicObject relation = QueryServiceHelper.queryOne("hrpi_personuserrel", "user",
                        new QFilter[]{new QFilter("person", "=", personId)});
                if (relation != null && relation.get("user") != null) {
                    person.put("user", toLong(relation.get("user")));
                }
                data.put(personId, person);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /** Gives the task of the running process instance to the users; fails when there is no such task. */
    private static OperationResult assignTask(Long instanceId, List<Long> userIds) {
        OperationResult result = new OperationResult();
        if (WorkflowServiceHelper.getParticipants(instanceId) != null) {
            WorkflowServiceHelper.updateParticipant(instanceId, userIds);
            result.setSuccess(true);
        }
        return result;
    }

    /** The user consents to the tasks; fails unless every task is running and is the user's. */
    private static OperationResult batchConsentTask(List<Long> taskIds, Long userId) {
        OperationResult result = new OperationResult();
        boolean allMine = !taskIds.isEmpty();
        for (Long taskId : taskIds) {
            List<Long> participants = WorkflowServiceHelper.getParticipants(taskId);
            allMine = allMine && participants != null && participants.contains(userId);
        }
        result.setSuccess(allMine);
        return result;
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }
}
