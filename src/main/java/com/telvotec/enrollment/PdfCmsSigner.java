/*
 * Produces the CMS signature that pdfbox embeds when PdfSigningCallback signs a PDF. pdfbox hands
 * sign the bytes to be covered, and sign returns the DER of a detached SignedData. The signed
 * attributes are built by hand from the current time and a DigestUtil digest of those bytes. The
 * signer is SHA256withRSA over the private key given at construction, while the certificate chain
 * and signer certificate come from the owner's key-store manager. Listed failures are rethrown as
 * IOException, the only checked exception the interface allows, and PdfSigningCallback unwraps the
 * cause to spot an expired key.
 */
package com.telvotec.enrollment;

import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Use for sign pdf file.
 **/
public final class PdfCmsSigner implements SignatureInterface {
    public final PrivateKey privateKey;
    /**
     * Used only to reach the owner's CertificateStore for certificates; the key itself comes from
     * privateKey.
     */
    public final PdfSigningCallback owner;

    public PdfCmsSigner(PdfSigningCallback owner, PrivateKey privateKey) {
        this.owner = owner;
        this.privateKey = privateKey;
    }

    @Override
    public byte[] sign(InputStream inputStream) throws IOException {
        try {
            CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();
            // Reads the whole signed range into memory for the digest.
            byte[] buf = IOUtils.toByteArray(inputStream);
            // CMS requires the messageDigest value to use the digest algorithm named in the
            // SignerInfo, SHA-256 here, or verifiers reject the signature.
            byte[] digest = DigestUtil.digest(buf);
            KeyStoreManager keyStoreManager = owner.store.keyStoreManager;
            Certificate[] certificateChain;
            try {
                certificateChain = keyStoreManager.keyStore.getCertificateChain(keyStoreManager.alias);
            } catch (KeyStoreException e) {
                // Wrapped so the outer catch turns it into an IOException like the other failures.
                throw new PKIException(e);
            }
            JcaCertStore certificateStore = new JcaCertStore(Arrays.asList(certificateChain));
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new ASN1UTCTime(Calendar.getInstance().getTime()))));
            attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            // Because the supplied table already holds signingTime and messageDigest, the default
            // generator keeps those values and adds only the attributes still missing, such as
            // content type.
            SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(digestCalculatorProvider).setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)));
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(this.privateKey);
            cmsSignedDataGenerator.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, new JcaX509CertificateHolder((X509Certificate) owner.store.keyStoreManager.getCertificate())));
            cmsSignedDataGenerator.addCertificates(certificateStore);
            // false keeps the content out of the SignedData, matching the adbe.pkcs7.detached
            // subfilter set by PdfSigningCallback.
            CMSSignedData signedData = cmsSignedDataGenerator.generate(new InputStreamCmsData(inputStream), false);
            return signedData.getEncoded();
        } catch (GeneralSecurityException | CMSException | OperatorCreationException | IOException | PKIException e) {
            throw new IOException(e);
        }
    }
}
