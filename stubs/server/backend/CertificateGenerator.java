package backend;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.ralvavan.utils.StringUtils;

/**
 * Replacement backend: writes certificat.aveapp, in the format CertificateParser reads, for this app
 * and the replacement backend (its URLs and two fresh RSA key pairs), and the backend's own keys.
 * Each value is encrypted the way ConnectionHelper decrypts it, with its COMMON key. No licence.
 * Run from the project folder: java backend.CertificateGenerator [port]
 */
public final class CertificateGenerator {

    static final String BUNDLE_ID = "com.postkolik.vdp";
    static final String CERTIFICATE = "src/main/resources/com/ralvavan/dp/connection/resources/certificat.aveapp";

    public static void main(String[] args) throws Exception {
        String base = "http://127.0.0.1:" + (args.length > 0 ? args[0] : ReplacementBackend.DEFAULT_PORT) + "/";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();
        KeyPair application = generator.generateKeyPair();

        Path keys = ReplacementBackend.DATA.resolve("keys");
        Files.createDirectories(keys);
        Files.writeString(keys.resolve("server-private.pem"), Envelope.pem("PRIVATE KEY", server.getPrivate().getEncoded()));
        Files.writeString(keys.resolve("app-public.pem"), Envelope.pem("PUBLIC KEY", application.getPublic().getEncoded()));

        Field common = Class.forName("com.ralvavan.dp.connection.ConnectionHelper$DataHelper").getDeclaredField("COMMON");
        common.setAccessible(true);
        byte[] key = StringUtils.strcpy(new byte[32], ((String) common.get(null)).getBytes(), 32);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n"
                + "<access>" + element(aes, "coreUrl", base + "applicationController.php") + element(aes, "mediaUrl", base + "media/") + "</access>\n"
                + element(aes, "serverKey", Envelope.pem("PUBLIC KEY", server.getPublic().getEncoded())) + "\n"
                + element(aes, "applicationKey", Envelope.pem("PRIVATE KEY", application.getPrivate().getEncoded())) + "\n"
                + "<applicationDetails>" + element(aes, "bundleId", BUNDLE_ID) + "</applicationDetails>\n</root>\n";
        Files.createDirectories(Path.of(CERTIFICATE).getParent());
        Files.writeString(Path.of(CERTIFICATE), xml);
    }

    /** The value NUL-padded to whole AES blocks, encrypted, in Base64. */
    private static String element(Cipher aes, String name, String value) throws Exception {
        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        padded.write(value.getBytes(StandardCharsets.UTF_8));
        padded.write(new byte[(16 - padded.size() % 16) % 16]);
        return "<" + name + ">" + Base64.getEncoder().encodeToString(aes.doFinal(padded.toByteArray())) + "</" + name + ">";
    }
}
