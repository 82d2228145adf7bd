/*
 * Stand-in for the eID backend's certificate issuing (certificate/issue-certificate) and the two certificate
 * authorities behind it: a Smart Trust CA for ETEMAD certificates and a Namad CA for NAMAD ones, each a test CA
 * with its own RSA key made at start. It checks the authentication reference token against the tokens it
 * recorded as issued (recordAuthenticationToken, called by the face-match endpoint that issues them), checks
 * the CSR's own signature, and answers the certificate it signs (PEM), or the {"exceptionName": ...} bodies
 * that IssueCertificateObserver maps.
 */
package com.ixnolin.stub;

import com.google.gson.JsonObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CertificateAuthority {

    public static final String ISSUE_CERTIFICATE = "certificate/issue-certificate";
    public static final String SMART_TRUST_DN = "CN=Smart Trust Test CA, O=Non-Governmental, C=IR";
    public static final String NAMAD_DN = "CN=Namad Test CA, O=Non-Governmental, C=IR";
    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;

    private final Map<String, Issuer> issuers = new ConcurrentHashMap<>();
    /** authentication reference token -> national code it was issued for */
    private final Map<String, String> authenticationTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Issuer {
        final PrivateKey key;
        final X509Certificate certificate;

        Issuer(PrivateKey key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    public CertificateAuthority() throws Exception {
        issuers.put("ETEMAD", newIssuer(SMART_TRUST_DN));
        issuers.put("NAMAD", newIssuer(NAMAD_DN));
    }

    /** Mounts certificate/issue-certificate on the server. */
    public CertificateAuthority mount(StubServer server) {
        server.route(ISSUE_CERTIFICATE, (body, headers) -> issue(body));
        return this;
    }

    /** Records an authentication reference token issued (by face match) for a national code. */
    public void recordAuthenticationToken(String nationalCode, String authenticationReferenceToken) {
        authenticationTokens.put(authenticationReferenceToken, nationalCode);
    }

    /** The CA certificate that signs certificates of the given type (ETEMAD or NAMAD). */
    public X509Certificate caCertificate(String certificateType) {
        return issuers.get(certificateType).certificate;
    }

    private Object issue(JsonObject body) throws Exception {
        String nationalCode = text(body, "nationalCode");
        String token = text(body, "authenticationReferenceToken");
        if (token == null || nationalCode == null || !nationalCode.equals(authenticationTokens.get(token))) {
            throw new StubServer.Refusal(401, "InvalidAuthenticationTokenException", "unknown authentication reference token");
        }
        Issuer issuer = issuers.get(String.valueOf(text(body, "certificateType")));
        String csrText = text(body, "certificateSigningRequest");
        if (issuer == null || csrText == null) {
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "certificate type and CSR are required");
        }
        JcaPKCS10CertificationRequest csr;
        try {
            String der = csrText.replaceAll("-----(BEGIN|END) [A-Z ]+-----", "").replaceAll("\\s", "");
            csr = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(Base64.getDecoder().decode(der)));
        } catch (Exception e) {
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "unreadable CSR: " + e.getMessage());
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
            throw new StubServer.Refusal(400, "IssueCertificateException", "the CSR's signature does not verify");
        }
        Date now = new Date();
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(
                X500Name.getInstance(issuer.certificate.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random), new Date(now.getTime() - 60_000), new Date(now.getTime() + YEAR_MILLIS),
                csr.getSubject(), csr.getPublicKey())
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.key));
        JsonObject answer = new JsonObject();
        answer.addProperty("certificate", "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(holder.getEncoded())
                + "\n-----END CERTIFICATE-----");
        return answer;
    }

    private Issuer newIssuer(String dn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Date now = new Date();
        X500Name name = new X500Name(dn);
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now.getTime() - 60_000), new Date(now.getTime() + 10 * YEAR_MILLIS), name, pair.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
        return new Issuer(pair.getPrivate(), new JcaX509CertificateConverter().getCertificate(holder));
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }
}
