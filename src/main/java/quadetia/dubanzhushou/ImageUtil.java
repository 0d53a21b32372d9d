package quadetia.dubanzhushou;

import android.content.Context;
import android.graphics.Bitmap;

// SKELETON: to be completed (photo work).
public class ImageUtil {
    public static Bitmap scaleTo1000(Bitmap bitmap) {
        return bitmap;
    }

    public static Bitmap drawTextToLeftBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingLeft, int paddingBottom) {
        return bitmap;
    }

    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom) {
        return bitmap;
    }
}
