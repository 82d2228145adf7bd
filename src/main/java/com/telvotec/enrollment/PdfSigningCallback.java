/*
 * After a successful biometric prompt, signs a list of Base64-encoded PDFs on a new thread and
 * reports to the CertificateStore. Each entry is decoded and loaded, and refused when its DocMDP
 * permission is 1. Otherwise it gets a detached PKCS#7 signature dictionary named after the
 * certificate's first CN and is signed through PdfCmsSigner with this callback's private key. It
 * is then saved incrementally and passed to notifySigned as Base64. The first failure stops the
 * loop with notifyError or notifyKeyExpired; only when every entry succeeds is the collected list
 * sent to notifySignedList.
 */
package com.telvotec.enrollment;

import android.security.keystore.KeyExpiredException;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

/**
 * sign Pdf files
 */
public final class PdfSigningCallback extends BiometricPrompt.AuthenticationCallback {
    public final List<String> documents;
    public final PrivateKey privateKey;
    public final CertificateStore store;

    public PdfSigningCallback(CertificateStore store, List<String> pdfList, PrivateKey privateKey) {
        this.store = store;
        this.documents = pdfList;
        this.privateKey = privateKey;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        store.notifyError(new PKIException(new SecurityException("Biometric failed")));
    }

    @Override
    public void onAuthenticationFailed() {
        // an unrecognised biometric: the prompt stays open for another try, so nothing ends here
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        new Thread(() -> {
            // An empty list is reported as an error, not as an empty result list.
            if (documents.isEmpty()) {
                store.notifyError(new PKIException(new IOException("Input list is empty")));
                return;
            }
            // Documents already passed to notifySigned stay reported if a later one fails; this
            // list is then never delivered.
            List<String> signedPdfList = new ArrayList<>(documents.size());
            for (String inputPdf : documents) {
                byte[] document;
                try {
                    // Invalid Base64 or a null entry ends the whole run.
                    document = Base64.decode(inputPdf);
                } catch (DecoderException | NullPointerException e) {
                    store.notifyError(new PKIException(e));
                    return;
                }
                // Both resources are closed before any catch below runs.
                try (PDDocument doc = PDDocument.load(document); ByteArrayOutputStream output = new ByteArrayOutputStream()){
                    doc.setAllSecurityToBeRemoved(true);
                    int accessPermissions = CertificateStore.getDocMdpPermissions(doc);
                    // In DocMDP, permission 1 forbids any change, so adding a signature is
                    // refused; the PKIException thrown is caught below and wrapped once more.
                    if (accessPermissions == 1) {
                        throw new PKIException(new IllegalStateException("No changes to the document are permitted due to DocMDP transform parameters dictionary"));
                    }
                    COSDictionary dict = new COSDictionary();
                    dict.setItem(COSName.TYPE, COSName.SIG);
                    dict.setItem(COSName.FT, COSName.SIG);
                    dict.setDate(COSName.M, null);
                    dict.setInt(COSName.getPDFName("Content"), 20482);
                    PDSignature signature = new PDSignature(dict);
                    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                    // These values tell readers that the Contents entry holds a detached PKCS#7
                    // over the byte ranges, which is what PdfCmsSigner returns.
                    signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                    X509CertificateHolder certificateHolder = new JcaX509CertificateHolder((X509Certificate) store.keyStoreManager.getCertificate());
                    // The signer name is the first CN of the certificate subject; a subject
                    // without a CN throws ArrayIndexOutOfBoundsException, which is reported
                    // through the RuntimeException branch.
                    String name = IETFUtils.valueToString(certificateHolder.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
                    signature.setName(name);
                    signature.setLocation("Iran");
                    signature.setReason("Signing a contract");
                    signature.setSignDate(Calendar.getInstance());
                    // pdfbox calls PdfCmsSigner.sign while saveIncremental writes the file, so
                    // signing failures surface from the save as IOException.
                    doc.addSignature(signature, new PdfCmsSigner(PdfSigningCallback.this, privateKey));
                    // An incremental save appends to the original bytes, so earlier revisions and
                    // signatures stay intact.
                    doc.saveIncremental(output);
                    String signedPdf = Base64.toBase64String(output.toByteArray());
                    signedPdfList.add(signedPdf);
                    store.notifySigned(signedPdf);
                } catch (CertificateEncodingException | PKIException | RuntimeException e) {
                    store.notifyError(new PKIException(e));
                    return;
                } catch (IOException e) {
                    // An expired key arrives as PdfCmsSigner's IOException, whose cause is the
                    // OperatorCreationException from building the signer, whose own cause is
                    // android's KeyExpiredException.
                    if (e.getCause() instanceof OperatorCreationException) {
                        if (e.getCause().getCause() instanceof KeyExpiredException) {
                            store.notifyKeyExpired(new com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException());
                            return;
                        } else {
                            store.notifyError(new PKIException(e));
                            return;
                        }
                    } else {
                        // For other I/O failures the cause is reported when present, dropping
                        // PdfCmsSigner's IOException wrapper, so for example a CMSException ends
                        // up directly inside the PKIException.
                        store.notifyError(new PKIException(e.getCause() != null ? e.getCause() : e));
                        return;
                    }
                }
            }
            store.notifySignedList(signedPdfList);
        }).start();

    }
}
