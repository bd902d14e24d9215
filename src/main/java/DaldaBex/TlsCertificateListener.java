package DaldaBex;

// Asked to accept the peer's certificate: acceptFlag[0] comes in as the trust check's verdict and goes out as the decision.
public interface TlsCertificateListener
{
    void onPeerCertificate(byte[] data, String name, String algorithm, String signature, boolean[] acceptFlag);

    void onPeerCertificateChain(String compression, byte[] data, String name, String algorithm, String signature, boolean[] acceptFlag);
}
