/*
 * Parses a DER-encoded X.509 certificate with the standard CertificateFactory and gives out its
 * encoded public key.
 */
package DaldaBex;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509Cert
{
    private X509Certificate cert = null;

    public X509Cert(byte[] der)
    {
        try
        {
            // Null or empty input leaves cert null, so getPublicKey returns Constants.EMPTY
            // instead of failing.
            if (der != null && der.length > 0)
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
        catch (Exception ex)
        {
            // Any parse failure surfaces as an unchecked CryptoException wrapping the cause, so
            // constructing needs no throws clause.
            throw new CryptoException(ex);
        }
    }

    // SubjectPublicKeyInfo DER; empty when there is no certificate.
    public byte[] getPublicKey()
    {
        return cert == null ? Constants.EMPTY : cert.getPublicKey().getEncoded();
    }
}
