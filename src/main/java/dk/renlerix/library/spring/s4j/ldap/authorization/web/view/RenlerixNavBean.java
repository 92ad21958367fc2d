/*
 * Holds application-wide labels and feature switches for page navigation, each read from
 * configuration with a default so pages work without any setup.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Named;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Named("nav")
@ApplicationScoped
public class RenlerixNavBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to "/" when the property is absent.
     */
    @Value("${renlerix.authorization.app-root-url:/}")
    private String appRootUrl;

    @Value("${spring.application.name:Application}")
    private String appName;

    /**
     * Empty when no profile is active. If several profiles are set, the whole comma-separated
     * value is kept.
     */
    @Value("${spring.profiles.active:}")
    private String appEnv;

    @Value("${renlerix.library.artifact-id:renlerix-ldap-authorization-s4j}")
    private String artifactId;

    @Value("${renlerix.library.version:unknown}")
    private String version;

    /**
     * All three profile-management switches default to true, so joining, requesting and
     * relinquishing stay enabled unless turned off.
     */
    @Value("${renlerix.authorization.profile.management.can-join:true}")
    private boolean profileManagementCanJoin;

    @Value("${renlerix.authorization.profile.management.can-request:true}")
    private boolean profileManagementCanRequest;

    @Value("${renlerix.authorization.profile.management.can-relinquish:true}")
    private boolean profileManagementCanRelinquish;

    public String getAppRootUrl()      { return appRootUrl; }
    public String getAppName()         { return appName; }
    public String getAppEnv()          { return appEnv; }
    /**
     * With no properties set, this gives "renlerix-ldap-authorization-s4j vunknown".
     */
    public String getLibraryLabel()    { return artifactId + " v" + version; }

    public boolean isProfileManagementCanJoin()       { return profileManagementCanJoin; }
    public boolean isProfileManagementCanRequest()    { return profileManagementCanRequest; }
    public boolean isProfileManagementCanRelinquish() { return profileManagementCanRelinquish; }
}
