/*
 * Checks a remote XML file for a newer app version. checkUpdate fetches and parses the file on a
 * background thread and stores the download URL and version in static fields. It then posts to the
 * main thread, where the callback fires only if the installed version name compares older than the
 * remote one. parseConfig turns the pull-parser events into an UpdateConfig, and compareVersions
 * orders dotted version strings segment by segment.
 */
package com.welberen.mobile.authenticator.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateChecker {

    // 使用系统默认的主机名校验
    static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // Each check delegates to the platform's default HTTPS hostname verifier.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };


    /**
     * If the package lookup fails, "1.0.0" is returned, so any remote version above it counts as
     * newer.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "1.0.0";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public interface UpdateCallback {
        //UpdateConfig是包含版本号/强制升级标志/下载url/更新声明的Pojo类
        void onUpdateFound(UpdateConfig updateConfig);
    }

    public static String configUrl = "https://www.update-server.example/mobile/AndroidAuthUpdateConfig.xml";
    public static String downloadUrl = "";
    public static String latestVersion = "";

    /**
     * This returns immediately. Results arrive later on the main thread, and only when an update
     * exists.
     */
    public static void checkUpdate(final Context context, final UpdateCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(configUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // 设置请求方式
                    conn.setRequestMethod("GET");
                    // 设置连接超时时间
                    conn.setConnectTimeout(10000);
                    // 设置读取超时时间
                    conn.setReadTimeout(10000);
                    // 建立连接
                    conn.connect();
                    // 获得响应码
                    int code = conn.getResponseCode();
                    // response==200说明请求成功
                    if (code == 200) {
                        // Responses other than 200 and unparseable XML end the check silently,
                        // without calling the callback.
                        final UpdateConfig conf = parseConfig(conn.getInputStream());
                        if (null != conf) {
                            // These statics are updated before the version comparison, so they
                            // reflect the remote file even when no update is reported.
                            downloadUrl = conf.getDownloadUrl();
                            latestVersion = conf.getVersionNumber();
                            final String versionName = getVersionName(context);


                            //更新UI线程
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the main looper so the callback may touch UI.
                                    if (compareVersions(versionName, conf.getVersionNumber()) < 0) {
                                        callback.onUpdateFound(conf);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Network and parse failures are only logged, and the callback is never
                    // called.
                    Log.d("----", "出现错误" + e.getLocalizedMessage());
                }
            }
        }).start();
        // This log runs as soon as the thread starts, not after the check finishes.
        Log.d("----", "获取版本8");
    }

    // 按段比较版本号，数字段按数值比较，如 1.10.0 比 1.9.0 新
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            // Numeric segments are compared as BigInteger, so long digit strings cannot overflow.
            // Mixed segments like "2b" fall back to string order.
            int d = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? new BigInteger(x[i]).compareTo(new BigInteger(y[i])) : x[i].compareTo(y[i]);
            if (d != 0) {
                return d;
            }
        }
        // When the shared segments are equal, the longer string is newer. For example, "1.2" vs
        // "1.2.0" gives 2 - 3 = -1.
        return x.length - y.length;
    }

    /**
     * Returns null for a null stream, an XML or IO error, or a document without an UpdateConfig
     * tag.
     */
    private static UpdateConfig parseConfig(InputStream inputStream) {
        if (null != inputStream) {
            try {
                XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
                parser.setInput(inputStream, "UTF-8");
                int eventType = parser.getEventType();

                UpdateConfig updateConfig = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("UpdateConfig".equals(parser.getName())) {
                                // The UpdateConfig start tag must come before its child tags,
                                // since each child writes into this object.
                                updateConfig = new UpdateConfig();
                            } else if ("versionNumber".equals(parser.getName())) {
                                updateConfig.setVersionNumber(parser.nextText());
                            } else if ("strict".equals(parser.getName())) {
                                // Strict is true only when the text is exactly "1". Any other
                                // value, including "true", means false.
                                updateConfig.setStrict(parser.nextText().equals("1"));
                            } else if ("download".equals(parser.getName())) {
                                updateConfig.setDownloadUrl(parser.nextText());
                            } else if ("releaseNotes".equals(parser.getName())) {
                                updateConfig.setReleaseNotes(parser.nextText());
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // The stream is closed only on successful parsing.
                inputStream.close();
                return updateConfig;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
