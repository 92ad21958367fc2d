package dk.renlerix.library.spring.s4j.ldap.authorization.event;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StreamUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Email templates for AuthS4J notifications. The template name is the HTML
 * file basename used by {@code EmailService.sendEmail(to, template, values)}.
 *
 * <p>Bodies live as classpath HTML files under {@code email/<name>.html} with
 * {@code {{key}}} placeholders substituted via Spring's
 * {@link org.springframework.util.PropertyPlaceholderHelper}, using {@code \}
 * as the escape character. Unknown placeholders are left untouched (no exception):
 * a missing value renders as the literal {@code {{key}}} marker in the output.
 *
 * <p>All values are HTML-escaped at substitution time, so a value like
 * {@code O'Brien <script>} can't inject markup into the mail body. The markup
 * between placeholders is used verbatim.
 */
@Slf4j
public enum EmailTemplate {

	/** Sent to each resolved recipient when a user requests access to a role. */
	TEMPLATE_ACCESS_REQUESTED_ADMIN("access-requested-admin"),

	TEMPLATE_ADMIN_APPROVED("admin-approved"),

	TEMPLATE_ADMIN_DENIED("admin-denied"),

	TEMPLATE_ACCESS_REVOKED("access-revoked"),

	/** Sent to admins when orphaned DNs are detected. */
	TEMPLATE_VALIDATION_FAILURE("validation-failure"),

	;

	/**
	 * Uses "{{" and "}}" as delimiters. There is no value separator, so no {{key:default}} syntax.
	 * '\\' escapes a placeholder, and true leaves unresolvable keys as literal text.
	 */
	private static final PropertyPlaceholderHelper PLACEHOLDERS =
			new PropertyPlaceholderHelper("{{", "}}", null, '\\', true);

	private String templateName;

	EmailTemplate(final String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateName() {
		return templateName;
	}

	/** Renders the template body with the given values. */
	public String render(final Map<String, Object> values) throws IOException {
		// A missing resource and a failed read both arrive as null and surface here as
		// IOException. A read failure has already been logged.
		final String raw = loadTemplate();
		if (raw == null) {
			throw new IOException("Email template not found: email/" + templateName + ".html");
		}
		// Returning null for an absent or null value leaves the {{key}} marker in place. Any other
		// value is converted with toString and then HTML-escaped.
		return PLACEHOLDERS.replacePlaceholders(raw, key -> {
			final Object v = values == null ? null : values.get(key);
			return v == null ? null : HtmlUtils.htmlEscape(v.toString());
		});
	}

	/**
	 * The path is resolved from the classpath root and read as UTF-8. The file is read again on
	 * every render.
	 */
	private String loadTemplate() {
		final Resource resource = new ClassPathResource("email/" + getTemplateName() + ".html");
		if (!resource.exists()) return null;
		try (InputStream in = resource.getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.warn("Failed reading template '{}'", getTemplateName(), e);
			return null;
		}
	}
}
