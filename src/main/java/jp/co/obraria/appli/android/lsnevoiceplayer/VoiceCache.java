/*
 * Stores downloaded voice files in one directory under the app's files dir, each named by its
 * voice code, and keeps their number bounded. save streams a download into a file and deletes
 * partial output on failure. updateTimestamp refreshes a file's modification time on each cache
 * hit, and once the count reaches the limit, prune sorts files newest-first by that time and
 * removes the oldest, so eviction follows least recent use. prune locks VoiceResource.class, the
 * same lock the fetch paths hold.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VoiceCache {
    private final Context _context;

    /**
     * When a prune finds this many files or more, it removes the 50 oldest: with 500 files, 450
     * remain.
     */
    private static final int MAX_CACHED_FILE_COUNT = 500;
    private static final String CACHE_DIR_NAME = "jp_co_obraria_appli_android_voice_cache";

    public VoiceCache(final Context context) {
        _context = context;
    }

    /**
     * Depth-first removal: a directory's children go first because a non-empty directory cannot be
     * deleted.
     */
    private static void _delete(final File node) {
        if (!node.exists()) return;
        if (node.isFile()) {
            node.delete();
        }
        if (node.isDirectory()) {
            final File[] childNodes = node.listFiles();
            for (int i = 0; i < childNodes.length; i++) {
                _delete(childNodes[i]);
            }
            node.delete();
        }
    }

    /**
     * 新しい順に並んだリストの末尾（古いもの）から count 個削除する
     */
    private static void _doPrune(final ArrayList<File> cacheFileList, final int count) {
        // Expects the list sorted newest-first; with 10 files and count 3 it deletes indexes 9, 8
        // and 7. count must not exceed the list size.
        for (int i = 0; i < count; i++) {
            final File file = cacheFileList.get(cacheFileList.size() - 1 - i);

            // 削除実行
            LsneVoicePlayerLog.i("古いキャッシュファイルを削除: " + file.getName());
            file.delete();
        }
    }

    private void _ensureCacheDirExist() throws IOException {
        final String cacheDir = VoiceCache.getCacheDirPath(_context);
        final File cacheDirFile = new File(cacheDir);

        if (!cacheDirFile.exists()) {
            // ディレクトリが無い
            if (!cacheDirFile.mkdir()) {
                throw new IOException("ボイスキャッシュディレクトリを作成できません");
            }
        }
    }

    public static void clear(final Context context) {
        final VoiceCache cache = new VoiceCache(context);
        final String cacheDirPath = VoiceCache.getCacheDirPath(context);
        try {
            // Removes the whole tree, then recreates the directory empty; an IOException from
            // recreating it is only printed.
            VoiceCache._delete(new File(cacheDirPath));
            cache._ensureCacheDirExist();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static ArrayList<File> findCacheFileList(final Context context) {
        final File cacheDir = new File(getCacheDirPath(context));
        final ArrayList<File> cacheFileList = new ArrayList<File>();
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        final File[] fileList = cacheDir.listFiles();
        if (fileList != null) {
            for (final File file : fileList) {
                cacheFileList.add(file);
            }
        }
        return cacheFileList;
    }

    public static String getCacheDirPath(final Context context) {
        final StringBuffer dirPath = new StringBuffer();
        dirPath.append(context.getFilesDir());
        dirPath.append("/");
        dirPath.append(CACHE_DIR_NAME);
        return dirPath.toString();
    }

    public static void prune(final Context context) {
        // Same monitor as the static synchronized fetchMultipleFiles and as fetchFile, so a prune
        // never runs concurrently with those fetches; the lock is reentrant for the calls made
        // from inside them.
        synchronized (VoiceResource.class) {
            final ArrayList<File> cacheFileList = VoiceCache.findCacheFileList(context);

            // 古いものから削除
            if (cacheFileList.size() >= VoiceCache.MAX_CACHED_FILE_COUNT) {
                VoiceCache.sortFileListByTimestamp(cacheFileList);
                // The size is at least 500 here, so this is always 50.
                final int p = Math.min(cacheFileList.size(), 50);
                LsneVoicePlayerLog.i("ボイスキャッシュを" + p + "個削除します");
                VoiceCache._doPrune(cacheFileList, p);
            }
        }
    }

    /**
     * 渡された ArrayList<File> を最終更新日時が新しい順に並べ替える
     */
    public static void sortFileListByTimestamp(final ArrayList<File> fileList) {
        // タイムスタンプの新しい順に並びかえ
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(final File lhs, final File rhs) {
                // Arguments are reversed so larger, newer timestamps sort first: times 300, 100,
                // 200 become 300, 200, 100.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
    }

    /**
     * Same layout as getCacheDirPath plus the voice code as file name, so an empty code points at
     * the directory itself.
     */
    public String getCacheFilePath(final String voiceCode) {
        final StringBuffer path = new StringBuffer();
        path.append(_context.getFilesDir());
        path.append("/");
        path.append(CACHE_DIR_NAME);
        path.append("/");
        path.append(voiceCode);
        return path.toString();
    }

    public boolean hasCache(final String voiceCode) {
        final String cacheFile = getCacheFilePath(voiceCode);
        LsneVoicePlayerLog.d(cacheFile);

        final File file = new File(cacheFile);
        // A directory at the path, such as the one an empty code resolves to, does not count as
        // cached.
        final boolean hasCacheFile = file.exists() && !file.isDirectory();

        if (hasCacheFile) {
            LsneVoicePlayerLog.d("voice cache file exists");
        }

        return hasCacheFile;
    }

    /**
     * @param inputStream : ダウンロードデータが流れて来るストリーム
     * @param voiceCode   : キャッシュのファイル名になるコード
     * @return 保存に成功したか
     * @throws IOException : キャッシュディレクトリを作成できない場合、またはファイルを閉じられない場合
     */
    public boolean save(final InputStream inputStream, final String voiceCode) throws IOException {
        this._ensureCacheDirExist();

        final String cacheFilePath = getCacheFilePath(voiceCode);
        BufferedOutputStream bufferedOutputStream = null;

        try {
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(cacheFilePath));
                final byte[] buffer = new byte[1024];
                long total = 0;
                int bytes_read = 0;

                // read returns -1 at end of stream, ending the loop; with a 1024-byte buffer it
                // does not return 0 mid-stream.
                while ((bytes_read = inputStream.read(buffer)) > 0) {
                    bufferedOutputStream.write(buffer, 0, bytes_read);
                    total += bytes_read;
                }

                bufferedOutputStream.flush();

                // An empty download is treated like a failed one: the throw lands in the catch
                // below, which deletes the file and returns false.
                if (total <= 0) {
                    throw new IOException("ボイスファイルを1バイトもダウンロードできませんでした。");
                }

            } catch (final IOException e) {
                e.printStackTrace();
                LsneVoicePlayerLog.w("ダウンロード中に例外が発生し、ファイルが不完全な可能性があるため削除します：voiceCode = " + voiceCode);
                final File file = new File(cacheFilePath);

                // ファイルが存在していたら削除しておく
                if (file.exists() && !file.isDirectory()) {
                    file.delete();
                }

                // Returning here still runs the outer finally, so the output stream is closed on
                // failure too.
                return false;
            }

        } finally {
            // ファイルを閉じる
            if (bufferedOutputStream != null) {
                // An IOException from close escapes save to the caller rather than turning into
                // false.
                bufferedOutputStream.close();
            }
        }
        return true;
    }

    public boolean updateTimestamp(final String voiceCode, final long currentTimeMillis) {
        final String path = getCacheFilePath(voiceCode);
        final File file = new File(path);
        if (!file.exists()) {
            LsneVoicePlayerLog.e("タイムスタンプを更新すべきファイルが存在しません");
            return false;
        }

        // Called on each cache hit so that prune's newest-first order ranks files by last use.
        return file.setLastModified(currentTimeMillis);
    }
}
