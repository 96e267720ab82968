/*
 * Checks that ConnectionHelper's private static seal and open methods agree with Envelope, the
 * backend's own version of the same scheme. Two new 2048-bit RSA key pairs, one for the server and
 * one for the application, are built for each test instance. The helper's methods are found by
 * name and argument count through reflection, and they receive the keys as trimmed PEM text. One
 * test seals with the helper and opens with Envelope and the server's private key. The other seals
 * with Envelope for the application, opens with the helper, then flips one bit and expects null.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Envelope;

/** libdpconnect's seal and open, against the replacement backend's mirror of them. */
@RunWith(RobolectricTestRunner.class)
public class DpConnectTest {

    /**
     * The name holds a non-ASCII letter and a character outside the Basic Multilingual Plane, so
     * the round trip also checks multi-byte text encoding.
     */
    private static final String JSON = "{\"pattern\":\"hello\",\"name\":\"Caf\u00e9 \ud83d\ude00\"}";

    private final KeyPair _server;
    private final KeyPair _application;

    public DpConnectTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        _server = generator.generateKeyPair();
        _application = generator.generateKeyPair();
    }

    /**
     * Returns the first declared method with this name and argument count, made accessible and
     * called with a null target, so it must be static.
     */
    private Object invoke(String name, Object... args) throws Exception {
        for (Method method : ConnectionHelper.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String open(byte[][] sealed) throws Exception {
        // The helper's open takes the server's public key, the application's private key and the
        // three sealed parts, in this order.
        return (String) invoke("stringWithDataDictionary", Envelope.pem("PUBLIC KEY", _server.getPublic().getEncoded()).trim(),
                Envelope.pem("PRIVATE KEY", _application.getPrivate().getEncoded()).trim(), sealed[0], sealed[1], sealed[2]);
    }

    @Test
    public void requestSealedByTheLibraryOpensOnTheServer() throws Exception {
        Object[] sealed = (Object[]) invoke("dataDictionaryWithString", Envelope.pem("PUBLIC KEY", _server.getPublic().getEncoded()).trim(),
                Envelope.pem("PRIVATE KEY", _application.getPrivate().getEncoded()).trim(), JSON);

        // The helper's result is an array of three byte arrays, which Envelope opens with the
        // server's private key.
        assertEquals(JSON, Envelope.open(_server.getPrivate(), (byte[]) sealed[0], (byte[]) sealed[1], (byte[]) sealed[2]));
    }

    @Test
    public void answerSealedByTheServerOpensOnlyWhenItsMd5Matches() throws Exception {
        byte[][] sealed = Envelope.seal(_application.getPublic(), JSON);
        assertEquals(JSON, open(sealed));

        // Flipping the lowest bit of the first byte of the first part must make the helper's open
        // return null.
        sealed[0][0] ^= 1;
        assertNull(open(sealed));
    }
}
