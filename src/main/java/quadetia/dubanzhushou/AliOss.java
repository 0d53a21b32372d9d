package quadetia.dubanzhushou;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The tasks' photos in the object store (Aliyun OSS, through its Android SDK), named
 * "ducha_&lt;task id&gt;_&lt;kind&gt;_&lt;slot&gt;.jpg". Each call works in the background and tells the task
 * dialog what it did: ViewallFragment.handlerFreshImage for the office's and units' dialog,
 * LingdaoFragment.handlerImage for a leader's. Messages: 0 uploaded (obj the object name, arg1 the
 * slot), 1 downloaded to its local copy (obj, arg1), 2 copied from slot arg1 to slot arg1 + 10, -1
 * deleted (arg1). A failure is logged and leaves the slot as it was.
 */
public class AliOss {
    /** The store's address; the server setting replaces its origin. */
    static final String ENDPOINT = "https://oss-cn-hangzhou.aliyuncs.com";
    static final String BUCKET = "dubanzhushou";
    private static final String ACCESS_KEY_ID = "<access-key-id>";
    private static final String ACCESS_KEY_SECRET = "<access-key-secret>";

    private static OSS oss;
    private static String ossEndpoint;
    private static MyApplication ossApplication;

    /** The client for the current address, made again when the setting or the application changes. */
    static synchronized OSS getOss() {
        String endpoint = MyApplication.serverUrl(ENDPOINT);
        if (oss == null || !endpoint.equals(ossEndpoint) || ossApplication != MyApplication.application) {
            ClientConfiguration conf = new ClientConfiguration();
            Uri uri = Uri.parse(endpoint);
            String ossHost = Uri.parse(ENDPOINT).getHost();
            if (!ossHost.equals(uri.getHost())) {
                // Another server in the OSS host's place (an IP address): the SDK names the bucket's
                // host in the Host header and asks for "//<key>", a path that only reaches the server
                // inside a whole URL, so the request goes through that server as a proxy.
                conf.setIpWithHeader(BUCKET + "." + ossHost);
                conf.setProxyHost(uri.getHost());
                conf.setProxyPort(uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
            }
            oss = new OSSClient(MyApplication.application, endpoint,
                    new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET), conf);
            ossEndpoint = endpoint;
            ossApplication = MyApplication.application;
        }
        return oss;
    }

    public static void uploadFile(String path, String objectName, int requestCode) {
        upload(path, objectName, requestCode, ViewallFragment.handlerFreshImage);
    }

    public static void uploadFileLingdao(String path, String objectName, int requestCode) {
        upload(path, objectName, requestCode, LingdaoFragment.handlerImage);
    }

    public static void asyncGetImage(String objectName, int index) {
        download(objectName, index, ViewallFragment.handlerFreshImage);
    }

    public static void asyncGetImageLingdao(String objectName, int index) {
        download(objectName, index, LingdaoFragment.handlerImage);
    }

    /** Copies a progress photo to the completed slot ten further on, with its local copy. */
    public static void copyObj(final String from, final String to, final int requestCode) {
        final Handler handler = ViewallFragment.handlerFreshImage;
        getOss().asyncCopyObject(new CopyObjectRequest(BUCKET, from, BUCKET, to),
                new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
                    @Override
                    public void onSuccess(CopyObjectRequest request, CopyObjectResult result) {
                        File local = FileUtil.getSaveFileName(MyApplication.application, from);
                        if (local.exists()) {
                            try (InputStream in = new FileInputStream(local)) {
                                save(in, FileUtil.getSaveFileName(MyApplication.application, to));
                            } catch (IOException e) {
                                Log.i("ieliew", "复制本地照片失败 " + to + " " + e);
                            }
                        }
                        send(handler, 2, requestCode, to);
                    }

                    @Override
                    public void onFailure(CopyObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        failed("复制", from, clientException, serviceException);
                    }
                });
    }

    public static void delObj(String objectName, int index) {
        delete(objectName, index, ViewallFragment.handlerFreshImage);
    }

    public static void delObjLingdao(String objectName, int index) {
        delete(objectName, index, LingdaoFragment.handlerImage);
    }

    /** Whether the object is in the store; false also when the store cannot be asked. */
    public static boolean doesExist(String objectName) {
        try {
            return getOss().doesObjectExist(BUCKET, objectName);
        } catch (Exception e) {
            Log.i("ieliew", "查询照片失败 " + objectName + " " + e);
            return false;
        }
    }

    private static void upload(String path, final String objectName, final int requestCode, final Handler handler) {
        getOss().asyncPutObject(new PutObjectRequest(BUCKET, objectName, path),
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        send(handler, 0, requestCode, objectName);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        failed("上传", objectName, clientException, serviceException);
                    }
                });
    }

    private static void download(final String objectName, final int index, final Handler handler) {
        getOss().asyncGetObject(new GetObjectRequest(BUCKET, objectName),
                new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        try (InputStream in = result.getObjectContent()) {
                            save(in, FileUtil.getSaveFileName(MyApplication.application, objectName));
                        } catch (IOException e) {
                            Log.i("ieliew", "下载照片失败 " + objectName + " " + e);
                            return;
                        }
                        send(handler, 1, index, objectName);
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        failed("下载", objectName, clientException, serviceException);
                    }
                });
    }

    private static void delete(final String objectName, final int index, final Handler handler) {
        getOss().asyncDeleteObject(new DeleteObjectRequest(BUCKET, objectName),
                new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        send(handler, -1, index, objectName);
                    }

                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        failed("删除", objectName, clientException, serviceException);
                    }
                });
    }

    /** Writes the stream to the file through a temporary one, so the file is never half written. */
    private static void save(InputStream in, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file);
        }
    }

    private static void send(Handler handler, int what, int arg1, String objectName) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.obj = objectName;
        handler.sendMessage(message);
    }

    private static void failed(String action, String objectName, ClientException clientException, ServiceException serviceException) {
        Log.i("ieliew", action + "照片失败 " + objectName + " "
                + (serviceException != null ? serviceException.getStatusCode() + " " + serviceException.getErrorCode() : clientException));
    }
}
