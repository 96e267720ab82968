/*
 * libdpconnect: the envelope of ConnectionHelper's requests and responses (JNI over OpenSSL).
 * A request's crypt is the MD5 of its JSON; crypted and envKey come from EVP_Seal with AES-256-ECB
 * under the server's RSA public key. A response is opened with the application's RSA private key,
 * and null comes back when the MD5 of its text differs from crypt.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pem.h>

static jbyteArray toArray(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

static EVP_PKEY *readKey(JNIEnv *env, jstring pem, int isPrivate) {
    const char *text = (*env)->GetStringUTFChars(env, pem, NULL);
    BIO *bio = BIO_new_mem_buf(text, -1);
    EVP_PKEY *key = isPrivate ? PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL) : PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL);
    BIO_free(bio);
    (*env)->ReleaseStringUTFChars(env, pem, text);
    return key;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_dataDictionaryWithString(JNIEnv *env, jclass clazz,
        jstring serverKey, jstring applicationKey, jstring json) {
    jobjectArray result = NULL;
    EVP_PKEY *key = readKey(env, serverKey, 0);
    if (key == NULL) {
        return NULL;
    }
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray textArray = (jbyteArray) (*env)->CallObjectMethod(env, json, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    int len = (*env)->GetArrayLength(env, textArray);
    jbyte *text = (*env)->GetByteArrayElements(env, textArray, NULL);

    unsigned char md5[EVP_MAX_MD_SIZE];
    unsigned int md5Len = 0;
    unsigned char *envKey = OPENSSL_malloc(EVP_PKEY_get_size(key));
    unsigned char *crypted = OPENSSL_malloc(len + EVP_MAX_BLOCK_LENGTH);
    int envKeyLen = 0, cryptedLen = 0, finalLen = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    if (EVP_Digest(text, len, md5, &md5Len, EVP_md5(), NULL)
            && EVP_SealInit(ctx, EVP_aes_256_ecb(), &envKey, &envKeyLen, NULL, &key, 1) == 1
            && EVP_SealUpdate(ctx, crypted, &cryptedLen, (unsigned char *) text, len)
            && EVP_SealFinal(ctx, crypted + cryptedLen, &finalLen)) {
        result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
        (*env)->SetObjectArrayElement(env, result, 0, toArray(env, md5, md5Len));
        (*env)->SetObjectArrayElement(env, result, 1, toArray(env, crypted, cryptedLen + finalLen));
        (*env)->SetObjectArrayElement(env, result, 2, toArray(env, envKey, envKeyLen));
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_free(envKey);
    OPENSSL_free(crypted);
    EVP_PKEY_free(key);
    (*env)->ReleaseByteArrayElements(env, textArray, text, JNI_ABORT);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_stringWithDataDictionary(JNIEnv *env, jclass clazz,
        jstring serverKey, jstring applicationKey, jbyteArray md5Array, jbyteArray cryptedArray, jbyteArray envKeyArray) {
    jstring result = NULL;
    EVP_PKEY *key = readKey(env, applicationKey, 1);
    if (key == NULL) {
        return NULL;
    }
    int cryptedLen = (*env)->GetArrayLength(env, cryptedArray);
    int envKeyLen = (*env)->GetArrayLength(env, envKeyArray);
    int md5Len = (*env)->GetArrayLength(env, md5Array);
    jbyte *crypted = (*env)->GetByteArrayElements(env, cryptedArray, NULL);
    jbyte *envKey = (*env)->GetByteArrayElements(env, envKeyArray, NULL);
    jbyte *expected = (*env)->GetByteArrayElements(env, md5Array, NULL);

    unsigned char *text = OPENSSL_malloc(cryptedLen + EVP_MAX_BLOCK_LENGTH);
    unsigned char md5[EVP_MAX_MD_SIZE];
    unsigned int computedLen = 0;
    int textLen = 0, finalLen = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    if (EVP_OpenInit(ctx, EVP_aes_256_ecb(), (unsigned char *) envKey, envKeyLen, NULL, key) == 1
            && EVP_OpenUpdate(ctx, text, &textLen, (unsigned char *) crypted, cryptedLen)
            && EVP_OpenFinal(ctx, text + textLen, &finalLen)
            && EVP_Digest(text, textLen + finalLen, md5, &computedLen, EVP_md5(), NULL)
            && (int) computedLen == md5Len && memcmp(md5, expected, md5Len) == 0) {
        jclass stringClass = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
        result = (jstring) (*env)->NewObject(env, stringClass, init, toArray(env, text, textLen + finalLen), (*env)->NewStringUTF(env, "UTF-8"));
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_free(text);
    EVP_PKEY_free(key);
    (*env)->ReleaseByteArrayElements(env, cryptedArray, crypted, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, envKeyArray, envKey, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, md5Array, expected, JNI_ABORT);
    return result;
}
