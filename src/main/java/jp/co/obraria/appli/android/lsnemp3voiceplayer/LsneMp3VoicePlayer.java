/*
 * Plays one encrypted MP3 voice. prepare and play both queue work on the single-thread _producer,
 * so play always runs after an earlier prepare. Preparing fetches the file, decrypts it whole into
 * memory, parses the first frame header, sizes the AudioTrack buffer and builds the buffer pool.
 * Playing starts a _consumer task that writes PCM to an AudioTrack, while _producer decodes
 * chunks. The two threads pass VoiceBuffer objects through two bounded queues: free buffers in
 * _bufferStack and decoded ones in _queue. stop sets a flag that both loops check.
 */
package jp.co.obraria.appli.android.lsnemp3voiceplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.appli.android.lsnevoiceplayer.IUrlProvider;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoiceDecryptor;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoicePlayerDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer.VoicePlayerStatus;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayerLog;

/**
 * MP3 音声プレイヤー。
 * 
 */
public class LsneMp3VoicePlayer extends LsneVoicePlayer {
    private Mp3Decoder _decoder;
    private Mp3Header _header;
    AudioTrack _audioTrack;
    /**
     * Runs the prepare task, then the play task, and hosts the decode loop. The decode loop shuts
     * it down when it ends.
     */
    private ExecutorService _producer = Executors.newSingleThreadExecutor();
    /**
     * Runs only the AudioTrack write loop.
     */
    private ExecutorService _consumer = Executors.newSingleThreadExecutor();
    /**
     * Minimum AudioTrack buffer in bytes, taken from the parsed header. Each pooled buffer holds
     * five times this amount.
     */
    private int _atBufSize = 0;
    private IVoiceDecryptor _decryptor;
    /**
     * Pool of free buffers. The consumer nulls it on exit, and the producer then sees null and
     * stops.
     */
    private BlockingQueue _bufferStack;
    /**
     * Decoded buffers waiting to be written. Its capacity of 5, one less than the pool size of 6,
     * lets each side hold one buffer.
     */
    private BlockingQueue _queue;
    /**
     * stop does nothing until play has been called.
     */
    private boolean _playbackStarted = false;
    
    boolean _stopRequested = false;
    /**
     * The whole decrypted file, set by the prepare task. It stays null if the fetch failed.
     */
    VoiceBuffer _voice;
    private static final int SAMPLING_BIT = 16;

    
    public LsneMp3VoicePlayer(Context context, String voiceCode, String voiceUrl, int volume, IUrlProvider urlProvider, IVoiceDecryptor decryptor, IVoicePlayerDelegate observer) {
        super(context, voiceCode, voiceUrl, volume, urlProvider, observer);
        _decoder = new Mp3Decoder();
        _decryptor = decryptor;
    }
    
    /**
     * Sizes both arrays from available(), reads once, and decrypts into the second array. The
     * stream is closed in finally even when the read or the decrypt throws.
     */
    private VoiceBuffer _decryptWholeFile(String filePath) throws IOException {
        BufferedInputStream bis = null;
        VoiceBuffer voiceBuffer = null;
        
        try {
            bis = new BufferedInputStream(new FileInputStream(filePath));
            
            int length = bis.available();
            byte[] temp = new byte[length];
            bis.read(temp);
            byte[] original = new byte[length];
            _decryptor.decrypt(temp, original, length);
            voiceBuffer = new VoiceBuffer(original, length);
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
        return voiceBuffer;
    }
    
    /**
     * 圧縮率を算出する。
     * 
     * @param samplingRate
     *            サンプリングレート [Hz] (mp3 のヘッダから取得する)
     * @param samplingBit
     *            サンプルビット深度 [bit] (ここでの実装の場合常に 16)
     * @param channel
     *            チャンネル数 (1 or 2: mp3 のヘッダから取得する)
     * @param bitrate
     *            ビットレート
     * @return 圧縮率 = compressionRate
     */
    private float _calcCompressionRate(int samplingRate, int samplingBit, int channel, int bitrate) {
        // compressionRate = (㎑ * [bit] * [ch]) / [kbit/s]
        return (float) (samplingRate / 1000.0 * samplingBit * channel) / bitrate;
    }
    
    /**
     * Needs analyze to have run. It passes the header's AudioFormat channel setting, not a channel
     * count, because getMinBufferSize expects that setting.
     */
    private int _getMinBufferSize() {
        int channel = _header.getChannel();
        return AudioTrack.getMinBufferSize(_header.getSamplingRate(), channel, AudioFormat.ENCODING_PCM_16BIT);
    }
    
    /**
     * Putting into a fresh queue with six free slots never blocks. Example: an _atBufSize of 4096
     * gives six 20480-byte buffers.
     */
    private void _prepareQueue() {
        _queue = new ArrayBlockingQueue(5);
        final int BUFFER_COUNT = 6;
        _bufferStack = new ArrayBlockingQueue(BUFFER_COUNT);
        for (int i = 0; i < BUFFER_COUNT; i++) {
            try {
                _bufferStack.put(new VoiceBuffer(new byte[_atBufSize * 5], 0));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void _readFromVoiceBufferTask() throws InterruptedException, ProcessFailureException {
        ByteArrayInputStream bais = new ByteArrayInputStream(_voice.buff);
        // Number of compressed bytes read per pass, sized so that one chunk decodes to about 1.2
        // minimum buffers. Example: 44100 Hz, stereo, 128 kbit/s gives a compression rate of
        // 11.025. With an _atBufSize of 4096, 1.2*4096/11.025 is 445 bytes, which decodes to about
        // 4900 bytes and fits well inside the 20480-byte buffer.
        int threshold = (int)(1.2 * _atBufSize / _calcCompressionRate(_header.getSamplingRate(), SAMPLING_BIT, _header.getNumChannels(), _header.getBitrate()));
        try {
            while (!_stopRequested) {
                // The pool is gone, or no buffer came back in time, once the consumer has ended.
                BlockingQueue bufferStack = _bufferStack;
                VoiceBuffer buffer = (bufferStack == null) ? null : (VoiceBuffer)bufferStack.poll(5000, TimeUnit.MILLISECONDS);
                if (buffer == null) {
                    break;
                }
                // A short final chunk still gets decoded; read returns -1 only after every byte
                // has been consumed.
                int insize = bais.read(buffer.buff, 0, threshold);
                if (insize < 0) {
                    break;
                }
                // The decoder gets the buffer that holds the compressed input, and its return
                // value becomes the number of bytes in that buffer to play. A decode failure
                // throws out of doPlay into play's catch.
                int outsize = _decoder.process(buffer.buff, insize);
                buffer.size = outsize;
                _queue.put(buffer);
            }
        } finally {
            try {
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Once the decode loop ends, the producer can take no new tasks. release checks for
            // null, so calling it afterwards still works.
            if (_producer != null) {
                _producer.shutdown();
                _producer = null;
            }
        }
    }
    
    final void _writeToAudioTrackTask(AudioTrack audioTrackObj) throws InterruptedException {
        try{
            while ((!_stopRequested)) { 
                // If no decoded buffer arrives within 1 s, playback counts as finished; this is
                // how the natural end is detected once the producer stops putting.
                VoiceBuffer buffer = (VoiceBuffer)_queue.poll(1000, TimeUnit.MILLISECONDS);
                if (buffer == null) {
                    break;
                }
                
                // In stream mode, write blocks until the track accepts the data, so this loop
                // paces itself to playback and throttles the producer through the pool.
                audioTrackObj.write(buffer.buff, 0, buffer.size);
                _bufferStack.put(buffer);
            }
        } finally {
            LsneVoicePlayerLog.d("!!!!!再生終了!!!!!!");
            if (_observer != null) {
                _status = VoicePlayerStatus.Played;
                _observer.onPlaybackFinished();
            }

            if (_bufferStack != null) {
                _bufferStack.clear();
                _bufferStack = null;
            }

            if (_queue != null) {
                _queue.clear();
                _queue = null;
            }
            
            if (_consumer != null) {
                _consumer.shutdown();
                _consumer = null;
            }
        }
    }

    /**
     * Needs the header, _atBufSize and the queues from doPrepare. It runs on the producer thread
     * and stays there, decoding until the input runs out or stop is called.
     */
    public void doPlay() throws InterruptedException, ProcessFailureException {
        if (_observer != null) {
            _observer.willStartPlaying();
        }
        
        _audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
            _header.getSamplingRate(),
            _header.getChannel(),
            AudioFormat.ENCODING_PCM_16BIT,
            _atBufSize,
            AudioTrack.MODE_STREAM );

        // 音量設定
        float maxvol = AudioTrack.getMaxVolume();
        float minvol = AudioTrack.getMinVolume();

        // Maps _volume 0–100 linearly between the track's minimum and maximum volume. Example: a
        // range of 0.0–1.0 with a volume of 50 gives 0.5 on both channels.
        float leftvol = (maxvol - minvol) * _volume / 100.0f + minvol;
        float rightvol = (maxvol - minvol) * _volume / 100.0f + minvol;
        _audioTrack.setStereoVolume(leftvol, rightvol);
        
        // The track starts before any data is written; in stream mode sound begins as soon as the
        // consumer writes.
        _audioTrack.play();
        _status = VoicePlayerStatus.Playing;

        LsneVoicePlayerLog.i("min buffer size = " + _atBufSize);
        
        _consumer.submit(new Runnable() { 
            public void run() { 
                try { 
                    _writeToAudioTrackTask(_audioTrack); 
                } catch (InterruptedException e) { 
                    e.printStackTrace(); 
                } 
            }
        });
        // 少し待ってからデコードを開始する
        Thread.sleep(100);
        _readFromVoiceBufferTask();
    }
    
    /**
     * ボイスファイルを取得・復号化し、mp3 ヘッダを解析する。
     * @throws IOException
     */
    public VoiceBuffer doPrepare() throws IOException {
        _status = VoicePlayerStatus.Preparing;
        VoiceBuffer voice = null;

        // On a failed fetch, this reports the failure and returns null, so the later play task
        // finds no voice.
        if (!_voiceResource.fetchFile(_voiceCode, _voiceUrl)) {
            LsneVoicePlayerLog.e("ボイスダウンロード失敗");
            _status = VoicePlayerStatus.FailedPrepare;
            _observer.didFailToPrepare();
        } else {
            // ファイルを復号化
            voice = _decryptWholeFile(_voiceResource.getFilePath(_voiceCode));
            
            _header = new Mp3Header();
            _header.analyze(voice.buff);
            // The order matters: the buffer size needs the header, and the queues need the buffer
            // size.
            _atBufSize = _getMinBufferSize();
            _prepareQueue();
            
            if (_observer != null) {
                _status = VoicePlayerStatus.Prepared;
                _observer.onReadyToPlay(_voiceResource.getDidDownload());
            }
        }
        
        return voice;
    }
    
    @Override
    public void play() {
        _playbackStarted = true;
        // Queued behind any pending prepare task on the same single thread, so play may be called
        // right after prepare.
        _producer.submit(new Runnable() { public void run() {
            try {
                // No voice means prepare failed and reported it, so there is nothing to play.
                if(!_stopRequested && _voice != null){
                    doPlay();  
                } 
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ProcessFailureException e) {
                e.printStackTrace();
            }
        }});
    }

    @Override
    public void prepare() {
        _producer.submit(new Runnable() { public void run() { 
        try { 
            _voice = doPrepare(); 
        } catch (IOException e) {
            // A read or decrypt error here is reported the same way as a failed download.
            _status = VoicePlayerStatus.FailedPrepare;
            _observer.didFailToPrepare();

            e.printStackTrace(); 
        }}});
    }
    
    @Override
    public void release() {
        // stop comes first so both loops see the flag. Mp3Decoder.release is synchronized with
        // process, so a decode already in progress finishes before the handle is freed.
        stop();
        _decoder.release();
        // Tasks already queued still run; the threads end after them.
        ExecutorService producer = _producer;
        if (producer != null) {
            producer.shutdown();
        }
        ExecutorService consumer = _consumer;
        if (consumer != null) {
            consumer.shutdown();
        }
    }
    
    @Override
    public void stop() {
        // Setting the flag before the track exists still works: a queued play task checks it and
        // skips doPlay.
        if (_playbackStarted) {
            _stopRequested = true;
            if (_audioTrack != null) {
                _audioTrack.flush();
                _audioTrack.stop();
                _audioTrack.release();
                _audioTrack = null;
                _status = VoicePlayerStatus.Aborted;
            }
        }
    }
}
