/*
 * Reads the first MPEG audio frame header of an in-memory file to get the bitrate, the sampling
 * rate and an AudioTrack channel setting, and logs every field on the way. A leading ID3v2 tag is
 * skipped first. Only this one header is read, and the player uses these values to size and
 * configure its AudioTrack.
 */
package jp.co.obraria.appli.android.lsnemp3voiceplayer;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayerLog;

/**
 * MP3 ファイルヘッダ解析クラス。
 * 
 */
public class Mp3Header {
    private int _bitrate;
    /**
     * Stays at its default of 1 until analyze finds a mode.
     */
    private int _numChannels = 1;
    private int _samplingRate;
    /**
     * Holds an AudioFormat channel constant, not a count.
     */
    private int _channel;
    
    /** ビットレート */
    private static final int[] BIT_RATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 320 };

    /** サンプリングレート */
    private static final int[] SAMPLING_RATES = { 44100, 48000, 32000, 44100 };

    /**
     * ヘッダのチャンネルモードに対応する AudioTrack のチャンネル設定。
     * stereo, joint stereo, dual channel は 2 チャンネルなので stereo、mono は mono。
     */
    private static final int[] CHANNELS = { AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.CHANNEL_CONFIGURATION_MONO }; 
    
    /**
     * The input must hold at least four bytes past any tag, or the copy throws.
     */
    public void analyze(byte[] voice) {
        
        int pos = 0;
        
        // ID3v2/file identifier が存在する場合はスキップする
        boolean hasId3v2Tag = hasID3v2Tag(voice);
        if (hasId3v2Tag) {
            // The tag size leaves out the 10-byte tag header, so a size of 1000 puts the frame at
            // offset 1010.
            pos = getLengthOfId3v2Tag(voice) + 10;
        }
        
        LsneVoicePlayerLog.i(String.format("オフセット = %d\n", pos));
        byte[] header = new byte[4];
        System.arraycopy(voice, pos, header, 0, 4);
        
        ByteBuffer buffer = ByteBuffer.wrap(header);
        // The sync, version, layer, protection, padding and extension values are only logged. Only
        // the bitrate, sampling rate and channel mode are stored.
        String syncWord = Integer.toHexString(buffer.getShort(0) & 0xFFC0);
        LsneVoicePlayerLog.i("同期ヘッダ = " + syncWord);
        String versionId = Integer.toHexString(buffer.get(1) >>> 3 & 0x03);
        LsneVoicePlayerLog.i(String.format("バージョンID = %s\n", versionId));
        String layer = Integer.toHexString(buffer.get(1) >>> 1 & 0x03);
        LsneVoicePlayerLog.i(String.format("レイヤー = %s\n", layer));
        String protectionBit = Integer.toHexString(buffer.get(1) & 0x01);
        LsneVoicePlayerLog.i(String.format("保護ビット = %s\n", protectionBit));
        // A third byte of 0x90 gives index 9, so _bitrate becomes 128.
        int bitrate = buffer.get(2) >>> 4 & 0x0F;
        LsneVoicePlayerLog.i(String.format("ビットレート = %s\n", Integer.toHexString(bitrate)));
        _bitrate = BIT_RATES[bitrate];
        // The same 0x90 gives (0x90 >>> 2) & 3 = 0, which is 44100 Hz.
        int samplingRate = buffer.get(2) >>> 2 & 0x03;
        LsneVoicePlayerLog.i(String.format("サンプリングレート = %s\n", Integer.toHexString(samplingRate)));
        _samplingRate = SAMPLING_RATES[samplingRate];
        String padding = Integer.toHexString(buffer.get(2) >>> 1 & 0x01);
        LsneVoicePlayerLog.i(String.format("パディング = %s\n", padding));
        int extension = buffer.get(2) & 0x01;
        LsneVoicePlayerLog.i(String.format("拡張 = %s\n", Integer.toHexString(extension)));
        // The top two bits of the fourth byte. For example, 0xC4 gives mode 3, which is mono.
        int chan = buffer.get(3) >>> 6 & 0x03;
        LsneVoicePlayerLog.i(String.format("チャンネル = %s\n", Integer.toHexString(chan)));
        // The mode picks an AudioTrack channel setting, and _numChannels is derived from it. Mode
        // 3 gives mono, which means 1 channel.
        _channel = CHANNELS[chan];
        switch (_channel) {
            case AudioFormat.CHANNEL_CONFIGURATION_STEREO://stereo, joint stereo, dual channel
                _numChannels = 2;
                break;
            case AudioFormat.CHANNEL_CONFIGURATION_MONO://mono
                _numChannels = 1;
                break;
            default:
                break;
        }
    }
    
    public int getBitrate() {
        return _bitrate;
    }
    
    public int getChannel() {
        return _channel;
    }
    
    /**
     * ID3v2 タグのバイトサイズを算出する。
     * 下記の参考資料を元に以下のような実装とした。
     * 
     * <h5>参考資料</h5>
     * https://github.com/jaudiotagger/jaudiotagger/blob/master/src/java/org/jaudiotagger/tag/id3/AbstractTag.java<br/>
     * 
     * @return
     */
    public int getLengthOfId3v2Tag(byte[] voice) {
        byte[] temp = new byte[4];
        System.arraycopy(voice, 6, temp, 0, 4);
        // Each of the four size bytes adds 7 bits. Bytes 00 00 02 01 give (2 << 7) + 1 = 257.
        int tagLength = (temp[0] << 21) + (temp[1] << 14) + (temp[2] << 7) + temp[3];
        return tagLength;
    }
    
    public int getNumChannels() {
        return _numChannels;
    }
    
    public int getSamplingRate() {
        return _samplingRate;
    }
    
    /**
     * ID3v2 タグの有無を調べる。
     * 先頭 3 バイトが ID3 の場合、タグありとする。
     */
    public boolean hasID3v2Tag(byte[] voice) {
        // Needs at least three bytes.
        byte top = voice[0];
        byte second = voice[1];
        byte third = voice[2];
        return ((top == 0x49) && (second == 0x44) && (third == 0x33));
    }
}
