package jp.co.obraria.appli.android.lsnemp3voiceplayer;

public interface Decoder {
    /**
     * Decodes inlen bytes in data in place and returns the number of output bytes.
     */
    public int process(byte[] data, int inlen) throws ProcessFailureException;
    
    /**
     * この Decoder で使用したネイティブライブラリのリソースなどを解放する。
     */
    public void release();
    
    /**
     * 音声フレームのバイトサイズを返す。
     * 音声データのヘッダなどのデータサイズは考慮しない。
     * 下記の例などでは毎回同じサイズのフレームになるが、可変な形式もあるかもしれない。<br/>
     * <ul>
     *   <li><code>samplingRate * numChannels * (bitrate / 1000) + 2000</code></li>
     * </ul>
     * @param channel
     * @param bitrate
     * @param samplingRate
     * @return
     */
    public int getFrameBytes(int channel, int bitrate, int samplingRate);
}
