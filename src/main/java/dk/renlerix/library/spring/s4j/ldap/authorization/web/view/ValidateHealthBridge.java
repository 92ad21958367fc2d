package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import java.util.Map;

/**
 * Abstract bridge exposing actuator health details to the Validate view.
 */
public interface ValidateHealthBridge {

    /** Health status string. */
    String getStatus();

    /** Health detail map. */
    Map<String, Object> getDetails();
}
