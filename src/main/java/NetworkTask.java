/*
 * Sends payload as an HTTP POST on its own thread and reports the outcome through
 * callback.showResult(code, type, message). run() tries the direct URL first. On any failure other
 * than a SecurityException it makes one proxy attempt with X-Online-Host set. A 200 reply is
 * decoded from a binary body; anything else becomes an error type (1 refused, 2 network, 3 other
 * or unsuccessful). The connection field carries the open connection across these steps so the
 * finally block can close it, and owner.loading is cleared on every exit. requestCode, callback
 * and payload must be set before startRequest(), which also starts a ReportTask.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 网络请求线程.
 *
 * <p>先尝试直连打开 URL, 失败则走代理 (设置 X-Online-Host);
 * 发送 POST 请求体, 读取响应, 解析状态/消息后通过
 * {@link MainController#showResult(int, int, String)} 回调.
 */
final class NetworkTask implements Runnable {

    /** 当前使用的连接 */
    private HttpConnection connection;

    /** 请求编号 (透传给回调) */
    public int requestCode;

    /** 请求完成回调 */
    public MainController callback;

    /** 发送给服务器的请求体 */
    byte[] payload;

    /**
     * Owner whose loading flag run() clears on every exit. It is kept apart from callback, which
     * receives the result, and it is the object handed to ReportTask.
     */
    private MainController owner;

    public NetworkTask(MainController owner) {
        this.owner = owner;
    }

    /**
     * 打开单个 HttpConnection, 直连与代理共用.
     *   method POST, Connection: close, Pragma: no-cache,
     *   User-Agent: Profile/MIDP-2.0 Configuration/CLDC-1.0,
     *   Content-Language: zh-cn, Accept: text/plain,
     *   Content-Type: application/x-www-form-urlencoded,
     *   代理模式额外设 X-Online-Host.
     */
    private HttpConnection openConnection(boolean useProxy,
                                          String baseUrl,
                                          String proxyUrl,
                                          String proxyHost) throws IOException {
        String url = useProxy ? proxyUrl : baseUrl;
        // The third argument turns on timeouts, and read-write mode lets the body be written
        // before the response is read.
        HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Connection", "close");
        c.setRequestProperty("Pragma", "no-cache");
        c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        c.setRequestProperty("Content-Language", "zh-cn");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Accept", "text/plain");
        // Only the proxy attempt names the target host in X-Online-Host, using
        // MainController.getHost(). The direct request sends its URL unchanged.
        if (useProxy) {
            c.setRequestProperty("X-Online-Host", proxyHost);
        }
        return c;
    }

    /**
     * 核心 run().
     *
     * <p>流程:
     * 1. sleep 500ms
     * 2. 直连 URL: openOutputStream → write(payload) → close()
     * 3. 直连失败时走代理, 代理也失败 → showResult(requestCode, 2, "联网失败")
     * 4. 响应码 200 → 读全部字节, 再读 readShort + readByte + readUTF,
     *    readByte == 1 → resultType 0, 否则 → resultType 3;
     *    非 200 → showResult(requestCode, 2, "联网失败 responseCode=...")
     * 5. IOException → showResult(requestCode, 2, "联网IO异常")
     * 6. SecurityException → showResult(requestCode, 1, "用户拒绝联网")
     * 7. 其他 Exception → showResult(requestCode, 3, "其他异常")
     * 8. 最后: loading = false, 关闭连接
     */
    public final void run() {
        OutputStream os = null;
        InputStream is = null;
        // Records whether the direct attempt delivered the body; false means the proxy attempt
        // runs.
        boolean sent = false;
        try {
            // The half-second pause comes before any connection. An interruption here raises
            // InterruptedException, which ends in the generic handler with result type 3.
            Thread.sleep(500L);

            // 第一步: 直连 URL
            try {
                connection = openConnection(false, MainController.getUrl(),
                        MainController.getProxyUrl(), MainController.getHost());
                os = connection.openOutputStream();
                os.write(payload);
                // The stream is closed and nulled right after writing so the finally block does
                // not close it a second time.
                os.close();
                os = null;
                sent = true;
            } catch (SecurityException ex) {
                // A permission refusal goes straight to the outer handler instead of starting the
                // proxy retry, so it is reported as type 1 with no second connection.
                throw ex;
            } catch (Exception ex) {
                // Any other failure closes the direct connection and leads to one proxy attempt.
                sent = false;
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                os = null;
                // Clearing the field means a failed direct connection is never reused and is not
                // closed again by finally.
                connection = null;
            }

            // 第二步: 直连失败走代理
            if (!sent) {
                try {
                    connection = openConnection(true, MainController.getUrl(),
                            MainController.getProxyUrl(), MainController.getHost());
                    os = connection.openOutputStream();
                    os.write(payload);
                    os.close();
                    os = null;
                } catch (SecurityException e) {
                    throw e;
                } catch (Exception e) {
                    // The early return still runs the finally block, which closes the proxy
                    // connection and its stream.
                    owner.loading = false;
                    // Any non-security failure on the proxy path, including IOException, is
                    // reported here as type 2, not by the outer IOException handler.
                    callback.showResult(requestCode, 2, "联网失败");
                    return;
                }
            }

            // 第三步: 检查 HTTP 响应码
            int respCode = connection.getResponseCode();
            // Reaching this line means a status code was read, and loading is cleared before
            // either result is reported.
            owner.loading = false;
            if (respCode == 200) {
                // 读取响应体
                is = connection.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                // Reads to end of stream in 256-byte chunks so the whole body is in memory before
                // it is decoded.
                while ((n = is.read(buf)) != -1) {
                    baos.write(buf, 0, n);
                }
                byte[] respData = baos.toByteArray();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(respData));
                // The body layout is big-endian: a 2-byte short, a 1-byte flag, then a UTF string
                // with a 2-byte length prefix. Example: bytes 00 05 01 00 02 6F 6B give serverType
                // 5, flag 1 and message "ok". A shorter body throws EOFException, which is
                // reported as the IO failure.
                int serverType = dis.readShort();
                int resultFlag = dis.readByte();
                String message = dis.readUTF();
                is.close();
                is = null;
                // Only a flag of exactly 1 counts as success (type 0); any other value, such as 0
                // or -1, becomes type 3.
                int resultType = (resultFlag == 1) ? 0 : 3;
                // On this path the first callback argument is the short read from the body, not
                // requestCode as on every other path.
                callback.showResult(serverType, resultType, message);
                return;
            } else {
                // Non-200 codes are reported as type 2 with the code appended; for example 404
                // ends the message with responseCode=404.
                callback.showResult(requestCode, 2,
                        new StringBuffer().append("联网失败 responseCode=").append(respCode).toString());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            callback.showResult(requestCode, 1, "用户拒绝联网");
        } catch (IOException e) {
            e.printStackTrace();
            callback.showResult(requestCode, 2, "联网IO异常");
        } catch (Exception e) {
            e.printStackTrace();
            callback.showResult(requestCode, 3, "其他异常");
        } finally {
            // Runs on every exit, including the early returns, so loading is false when run()
            // finishes and any stream or connection still open is closed.
            owner.loading = false;
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 有请求体时启动请求线程, 并同时启动上报线程.
     */
    public final void startRequest() {
        // Without a payload no request thread starts, but the report thread below is still
        // launched.
        if (payload != null) {
            new Thread(this).start();
        }
        // ReportTask receives owner rather than callback and runs at the same time as the request.
        ReportTask report = new ReportTask(owner);
        new Thread(report).start();
    }
}
