/*
 * Drives whole photo flows through the app's own screens under Robolectric with native graphics,
 * against the local server the rule starts for each test. Each flow test adds a task as the
 * office, opens it from the task list and fills a photo slot through the camera and location
 * handshake in takePhoto. checkPhoto then verifies the stored file, its watermark band, QR link
 * and EXIF, and deleteShownPhoto removes the photo again. Results land in the static bmps and
 * objnames arrays of the fragments, which the tests poll with waitUntil because the app does this
 * work on background threads. A separate test round-trips southern and western coordinates through
 * the EXIF helpers.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/** A task's photos as a user takes them: camera, location fix, watermarks, upload, photo dialog, copy, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Re-created for every test, so each test talks to a freshly started server on its own port;
     * the static fragment arrays are not touched by the rule.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void officeTakesAProgressPhotoThenCopiesAndDeletesIt() throws Exception {
        UserActivity office = AppFlow.loginAsOffice();
        // The task must exist before openTask, which waits until the list has at least one row and
        // then taps the first.
        addTask(office);
        Dialog task = openTask(office);
        ImageView slot = task.findViewById(R.id.ivpic_jindu_0);
        // true sends a fix without an address first; the leader test passes false to cover the fix
        // without coordinates instead.
        takePhoto(office, slot, true);
        // Index 10 of ViewallFragment's arrays is where this slot's photo ends up; waiting on the
        // bitmap rather than the click covers the background upload and decode.
        waitUntil(() -> ViewallFragment.bmps[10] != null);
        checkPhoto(ViewallFragment.objnames[10], slot, ViewallFragment.bmps[10]);
        // Tapping a filled slot opens the photo dialog kept in ViewallFragment.dialogImg; its
        // btzhuanweiyishen button copies the photo, which appears at index 20 and as an existing
        // object under objnames[20].
        slot.performClick();
        ViewallFragment.dialogImg.findViewById(R.id.btzhuanweiyishen).performClick();
        waitUntil(() -> ViewallFragment.bmps[20] != null);
        assertTrue(AliOss.doesExist(ViewallFragment.objnames[20]));
        // Deletion finishes in the background, so the store check for objnames[10] only runs after
        // bmps[10] has gone back to null.
        deleteShownPhoto(slot);
        waitUntil(() -> ViewallFragment.bmps[10] == null);
        assertFalse(AliOss.doesExist(ViewallFragment.objnames[10]));
    }

    @Test
    public void leaderTakesARequirementPhotoAndDeletesIt() throws Exception {
        // The leader account is made first; the office then adds the task and logs out, so the
        // leader's first list already holds it.
        AppFlow.makeAccount(true, "李市长", "123456");
        UserActivity office = AppFlow.loginAsOffice();
        addTask(office);
        AppFlow.logout(office);
        UserActivity leader = AppFlow.loginAsLeader("demo", "李市长", "123456");
        // ivpic_yaoqiu_0 is the leader's slot, and its photo lands at index 0 of LingdaoFragment's
        // arrays.
        ImageView slot = openTask(leader).findViewById(R.id.ivpic_yaoqiu_0);
        takePhoto(leader, slot, false);
        waitUntil(() -> LingdaoFragment.bmps[0] != null);
        checkPhoto(LingdaoFragment.objnames[0], slot, LingdaoFragment.bmps[0]);
        deleteShownPhoto(slot);
        waitUntil(() -> LingdaoFragment.bmps[0] == null);
        assertFalse(AliOss.doesExist(LingdaoFragment.objnames[0]));
    }

    /**
     * Fills only the work field and submits; the dialog closing is what the wait keys on, with the
     * main looper pumped meanwhile.
     */
    private static void addTask(UserActivity office) {
        office.findViewById(R.id.buttonaddtask).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).setText("清理河道");
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> !task.isShowing());
    }

    /**
     * The row tap opens its dialog on the spot, since getLatestDialog is read right after the
     * click without waiting.
     */
    private static Dialog openTask(UserActivity user) {
        ListView tasks = user.findViewById(R.id.lvtasklist);
        waitUntil(() -> tasks.getChildCount() > 0);
        tasks.performItemClick(tasks.getChildAt(0), 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the empty slot, answers the camera with a JPEG, confirms the options once the fix at People's
     * Square has come. First comes a fix that asks to locate again: one without an address (when asked),
     * else one without coordinates.
     */
    private static void takePhoto(UserActivity user, View slot, boolean firstNoAddress) throws Exception {
        // Fine location is granted up front so the app's location request needs no prompt; started
        // activities are then drained so the next one read is the camera's.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        while (app.getNextStartedActivity() != null) continue; // the permission request at the start
        // The slot gets its click listener only once the task dialog has loaded, so tapping
        // earlier would do nothing.
        waitUntil(slot::hasOnClickListeners);
        slot.performClick();
        Intent camera = app.getNextStartedActivity();
        // The Intent the slot started is run as a real CameraActivity, whose own capture Intent is
        // then answered by hand with a written file.
        CameraActivity device = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        Intent capture = shadowOf(device).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A plain 1600×1200 picture with red channel 150; checkPhoto expects the stored photo 1000
        // pixels wide, and its dark count (red below 100) cannot be met by this background.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(150, 200, 120));
        try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Results are chained as the system would: CameraActivity gets the capture result first,
        // then its own result code and data are handed to the user activity.
        shadowOf(device).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(user).receiveResult(camera, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
        // Straight after the picture no fix has arrived, so the options button shows its waiting
        // text.
        assertEquals("等待定位", user.buttonOptions.getText().toString());
        LocationManager locationManager = user.getSystemService(LocationManager.class);
        if (firstNoAddress) {
            // This fix comes before the geocoder shadow has any address, so the lookup finds none
            // and the button turns to the retry text.
            shadowOf(locationManager).simulateLocation(fix(31.2304, 121.4737));
            waitUntil(() -> user.buttonOptions.getText().toString().equals("重新尝试定位"));
        }
        Address address = new Address(Locale.CHINA);
        address.setCountryCode("CN");
        address.setAddressLine(0, "上海市黄浦区人民大道");
        address.setFeatureName("人民广场");
        // The geocoder is reached by reflection through locationService's private client field;
        // renaming either field breaks this test only at run time.
        Object client = field(user.locationService, "client");
        shadowOf((Geocoder) field(client, "geocoder")).setFromLocation(Collections.singletonList(address));
        if (!firstNoAddress) {
            // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, so this fix sits
            // at effectively 0,0 and still gets the retry text although an address is now set.
            shadowOf(locationManager).simulateLocation(fix(Double.MIN_VALUE, Double.MIN_VALUE));
            waitUntil(() -> user.buttonOptions.getText().toString().equals("重新尝试定位"));
        }
        // With the address set, this fix at 31.2304, 121.4737 turns the button into its confirm
        // text; checkPhoto reads the same coordinates back.
        shadowOf(locationManager).simulateLocation(fix(31.2304, 121.4737));
        waitUntil(() -> user.buttonOptions.getText().toString().equals("确定"));
        user.buttonOptions.performClick();
    }

    /**
     * A GPS-provider fix at the given coordinates, timestamped with the current wall-clock time.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * The stored photo: thumbnail, text in the watermark band, the QR code's short link leading to the map
     * of the fix, the GPS EXIF, and the photo dialog's map button.
     */
    private static void checkPhoto(String key, ImageView slot, Bitmap thumbnail) throws Exception {
        // The slot must show exactly the bitmap the fragment keeps (same instance), not merely an
        // equal one.
        assertTrue(AliOss.doesExist(key));
        assertSame(thumbnail, ((BitmapDrawable) slot.getDrawable()).getBitmap());
        // The full photo is read from the local file the app derives from the object key.
        File photo = FileUtil.getSaveFileName(RuntimeEnvironment.getApplication(), key);
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        int w = b.getWidth(), h = b.getHeight();
        assertEquals(1000, w);
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // Scans the band y 760–944, x 10–989 for pixels with red below 100; the background has red
        // 150, so more than 200 such pixels must come from the watermark drawing.
        int dark = 0;
        for (int y = 760; y < 945; y++) for (int x = 10; x < 990; x++) if (Color.red(px[y * w + x]) < 100) dark++;
        assertTrue(dark > 200);
        // The QR code is decoded from all the photo's pixels; its text is a link opened with
        // redirects off so the 302 itself can be inspected.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The redirect target must carry the fix with six decimals, 31.2304 becoming 31.230400 and
        // 121.4737 becoming 121.473700.
        assertTrue(c.getHeaderField("Location").contains("location=31.230400,121.473700"));
        // getJingweidu returns latitude and longitude joined by '&', each checked within 0.001
        // degree.
        String[] latLon = WriteJingweiduTools.getJingweidu(photo.getPath()).split("&");
        assertEquals(31.2304, Double.parseDouble(latLon[0]), 0.001);
        assertEquals(121.4737, Double.parseDouble(latLon[1]), 0.001);
        // Tapping the filled slot again opens the photo dialog; its btditu button must be visible
        // and start an activity whose data contains the latitude.
        slot.performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btditu).getVisibility());
        shown.findViewById(R.id.btditu).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("31.23"));
        // Dismissed so the callers' later slot taps open a new dialog that getLatestDialog
        // returns.
        shown.dismiss();
    }

    @Test
    public void coordinatesSouthAndWestReadBackNegative() throws Exception {
        // An 8×8 JPEG is enough because only the EXIF is under test; the negative values check
        // that south and west signs survive a write and a read.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "south.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WriteJingweiduTools.writeLatLonIntoJpeg(photo.getPath(), -33.8688, -58.3816);
        String[] latLon = WriteJingweiduTools.getJingweidu(photo.getPath()).split("&");
        assertEquals(-33.8688, Double.parseDouble(latLon[0]), 0.001);
        assertEquals(-58.3816, Double.parseDouble(latLon[1]), 0.001);
    }

    /**
     * Opens the photo dialog, taps btdelimg and accepts the confirming AlertDialog; callers then
     * wait on the fragment's bitmap becoming null.
     */
    private static void deleteShownPhoto(ImageView slot) {
        slot.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btdelimg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * getDeclaredField sees only fields declared on the object's exact runtime class, not
     * inherited ones, and setAccessible opens private ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
