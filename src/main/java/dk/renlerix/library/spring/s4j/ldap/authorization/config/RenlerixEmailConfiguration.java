package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.service.EmailService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * Wires {@link EmailService} when a {@link JavaMailSender} bean is in
 * context and {@code renlerix.authorization.email.enabled} is either
 * {@code true} or not set.
 */
@Configuration
public class RenlerixEmailConfiguration {

    /**
     * The bean is created only when a JavaMailSender bean exists. A missing enabled property
     * counts as true; any value other than "true" disables it.
     */
    @Bean
    @ConditionalOnBean(JavaMailSender.class)
    @ConditionalOnProperty(prefix = "renlerix.authorization.email", name = "enabled", havingValue = "true", matchIfMissing = true)
    public EmailService renlerixEmailService(JavaMailSender mailSender) {
        return new EmailService(mailSender);
    }
}
