/*
 * Keeps the payment encryption certificate and its id in a private SharedPreferences file,
 * encrypts card data with that certificate's RSA public key, and maps long card type names to
 * short labels. storeCert writes both values in one edit, and checkCert and the two getters read
 * them back, treating an empty string as nothing stored.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class TmxResaleUtil {

    private static final String PAYMENT_CERT_SHARED_PREFERENCES_FILE = "payment_certificate_file";
    private static final String PAYMENT_CERT_VALUE = "payment_api_certificate_value";
    private static final String PAYMENT_CERT_ID = "payment_api_certificate_id";
    boolean mIsHostEvent = false;

    private static final String CARD_TYPE_LONG_AMERICAN_EXPRESS = "AMEX";
    private static final String CARD_TYPE_SHORT_AMERICAN_EXPRESS = "Amex";
    private static final String CARD_TYPE_LONG_VISA = "Visa";
    private static final String CARD_TYPE_SHORT_VISA = "Visa";
    private static final String CARD_TYPE_LONG_MASTERCARD = "Master Card";
    private static final String CARD_TYPE_SHORT_MASTERCARD = "Mc";
    private static final String CARD_TYPE_LONG_DISCOVER = "DISCOVER_NETWORK";
    private static final String CARD_TYPE_SHORT_DISCOVER = "Discover";
    private static final String CARD_TYPE_LONG_DINER = "DINERS";
    private static final String CARD_TYPE_SHORT_DINER = "Diners";

    /**
     * Returns true only when a non-empty certificate value is stored; the id is not checked.
     */
    static final boolean checkCert(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PAYMENT_CERT_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        String storedCert = sharedPreferences.getString(PAYMENT_CERT_VALUE, "");
        return !TextUtils.isEmpty(storedCert);
    }

    /**
     * Both getters return an empty string when no value has been stored, so a caller can test
     * checkCert first.
     */
    static final String getEncryptionCertificate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PAYMENT_CERT_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PAYMENT_CERT_VALUE, "");
    }

    static final String getEncryptionCertificateId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PAYMENT_CERT_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PAYMENT_CERT_ID, "");
    }

    static final void storeCert(Context context, TmxGetCertificateResponseBody data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PAYMENT_CERT_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PAYMENT_CERT_ID, data.getId());
        editor.putString(PAYMENT_CERT_VALUE, data.getCertificate());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later checkCert in the same process already sees the new certificate.
        editor.apply();
    }

    static final String getEncryptedCreditCardData(String paymentCert, String inputData) throws CertificateException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // Rebuilds a PEM block from the stored text: strips any "-----...-----" marker, removes
        // all whitespace, then adds a newline after every 64 characters, so a 130-character body
        // becomes lines of 64, 64 and 2 characters.
        String cleanCert = "-----BEGIN CERTIFICATE-----\n" + paymentCert.replaceAll("-----.*-----", "").replaceAll("[\\p{Space}]", "").replaceAll("(.{64})", "$1\n") + "\n-----END CERTIFICATE-----";
        // The first 16 characters of a random UUID string form the salt, and the plaintext that
        // gets encrypted is these 16 characters followed by the input data.
        String salt = UUID.randomUUID().toString().substring(0, 16);
        String saltedData = salt + inputData;

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cleanCert.getBytes()));
        // PKCS#1 padding lets one RSA block hold at most the key size in bytes minus 11, for
        // example 245 bytes with a 2048-bit key, and the salt takes 16 of them; longer input makes
        // doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cert);
        byte[] outputBytes = cipher.doFinal(saltedData.getBytes());
        String output64 = null;
        // NO_WRAP keeps the Base64 result on a single line with no line breaks.
        output64 = Base64.encodeToString(outputBytes, Base64.NO_WRAP);
        return output64;
    }

    /**
     * Matches case-insensitively against the five long names, so "master card" returns "Mc"; any
     * other value, null included, is returned unchanged.
     */
    static final String shortenCardTypeName(String cardType) {
        String shortCardTypeName = cardType;
        if ( CARD_TYPE_LONG_AMERICAN_EXPRESS.equalsIgnoreCase(cardType)) {
            shortCardTypeName = CARD_TYPE_SHORT_AMERICAN_EXPRESS;
        } else if ( CARD_TYPE_LONG_VISA.equalsIgnoreCase(cardType)){
            shortCardTypeName = CARD_TYPE_SHORT_VISA;
        } else if (CARD_TYPE_LONG_MASTERCARD.equalsIgnoreCase(cardType)){
            shortCardTypeName = CARD_TYPE_SHORT_MASTERCARD;
        } else if (CARD_TYPE_LONG_DISCOVER.equalsIgnoreCase(cardType)){
            shortCardTypeName = CARD_TYPE_SHORT_DISCOVER;
        } else if (CARD_TYPE_LONG_DINER.equalsIgnoreCase(cardType)){
            shortCardTypeName = CARD_TYPE_SHORT_DINER;
        }

        return shortCardTypeName;
    }
}
