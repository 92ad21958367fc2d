/*
 * Loads the newest role events once, when the view is created, and exposes them to the page as a
 * list.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleEventRepository;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Named("auditLogView")
@ViewScoped
public class AuditLogView implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Caps the page at 200 events. Anything older is not shown.
     */
    private static final int  PAGE_SIZE        = 200;

    @Autowired
    private RoleEventRepository eventRepo;

    @Getter
    private List<RoleEventEntity> events;

    @PostConstruct
    public void init() {
        // Only page 0 is read, ordered by eventAt descending. The list stays fixed for the life of
        // the view.
        events = eventRepo.findAllByOrderByEventAtDesc(PageRequest.of(0, PAGE_SIZE)).getContent();
    }
}
