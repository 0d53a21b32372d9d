package quadetia.dubanzhushou;

import android.graphics.Bitmap;

// SKELETON: to be completed (photo work).
public class QRCode {
    public static Bitmap createQRCode(String text, int size) {
        return null;
    }
}
