package de.lanritro.integration.adapter.geo.google;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the path and query of a Google Maps request with the client's private key: an HMAC-SHA1,
 * key and signature in URL-safe Base64.
 */
class UrlSigner {

    private static final String ALGORITHM = "HmacSHA1";

    private final byte[] key;

    public UrlSigner(String privateKey) {
        this.key = Base64.getUrlDecoder().decode(privateKey);
    }

    /**
     * @param pathAndQuery the resource and query, e.g. "/maps/api/geocode/xml?address=..."
     * @return pathAndQuery with the signature parameter appended
     */
    public String signRequest(String pathAndQuery) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key, ALGORITHM));
        byte[] signature = mac.doFinal(pathAndQuery.getBytes(StandardCharsets.UTF_8));
        return pathAndQuery + "&signature=" + Base64.getUrlEncoder().encodeToString(signature);
    }
}
