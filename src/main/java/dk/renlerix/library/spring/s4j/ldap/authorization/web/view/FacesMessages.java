/*
 * Static helpers that route info, warning and error text through one method into the current
 * FacesContext.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;

/**
 * Adds global Faces messages of a given severity to the current request.
 */
final class FacesMessages {

    private FacesMessages() {
    }

    static void info(String message)  { add(FacesMessage.SEVERITY_INFO, message); }

    static void warn(String message)  { add(FacesMessage.SEVERITY_WARN, message); }

    static void error(String message) { add(FacesMessage.SEVERITY_ERROR, message); }

    private static void add(FacesMessage.Severity severity, String message) {
        // A null client id makes the message global, and the text becomes the summary with no
        // detail. A FacesContext must exist, so call this only while a Faces request is handled.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(severity, message, null));
    }
}
