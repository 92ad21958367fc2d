package dk.renlerix.library.spring.s4j.ldap.authorization.config;

public class ConfigConstants {

    /**
     * EXCLUDE_CLASS_COMPONENT_SCAN will exclude all classes anotated with {@code @TestConfiguration} from being scanned by the componentscan of the library configuration.
     * <p>
     * Changing this String wil result in {@code ExcludeTestConfigurationFilter.match(MetadataReader, MetadataReaderFactory)} not working as intented.
     */
    public static final String EXCLUDE_CLASS_COMPONENT_SCAN = "org.springframework.boot.test.context.TestConfiguration";

    /**
     * Property key for the health indicator's cache lifetime in seconds.
     */
    public static final String CONFIG_HEALTH_CACHE_TTL = "renlerix.authorization.health.cache-ttl-seconds";

    public static final int CONFIG_HEALTH_CACHE_TTL_DEFAULT = 300;

}
