package quadetia.dubanzhushou;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Where the app keeps its files: the photo the camera takes, the local copies of stored photos and
 * the Excel exports, all in the app's files folder.
 */
public class FileUtil {
    /** The file the camera writes the photo to; the watermarked photo replaces it before upload. */
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }

    /** The local copy of the stored object with this name. */
    public static File getSaveFileName(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** The picture in the file, or null when there is none or it is not a picture. */
    public static Bitmap loadFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The file an Excel list is written to. */
    public static File getExcelFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
