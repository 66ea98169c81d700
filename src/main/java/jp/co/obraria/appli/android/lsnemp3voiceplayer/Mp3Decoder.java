package jp.co.obraria.appli.android.lsnemp3voiceplayer;

/**
 * The native library is loaded once, when the class is first used. Each instance has its own
 * native handle.
 */
public class Mp3Decoder implements Decoder {
    private long _nativeHandle;
    
    static {
        System.loadLibrary("mpg123");
    }
    
    public Mp3Decoder() {
        // JNI の init を呼ぶこと
        _nativeHandle = init();
    }
    
    /**
     * 入力データをデコードする。
     *
     * @return -1:error / other:デコード後のバイト数
     */
    protected native int decode(long nativeHandle, byte[] indata, int inlen);
    private native long init();
    private native int doGetChannels(long nativeHandle);
    private native int doGetRate(long nativeHandle);
    private native int doGetSamplingFrequency(long nativeHandle);
    private native void doRelease(long nativeHandle);
    
    public int getChannels() {
        return doGetChannels(_nativeHandle);
    }
    
    public int getFrameBytes(int channel, int bitrate, int samplingRate) {
        // For example, 44100 Hz, 2 channels and 128000 bps gives 44100*2*128+2000 = 11291600.
        return samplingRate * channel * (bitrate / 1000) + 2000;
    }
    
    public int getRate() {
        return doGetRate(_nativeHandle);
    }
    
    public int getSamplingFrequency() {
        return doGetSamplingFrequency(_nativeHandle);
    }
    
    /**
     * synchronized so that decode and release never run at the same time on one handle. A result
     * of -1 becomes ProcessFailureException, as does a decode after release.
     */
    public synchronized int process(byte[] indata, int inlen) throws ProcessFailureException {
        int outsize = decode(_nativeHandle, indata, inlen);
        if (outsize == -1) {
            throw new ProcessFailureException();
        }
        return outsize;
    }
    
    public synchronized void release() {
        doRelease(_nativeHandle);
        // Handle 0 names no decoder, so a later decode fails instead of reaching a reused slot.
        _nativeHandle = 0;
    }
}
