/*
 * Adapts an InputStream as typed CMS content so a signed-data generator can stream it; the
 * one-argument constructor labels it with the plain CMS data type.
 */
package com.telvotec.enrollment;

import com.tom_roush.pdfbox.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

public final class InputStreamCmsData implements CMSTypedData {

    public final InputStream stream;
    public final ASN1ObjectIdentifier contentType;

    public InputStreamCmsData(InputStream stream) {
        this(new ASN1ObjectIdentifier(CMSObjectIdentifiers.data.getId()), stream);
    }

    public InputStreamCmsData(ASN1ObjectIdentifier contentType, InputStream stream) {
        this.contentType = contentType;
        this.stream = stream;
    }

    @Override
    public Object getContent() {
        return this.stream;
    }

    @Override
    public ASN1ObjectIdentifier getContentType() {
        return this.contentType;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        IOUtils.copy(stream, outputStream);
        // write copies whatever remains of the stream and then closes it, so the content can be
        // written only once.
        stream.close();
    }
}
