/*
 * Robolectric tests of the main screen's picture handling, each driving the chooser that
 * imgPictureEdit opens and picking a row: 0 removes the picture, 1 takes one from the gallery, 2
 * takes one from the camera. The gallery test registers a media store provider that resolves image
 * id 12 to a JPEG made by writePicture. The camera test writes that JPEG where the activity
 * expects the capture and recreates the activity before handing back the result. Both check the
 * outcome with assertPreviewHoldsTheCompressedPicture, and start gives each test a fresh activity
 * with permissions already granted.
 */
package com.ixvenor.ivoted;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** Stands in for the device's media store: image 12 is the file at path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test sets this
         * before the provider is built.
         */
        static String path;

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Null args or any other id gives an empty cursor, and an empty args array would
            // throw. The row has one value, so a projection with more than one column makes addRow
            // throw.
            if (args != null && args[0].equals("12")) cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Only query answers; the other operations change nothing and return null or zero.
         */
        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // Granted before the activity is built, so anything it checks during setup already sees
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept so the camera test can recreate the activity mid-flow.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Taps imgPictureEdit, checks that the chooser shows, and taps its row. */
    void choose(int row) {
        activity.pictureEdit.performClick();
        // Runs the pending show transaction so the chooser can be found by its tag; without it the
        // lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ChoosePictureDialog");
        assertTrue(chooser.getDialog().isShowing());
        // The row is picked on the shown AlertDialog, and the idle after it lets the handling
        // posted by the click finish.
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 1600 x 1200 blue picture with a green band on the left that a centred square crop cuts. */
    static void writePicture(File file) throws Exception {
        // The camera path's folder may not exist yet.
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // A centred 1200 x 1200 crop of 1600 x 1200 keeps x from (1600 - 1200) / 2 = 200 to 1400,
        // so this band at x 0..149 falls outside it, and any green at the preview's left edge
        // means the crop was not centred.
        new Canvas(picture).drawRect(0, 0, 150, 1200, green);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    void assertPreviewHoldsTheCompressedPicture() {
        // The activity records the picture's state in view tags keyed by string resource ids.
        String path = (String) activity.imgViewPicture.getTag(R.string.PICTURE_PATH);
        assertEquals(false, activity.imgViewPicture.getTag(R.string.IS_DEFAULT_PICTURE));
        assertEquals(new File(path).getName(), activity.imgViewPicture.getTag(R.string.FILE_NAME));
        // The compressed copy is written under external storage, not beside the original.
        assertEquals(Environment.getExternalStorageDirectory() + "/IVoted/Media/IVoted Images", new File(path).getParent());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // 1600 x 1200 scaled by 0.8 gives 1280 x 960, keeping the 4:3 ratio.
        assertEquals(1280, bounds.outWidth);
        assertEquals(960, bounds.outHeight);

        Bitmap preview = ((BitmapDrawable) activity.imgViewPicture.getDrawable()).getBitmap();
        // The preview is a 640 x 640 square taken from the compressed picture.
        assertEquals(640, preview.getWidth());
        assertEquals(640, preview.getHeight());
        // x 2 at half height on the left edge, where the band would be if the crop had kept the
        // left side.
        int edge = preview.getPixel(2, 320);
        // The message shows the pixel in hex, and loose thresholds leave room for JPEG colour
        // error.
        assertTrue(Integer.toHexString(edge), Color.blue(edge) > 200 && Color.green(edge) < 60);
    }

    @Test
    public void galleryPictureIsCompressedAndPreviewed() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        writePicture(picked);
        // Must be set before the provider is created and queried.
        MediaStoreProvider.path = picked.getPath();
        // Registered under MediaStore.AUTHORITY, so the activity's media store queries reach
        // MediaStoreProvider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);

        choose(1);
        // The activity wraps the GET_CONTENT request in a chooser intent, so the real request is
        // read from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // image%3A12 decodes to image:12, and the provider only answers id 12, so the preview can
        // only hold the picture if the activity turns this URI into that lookup.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A12")));
        assertPreviewHoldsTheCompressedPicture();
    }

    @Test
    public void cameraPictureIsCompressedPreviewedAndItsOriginalDeleted() throws Exception {
        choose(2);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture target is a content URI of the app's own provider, not a file URI.
        assertEquals("com.ixvenor.ivoted.provider",
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // No camera app runs, so the test itself writes the picture at the path the activity
        // handed the camera.
        File original = new File(activity.getImagePath());
        writePicture(original);

        // The activity may be recreated while the camera app runs
        activity = controller.recreate().get();
        // With EXTRA_OUTPUT the picture comes back as the file, so the result carries no data.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertPreviewHoldsTheCompressedPicture();
        // Only the compressed copy is kept once the preview is set.
        assertFalse(original.exists());
    }

    @Test
    public void removeBringsBackThePlaceholder() {
        // Tags fake a chosen picture; no file is needed for removal.
        activity.imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, false);
        activity.imgViewPicture.setTag(R.string.PICTURE_PATH, "/sdcard/picture.jpg");
        choose(0);
        assertEquals(true, activity.imgViewPicture.getTag(R.string.IS_DEFAULT_PICTURE));
        assertNull(activity.imgViewPicture.getTag(R.string.PICTURE_PATH));
        // getCreatedFromResId confirms the drawable came from the ic_no_photo resource.
        assertEquals(R.drawable.ic_no_photo, shadowOf(activity.imgViewPicture.getDrawable()).getCreatedFromResId());
    }
}
