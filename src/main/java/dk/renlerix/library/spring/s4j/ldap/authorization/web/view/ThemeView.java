/*
 * Keeps one user's chosen UI theme for the session and remembers it across sessions in a cookie.
 * init sets the allowed theme names and starts from the default, replacing it with the cookie
 * value only if that value is in the list. The page sets the theme through setTheme, and
 * changeTheme then writes whatever theme holds into a long-lived cookie, so setTheme must run
 * before changeTheme.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;
import jakarta.servlet.http.Cookie;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
@Named
@SessionScoped
public class ThemeView implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String COOKIE_NAME = "gt-auths4j-theme";
	private static final String DEFAULT_THEME = "saga-blue";
	/**
	 * Equals 60·60·24·365 = 31,536,000 seconds.
	 */
	private static final int COOKIE_MAX_AGE = 60 * 60 * 24 * 365;  // 1 year in seconds

	private String theme;

	@Getter
	private List<String> themes;

	@PostConstruct
	public void init() {
		// Acts as the whitelist for cookie values, and the page can use it as the list of choices.
		themes = List.of(
				"saga-blue",
				"nova-light", "nova-colored",
				"bootstrap4-blue-light", "bootstrap4-purple-light",
				"material-indigo-light", "material-deeppurple-light",
				"material-compact-indigo-light", "material-compact-deeppurple-light",
				"vela-blue", "arya-blue",
				"nova-dark",
				"bootstrap4-blue-dark", "bootstrap4-purple-dark",
				"material-indigo-dark", "material-deeppurple-dark",
				"material-compact-indigo-dark", "material-compact-deeppurple-dark",
				"luna-blue", "luna-green", "luna-amber", "luna-pink"
		);

		// Default — overridden if a valid cookie exists
		theme = DEFAULT_THEME;

		FacesContext fc = FacesContext.getCurrentInstance();
		// Outside a JSF request there is no context, and the default theme is kept.
		if (fc != null) {
			Object raw = fc.getExternalContext().getRequestCookieMap().get(COOKIE_NAME);
			if (raw instanceof Cookie c) {
				String saved = c.getValue();
				// A missing or unlisted cookie value falls back to saga-blue.
				if (saved != null && themes.contains(saved)) {
					theme = saved;
				}
			}
		}
	}

	public void changeTheme() {
		FacesContext fc = FacesContext.getCurrentInstance();
		if (fc == null) return;

		ExternalContext ec = fc.getExternalContext();
		Map<String, Object> props = new HashMap<>();
		props.put("maxAge", COOKIE_MAX_AGE);
		// Path "/" makes the browser send the cookie for every path of the site.
		props.put("path",   "/");
		ec.addResponseCookie(COOKIE_NAME, theme, props);
	}

	public String getTheme()            { return theme; }
	public void setTheme(String t)      { this.theme = t; }
}
