package app.messenger;

import java.security.cert.X509Certificate;

/**
 * Certificate preprocessor, used to pre-process certificates data.
 */
public interface CertificateProcessor {

  /**
   * Pre-processes certificate data.
   * @param certificate certificate to process.
   * @return pre-processed certificate.
   */
  X509Certificate processCertificate(X509Certificate certificate);
}
