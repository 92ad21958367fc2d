/*
 * Periodically asks the validator which stored distinguished names no longer resolve in LDAP, and
 * publishes one OrphanedDistinguishedNameDetectedEvent carrying them. Each run checks LDAP health
 * first and stops with a warning if it fails. Otherwise it fetches the orphan list and publishes
 * only when that list is non-empty.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.timers;

import dk.renlerix.library.spring.s4j.ldap.authorization.event.OrphanedDistinguishedNameDetectedEvent;
import dk.renlerix.library.spring.s4j.ldap.authorization.event.OrphanedRecord;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.DistinguishedNameValidator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean is created unless the enabled property is set to something other than true; a missing
 * property counts as enabled.
 */
@ConditionalOnProperty(prefix = "renlerix.authorization.timers.dn-check", name = "enabled",
                       havingValue = "true", matchIfMissing = true)
@Component
public class DistinguishedNameExistenceCheckTask {

    private static final Logger log = LoggerFactory.getLogger(DistinguishedNameExistenceCheckTask.class);

    private final DistinguishedNameValidator validator;
    private final ApplicationEventPublisher  events;

    public DistinguishedNameExistenceCheckTask(DistinguishedNameValidator validator,
                                               ApplicationEventPublisher events) {
        this.validator = validator;
        this.events = events;
    }

    /**
     * A fixed delay is measured from the end of one run to the start of the next, so runs never
     * overlap. The defaults are 21600000 ms (6 hours) between runs and 300000 ms (5 minutes) after
     * startup.
     */
    @Scheduled(fixedDelayString  = "${renlerix.authorization.timers.dn-check.interval-millis:21600000}",
               initialDelayString = "${renlerix.authorization.timers.dn-check.initial-delay-millis:300000}")
    public void check() {
        // Checking health first means an unreachable directory ends the run here instead of
        // reaching findOrphans.
        if (!validator.isLdapHealthy()) {
            log.warn("DnExistenceCheckTask: LDAP unreachable, skipping this run");
            return;
        }
        List<OrphanedRecord> orphans = validator.findOrphans();
        if (orphans.isEmpty()) {
            log.debug("DnExistenceCheckTask: all persisted DNs resolved in LDAP");
            return;
        }
        log.warn("DnExistenceCheckTask: {} DN(s) no longer resolve in LDAP — publishing event",
                 orphans.size());
        // One event carries the whole list.
        events.publishEvent(new OrphanedDistinguishedNameDetectedEvent(orphans));
    }
}
