package jp.co.obraria.appli.android.lsnevoiceplayer;

/**
 * Decrypts the first length bytes of encrypted into decrypted.
 */
public interface IVoiceDecryptor {
    public void decrypt(final byte[] encrypted, final byte[] decrypted, final int length);
}
