package jp.co.obraria.appli.android.lsnevoiceplayer;

/**
 * Decrypts in place; length bounds how many bytes of the array are processed.
 */
public interface IVoiceDecryptor {
    public void decrypt(final byte[] bytes, final byte[] key, final int length);
}
