/*
 * Produces an enveloped XML signature over a request, using the key store named in the doctor's CA
 * certificate settings. sign loads the PKCS12 file from the CA folder and file name and takes the
 * private key and certificate of the first key entry. It parses the text with XMLMessage, signs it
 * with the JDK XML signature API and serialises the document back to text. Any exception on the
 * way yields the string "false" instead, so callers must test for that literal.
 */
package connector;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Elektronický podpis požadavku certifikátem CA.
 *
 */
public class SignXML {

    /**
     * Podepíše požadavek obálkovým podpisem XML (klíč a certifikát CA
     * certifikátu lékaře, certifikát v KeyInfo), podpis je vložen do elementu
     * požadavku.
     *
     * @param xml text požadavku
     * @param doctor identita lékaře
     * @return podepsaný text, nebo "false" při chybě
     */
    public static String sign(String xml, Identity doctor) {
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            char[] password = doctor.getPasswCACert().toCharArray();
            try (FileInputStream is = new FileInputStream(doctor.getFileCACert() + File.separator + doctor.getNameCACert())) {
                keystore.load(is, password);
            }
            String alias = null;
            // The loop stops at the first alias that holds a key entry; entries that hold only
            // certificates are skipped, and alias stays null if no entry qualifies.
            for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements() && alias == null;) {
                String next = aliases.nextElement();
                if (keystore.isKeyEntry(next)) {
                    alias = next;
                }
            }
            PrivateKey key = (PrivateKey) keystore.getKey(alias, password);
            X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

            Document doc = XMLMessage.parse(xml);
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // The empty URI refers to the whole document. The enveloped transform leaves the
            // Signature element out of the SHA-256 digest, which is required because the signature
            // ends up inside the document it signs.
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                    null, null);
            // The signature method is RSA with SHA-256, so the key taken from the CA store has to
            // be an RSA key for signing to succeed.
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                    Collections.singletonList(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            // KeyInfo carries only the signer's own certificate as X509Data, not the rest of its
            // chain.
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(cert))));
            // DOMSignContext appends the Signature element as the last child of the element
            // returned by XMLMessage.requestElement, which need not be the root.
            factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, XMLMessage.requestElement(doc)));

            StringWriter signed = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));
            return signed.toString();
        } catch (Exception e) {
            return "false";
        }
    }
}
