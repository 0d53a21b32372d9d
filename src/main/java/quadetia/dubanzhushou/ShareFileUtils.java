package quadetia.dubanzhushou;

import android.content.Context;

import java.io.File;

// SKELETON: to be completed (Excel work).
public class ShareFileUtils {
    public static void shareFile(Context context, File file) {
    }
}
