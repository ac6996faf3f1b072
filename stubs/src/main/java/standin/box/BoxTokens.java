// Stand-in for Box's cloud API, not Box itself: the OAuth 2 token endpoint (refresh-token grant and
// the JWT bearer grant of BoxDeveloperEditionAPIConnection) and the check of bearer access tokens.
// Issued tokens are signed with the app's client secret (HMAC), so every token this server issued
// stays valid across connections and restarts, as long as the data file keeps the app.
package standin.box;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class BoxTokens {
    private static final long ACCESS_TTL = 3600;
    private static final long REFRESH_TTL = 60L * 24 * 3600;
    /** The audience BoxDeveloperEditionAPIConnection puts in every assertion. */
    private static final String BOX_AUDIENCE = "https://api.box.com/oauth2/token";
    private static final Map<String, String> JWS_ALGORITHMS =
        Map.of("RS256", "SHA256withRSA", "RS384", "SHA384withRSA", "RS512", "SHA512withRSA");

    private final BoxData data;
    private final Set<String> usedJti = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    BoxTokens(BoxData data) {
        this.data = data;
    }

    /** POST /oauth2/token with the form fields; tokenUrl is this server's own token URL (also a valid audience). */
    JsonObject grant(Map<String, String> form, String tokenUrl) {
        BoxData.App app = data.apps.get(form.getOrDefault("client_id", ""));
        if (app == null || !app.clientSecret.equals(form.get("client_secret"))) {
            throw ApiError.oauth("invalid_client", "The client credentials are invalid");
        }
        String grantType = form.getOrDefault("grant_type", "");
        if (grantType.equals("refresh_token")) {
            String token = form.getOrDefault("refresh_token", "");
            // A refresh token stays usable here until it expires, however often it is presented,
            // while Box accepts each refresh token only once.
            String[] owner = data.refreshTokens.containsKey(token) ? data.refreshTokens.get(token) : verify("R", token);
            if (owner == null || !app.clientId.equals(owner[1])) {
                throw ApiError.oauth("invalid_grant", "Invalid refresh token");
            }
            BoxData.User user = activeUser(owner[0]);
            return tokenReply(user, app).add("refresh_token", issue("R", user.id, app, REFRESH_TTL));
        } else if (grantType.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
            return tokenReply(jwtSubject(form.getOrDefault("assertion", ""), app, tokenUrl), app);
        }
        // Box also grants other types, such as authorization_code and client_credentials, which
        // this stub rejects as unsupported.
        throw ApiError.oauth("unsupported_grant_type", "Grant type is not supported: " + grantType);
    }

    /** The user id of a valid access token, or null. */
    String userOf(String accessToken) {
        String[] owner = verify("A", accessToken);
        return owner == null || !data.users.containsKey(owner[0]) ? null : owner[0];
    }

    private JsonObject tokenReply(BoxData.User user, BoxData.App app) {
        return Json.object().add("access_token", issue("A", user.id, app, ACCESS_TTL)).add("expires_in", ACCESS_TTL)
            .add("restricted_to", new JsonArray()).add("token_type", "bearer");
    }

    private BoxData.User activeUser(String id) {
        BoxData.User user = data.users.get(id);
        if (user == null || !"active".equals(user.status)) {
            throw ApiError.oauth("invalid_grant", "The user is not active or does not exist");
        }
        return user;
    }

    /** Checks the assertion as Box does (kid, signature, iss, aud, exp, jti, sub) and gives its user. */
    private BoxData.User jwtSubject(String assertion, BoxData.App app, String tokenUrl) {
        String[] parts = assertion.split("\\.");
        if (parts.length != 3) {
            throw ApiError.oauth("invalid_grant", "Invalid JWT assertion");
        }
        JsonObject header;
        JsonObject claims;
        try {
            header = Json.parse(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).asObject();
            claims = Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).asObject();
        } catch (RuntimeException e) {
            throw ApiError.oauth("invalid_grant", "Invalid JWT assertion");
        }
        String algorithm = JWS_ALGORITHMS.get(BoxData.str(header, "alg", ""));
        java.security.PublicKey key = app.keys.get(BoxData.str(header, "kid", ""));
        boolean valid = false;
        if (algorithm != null && key != null) {
            try {
                Signature s = Signature.getInstance(algorithm);
                s.initVerify(key);
                s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                valid = s.verify(Base64.getUrlDecoder().decode(parts[2]));
            } catch (Exception e) {
                valid = false;
            }
        }
        if (!valid) {
            throw ApiError.oauth("invalid_grant", "Signature verification error. The public key identified by "
                + "'kid' must correspond to the private key used for signing.");
        }
        if (!app.clientId.equals(BoxData.str(claims, "iss", null))) {
            throw ApiError.oauth("invalid_grant", "Please check the 'iss' claim.");
        }
        String aud = BoxData.str(claims, "aud", "");
        if (!aud.equals(BOX_AUDIENCE) && !aud.equals(tokenUrl)) {
            throw ApiError.oauth("invalid_grant", "Please check the 'aud' claim.");
        }
        long exp = claims.get("exp") == null ? 0 : claims.get("exp").asLong();
        long now = Instant.now().getEpochSecond();
        if (exp < now || exp > now + 65) {
            throw ApiError.oauth("invalid_grant", "Please check the 'exp' claim.");
        }
        String jti = BoxData.str(claims, "jti", null);
        if (jti == null || !usedJti.add(jti)) {
            throw ApiError.oauth("invalid_grant", "Please check the 'jti' claim. A unique 'jti' value is required.");
        }
        String sub = BoxData.str(claims, "sub", "");
        // Box also accepts box_sub_type "enterprise" for a service account token, but this stub
        // maps only user subjects and rejects any other.
        BoxData.User user = "user".equals(BoxData.str(claims, "box_sub_type", "user")) ? data.userByIdOrLogin(sub) : null;
        if (user == null) {
            throw ApiError.oauth("invalid_grant", "Please check the 'sub' claim.");
        }
        return activeUser(user.id);
    }

    /** A token "<payload>.<mac>", payload = base64url(kind|user|client|expiry|nonce), mac keyed by the client secret. */
    private String issue(String kind, String userId, BoxData.App app, long ttl) {
        String nonce = Long.toHexString(random.nextLong());
        String payload = String.join("|", kind, userId, app.clientId,
            Long.toString(Instant.now().getEpochSecond() + ttl), nonce);
        String p = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return p + "." + mac(app, p);
    }

    /** {user id, client id} of a valid, unexpired token of that kind; null otherwise. */
    private String[] verify(String kind, String token) {
        int dot = token.indexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            String p = token.substring(0, dot);
            String[] f = new String(Base64.getUrlDecoder().decode(p), StandardCharsets.UTF_8).split("\\|");
            BoxData.App app = f.length == 5 && f[0].equals(kind) ? data.apps.get(f[2]) : null;
            if (app == null || !MessageDigest.isEqual(mac(app, p).getBytes(StandardCharsets.US_ASCII),
                token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII))
                || Long.parseLong(f[3]) < Instant.now().getEpochSecond()) {
                return null;
            }
            return new String[] {f[1], f[2]};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String mac(BoxData.App app, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(("box-stand-in:" + app.clientSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
