/*
 * Loads the newest access-check log entries once, when the view is created, and exposes them to
 * the page as a read-only list.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.AccessCheckLogEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.AccessCheckLogRepository;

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
@Named("accessLogView")
@ViewScoped
public class AccessLogView implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Caps how many log rows one view shows. Older rows are not reachable from this page.
     */
    private static final int  PAGE_SIZE        = 200;

    @Autowired
    private AccessCheckLogRepository accessLogRepo;

    @Getter
    private List<AccessCheckLogEntity> entries;

    @PostConstruct
    public void init() {
        // Only the first page is fetched, newest checkedAt first. The list is not reloaded while
        // the view lives.
        entries = accessLogRepo.findAllByOrderByCheckedAtDesc(PageRequest.of(0, PAGE_SIZE)).getContent();
    }
}
