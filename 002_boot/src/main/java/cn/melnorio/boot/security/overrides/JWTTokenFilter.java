/*
 * Authenticates each request from a JWT access token and stops the request with a 401 JSON body
 * when no usable token is found. The token is looked for first in the Authorization header, then
 * in a request parameter of that name, and last in an "Authorization" field of a JSON body. A
 * leading "Bearer " is removed before the token is checked as an access token by JWTTokenProvider,
 * and the issuer can also be checked. On success, the token's subject and its comma-separated
 * "GrantedAuthority" claim become the principal in the SecurityContextHolder, and the wrapped
 * request continues down the chain.
 */
package cn.melnorio.boot.security.overrides;

import cn.melnorio.boot.context.BodyRequestWrapper;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.io.IOUtils;
import cn.melnorio.commons.lang.JacksonUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.web.filter.GenericFilterBean;

public class JWTTokenFilter extends GenericFilterBean {
    private static final Logger log = LoggerFactory.getLogger(JWTTokenFilter.class);
    /**
     * Shared with the code that issues tokens, so both must be built with the same secret key for
     * validation to succeed.
     */
    private final JWTTokenProvider tokenProvider;
    /**
     * When true, the token's "iss" claim must match tokenIss.
     */
    private final boolean checkTokenIss;
    private final String tokenIss;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

        try {
            // The code reads from this wrapper and also passes it to the chain at the end, instead
            // of the raw request.
            BodyRequestWrapper request = new BodyRequestWrapper(httpServletRequest);
            String bearerToken = request.getHeader("Authorization");
            if (StringUtils.isBlank(bearerToken)) {
                bearerToken = request.getParameter("Authorization");
            }

            // The servlet content type is used first, and the raw Content-Type header only when
            // that is blank; with neither, mediaType stays null and no body lookup happens.
            String contentType = request.getContentType();
            if (StringUtils.isBlank(contentType)) {
                contentType = request.getHeader("Content-Type");
            }

            MediaType mediaType = null;
            if (StringUtils.isNotBlank(contentType)) {
                // A malformed content type makes valueOf throw, and that exception leaves
                // doFilter, because only ExpiredJwtException is caught below.
                mediaType = MediaType.valueOf(contentType);
            }

            // The whole body is read as text and parsed into a map. For example, the body
            // {"Authorization":"Bearer abc"} gives "Bearer abc".
            if (StringUtils.isBlank(bearerToken) && mediaType != null && mediaType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
                String content = IOUtils.toString(request.getInputStream());
                bearerToken = (String) JacksonUtils.convertMap(content).get("Authorization");
            } else if (StringUtils.isBlank(bearerToken) && mediaType != null && mediaType.isCompatibleWith(MediaType.APPLICATION_FORM_URLENCODED)) {
                bearerToken = httpServletRequest.getParameter("Authorization");
            } else if (StringUtils.isBlank(bearerToken) && mediaType != null && mediaType.isCompatibleWith(MediaType.MULTIPART_FORM_DATA)) {
                bearerToken = httpServletRequest.getParameter("Authorization");
            }

            // substring(7) drops the seven characters of "Bearer ", so "Bearer abc" becomes "abc".
            // A token without the prefix is used as it is.
            if (StringUtils.isNotBlank(bearerToken) && bearerToken.startsWith("Bearer ")) {
                bearerToken = bearerToken.substring(7);
            }

            // The chain is not called here, so the request ends with the 401 body.
            if (StringUtils.isBlank(bearerToken)) {
                WebUtils.writeJson(httpServletResponse, ApiStatusEnum.FAILURE_401);
                return;
            }

            // Returns null on a bad signature, an unparsable token or a TokenType other than
            // access, so a refresh token is rejected here.
            Claims claims = tokenProvider.validate(bearerToken, TokenTypeEnum.ACCESS_TOKEN);
            if (claims == null) {
                WebUtils.writeJson(httpServletResponse, ApiStatusEnum.FAILURE_401);
                return;
            }

            // The issuer must be non-blank and equal to tokenIss, ignoring case. Asserts.isTrue
            // receives the 401 status for the case where it does not match.
            if (checkTokenIss) {
                String iss = MapUtils.getValue(claims, "iss");
                Asserts.isTrue(StringUtils.isNotBlank(iss) && iss.equalsIgnoreCase(tokenIss), ApiStatusEnum.FAILURE_401);
            }

            // The default "" splits into [""], which the blank filter drops, leaving no
            // authorities. "a,,b" gives two authorities; items are not trimmed, so "a, b" keeps "
            // b" with its space.
            String tokenAuthorities = MapUtils.getValue(claims, "GrantedAuthority", "");
            Collection<? extends GrantedAuthority> authorities =
                    Arrays.stream(tokenAuthorities.split(","))
                            .filter(StringUtils::isNotBlank)
                            .map(SimpleGrantedAuthority::new)
                            .collect(Collectors.toList());

            // Spring's User rejects a null username, so a token without a subject fails here. The
            // empty password is never checked.
            User principal = new User(claims.getSubject(), "", authorities);

            Authentication authentication = new UsernamePasswordAuthenticationToken(principal, "", authorities);
            // Setting the authentication here lets later filters and handlers see the caller as
            // authenticated for the rest of this request.
            SecurityContextHolder.getContext().setAuthentication(authentication);

            filterChain.doFilter(request, servletResponse);
        } catch (ExpiredJwtException eje) {
            log.info("Security exception for user {} - {}", eje.getClaims().getSubject(), eje.getMessage());
            WebUtils.writeJson(httpServletResponse, ApiStatusEnum.FAILURE_401);
        }
    }

    public JWTTokenFilter(final JWTTokenProvider tokenProvider, final boolean checkTokenIss, final String tokenIss) {
        this.tokenProvider = tokenProvider;
        this.checkTokenIss = checkTokenIss;
        this.tokenIss = tokenIss;
    }
}
