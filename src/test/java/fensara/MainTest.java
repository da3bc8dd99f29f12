/*
 * Tests Main's XML signing end to end. Real key pairs are generated with the JDK keytool in a
 * temporary directory. Documents are signed through the command-line entry point or by direct
 * calls, then checked with the JDK's own XML signature validator. Main keeps the keystore path and
 * password in static fields, which must be set before devuelvoKeystore is called.
 */
package fensara;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

public class MainTest {

    @TempDir
    Path dir;

    private Path almacen(String algoritmo, int bits) throws Exception {
        Path p12 = dir.resolve(algoritmo + ".p12");
        // Uses the keytool of the running JDK to build a PKCS12 store whose alias "clave" and
        // password "secreto" are what every later call in these tests passes.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "clave", "-keyalg", algoritmo, "-keysize", String.valueOf(bits), "-dname", "CN=Prueba",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secreto")
                .inheritIO().start();
        // A non-zero exit code means no usable store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        return p12;
    }

    /** Valida con el validador del JDK la firma del documento y devuelve su metodo de firma. */
    private static String validar(Document doc, KeyStore ks) throws Exception {
        DOMValidateContext ctx = new DOMValidateContext(ks.getCertificate("clave").getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        // Returning the algorithm URI lets one assertion check both that the signature is valid
        // and which method was used.
        return firma.validate(ctx) ? firma.getSignedInfo().getSignatureMethod().getAlgorithm() : "invalida";
    }

    @Test
    void lineaDeComandosFirmaElArchivo() throws Exception {
        Path p12 = almacen("RSA", 2048);
        Path entrada = Files.writeString(dir.resolve("entrada.xml"),
                "<?xml version=\"1.0\"?>\n<factura>\n  <cliente>Peña Núñez</cliente>\n  <total>10.50</total>\n</factura>\n");
        File salida = dir.resolve("salida.xml").toFile();
        Main.main(new String[]{entrada.toString(), salida.toString(), p12.toString(), "clave", "secreto"});

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(salida);
        // No arguments are passed, so this relies on main having filled Main's static keystore
        // settings, which firmaConDsa sets by hand.
        KeyStore ks = Main.devuelvoKeystore();
        assertEquals(SignatureMethod.RSA_SHA1, validar(doc, ks));
        // Changing a signed element after signing must break validation, showing the signature
        // covers the document content.
        doc.getElementsByTagName("total").item(0).setTextContent("99.99");
        assertEquals("invalida", validar(doc, ks));
    }

    @Test
    void firmaConDsa() throws Exception {
        // Must run before devuelvoKeystore, which reads these two static fields.
        Main.keystore = almacen("DSA", 1024).toString();
        Main.contra = "secreto";
        KeyStore ks = Main.devuelvoKeystore();
        Document doc = Main.convertirDeXml("<pedido><linea>uno</linea><linea>dos</linea></pedido>");
        Main.firmar(doc, "", ks, "clave", "secreto".toCharArray(), Main.Algoritmo.DSA);
        assertEquals(SignatureMethod.DSA_SHA1, validar(doc, ks));
    }

    @Test
    void erroresComoFirmaDigitalException() {
        // The parent directory does not exist, so both reading and writing this path fail.
        String falta = dir.resolve("no/existe.xml").toString();
        assertTrue(assertThrows(FirmaDigitalException.class, () -> Main.leerArchivo(falta))
                .getMessage().startsWith("Leer archivo"));
        assertTrue(assertThrows(FirmaDigitalException.class, () -> Main.convertirDeXml("<a><b></a>"))
                .getMessage().startsWith("Convertir de xml"));
        assertTrue(assertThrows(FirmaDigitalException.class, () -> Main.guardarArchivo(falta, "<a/>"))
                .getMessage().startsWith("Guardar archivo"));
    }
}
