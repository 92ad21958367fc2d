/*
 * Renders HTML email templates and sends them through a JavaMailSender. sendEmail checks the
 * recipient and sender, merges the caller's values over base values (app name, environment suffix,
 * root URL), renders the template, takes the subject from its title element and sends the result
 * as UTF-8 HTML. Each failure path logs and returns, so callers never see an exception from
 * sending.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.service;

import dk.renlerix.library.spring.s4j.ldap.authorization.event.EmailTemplate;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailService {

    private static final Logger log = LoggerFactory.getLogger(EmailService.class);
    /**
     * The match is lazy and case-insensitive, spans line breaks, and only the first title element
     * is used.
     */
    private static final Pattern TITLE =
            Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final JavaMailSender mailSender;

    /**
     * With the empty default, sendEmail refuses to send unless a from address is passed
     * explicitly.
     */
    @Value("${renlerix.authorization.email.from:}")
    private String defaultFrom;

    @Value("${renlerix.authorization.app-root-url:/}")
    private String appRootUrl;

    @Value("${spring.application.name:Application}")
    private String appName;

    /**
     * Holds the active profiles as one string, which is shown as a suffix such as " (dev)".
     */
    @Value("${spring.profiles.active:}")
    private String appEnv;

    public EmailService(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    public String getAppRootUrl() { return appRootUrl; }

    /// Base template values (appName, appEnv, appRootUrl); caller values override them
    private Map<String, Object> withBaseValues(Map<String, Object> callerValues) {
        var merged = new HashMap<String, Object>();
        merged.put("appName", appName);
        // Example: appEnv "dev" gives " (dev)", while a blank or unset profile gives "", so
        // templates can append it directly.
        merged.put("appEnv", (appEnv == null || appEnv.isBlank()) ? "" : " (" + appEnv + ")");
        merged.put("appRootUrl", appRootUrl);
        // Caller entries replace base entries with the same key, so passing "appName" overrides
        // the configured name.
        if (callerValues != null) merged.putAll(callerValues);
        return merged;
    }

    /// Resolves a path relative to appRootUrl; a trailing slash is added to the base if missing
    public String urlFor(String relativePath) {
        String base = (appRootUrl == null || appRootUrl.isBlank()) ? "/" : appRootUrl;
        if (!base.endsWith("/")) base = base + "/";
        return base + relativePath;
    }

    /**
     * Passing a null sender makes the four-argument overload fall back to the configured default.
     */
    public void sendEmail(String toEmail, EmailTemplate template, Map<String, Object> templateValues) {
        sendEmail(toEmail, null, template, templateValues);
    }

    /// @param fromEmail pass null to use the default sender (renlerix.authorization.email.from)
    public void sendEmail(String toEmail, String fromEmail,
                          EmailTemplate template, Map<String, Object> templateValues) {
        if (toEmail == null || toEmail.isBlank()) {
            log.warn("Skipping email send for template={}: recipient address is blank", template.getTemplateName());
            return;
        }
        // An explicit sender wins only when it is non-blank; otherwise the configured default is
        // used.
        String from = (fromEmail != null && !fromEmail.isBlank()) ? fromEmail : defaultFrom;
        if (from == null || from.isBlank()) {
            log.error("Cannot send email for template={}: no sender address configured " +
                      "(set renlerix.authorization.email.from)", template.getTemplateName());
            return;
        }

        String html;
        try {
            html = template.render(withBaseValues(templateValues));
        } catch (IOException e) {
            // Template missing or unreadable
            log.error("Failed to load email template '{}'", template.getTemplateName(), e);
            return;
        }

        // The subject is taken from the rendered HTML, so placeholders inside the title are
        // already filled in.
        String subject = extractSubject(html);
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // The false flag builds a plain, non-multipart message, so there are no attachments or
            // inline parts; UTF-8 applies to the subject and body.
            MimeMessageHelper helper = new MimeMessageHelper(message, false, StandardCharsets.UTF_8.name());
            helper.setFrom(from);
            helper.setTo(toEmail);
            helper.setSubject(subject);
            // The true flag sends the body as HTML rather than plain text.
            helper.setText(html, true);
            mailSender.send(message);
            log.info("Sent email template='{}' to='{}'", template.getTemplateName(), toEmail);
        } catch (MessagingException | RuntimeException e) {
            // Failures are logged, never propagated
            log.error("Failed to send email template='{}' to='{}'",
                    template.getTemplateName(), toEmail, e);
        }
    }

    private static String extractSubject(String html) {
        Matcher m = TITLE.matcher(html);
        // With no title element, every mail gets the fixed subject "Notification"; the captured
        // text is trimmed.
        return m.find() ? m.group(1).trim() : "Notification";
    }
}
