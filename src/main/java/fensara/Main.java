/*
 * Reads an XML file, parses it into a DOM, adds an enveloped XML signature made with a key and
 * certificate from a PKCS12 keystore, and writes the signed document back out. main takes the
 * input path, output path and keystore path from the first three arguments, plus an optional alias
 * and password; these override the static fields that devuelvoKeystore and main read. firmar
 * changes the document in place by adding the Signature element under the root, so the later
 * convertirAXml call serializes it. The file and XML helpers rethrow any failure as
 * FirmaDigitalException, with a message prefix that names the step.
 */
package fensara;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Main {

    /**
     * Chooses the signature method in firmar: RSA maps to RSA_SHA1 and DSA maps to DSA_SHA1.
     */
    public enum Algoritmo{RSA,DSA}
    
    /**
     * Default alias, replaced by args[3] when that argument is given.
     */
    public  static String alias="KEY_ALIAS_PLACEHOLDER";
    
    /**
     * Used both as the keystore password in devuelvoKeystore and as the private key password in
     * main; args[4] replaces it.
     */
    public static String contra="KEYSTORE_PASSWORD_PLACEHOLDER";
    
    /**
     * Set from args[2] in main before devuelvoKeystore opens it.
     */
    public static String keystore="";
  
    
    /**
     * Signs with one reference to ref, using SHA1 digest and exclusive canonicalization, and puts
     * the certificate in KeyInfo. alias must name a private key entry whose certificate is an
     * X509Certificate, otherwise the casts fail.
     */
    public static byte[] firmar(Document doc,String ref,KeyStore keyStore,String alias,char[] pass,Algoritmo alg) throws Exception
    {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pass);
        X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);
        
        XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        List transformaciones = new LinkedList();
        // The Signature element is inserted inside the document it signs, so the enveloped
        // transform leaves it out of the digest; without it the digest would cover the signature
        // itself.
        Transform transformacion = fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
        transformaciones.add(transformacion);
        
        CanonicalizationMethod canonicMethod = fabrica.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
        DigestMethod digestMethod = fabrica.newDigestMethod(DigestMethod.SHA1,null );
        SignatureMethod signatMethod=null;
        // Both enum values are handled, so signatMethod is never left null here.
        switch(alg){
            case DSA:signatMethod = fabrica.newSignatureMethod(SignatureMethod.DSA_SHA1, null);break;
            case RSA:signatMethod = fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null);break;
        }
                
        Reference referencia = fabrica.newReference(ref, digestMethod, transformaciones, null, null);
        List referencias = new LinkedList();
        referencias.add(referencia);
        SignedInfo signedInfo = fabrica.newSignedInfo(canonicMethod, signatMethod, referencias);
        KeyInfoFactory keyInfoFactory = fabrica.getKeyInfoFactory();
        List keyInfoContent = new LinkedList();
        keyInfoContent.add(x509);
        X509Data x509Data = keyInfoFactory.newX509Data(keyInfoContent);
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
        // The document element is the parent, so the Signature element becomes the root's last
        // child and doc is modified in place.
        DOMSignContext domSignCtx = new DOMSignContext(privateKey, doc.getDocumentElement());
        XMLSignature xmlSignature = fabrica.newXMLSignature(signedInfo, keyInfo);
        xmlSignature.sign(domSignCtx);
        // Only the raw SignatureValue bytes are returned; the full Signature element stays in doc.
        byte[] firma=xmlSignature.getSignatureValue().getValue();
        
        return firma;
    }
    
    public static KeyStore devuelvoKeystore() throws Exception
    {
            // try-with-resources closes the stream even when load throws, for example on a wrong
            // password.
            try (InputStream entrada = new FileInputStream(keystore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(entrada, contra.toCharArray());
            return keyStore;
            }
    }
    
    /**
     * Rebuilds the text line by line with '\n' after each line, so CRLF becomes LF and a final
     * newline is added; an empty file gives an empty string.
     */
    public static String leerArchivo(String ruta) throws FirmaDigitalException
    {
        try{
            BufferedReader reader=new BufferedReader(new FileReader(ruta));
            StringBuilder builder=new StringBuilder("");
            String line = null;
            while ((line = reader.readLine()) != null) 
                builder.append(line).append('\n');
            reader.close();
            return builder.toString();
        }
        catch(Exception ex)
        {
            throw new FirmaDigitalException("Leer archivo: "+ex.getMessage(),ex);
        }
    }
    
    public static void guardarArchivo(String ruta,String txt) throws FirmaDigitalException
    {
        try{
            // Writes ISO-8859-1 bytes, matching the encoding that convertirAXml declares in the
            // XML header.
            BufferedWriter writer=new BufferedWriter(new FileWriter(ruta, StandardCharsets.ISO_8859_1));
            writer.write(txt);
            writer.close();
        }
        catch(Exception ex)
        {
            throw new FirmaDigitalException("Guardar archivo: "+ex.getMessage(),ex);
        }
    }
    
    public static String convertirAXml(Document doc) throws FirmaDigitalException
    {
        try{
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // The declaration is kept and names ISO-8859-1, which guardarArchivo then uses when
            // writing.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            // Quitar la identacion
            trans.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            // Output goes to a StringWriter, so the result is characters; guardarArchivo turns
            // them into bytes.
            trans.transform(source, result);
           return sw.toString();
        }
        catch(Exception ex)
        {
            throw new FirmaDigitalException("Convertir a xml: "+ex.getMessage(),ex);
        }
    }
    
    public static Document convertirDeXml(String xml) throws FirmaDigitalException{
            
        try{
           // Features must be set before parse for them to take effect.
           DOMParser parser=new DOMParser();
           // Sin entidades ni DTD externas
           parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
           parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           StringReader sr = new StringReader(xml);
           parser.parse(new InputSource(sr));
           return parser.getDocument();
        }
        catch(Exception ex)
        {
            throw new FirmaDigitalException("Convertir de xml: "+ex.getMessage(),ex);
        }
    }
    
            
    public static void main(String[]args) throws Exception{
        
        // At least three arguments are required: input XML, output path and keystore path; with
        // fewer, this throws before any file is read.
        keystore=args[2];
        
        if(args.length>3 && args[3]!=null)
            alias=args[3];
        if(args.length>4 && args[4]!=null)
            contra=args[4];
        
        //Parceo el xml
        Document doc=convertirDeXml(leerArchivo(args[0]));
        // The returned bytes are ignored; the call is for its side effect on doc, so it must run
        // before serialization.
        firmar(doc, "", devuelvoKeystore(), alias, contra.toCharArray(), Algoritmo.RSA);
        // Writes the signed document to args[1], replacing any existing file.
        guardarArchivo(args[1],convertirAXml(doc));
        
    }
}
