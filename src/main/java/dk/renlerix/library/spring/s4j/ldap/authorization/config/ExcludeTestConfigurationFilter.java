package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Excludes any classes anotated with {@code @TestConfiguration} from being scanned by the componentscan of the library configuration.
 *
 * @see ConfigConstants#EXCLUDE_CLASS_COMPONENT_SCAN
 */
public class ExcludeTestConfigurationFilter implements TypeFilter {

    /**
     * The annotation is matched by its class name as a string, so spring-boot-test does not have
     * to be on the runtime classpath.
     */
    @Override
    public boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory) {
        // Only a directly present @TestConfiguration matches. A meta-annotation does not.
        return metadataReader.getAnnotationMetadata().hasAnnotation(ConfigConstants.EXCLUDE_CLASS_COMPONENT_SCAN);
    }
}
