package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Reads the {@code roleEnum} attribute from {@link EnableRenlerixAuthorization}
 * and registers an {@link dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy} bean
 * built from the enum's constants.
 */
public class RenlerixAuthorizationRegistrar implements ImportBeanDefinitionRegistrar {

    @Override
    @SuppressWarnings("unchecked")
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // Null when the importing class carries no @EnableRenlerixAuthorization attributes. In
        // that case nothing is registered.
        Map<String, Object> attrs = metadata.getAnnotationAttributes(EnableRenlerixAuthorization.class.getName());
        if (attrs == null) return;

        Class<?> roleEnumClass = (Class<?>) attrs.get("roleEnum");
        // An enum with no constants fails startup here rather than producing an empty
        // RoleHierarchy.
        Object[] constants = roleEnumClass.getEnumConstants();
        if (constants == null || constants.length == 0) {
            throw new IllegalStateException(
                    "@EnableRenlerixAuthorization: roleEnum " + roleEnumClass.getName() + " has no constants");
        }

        // The attribute type only requires an enum. An enum that does not implement EnumRole
        // throws ClassCastException here.
        EnumRole[] roles = Arrays.stream(constants)
                .map(c -> (EnumRole) c)
                .toArray(EnumRole[]::new);

        // Validation above runs first, so a bad roleEnum fails even when the host defines its own
        // renlerixRoleHierarchy.
        if (registry.containsBeanDefinition("renlerixRoleHierarchy")) {
            // Host already wired its own - don't override.
            return;
        }

        GenericBeanDefinition beanDef = new GenericBeanDefinition();
        beanDef.setBeanClass(RoleHierarchy.class);
        // The whole EnumRole array is passed as one constructor argument.
        beanDef.getConstructorArgumentValues().addGenericArgumentValue(roles);
        registry.registerBeanDefinition("renlerixRoleHierarchy", beanDef);
    }
}
