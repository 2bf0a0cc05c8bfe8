package cn.melnorio.boot.autoconfigure.security.overrides;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractAuthenticationFilterConfigurer;
import org.springframework.security.web.authentication.ui.DefaultLoginPageGeneratingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 覆盖FormLoginConfigurer，基于RandomUsernamePasswordAuthenticationFilter
 */
public final class RandomFormLoginConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractAuthenticationFilterConfigurer<H, RandomFormLoginConfigurer<H>, RandomUsernamePasswordAuthenticationFilter> {

    /**
     * Creates a new instance
     */
    public RandomFormLoginConfigurer() {
        // No default login processing URL is given here. The form parameter names default to
        // username and password.
        super(new RandomUsernamePasswordAuthenticationFilter(), null);
        usernameParameter("username");
        passwordParameter("password");
    }


    /**
     * Specifies the URL to send users to if login is required.
     *
     * @param loginPage the URL to redirect to if a login is required
     * @return the {@link RandomFormLoginConfigurer} for further customizations
     */
    @Override
    public RandomFormLoginConfigurer<H> loginPage(String loginPage) {
        return super.loginPage(loginPage);
    }


    /**
     * Specifies the name of the parameter which contains the username.
     *
     * @param usernameParameter the HTTP parameter to look for the username when
     *                          performing authentication
     * @return the {@link RandomFormLoginConfigurer} for additional customization
     */
    public RandomFormLoginConfigurer<H> usernameParameter(String usernameParameter) {
        getAuthenticationFilter().setUsernameParameter(usernameParameter);
        return this;
    }

    /**
     * Specifies the name of the parameter which contains the password.
     *
     * @param passwordParameter the HTTP parameter to look for the password when
     *                          performing authentication
     * @return the {@link RandomFormLoginConfigurer} for additional customization
     */
    public RandomFormLoginConfigurer<H> passwordParameter(String passwordParameter) {
        getAuthenticationFilter().setPasswordParameter(passwordParameter);
        return this;
    }

    @Override
    public void init(H http) throws Exception {
        // The parent init runs first so the login page and processing URL are settled before the
        // generated page reads them.
        super.init(http);
        initDefaultLoginFilter(http);
    }

    @Override
    protected RequestMatcher createLoginProcessingUrlMatcher(
            String loginProcessingUrl) {
        // Only POST requests to the processing URL start a login attempt.
        return new AntPathRequestMatcher(loginProcessingUrl, "POST");
    }

    /**
     * Gets the HTTP parameter that is used to submit the username.
     *
     * @return the HTTP parameter that is used to submit the username
     */
    private String getUsernameParameter() {
        return this.getAuthenticationFilter().getUsernameParameter();
    }

    /**
     * Gets the HTTP parameter that is used to submit the password.
     *
     * @return the HTTP parameter that is used to submit the password
     */
    private String getPasswordParameter() {
        return this.getAuthenticationFilter().getPasswordParameter();
    }

    /**
     * Ensures the {@link DefaultLoginPageGeneratingFilter} is configured with the
     * values provided.
     *
     * @param http the security builder
     */
    private void initDefaultLoginFilter(H http) {
        DefaultLoginPageGeneratingFilter loginPageGeneratingFilter = http
                .getSharedObject(DefaultLoginPageGeneratingFilter.class);
        // The generated login page is set up only when that filter is shared and no custom login
        // page was configured.
        if (loginPageGeneratingFilter != null && !isCustomLoginPage()) {
            loginPageGeneratingFilter.setFormLoginEnabled(true);
            loginPageGeneratingFilter
                    .setUsernameParameter(getUsernameParameter());
            loginPageGeneratingFilter
                    .setPasswordParameter(getPasswordParameter());
            loginPageGeneratingFilter.setLoginPageUrl(getLoginPage());
            loginPageGeneratingFilter.setFailureUrl(getFailureUrl());
            loginPageGeneratingFilter
                    .setAuthenticationUrl(getLoginProcessingUrl());
        }
    }

    /**
     * With context "/app" the pages are /app/login, /app/login?error and /app/main. A blank
     * context or "/" leaves them unprefixed.
     */
    public RandomFormLoginConfigurer<H> defaultSetting(boolean useHandler, String context) {
        String loginPage = getMappingPage(context, "/login");
        String loginFail = getMappingPage(context, "/login?error");
        String mainPage = getMappingPage(context, "/main");
        // true sends every successful login to the main page, whatever request was saved before.
        this.loginPage(loginPage).defaultSuccessUrl(mainPage, true).failureUrl(loginFail);
        if (!useHandler) {
            return this;
        }
        // These handlers replace the ones set just above, so they get the same failure and target
        // URLs to use for non-AJAX requests.
        AjaxAuthenticationFailureHandler failHandler = new AjaxAuthenticationFailureHandler();
        failHandler.setDefaultFailureUrl(loginFail);
        AjaxAuthenticationSuccessHandler successHandler = new AjaxAuthenticationSuccessHandler();
        // This matches defaultSuccessUrl(mainPage, true) above, so non-AJAX logins always land on
        // the main page.
        successHandler.setAlwaysUseDefaultTargetUrl(true);
        successHandler.setDefaultTargetUrl(mainPage);
        return this.successHandler(successHandler).failureHandler(failHandler);
    }

    private String getMappingPage(String context, String url) {
        return StringUtils.isBlank(context) || StringUtils.equals("/", context) ? url : context + url;
    }
}
