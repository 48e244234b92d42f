// Stand-in for the integration library: script function JwkToRSAPrivateKey(jwk) turns an RSA JSON Web Key (JSON text or object,
// members n, e, d and, when present, p, q, dp, dq, qi in base64url) into a java.security.PrivateKey.
package kd.bos.isc.util.script.misc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;

import kd.bos.isc.util.script.core.Identifier;

public class JwkToRSAPrivateKey implements Identifier {
    @Override
    public String name() {
        return "JwkToRSAPrivateKey";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Map<?, ?> jwk = args[0] instanceof Map ? (Map<?, ?>) args[0] : JSON.parseObject(args[0].toString());
        KeySpec spec = jwk.get("p") == null
                ? new RSAPrivateKeySpec(big(jwk, "n"), big(jwk, "d"))
                : new RSAPrivateCrtKeySpec(big(jwk, "n"), big(jwk, "e"), big(jwk, "d"), big(jwk, "p"), big(jwk, "q"),
                        big(jwk, "dp"), big(jwk, "dq"), big(jwk, "qi"));
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static BigInteger big(Map<?, ?> jwk, String member) {
        Object value = jwk.get(member);
        if (value == null) {
            throw new IllegalArgumentException("JWK member missing: " + member);
        }
        return new BigInteger(1, Base64.getUrlDecoder().decode(value.toString()));
    }
}
