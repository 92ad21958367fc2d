/*
 * Backs the page where administrators handle role access requests. The lists of pending and
 * resolved requests are reloaded after each successful approve or deny. Denial takes two calls:
 * prepareForDeny stores the target and clears the reason, the page binds a reason, then
 * denySelected acts on the stored request. Failures are logged and shown as a faces message, and
 * the lists are left as they were.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAccessRequestEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RequestStatus;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAccessRequestRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.RoleAccessRequestService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Named("roleRequestsView")
@ViewScoped
public class RoleRequestsView implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired private RoleAccessRequestRepository requestRepo;
    @Autowired private RoleAccessRequestService    requestService;

    @Getter private List<RoleAccessRequestEntity> pendingRequests;
    @Getter private List<RoleAccessRequestEntity> resolvedRequests;

    @Getter @Setter
    private String denyReason;

    @Getter
    private RoleAccessRequestEntity selectedRequest;

    @PostConstruct
    public void init() { refresh(); }

    /**
     * The branch follows the status of the passed entity. PENDING_REVOKE confirms a revoke, and
     * any other status is approved as a grant.
     */
    public void approve(RoleAccessRequestEntity request) {
        try {
            if (request.getStatus() == RequestStatus.PENDING_REVOKE) {
                requestService.confirmRevoke(request.getId());
                FacesMessages.info("Revoke confirmed for role: " + request.getRoleName());
            } else {
                requestService.approveRequest(request.getId());
                FacesMessages.info("Access granted for role: " + request.getRoleName());
            }
            // Runs only on success. After a failure, the lists still show the state from before.
            refresh();
        } catch (Exception e) {
            log.error("Failed to approve request {}", request.getId(), e);
            FacesMessages.error("Approval failed: " + e.getMessage());
        }
    }

    private void deny(RoleAccessRequestEntity request) {
        try {
            // A null or whitespace-only reason is sent as null rather than as an empty string.
            String reason = denyReason != null ? denyReason.trim() : "";
            requestService.denyRequest(request.getId(), reason.isEmpty() ? null : reason);
            FacesMessages.info("Request denied for role: " + request.getRoleName());
            // Cleared only after success. A failed denial keeps the typed reason for another try.
            denyReason = null;
            refresh();
        } catch (Exception e) {
            log.error("Failed to deny request {}", request.getId(), e);
            FacesMessages.error("Denial failed: " + e.getMessage());
        }
    }

    /** Selects the request to deny and clears any previous reason. */
    public void prepareForDeny(RoleAccessRequestEntity request) {
        selectedRequest = request;
        denyReason      = null;
    }

    /** Denies the selected request using the entered reason, if any. */
    public void denySelected() {
        // Does nothing if prepareForDeny was not called first.
        if (selectedRequest == null) return;
        deny(selectedRequest);
    }

    /** False for PENDING_REVOKE — those are revoke confirmations, not grant approvals. */
    public boolean isGrantRequest(RoleAccessRequestEntity request) {
        return request.getStatus() != RequestStatus.PENDING_REVOKE;
    }

    private void refresh() {
        // Two queries, both newest requestedAt first, split the requests by the active and
        // terminal status groups.
        pendingRequests  = requestRepo.findByStatusInOrderByRequestedAtDesc(RequestStatus.ACTIVE_STATUSES);
        resolvedRequests = requestRepo.findByStatusInOrderByRequestedAtDesc(RequestStatus.TERMINAL_STATUSES);
    }
}
