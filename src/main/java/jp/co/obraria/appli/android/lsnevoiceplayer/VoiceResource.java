/*
 * Gets a voice file into the local VoiceCache, downloading it when absent. Each attempt, in
 * _doDownload, takes a direct URL or asks the IUrlProvider, opens an authenticated stream and lets
 * the cache save it. Callers retry after a failure with the URL dropped, so later attempts always
 * go through the provider. fetchFile handles one code for a player instance and fetchMultipleFiles
 * a batch; both touch the timestamp of files already cached and run under the VoiceResource.class
 * lock.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VoiceResource {
    private Context _context;
    private IUrlProvider _urlProvider;
    private VoiceCache _cache;
    /**
     * Set only after download succeeds; a cache hit in fetchFile leaves it false.
     */
    private boolean _didDownload; // ダウンロードが実行されたか
    /**
     * Used with a +1 bound in both retry loops, so each voice gets at most 5 attempts: one with
     * the given URL and 4 through the provider.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Read timeout in milliseconds: each blocking read on the download stream gives up after 10
     * seconds.
     */
    private static final int VOICE_DOWNLOAD_TIMEOUT = 10000;

    public VoiceResource(Context context, IUrlProvider urlProvider) {
        _context = context;
        _cache = new VoiceCache(_context);
        _urlProvider = urlProvider;
    }

    private static boolean _doDownload(String voiceCode, String voiceUrl, IUrlProvider urlProvider, VoiceCache cache) {
        boolean load = false;
        InputStream in = null;

        try {
            URL url = null;

            // URLの指定があれば使用、無ければAPIに問い合わせ
            if (voiceUrl != null && !voiceUrl.equals("")) {
                LsneVoicePlayerLog.d("voiceのURLがわかっているのでAPI問い合わせをスキップします： url = " + voiceUrl);
                // A malformed URL throws MalformedURLException, a subclass of IOException, so it
                // ends in the catch below and counts as a failed attempt.
                url = new URL(voiceUrl);
            } else {
                url = getURL(voiceCode, urlProvider);
            }

            if (url == null) {
                LsneVoicePlayerLog.e("不明なボイスURL： voiceCode = " + voiceCode + ", url = " + voiceUrl);
                return load;
            }

            in = _openDownloadStream(url);
            // save closes only its output; the input stream is closed in the finally below whether
            // save succeeds, fails or throws.
            load = cache.save(in, voiceCode);

        } catch (IOException e) {
            LsneVoicePlayerLog.w("ボイスダウンロード： IOException");
            e.printStackTrace();

        } finally {
            // ストリームを閉じる
            if (in != null) {
                try {
                    in.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return load;
    }

    /**
     * ダウンロードストリームを開く 失敗したらexceptionを投げる
     *
     * @param srcUrl : ダウンロード元のURL
     */
    private static InputStream _openDownloadStream(URL srcUrl) throws IOException {
        // ダウンロード用の認証情報を設定
        Authenticator.setDefault(new Authenticator() {
            // Authenticator.setDefault replaces the process-wide default on every call, so these
            // credentials answer any authentication challenge from any connection in the app
            // afterward.
            protected PasswordAuthentication getPasswordAuthentication() {
                final String kbUserName = "YOUR_USERNAME";
                final String kbPassword = "YOUR_PASSWORD";
                return new PasswordAuthentication(kbUserName, kbPassword.toCharArray());
            }
        });

        URLConnection connection = srcUrl.openConnection();
        connection.setReadTimeout(VOICE_DOWNLOAD_TIMEOUT);

        // For HTTP, getInputStream throws IOException on error status codes, so a rejected request
        // also surfaces as a failed attempt.
        return new BufferedInputStream(connection.getInputStream());
    }

    public static void clearCache(Context context) {
        VoiceCache.clear(context);
    }

    /**
     * 複数のボイスファイルを取得
     *
     * @param context      : コンテキスト
     * @param voiceCodes   ： 取得する voiceCode
     * @param urlProvider : voiceCode に対応する URL を取得するのに使う provider
     */
    public synchronized static boolean fetchMultipleFiles(Context context, final String[] voiceCodes, final IUrlProvider urlProvider) {
        // 既にキャッシュが存在するファイルを除外
        VoiceCache.prune(context);
        // The method is static synchronized, locking VoiceResource.class like fetchFile and prune,
        // so batch and single fetches never interleave.
        VoiceCache cache = new VoiceCache(context);

        // A set, so a code listed twice is requested and downloaded only once.
        Set<String> downloadSet = new HashSet<String>();

        for (String voiceCode : voiceCodes) {
            if (cache.hasCache(voiceCode)) {
                // キャッシュがあるのでタイムスタンプ更新
                cache.updateTimestamp(voiceCode, System.currentTimeMillis());
            } else {
                // キャッシュが存在しないのでダウンロード
                downloadSet.add(voiceCode);
            }
        }

        String[] toDownload = new String[downloadSet.size()];
        UrlProviderResult result = new UrlProviderResult();
        Map urlsByVoiceCodes = urlProvider.getUrlsByVoiceCodes(downloadSet.toArray(toDownload), result);

        if (!result.isSuccess) {
            // voiceCodeのURL問い合わせ失敗
            StringBuilder voiceCodeString = new StringBuilder();
            for (String voiceCode : toDownload) {
                voiceCodeString.append(voiceCode);
                voiceCodeString.append(", ");
            }
            LsneVoicePlayerLog.e("ボイスURL問い合わせ失敗：toDownload = " + voiceCodeString.toString());
            // The whole batch fails if the lookup fails, even when some codes were already cached.
            return false;

        } else {
            // URLに基づいてボイスファイルのダウンロード
            Set<Map.Entry<String,String>> entries = urlsByVoiceCodes.entrySet();
            for( Map.Entry<String,String> entry : entries){
                String voiceCode = entry.getKey();
                String url = entry.getValue();

                LsneVoicePlayerLog.i("ボイスファイルをダウンロードします: voiceCode = " + voiceCode + ", url = " + url);

                boolean isSuccess = _doDownload(voiceCode, url, urlProvider, cache);
                if (!isSuccess) {
                    // 失敗した場合リトライ
                    for (int j = 1; !isSuccess && j <= MAX_RETRY_COUNT + 1; j++) {
                        LsneVoicePlayerLog.d("ボイスダウンロード：リトライ" + j + "回目");
                        isSuccess = _doDownload(voiceCode, null, urlProvider, cache);
                    }
                }

                if (!isSuccess) {
                    // それでも駄目な場合ファイルダウンロード失敗
                    LsneVoicePlayerLog.e("ボイスダウンロード失敗");
                    // The first voice that still fails ends the batch; files saved for earlier
                    // entries stay in the cache.
                    return false;

                } else {
                    // ダウンロード成功
                    LsneVoicePlayerLog.i("ボイスファイルダウンロード成功");
                }
            }
        }

        // Also reached when every code was cached, provided the lookup for the empty array reports
        // success.
        return true;
    }

    /**
     * ボイス再生用URLを取得
     *
     * @param voiceCode : voiceCode
     * @return ボイスURL
     */
    public static URL getURL(String voiceCode, IUrlProvider urlProvider) {
        UrlProviderResult result = new UrlProviderResult();
        String url = urlProvider.getUrlByVoiceCode(voiceCode, result);
        URL urlInstance = null;

        try {
            // A MalformedURLException is printed and null returned, which _doDownload treats as an
            // unknown URL.
            urlInstance = new URL(url);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return urlInstance;
    }

    /**
     * ボイスデータをダウンロード
     *
     * @param voiceCode : ボイスのボイスコード 不明の場合は空文字
     * @param voiceUrl  : ボイスのダウンロードURL 不明の場合は空文字
     * @return ダウンロードに成功したか boolean
     */
    public boolean download(String voiceCode, String voiceUrl) {
        if (voiceCode.isEmpty()) {
            LsneVoicePlayerLog.w("ボイスコードが空なのでダウンロードしません: voiceCode = " + voiceCode + ", voiceUrl = " + voiceUrl);
            return false;
        }

        // ダウンロード実行
        VoiceCache.prune(_context);
        LsneVoicePlayerLog.i("ボイスファイルをダウンロードします： voiceCode = " + voiceCode + ", voiceUrl = " + voiceUrl);

        boolean isSuccess = false;
        VoiceCache cache = new VoiceCache(_context);

        // Attempt 0 uses the given voiceUrl; attempts 1 to 4 pass null so _doDownload asks the
        // provider, giving 5 attempts at most.
        for (int i = 0; !isSuccess && i <= MAX_RETRY_COUNT + 1; i++) {
            LsneVoicePlayerLog.d("ボイスダウンロード：リトライ" + i + "回目");
            String url = (i > 0) ? null : voiceUrl;
            isSuccess = _doDownload(voiceCode, url, this._urlProvider, cache);
        }

        if (!isSuccess) {
            LsneVoicePlayerLog.e("ボイスダウンロード失敗");
            return false;

        } else {
            LsneVoicePlayerLog.i("ボイスファイルダウンロード成功");
        }

        // download が走った場合 true が設定される
        _didDownload = true;

        return true;
    }

    /**
     * 指定ボイスの存在確認、存在しない場合はダウンロードする synchronized
     *
     * @param voiceCode : ボイスコード
     * @param voiceUrl  : ダウンロードURL
     * @return ダウンロードに成功したか boolean
     */
    public boolean fetchFile(String voiceCode, String voiceUrl) {
        // Holding the class lock across the check and the download keeps another fetch from
        // writing the same file between them.
        synchronized (VoiceResource.class) {
            if (hasCache(voiceCode)) {
                // キャッシュがあるのでタイムスタンプ更新
                _cache.updateTimestamp(voiceCode, System.currentTimeMillis());
                // Touching the time marks the file as recently used, so prune evicts it last.
                return true;

            } else {
                // キャッシュが存在しないのでダウンロード
                return download(voiceCode, voiceUrl);
            }
        }
    }


    /**
     * ダウンロードされたかどうかのゲッター
     *
     * @return ダウンロードされたかどうか boolean
     */
    public boolean getDidDownload() {
        return _didDownload;
    }

    /**
     * ファイルパスのゲッター voiceCodeからファイルパスを解決
     *
     * @param voiceCode : voiceCode
     * @return ファイル名のフルパス String
     */
    public String getFilePath(String voiceCode) {
        // Returns the path whether or not the file exists; call hasCache or fetchFile first.
        return _cache.getCacheFilePath(voiceCode);
    }


    /**
     * キャッシュの存在確認
     *
     * @param voiceCode : voiceCode
     * @return 該当ファイルが存在したか boolean
     */
    public boolean hasCache(String voiceCode) {
        return _cache.hasCache(voiceCode);
    }
}
