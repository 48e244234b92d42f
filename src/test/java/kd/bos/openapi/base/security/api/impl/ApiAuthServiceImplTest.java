/*
 * Tests of ApiAuthServiceImpl as the platform calls it, on third-party apps saved in third_app: the
 * client IP white-list check (also reached through OpenApiDataServiceImpl.checkClientIP) and the
 * issue and authentication of JWTs.
 */
package kd.bos.openapi.base.security.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * setUp logs in as user 10 and empties the tables before each test. saveApp then stores third_app
 * rows with ids taken from the static counter nextId. The IP tests send ApiIpInfo objects built by
 * ip to checkIP. There, a missing field gives a failed AuthResult, but a white-list mismatch
 * throws OpenApiException with HTTP_FORBIDDEN. The gate test drives checkClientIP through the
 * shared RequestContext, whose app id and login IP decide the result. The JWT tests issue tokens
 * with generateJWTToken from a JwtInfo and feed them back to auth inside an AuthInfo.
 */
class ApiAuthServiceImplTest {

    private static final String ACCOUNT = "h4auth";

    /**
     * Static, so ids keep rising across all tests in a run. The first saveApp call uses 7101.
     */
    private static long nextId = 7100L;

    private final ApiAuthServiceImpl service = new ApiAuthServiceImpl();

    @BeforeEach
    void setUp() {
        TestHost.login(ACCOUNT, 10L);
        TestHost.clearTables();
    }

    static long saveApp(String number, Map<String, Object> values) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
        app.set("id", ++nextId);
        app.set("number", number);
        // The given values are set after id and number, so a map entry can override either one.
        values.forEach(app::set);
        SaveServiceHelper.save(new DynamicObject[]{app});
        return nextId;
    }

    private static ApiIpInfo ip(String ip, String number) {
        ApiIpInfo info = new ApiIpInfo();
        info.setIp(ip);
        info.setThirdAppNumber(number);
        info.setAccountId(ACCOUNT);
        return info;
    }

    private static void assertForbidden(Executable executable) {
        OpenApiException e = assertThrows(OpenApiException.class, executable);
        assertEquals(ApiErrorCode.HTTP_FORBIDDEN, e.getApiErrorCode());
    }

    @Test
    void checkIpPassesEachKindOfIpv4Entry() {
        // One list mixes a CIDR block, an inclusive range and a single address, separated by
        // commas or semicolons, with spaces allowed.
        saveApp("ipapp", Map.of("ipwhitelist", "10.0.0.0/24, 192.168.1.10-192.168.1.20;172.16.0.5"));
        assertTrue(service.checkIP(ip("10.0.0.8", "ipapp")).isSuccess());
        assertTrue(service.checkIP(ip("172.16.0.5", "ipapp")).isSuccess());
        // each entry of a forwarded list is tried
        assertTrue(service.checkIP(ip("8.8.8.8, 127.0.0.1, 192.168.1.20", "ipapp")).isSuccess());
        assertForbidden(() -> service.checkIP(ip("10.0.1.8", "ipapp")));
        // .21 is one past the range. The loopback entry in the same list does not pass it, as
        // loopback does on its own below.
        assertForbidden(() -> service.checkIP(ip("192.168.1.21, 127.0.0.1", "ipapp")));
        // an app without white lists is not limited
        saveApp("openapp", Collections.emptyMap());
        assertTrue(service.checkIP(ip("8.8.8.8", "openapp")).isSuccess());
    }

    @Test
    void checkIpFailsOnEachMissingField() {
        saveApp("ipapp", Map.of("ipwhitelist", "10.0.0.8"));
        // Missing or unmatched input yields a failed result here, not the HTTP_FORBIDDEN exception
        // that a list mismatch throws.
        assertFalse(service.checkIP(null).isSuccess());
        assertFalse(service.checkIP(ip("", "ipapp")).isSuccess());
        assertFalse(service.checkIP(ip("10.0.0.8", null)).isSuccess());
        assertFalse(service.checkIP(ip("10.0.0.8", "unknown")).isSuccess());
        ApiIpInfo noAccount = ip("10.0.0.8", "ipapp");
        noAccount.setAccountId(null);
        assertFalse(service.checkIP(noAccount).isSuccess());
        // local addresses pass before any field is looked at
        assertTrue(service.checkIP(ip("127.0.0.1", null)).isSuccess());
        // The IPv6 loopback, written in full, passes as well.
        assertTrue(service.checkIP(ip("0:0:0:0:0:0:0:1", null)).isSuccess());
    }

    @Test
    void checkIpMatchesIpv6FirstEntryOnly() {
        saveApp("v6app", Map.of("ipwhitelist", "10.0.0.8", "ipv6whitelist", "2001:db8::/32, fe80::1"));
        // Upper-case hex and an uncompressed zero run still fall inside 2001:db8::/32.
        assertTrue(service.checkIP(ip("2001:DB8:0:0::7", "v6app")).isSuccess());
        assertTrue(service.checkIP(ip("fe80::1", "v6app")).isSuccess());
        // fe80::1 is a single address, so fe80::2 does not match it.
        assertForbidden(() -> service.checkIP(ip("fe80::2", "v6app")));
        // Only the first forwarded entry is tried for IPv6. 2001:db9::1 is outside the block, and
        // 2001:db8::5 behind it is never reached.
        assertForbidden(() -> service.checkIP(ip("2001:db9::1, 2001:db8::5", "v6app")));
        // Text that is not an address throws HTTP_FORBIDDEN rather than returning a failed result.
        assertForbidden(() -> service.checkIP(ip("no-ip", "v6app")));
    }

    @Test
    void checkClientIpRunsTheWhiteListOfTheCachedModel() {
        long id = saveApp("gateapp", Map.of("ipwhitelist", "10.0.0.8"));
        RequestContext ctx = RequestContext.get();
        ctx.setApi3rdAppId(String.valueOf(id));
        OpenApiDataService dataService = OpenApiDataServiceFactory.getOpenApiDataService();
        dataService.checkClientIP();
        ctx.setLoginIP("10.0.0.9");
        assertForbidden(dataService::checkClientIP);
        DB.update(DBRoute.basedata, "update t_open_thirdapp set fipwhitelist = ? where fid = ?", "10.0.0.9", id);
        assertForbidden(dataService::checkClientIP);
        ApilAclManager.removeIpinfondThirdAppAcl(String.valueOf(id));
        dataService.checkClientIP();
        ctx.setLoginIP(null);
        assertForbidden(dataService::checkClientIP);
    }

    private static JwtInfo<Map<String, String>> jwt(String number, Date expireTime) {
        JwtInfo<Map<String, String>> info = new JwtInfo<>();
        info.setAccountId(ACCOUNT);
        info.setThirdAppNumber(number);
        info.setData(Map.of("user", "alice"));
        info.setExpireTime(expireTime);
        return info;
    }

    private static AuthInfo auth(String authType, String number, String token) {
        AuthInfo info = new AuthInfo();
        info.setAccountId(ACCOUNT);
        info.setAuthType(authType);
        info.setThirdAppNumber(number);
        info.setSignInfo(Map.of("token", token));
        return info;
    }

    private static Date inMinutes(int minutes) {
        // The L suffix makes the product a long. 5 minutes adds 300 000 ms, and -1 gives a time
        // one minute ago.
        return new Date(System.currentTimeMillis() + minutes * 60_000L);
    }

    @Test
    void authAcceptsGeneratedJwt() {
        saveApp("jwtapp", Map.of("jwtauthenable", true, "jwtsigntype", 1L, "jwtsecret", "jwt-key-1"));
        String token = service.generateJWTToken(jwt("jwtapp", inMinutes(5)));
        // auth returns the data map that went into the token, so user reads alice.
        AuthResult result = service.auth(auth("jwt", "jwtapp", token));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("alice", ((Map<?, ?>) result.getData()).get("user"));
    }

    @Test
    void authRefusesTamperedExpiredOrForeignJwt() {
        saveApp("jwtapp", Map.of("jwtauthenable", true, "jwtsigntype", 1L, "jwtsecret", "jwt-key-1"));
        saveApp("otherapp", Map.of("jwtauthenable", true, "jwtsigntype", 1L, "jwtsecret", "jwt-key-2"));
        String[] parts = service.generateJWTToken(jwt("jwtapp", inMinutes(5))).split("\\.");
        // The middle part of the token is the payload. It is decoded, alice is swapped for admin,
        // and it is re-encoded URL-safe without padding, while the original signature is kept.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String forged = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.replace("alice", "admin").getBytes(StandardCharsets.UTF_8));
        AuthResult tampered = service.auth(auth("jwt", "jwtapp", parts[0] + "." + forged + "." + parts[2]));
        assertFalse(tampered.isSuccess());
        assertTrue(tampered.getMessage().contains(RequestContext.get().getTraceId()));
        // An expiry one minute in the past makes an otherwise valid token fail.
        String expired = service.generateJWTToken(jwt("jwtapp", inMinutes(-1)));
        assertFalse(service.auth(auth("jwt", "jwtapp", expired)).isSuccess());
        // A token issued for otherapp under jwt-key-2 is refused when presented as jwtapp.
        String foreign = service.generateJWTToken(jwt("otherapp", inMinutes(5)));
        assertFalse(service.auth(auth("jwt", "jwtapp", foreign)).isSuccess());
        // Rejoining the untouched parts gives the valid token back, which still fails when the
        // auth type is basic rather than jwt.
        String valid = String.join(".", parts);
        assertFalse(service.auth(auth("basic", "jwtapp", valid)).isSuccess());
    }

    @Test
    void authChecksRsaSignedJwtWithTheAppKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // The private key is stored as Base64 of its encoded form, and sign type 2 makes the app
        // sign with it.
        String privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        saveApp("rsaapp", Map.of("jwtauthenable", true, "jwtsigntype", 2L, "jwtsecret", privateKey));
        saveApp("jwtapp", Map.of("jwtauthenable", true, "jwtsigntype", 1L, "jwtsecret", "jwt-key-1"));
        String token = service.generateJWTToken(jwt("rsaapp", inMinutes(5)));
        // the app's public key verifies the RS256 signature
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(keyPair.getPublic());
        // The signed input is the header and payload up to the last dot. The Base64url text after
        // that dot is the signature.
        rs256.update(token.substring(0, token.lastIndexOf('.')).getBytes(StandardCharsets.UTF_8));
        assertTrue(rs256.verify(Base64.getUrlDecoder().decode(token.substring(token.lastIndexOf('.') + 1))));
        assertTrue(service.auth(auth("jwt", "rsaapp", token)).isSuccess());
        String hmacToken = service.generateJWTToken(jwt("jwtapp", inMinutes(5)));
        // A token issued for jwtapp with sign type 1 does not pass as rsaapp.
        assertFalse(service.auth(auth("jwt", "rsaapp", hmacToken)).isSuccess());
    }
}
