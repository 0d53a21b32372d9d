package quadetia.dubanzhushou;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

// SKELETON: to be completed (photo work).
public class FileUtil {
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }

    public static File getSaveFileName(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static Bitmap loadFromFile(String path) {
        return null;
    }

    public static File getExcelFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
