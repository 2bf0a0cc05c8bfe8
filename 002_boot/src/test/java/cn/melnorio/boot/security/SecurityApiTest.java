/*
 * Boots the test application plus a small controller and drives it through MockMvc while playing
 * the client. On the way in, the client signs envelopes and encrypts business data with a fresh
 * AES key, wrapping that key with the server's RSA public key. On the way back, it verifies signed
 * replies and unwraps their AES key with the client's private key. The two key pairs are generated
 * once per class load and handed to the app1 and app3 settings at context start. JWTs come from
 * the injected JWTTokenProvider bean. Each test asserts either the echoed payload with the user id
 * or the status and message of a refusal.
 */
package cn.melnorio.boot.security;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.WJeeBootVar;
import cn.melnorio.boot.annotation.InternalApi;
import cn.melnorio.boot.annotation.RsaApi;
import cn.melnorio.boot.annotation.SecurityApi;
import cn.melnorio.boot.annotation.SignApi;
import cn.melnorio.boot.security.crypto.config.LoginInfo;
import cn.melnorio.boot.security.overrides.JWTTokenProvider;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;
import cn.melnorio.boot.web.R;
import cn.melnorio.commons.crypto.AesUtils;
import cn.melnorio.commons.crypto.RsaUtils;
import cn.melnorio.commons.domain.JwtUserClaim;
import cn.melnorio.commons.domain.SignBody;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.lang.RandomUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * API security of an application with @EnableWJee: @RsaApi, @SignApi, @SecurityApi tokens and internal access; the
 * client side is built with the commons classes a client uses.
 */
@SpringBootTest(classes = {TestApp.class, SecurityApiTest.Api.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = {"wjee.security.rsa-apis.app1.md5-secret=rsa-secret", "wjee.security.sign-apis.app2=sign-secret",
        "wjee.security.access.enabled=true", "wjee.security.access.allow-domain=internal.test",
        "wjee.security.access.internal-urls=/internal/**"})
@AutoConfigureMockMvc
class SecurityApiTest {

    // The server's pair: its private key is configured as self-private-key, clients wrap AES keys
    // with its public key, and that public key also builds the unrelated JWT provider in the token
    // test.
    private static final KeyPair SERVER = keyPair();
    // The client's pair: its public key is configured as third-public-key so replies can be
    // encrypted for it, and its private key unwraps the reply's secretKey.
    private static final KeyPair CLIENT = keyPair();

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JWTTokenProvider tokens;

    // The suppliers read the static key pairs, which already exist because static initialisation
    // runs before Spring resolves properties. app3 gets keys but no md5-secret, which the first
    // test needs for its missing-configuration message.
    @DynamicPropertySource
    static void rsaKeys(DynamicPropertyRegistry registry) {
        registry.add("wjee.security.rsa-apis.app1.self-private-key", () -> base64(SERVER.getPrivate()));
        registry.add("wjee.security.rsa-apis.app1.third-public-key", () -> base64(CLIENT.getPublic()));
        registry.add("wjee.security.rsa-apis.app3.self-private-key", () -> base64(SERVER.getPrivate()));
        registry.add("wjee.security.rsa-apis.app3.third-public-key", () -> base64(CLIENT.getPublic()));
    }

    // Each endpoint echoes its input, usually with the user id the security interceptor stored, so
    // a test can tell both that the payload was decoded and that the token was accepted.
    @RestController
    static class Api {
        /**
         * With response = true, the plain R result is encrypted and signed before leaving. The
         * test sees it as a JSON string holding a SignBody with sign, secretKey and bizData.
         */
        @RsaApi(response = true)
        @PostMapping("/rsa")
        R<Map<String, Object>> rsa(@RequestBody Map<String, Object> body, HttpServletRequest request) {
            body.put("user", user(request, RsaApi.class));
            return R.ok(body);
        }

        /**
         * Token is not required here. The GET parameters carry an envelope whose decrypted bizData
         * supplies name, as the test with a null token shows.
         */
        @RsaApi(token = false)
        @GetMapping("/rsa")
        String rsaGet(String name) {
            return name;
        }

        /**
         * No token is needed, and the reply is signed but not encrypted, so bizData comes back as
         * the same JSON text.
         */
        @SignApi(token = false, response = true)
        @PostMapping("/sign")
        Map<String, Object> sign(@RequestBody Map<String, Object> body) {
            return body;
        }

        /**
         * The default settings require a token, so the same envelope without one is refused with
         * the missing-token message.
         */
        @SignApi
        @GetMapping("/sign")
        String signGet(String name, HttpServletRequest request) {
            return name + ":" + user(request, SignApi.class);
        }

        /**
         * The token travels in the JSON body under Authorization and is removed before binding,
         * since the echoed map holds only name and tags. The login info is stored under the key
         * for the Annotation group.
         */
        @SecurityApi
        @PostMapping("/token")
        String token(@RequestBody Map<String, Object> body, HttpServletRequest request) {
            return body + ":" + user(request, Annotation.class);
        }

        /**
         * With request = false, name and Authorization arrive as plain query parameters rather
         * than an envelope.
         */
        @SecurityApi(request = false)
        @GetMapping("/token")
        String tokenGet(String name, HttpServletRequest request) {
            return name + ":" + user(request, Annotation.class);
        }

        @GetMapping("/internal/ping")
        String ping() {
            return "pong";
        }

        /**
         * Protected by the annotation instead of a URL pattern; both routes answer 4031 to pages
         * outside the allowed domain.
         */
        @InternalApi
        @GetMapping("/inner")
        String inner() {
            return "inner";
        }

        /**
         * Relies on the interceptor having put a LoginInfo under the group's attribute key. A
         * missing attribute makes the cast result null and getUserId throw.
         */
        private static String user(HttpServletRequest request, Class<? extends Annotation> group) {
            return ((LoginInfo) request.getAttribute(WJeeBootVar.Security.getLoginInfoKey(group))).getUserId();
        }
    }

    @Test
    void rsaApiPostDecryptsTheBodyAndEncryptsTheReply() throws Exception {
        // One token serves the success case and every refusal below, so each refusal is caused by
        // the single field that was altered.
        String token = tokens.createToken(claim("u1"));
        // The envelope is signed over its current fields with the md5 secret of app1, stored in
        // the field named sign.
        JsonNode reply = postJson("/rsa", rsa("{\"name\":\"n1\"}", token).sign("sign", "rsa-secret"));
        // reply.asText unwraps the JSON string the server returned, and that string is the
        // serialised envelope.
        SignBody envelope = JacksonUtils.fromJson(reply.asText(), SignBody.class);
        envelope.verifySign("rsa-secret", "sign", envelope.get("sign"));
        // The reply's AES key was wrapped with CLIENT's public key, so only CLIENT's private key
        // opens it; bizData then decrypts to the R JSON with data.name and data.user.
        String aesKey = RsaUtils.decryptByPrivateKey(envelope.get("secretKey"), base64(CLIENT.getPrivate()));
        JsonNode plain = JacksonUtils.fromJson(AesUtils.decrypt(envelope.get("bizData"), aesKey));
        assertEquals("n1:u1", plain.at("/data/name").asText() + ":" + plain.at("/data/user").asText());

        // Signed with the wrong secret, the request is refused with status 4001 before any
        // decryption.
        assertEquals(4001, postJson("/rsa", rsa("{}", token).sign("sign", "other")).get("status").asInt());
        // Timestamps are epoch seconds, so subtracting 3600 puts the request an hour in the past.
        // Signing happens afterwards, so only the time check fails.
        SignBody stale = rsa("{}", token).setTimestamp(String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        assertEquals("请校正您的系统时间", postJson("/rsa", stale.sign("sign", "rsa-secret")).get("message").asText());
        assertEquals("认证Token缺失", postJson("/rsa", rsa("{}", null).sign("sign", "rsa-secret")).get("message").asText());
        // app3 has RSA keys but no secret, so the lookup fails whatever secret signed the
        // envelope.
        SignBody noSecret = rsa("{}", token).setAppKey("app3").sign("sign", "wjee");
        assertEquals("未找到对应的AppKey配置", postJson("/rsa", noSecret).get("message").asText());
    }

    @Test
    void getParametersGoThroughTheInterceptor() throws Exception {
        String token = tokens.createToken(claim("u2"));
        // SignBody is passed as the parameter map, so each envelope field becomes a query
        // parameter of the GET.
        assertEquals("n2", send("/rsa", rsa("{\"name\":\"n2\"}", null).sign("sign", "rsa-secret")));
        // The token inside the envelope supplies u2, which the endpoint appends after the name.
        assertEquals("n3:u2", send("/sign", envelope("app2", "{\"name\":\"n3\"}", token).sign("sign", "sign-secret")));
        String refused = send("/sign", envelope("app2", "{\"name\":\"n3\"}", null).sign("sign", "sign-secret"));
        assertEquals("认证Token缺失", JacksonUtils.fromJson(refused).get("message").asText());
        // Plain parameters only: the token is sent raw under Authorization, not inside a signed
        // envelope.
        assertEquals("n4:u2", send("/token", Map.of("name", "n4", "Authorization", token)));
    }

    @Test
    void signApiChecksTheSignatureAndSignsTheReply() throws Exception {
        // A null token is fine here because this POST endpoint sets token = false.
        SignBody body = envelope("app2", "{\"id\":1}", null).sign("sign", "sign-secret");
        SignBody reply = JacksonUtils.fromJson(postJson("/sign", body).asText(), SignBody.class);
        reply.verifySign("sign-secret", "sign", reply.get("sign"));
        assertEquals("{\"id\":1}", reply.get("bizData"));

        // Changing any field after signing invalidates the sign value: device moves from web to
        // ios, so the same request now gets 4001.
        body.setDevice("ios");
        assertEquals(4001, postJson("/sign", body).get("status").asInt());
    }

    @Test
    void tokensOfTheJwtBeanAreCheckedAndTheirLoginInfoReachesTheRequest() throws Exception {
        // The %s slot receives each token in turn. The tags array checks that nested JSON survives
        // the token extraction, and Map.toString gives {name=n5, tags=[red, blue]}.
        String body = "{\"name\":\"n5\",\"tags\":[\"red\",\"blue\"],\"Authorization\":\"%s\"}";
        String ok = mvc.perform(post("/token").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(body, tokens.createToken(claim("u5"))))).andReturn().getResponse().getContentAsString();
        assertEquals("{name=n5, tags=[red, blue]}:u5", ok);

        // A lifetime of -60 makes the token expire a minute before it is created, giving a 401.
        String expired = tokens.createToken(claim("u5"), -60L);
        assertEquals(401, postJson("/token", String.format(body, expired)).get("status").asInt());
        // A provider built from a key unrelated to the bean's signs this token, so the signature
        // check fails with 401.
        String foreign = new JWTTokenProvider(base64(SERVER.getPublic()), 60, 60).createToken(claim("u5"));
        assertEquals(401, postJson("/token", String.format(body, foreign)).get("status").asInt());
        JwtUserClaim otherApp = claim("u5");
        // A valid signature with a different issuer is refused with a distinct message instead of
        // 401.
        otherApp.setIss("other-app");
        String refused = postJson("/token", String.format(body, tokens.createToken(otherApp))).get("message").asText();
        assertEquals("认证Token验证不通过", refused);
    }

    @Test
    void internalApisOnlyFromPagesOfTheAllowedDomain() throws Exception {
        // Only the Referer page's host decides access: the same API host passes when the page lies
        // in internal.test.
        assertEquals("pong", from("http://www.internal.test/a", "http://api.internal.test/internal/ping"));
        assertEquals("inner", from("http://www.internal.test/a", "http://api.internal.test/inner"));
        for (String url : new String[]{"http://api.internal.test/internal/ping", "http://api.internal.test/inner"}) {
            assertEquals(4031, JacksonUtils.fromJson(from("http://www.outside.test/a", url)).get("status").asInt());
        }
    }

    private JsonNode postJson(String url, Object body) throws Exception {
        // Strings are sent as they are, so callers can pass hand-built JSON; anything else is
        // serialised by Jackson.
        String json = body instanceof String ? (String) body : JacksonUtils.toJson(body);
        // Decoding as UTF-8 keeps the non-ASCII refusal messages intact for the assertions.
        return JacksonUtils.fromJson(mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private String send(String url, Map<String, String> params) throws Exception {
        MockHttpServletRequestBuilder request = get(url);
        params.forEach(request::param);
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private String from(String referer, String url) throws Exception {
        return mvc.perform(get(url).header("Referer", referer)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private static SignBody envelope(String appKey, String bizData, String token) {
        // The timestamp is in epoch seconds and the nonce is a random UUID, so every envelope
        // differs. The token is stored under the field name Authorization.
        return new SignBody().setAppKey(appKey).setVersion("1.0").setNonStr(RandomUtils.getUuid()).setDevice("web")
                .setTimestamp(String.valueOf(System.currentTimeMillis() / 1000)).setBizData(bizData).setToken("Authorization", token);
    }

    private static SignBody rsa(String json, String token) {
        // A new AES key per call means two envelopes built from the same JSON never share
        // ciphertext.
        String aesKey = AesUtils.newAesKey();
        // Returned unsigned: callers must call sign after their last change, or the server answers
        // 4001.
        return envelope("app1", AesUtils.encrypt(json, aesKey), token)
                .setSecretKey(RsaUtils.encryptByPublicKey(aesKey, base64(SERVER.getPublic())));
    }

    private static JwtUserClaim claim(String userId) {
        JwtUserClaim claim = new JwtUserClaim();
        claim.setUserId(userId);
        return claim;
    }

    // 1024-bit RSA keeps startup quick. The checked exceptions are wrapped because the method runs
    // in static field initialisers.
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(Key key) {
        // getEncoded gives the key's standard encoded bytes, which are Base64 text in the
        // properties and in the commons RSA helpers.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }
}
