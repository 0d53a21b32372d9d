/*
 * Shares a file with other apps. FileProvider turns the file into a content URI under the
 * package's ".fileprovider" authority, which is then sent as any type through a chooser.
 */
package quadetia.dubanzhushou;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 分享文件（如导出的Excel表格）到微信等应用：文件经FileProvider给出content地址，由选择器选择接收的应用
 */
public class ShareFileUtils {
    public static void shareFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "分享");
        // 从Application启动，需要新任务栈
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
