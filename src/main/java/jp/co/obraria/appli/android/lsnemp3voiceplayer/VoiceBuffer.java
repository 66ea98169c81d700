package jp.co.obraria.appli.android.lsnemp3voiceplayer;

/**
 * A byte array plus a count of the valid bytes in it; the array may be larger than size.
 */
class VoiceBuffer {
    int size;
    byte[] buff;
    
    public VoiceBuffer(byte[] buff, int size) {
        this.buff = buff;
        this.size = size;
    }
}
