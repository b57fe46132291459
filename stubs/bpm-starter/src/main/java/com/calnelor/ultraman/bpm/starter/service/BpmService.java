// Stand-in for the BPM starter (com.calnelor.ultraman.bpm.starter), which is not served. No BPM engine
// server is reachable: this plain stand-in keeps started processes and task submissions in memory.
// Each started process has one user task, whose id is the instance id; when that task is submitted the
// process ends with the approver's action, and, as the engine does, the result is posted to the business
// system's callback (bpm.callback-url: header processInstanceId, body processCode, action and comment).
package com.calnelor.ultraman.bpm.starter.service;

import com.calnelor.ultraman.bpm.support.dto.req.DynamicUserDto;
import com.calnelor.ultraman.bpm.support.dto.req.ProcessStartReqDto;
import com.calnelor.ultraman.bpm.support.dto.rsp.ProcessInstanceRspDto;
import com.calnelor.ultraman.bpm.support.dto.rsp.task.ApprovalInfoRsp;
import com.calnelor.ultraman.bpm.support.enums.BpmApprovalCode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmService {

    private static final Logger log = LoggerFactory.getLogger(BpmService.class);

    private final Map<String, String> processCodes = new ConcurrentHashMap<>();
    private final Map<String, ProcessStartReqDto> instances = new ConcurrentHashMap<>();
    private final Map<String, ApprovalInfoRsp.ApprovalData> submissions = new ConcurrentHashMap<>();
    private final Supplier<String> callbackUrl;
    private final HttpClient http = HttpClient.newHttpClient();

    /** The callback address is read when a result is posted (it may name the port the server took). */
    public BpmService(Supplier<String> callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /** Records the start request and returns the new instance id. */
    public ProcessInstanceRspDto startProcess(String tenantId, String processCode, String businessKey,
                                              DynamicUserDto dynamicUser, String userId, Map<String, Object> variables) {
        String instanceId = UUID.randomUUID().toString();
        instances.put(instanceId, new ProcessStartReqDto(businessKey, variables, dynamicUser));
        processCodes.put(instanceId, processCode);
        log.info("bpm stand-in: tenant {} user {} started {} as {} for {}", tenantId, userId, processCode, instanceId, businessKey);
        ProcessInstanceRspDto rsp = new ProcessInstanceRspDto();
        rsp.setProcessInstanceId(instanceId);
        rsp.setProcessDefinitionId(processCode);
        rsp.setBusinessKey(businessKey);
        return rsp;
    }

    /** The approvers that the started instances of the process named, by assignee and candidate role. */
    public List<ApprovalInfoRsp.Element> queryProcessDefinitionApprovals(String tenantCode, String processCode) {
        List<ApprovalInfoRsp.Element> approvals = new ArrayList<>();
        instances.forEach((id, start) -> {
            DynamicUserDto users = start.getDynamicUser();
            if (!processCode.equals(processCodes.get(id)) || users == null) {
                return;
            }
            if (users.getAssignees() != null) {
                users.getAssignees().values().forEach(u -> approvals.add(element(u.getAccountId(), u.getTenantCode(), 1)));
            }
            if (users.getCandidateRoles() != null) {
                users.getCandidateRoles().values().forEach(r -> approvals.add(element(r.getRoleCode(), r.getTenantCode(), 2)));
            }
        });
        return approvals;
    }

    private static ApprovalInfoRsp.Element element(String code, String tenantCode, int type) {
        ApprovalInfoRsp.Element element = new ApprovalInfoRsp.Element();
        element.setRoleOrAccountCode(code);
        element.setTenantCode(tenantCode);
        element.setType(type);
        return element;
    }

    /** Records the approver's action on the task. */
    public void submitUserTask(String tenantId, String taskInstanceId, BpmApprovalCode action, String comment,
                               String userId, Map<String, Object> variables) {
        ApprovalInfoRsp.ApprovalData data = new ApprovalInfoRsp.ApprovalData();
        data.setAction(action.getCode());
        data.setComment(comment);
        data.setRealApproval(element(userId, tenantId, 1));
        submissions.put(taskInstanceId, data);
        log.info("bpm stand-in: tenant {} user {} {} task {} ({}) with {}", tenantId, userId, action.getCode(), taskInstanceId, comment, variables);
        String processCode = processCodes.get(taskInstanceId);
        String url = callbackUrl.get();
        if (processCode == null || url == null || url.isEmpty()) {
            return;
        }
        // The engine reports the end of the process after the submitting call has returned.
        String body = "{\"processCode\":" + quote(processCode) + ",\"action\":" + quote(action.getCode())
                + ",\"comment\":" + quote(comment) + "}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("processInstanceId", taskInstanceId)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
                log.info("bpm stand-in: callback for {} answered {}", taskInstanceId, response.body());
            } catch (Exception e) {
                log.error("bpm stand-in: callback for {} failed", taskInstanceId, e);
            }
        }, CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
