/*
 * Implements IVoiceDecryptor through one native method; the MP3 player calls it with two arrays of
 * the same length.
 */
package jp.co.obraria.appli.android.kb.voice;

import jp.co.obraria.appli.android.lsnevoiceplayer.IVoiceDecryptor;

public class KbVoiceDecryptor implements IVoiceDecryptor {
    public native void decrypt(byte[] encrypted, byte[] decrypted, int length);
}
