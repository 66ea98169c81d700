/*
 * Serves WebView requests from local files, and fills a disk cache from the network when no local
 * copy exists. getCachedWebResourceResponse reads the request's query, and a cache marker there
 * tells it to look for a local file through getInputStream. That file comes either from a per-type
 * folder under the app's files directory, where some types are decoded by the native getImageData,
 * or from a versioned copy in the webcache folder. When neither is found, fetchResponse downloads
 * the resource and wraps it in CustomInputStream, which copies each byte the WebView reads into
 * the cache file and keeps that file only if reading reached the end. saveDataString and
 * loadDataString keep Base64 text files in the same cache folder.
 */
package jp.co.obraria.appli.android.kb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCustomCache {
    /**
     * Used only for getFilesDir, which is the root of every path built here.
     */
    private Activity activity = null;
    /**
     * Set by createCacheDir and always ends with "/", so file names are appended to it directly.
     */
    private String cacheDir = null;

    /**
     * Matched as substrings anywhere in the query, so any query containing "nativecache" or
     * "resourcedata" is inspected.
     */
    final String nativeCacheKey = "nativecache";
    final String resourceDataKey = "resourcedata";
    final String versionKey = "version";

    /**
     * The mkdir result is ignored, so an existing webcache folder is simply reused.
     */
    WebViewCustomCache(Activity activity) {
        super();

        // アクティビティを保持。
        this.activity = activity;

        //キャッシュディレクトリ作成。
        createCacheDir();
    }

    /**
     * The six-argument WebResourceResponse constructor with status and headers exists only from
     * API 21, hence the guard.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse fetchResponse(Uri url, String fileName, String cacheVersion){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return null;
        }

        URL fileURL = null;
        try {
            String urlString = url.toString();
            fileURL = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connection = null;
        InputStream contentStream = null;

        //接続準備。
        try {
            // connect may throw for unreachable hosts; null then lets the WebView load the URL
            // itself.
            connection = (HttpURLConnection) fileURL.openConnection();
            connection.connect();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        //ファイルサイズが不明な場合は無効。
        int length = connection.getContentLength();
        // getContentLength is -1 when the server sends no length, as with chunked transfer, so
        // such responses are never cached.
        if ( length < 0 ) {
            connection.disconnect();

            return null;
        }

        //各種設定。
        final String mimeType = connection.getContentType();
        final String encoding = connection.getContentEncoding();
        int responseCode = -1;
        String responseMessage = null;
        try {
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();

            return null;
        }

        //ヘッダ情報を取得。
        Map<String, String> headers = new HashMap<>();
        // The status line appears under a null key, which is skipped below.
        Map<String, List<String>> headerMap = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            String headerName = entry.getKey();
            if ( headerName == null ) {
                continue;
            }
            // getHeaderField returns only the last value of a repeated header, so multi-valued
            // headers keep one entry.
            headers.put(headerName, connection.getHeaderField(headerName));
        }

        //キャッシュパス。
        final String cachePath = cacheDir + cacheVersion + "_" + fileName;
        // Rejects file names such as "../x" that would resolve outside the cache folder.
        if (!isInsideDir(cacheDir, cachePath)) {
            connection.disconnect();

            return null;
        }

        //チャンクストリームを生成。
        CustomInputStream is = null;
        // The CustomInputStream constructor creates or truncates the cache file at once, before
        // any byte arrives.
        try {
            contentStream = connection.getInputStream();
            is = new CustomInputStream(contentStream, cachePath);
        } catch (FileNotFoundException e) {
            connection.disconnect();

            return null;
        } catch (IOException e) {
            connection.disconnect();

            return null;
        }

        //レスポンスを返す。
        return new WebResourceResponse(
                mimeType,
                encoding,
                responseCode,
                responseMessage,
                headers,
                is
        );
    }

    /**
     * Uses contains, not a suffix check, and tests ".png" first, so "a.png.jpg" maps to image/png;
     * other names give null.
     */
    private static String getMimeType(String name) {
        String mimeType = null;

        if (name != null) {
            if (name.contains(".png")) {
                mimeType = "image/png";
            } else if (name.contains(".jpg") || name.contains(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (name.contains(".json")) {
                mimeType = "application/json";
            }
        }

        return mimeType;
    }

    /**
     * Canonical paths remove ".." and links; the trailing separator means "/x/webcache2/f" is not
     * inside "/x/webcache", and the base itself is not inside either.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * mkdir returns false when the folder already exists; the slash is appended only after mkdir.
     */
    private boolean createCacheDir() {
        cacheDir = activity.getFilesDir().getAbsolutePath() + "/webcache";
        boolean ret = new File(cacheDir).mkdir();
        cacheDir += "/";

        return ret;
    }

    /**
     * Deletes direct children only, which includes downloaded copies and the ".dat" files of
     * saveDataString; a non-empty subfolder cannot be deleted this way and stays.
     */
    public void clearCache() {
        File dir = new File(cacheDir);
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }else {
            createCacheDir();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse getCachedWebResourceResponse(WebResourceRequest request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return null;
        }

        WebResourceResponse response = null;

        // Only queried requests can be served; null from this method leaves loading to the
        // WebView.
        Uri url = request.getUrl();
        String query = url.getQuery();
        if (query != null && (query.contains(nativeCacheKey) || query.contains(resourceDataKey))) {
            String fileName = url.getLastPathSegment();
            String cacheVersion = null;
            String contentsType = null;
            // Parts without "=", such as the bare marker "nativecache", split into one element and
            // are skipped; anything after a second "=" in a part is dropped.
            String[] queryStrArray = query.split("&");

            for (String oneQuery : queryStrArray) {
                String[] queryArray = oneQuery.split("=");
                if(queryArray.length < 2) {
                    continue;
                }

                String keyString = queryArray[0];
                String valueString = queryArray[1];
                if(keyString.equals(versionKey)) {
                    cacheVersion = valueString;
                }else if(keyString.equals("type")) {
                    contentsType = valueString;
                }else if(keyString.equals("file")) {
                    // A "file" parameter overrides the last path segment as the lookup name.
                    fileName = valueString;
                }
            }

            // Only an exact first part "resourcedata" selects the type-based path; every other
            // marker needs a version.
            String firstQuery = queryStrArray.length > 0 ? queryStrArray[0] : null;
            boolean isResourceData = firstQuery.equals(resourceDataKey);
            if(isResourceData) {
                //バージョンが不要だったり。
                if( contentsType == null ) {
                    return response;
                }
            }else{
                //こっちはバージョンが必須。
                if( cacheVersion == null ) {
                    return response;
                }
            }

            // Example: "/img/a.png?nativecache&version=3" gives fileName "a.png", version "3",
            // type null and image/png, so the cache file "3_a.png" is tried.
            String mimeType = getMimeType(fileName);
            if (mimeType != null) {
                // Always true here because of the guard at the top of the method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Local files are tried before any network access.
                    InputStream imageStream = getInputStream(fileName, cacheVersion, contentsType);
                    if (imageStream != null) {
                        mimeType = getMimeType(fileName);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Access-Control-Allow-Methods", "GET");
                        headers.put("Access-Control-Allow-Origin", "*");
                        headers.put("Content-Type", mimeType);
                        // A fixed Last-Modified value is sent for every locally served file.
                        headers.put("Last-Modified", "Fri, 2 Jan 2015 00:00:00 GMT");
                        response = new WebResourceResponse(
                                mimeType,
                                "UTF-8",
                                200,
                                "OK",
                                headers,
                                imageStream
                        );
                    }
                }

                // Only reached when no local stream was found; the download also fills the cache
                // for the next request.
                if(response == null ) {
                    //キャッシュ無い場合はロードする。
                    response = fetchResponse(url, fileName, cacheVersion);
                }
            }
        }

        return response;
    }


    public String getCacheDirPath() {
        return cacheDir;
    }

    /**
     * Reads what saveDataString wrote under the same key and decodes it from Base64 with the
     * platform default charset; null when the file is missing or reading fails.
     */
    public String loadDataString(String saveKey) {
        String path = cacheDir + saveKey + ".dat";
        File saveFile = new File(path);
        if (saveFile.exists() == false) {
            return null;
        }

        InputStream fis = null;
        try {
            fis = new FileInputStream(saveFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        // The buffered wrapper is flushed, and closed in finally, before toByteArray is called, so
        // no bytes are left unwritten.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        OutputStream os = new BufferedOutputStream(data);

        try{
            byte buf[] = new byte[256];

            int read = 0;
            while ((read = fis.read(buf)) != -1) {
                os.write(buf, 0, read);
            }

            os.flush();
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            try {
                os.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            try {
                fis.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return new String(Base64.decode(data.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Overwrites any earlier value for the key; Base64.DEFAULT wraps lines, which Base64.decode
     * accepts on load.
     */
    public void saveDataString(String saveKey, String stringData) {
        String path = cacheDir + saveKey + ".dat";
        File saveFile = new File(path);
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(saveFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        byte[] bytes = stringData.getBytes();
        byte[] result = Base64.encode(bytes, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(result);
        byte buf[] = new byte[256];

        try {
            int read = 0;
            while((read = bais.read(buf)) != -1) {
                fos.write(buf,0,read);
            }

            fos.flush();
        }catch(IOException e) {
            e.printStackTrace();
            // The partial file is removed so that a later load does not decode truncated data.
            saveFile.delete();
            return;
        }finally
        {
            try{
                fos.close();
            }catch(Exception e1)
            {
                e1.printStackTrace();
            }

            try{
                bais.close();
            }catch(Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    /**
     * A non-null type selects a data folder and ignores the version; a null type selects the
     * versioned cache file; null is returned whenever nothing can be opened.
     */
    public InputStream getInputStream(String filename, String cacheVersion, String type) {
        //データフォルダから画像を取得。
        InputStream is = null;
        if(type != null) {
            boolean isEncode = false;
            String imagePath = null;
            String baseDir = null;
            // Texture, thumbnail and scene card files are stored encoded; avatar JSON and item
            // files are read as plain files.
            if (type.equals("avatar_texture")) {
                baseDir = activity.getFilesDir().getAbsolutePath() + "/avatar/texture/";
                imagePath = baseDir + filename;
                isEncode = true;
            } else if (type.equals("avatar_thumbnail")) {
                baseDir = activity.getFilesDir().getAbsolutePath() + "/avatar/thumbnail/";
                imagePath = baseDir + filename;
                isEncode = true;
            } else if (type.equals("avatar_json")) {
                baseDir = activity.getFilesDir().getAbsolutePath() + "/avatar/json/";
                imagePath = baseDir + filename;
            } else if (type.equals("item")) {
                baseDir = activity.getFilesDir().getAbsolutePath() + "/item/";
                imagePath = baseDir + filename;
            } else if (type.equals("scene_card")) {
                baseDir = activity.getFilesDir().getAbsolutePath() + "/scene_card/";
                imagePath = baseDir + filename;
                isEncode = true;
            }

            // Unknown types leave imagePath null, so nothing is served.
            if(imagePath == null) {
                return is;
            }

            if (!isInsideDir(baseDir, imagePath)) {
                return is;
            }


            if (isEncode) {
                byte[] imageData = getImageData(imagePath);
                // If getImageData returns null, the ByteArrayInputStream constructor throws, and
                // that is caught so the result is null.
                try {
                    is = new ByteArrayInputStream(imageData);
                } catch (Exception e) {
                    Log.w("復号化失敗 WebResourceResponse:", imagePath);
                    e.printStackTrace();
                    is = null;
                }
            } else {
                File imageFile = new File(imagePath);
                if (imageFile.exists() == false) {
                    return is;
                }

                try {
                    is = new FileInputStream(imageFile.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    Log.w("ファイルオープン失敗 WebResourceResponse:", imagePath);
                    e.printStackTrace();
                    is = null;
                }
            }
        }else{
            // Same name formula as fetchResponse, so files downloaded there are found here on
            // later requests.
            final String cachePath = cacheDir + cacheVersion + "_" + filename;
            if (!isInsideDir(cacheDir, cachePath)) {
                return is;
            }
            File file = new File(cachePath);
            if (file.exists()) {
                try {
                    is = new FileInputStream(file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    is = null;
                    e.printStackTrace();
                }
            }
        }

        return is;
    }

    /**
     * Implemented in native code; the bytes it returns become the stream contents directly.
     */
    static native byte[] getImageData(String filePath);

    /**
     * Passes the network stream to the WebView unchanged while writing the same bytes to filePath.
     */
    public class CustomInputStream extends BufferedInputStream {
        private String filePath = null;
        private FileOutputStream cacheStream = null;
        /**
         * True only after end of stream was read and the cache file was flushed without error.
         */
        private boolean complete = false;

        public CustomInputStream(InputStream stream, String path) throws FileNotFoundException {
            super(stream);

            filePath = path;
            cacheStream = new FileOutputStream(filePath);
        }

        /**
         * Runs when the WebView closes the response; if it stopped early or a write failed, the
         * incomplete cache file is deleted so a truncated image is never served later.
         */
        @Override
        public void close() throws IOException {
            if (cacheStream != null) {
                try {
                    cacheStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //エラーが発生した場合、そのまま残ると画像破損がおきる為削除。
            if (!complete) {
                File failFile = new File(filePath);
                failFile.delete();
            }

            super.close();
        }

        @Override
        public int read(final byte[] buffer) throws IOException {
            //ストリームを読む。
            // The ranged read of the parent class, so this buffer is written to the cache once
            // here and not again by the ranged read below.
            int value = super.read(buffer, 0, buffer.length);

            //データの書き出し。
            if (cacheStream != null) {
                try {
                    // A read of 0 bytes writes nothing and does not mark completion.
                    if (value > 0) {
                        cacheStream.write(buffer, 0, value);
                    } else if (value == -1) {
                        //正常に終了した場合。
                        cacheStream.flush();
                        complete = true;
                    }
                } catch (IOException e) {
                    // After a write error cacheStream is null, so later reads skip caching,
                    // complete stays false, and close deletes the file; the WebView still receives
                    // the data.
                    e.printStackTrace();

                    //例外が来たらストリームを閉じる。
                    if (cacheStream != null) {
                        try {
                            cacheStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                        cacheStream = null;
                    }
                }
            }

            return value;
        }

        /**
         * Writes from byteOffset, the same range the parent filled, so the cache matches the bytes
         * returned.
         */
        @Override
        public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
            //ストリームを読む。
            int value = super.read(buffer, byteOffset, byteCount);

            //データの書き出し。
            if (cacheStream != null) {
                try {
                    if (value > 0) {
                        cacheStream.write(buffer, byteOffset, value);
                    } else if (value == -1) {
                        //正常に終了した場合。
                        cacheStream.flush();
                        // Reached only while cacheStream is still open, so a stream whose writes
                        // failed never counts as complete.
                        complete = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    //例外が来たらストリームを閉じる。
                    if (cacheStream != null) {
                        try {
                            cacheStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                        cacheStream = null;
                    }
                }
            }

            return value;
        }
    }
}
