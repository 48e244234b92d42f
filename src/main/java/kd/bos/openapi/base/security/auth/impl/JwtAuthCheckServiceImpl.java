/*
 * Issues and checks JSON Web Tokens for a third-party app with JWT auth on. The app's sign type
 * chooses the algorithm: 1 signs with HMAC-SHA256 and the app's JWT secret (HS256), 2 signs with
 * SHA256withRSA and the app's RSA private key, Base64 PKCS#8 in the same field, whose public half
 * verifies (RS256). A token carries "iss" (the app number), "iat", "exp" when an expiry is given,
 * and "data". The check takes the token from the sign info under "token", verifies its signature
 * with the app's key and refuses it once expired; its data is the successful result's data.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

/**
 * Holds no mutable fields; both public methods look the app up afresh on each call, so a changed
 * key or sign type applies to the next token made or checked.
 */
public class JwtAuthCheckServiceImpl implements AuthCheckService {

    /**
     * Key under which doAuthCheck reads the token from the request's sign info map.
     */
    public static final String TOKEN = "token";

    /**
     * Accepted values of the app's JWT sign type; getJwtApp refuses any other value, so sign and
     * verify only see these two.
     */
    private static final long SIGN_TYPE_SHA256 = 1L;

    private static final long SIGN_TYPE_RSA = 2L;

    /**
     * Base64url without '=' padding is used for every token part; the URL decoder used when
     * reading accepts unpadded input.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        // A missing sign info map and a missing or empty token both end in the same "empty" error.
        String token = authInfo.getSignInfo() == null ? null : authInfo.getSignInfo().get(TOKEN);
        if (StringUtil.isEmpty(token)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "jwt token is empty.");
        }
        // Limit -1 keeps trailing empty strings, so "a.b." gives three parts with an empty
        // signature and goes on to the signature check rather than the malformed error.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "jwt token is malformed.");
        }
        Open3rdappsDto app = getJwtApp(authInfo.getAccountId(), authInfo.getThirdAppNumber());
        // The signature is checked over the header and payload text exactly as received, before
        // the payload is decoded, so no claim is read from an unverified token.
        if (!verify(app, parts[0] + "." + parts[1], parts[2])) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "jwt token signature is invalid.");
        }
        // The header's alg is never read; the algorithm comes only from the app's sign type.
        JSONObject payload = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        Long exp = payload.getLong("exp");
        // exp is in seconds, as generateJWTToken writes it; exp 90 is refused from 90,000 ms on.
        // Without exp the token does not expire here, and iss and iat are not checked.
        if (exp != null && exp * 1000L <= System.currentTimeMillis()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "jwt token is expired.");
        }
        // The data is the payload's data claim as fastjson parsed it, such as a JSONObject, not
        // the type it had when the token was made.
        return AuthResult.success(payload.get("data"));
    }

    public <T> String generateJWTToken(JwtInfo<T> jwtInfo) {
        Open3rdappsDto app = getJwtApp(jwtInfo.getAccountId(), jwtInfo.getThirdAppNumber());
        Map<String, Object> header = new LinkedHashMap<>();
        // Sign type 1 gives HS256; anything else gives RS256, which getJwtApp has already limited
        // to type 2.
        header.put("alg", app.getJwtSignType() == SIGN_TYPE_SHA256 ? "HS256" : "RS256");
        header.put("typ", "JWT");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("iss", app.getNumber());
        // iat and exp are whole seconds; an expiry of 90,500 ms is written as 90.
        payload.put("iat", System.currentTimeMillis() / 1000L);
        if (jwtInfo.getExpireTime() != null) {
            payload.put("exp", jwtInfo.getExpireTime().getTime() / 1000L);
        }
        payload.put("data", jwtInfo.getData());
        // The signing input is the two encoded parts joined by a dot, the same string doAuthCheck
        // rebuilds from a token's first two parts.
        String signingInput = encode(JSON.toJSONString(header)) + "." + encode(JSON.toJSONString(payload));
        return signingInput + "." + sign(app, signingInput);
    }

    private static Open3rdappsDto getJwtApp(String accountId, String thirdAppNumber) {
        Open3rdappsDto app = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, thirdAppNumber);
        if (app == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "third app not found:" + thirdAppNumber);
        }
        // JWT auth off, an empty secret, or a sign type other than 1 or 2 all refuse the app,
        // before any signing or verifying.
        if (!app.isJwtAuthEnable() || StringUtil.isEmpty(app.getJwtSecret())
            || (app.getJwtSignType() != SIGN_TYPE_SHA256 && app.getJwtSignType() != SIGN_TYPE_RSA)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "jwt auth is not set for third app:" + thirdAppNumber);
        }
        return app;
    }

    private static String encode(String text) {
        return ENCODER.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(Open3rdappsDto app, String signingInput) {
        byte[] data = signingInput.getBytes(StandardCharsets.UTF_8);
        try {
            if (app.getJwtSignType() == SIGN_TYPE_SHA256) {
                return ENCODER.encodeToString(hmac(app, data));
            }
            // For RS256 the secret field must hold the PKCS#8 private key; a key or algorithm
            // error becomes an HTTP_INTERNAL_ERROR OpenApiException rather than a token.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey(app));
            signature.update(data);
            return ENCODER.encodeToString(signature.sign());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "jwt sign error:" + e.getMessage());
        }
    }

    /**
     * Any decoding, key or algorithm error counts as a false result instead of propagating, so
     * doAuthCheck reports it as an invalid signature.
     */
    private static boolean verify(Open3rdappsDto app, String signingInput, String signature) {
        byte[] data = signingInput.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] given = Base64.getUrlDecoder().decode(signature);
            if (app.getJwtSignType() == SIGN_TYPE_SHA256) {
                // MessageDigest.isEqual compares the whole arrays without stopping at the first
                // differing byte.
                return MessageDigest.isEqual(hmac(app, data), given);
            }
            // Only the private key is stored; the public key for verifying is rebuilt from the
            // modulus and public exponent that the CRT private key carries.
            RSAPrivateCrtKey key = privateKey(app);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
            verifier.update(data);
            return verifier.verify(given);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] hmac(Open3rdappsDto app, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The secret's UTF-8 bytes are the HMAC key, the same for signing and verifying.
        mac.init(new SecretKeySpec(app.getJwtSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static RSAPrivateCrtKey privateKey(Open3rdappsDto app) throws GeneralSecurityException {
        // The MIME decoder skips line breaks and other non-Base64 characters, so a key stored with
        // line wrapping still decodes; the cast needs the key in CRT form.
        byte[] der = Base64.getMimeDecoder().decode(app.getJwtSecret());
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
