/*
 * Robolectric tests drive MainActivity end to end against the ReportServer stub, which is started
 * before each test on the port of the base_url string and stopped after it. The stub takes its
 * data from stubs/data.tsv and writes the reports it receives into a fresh temporary folder.
 * Helpers run the main looper and poll, so that HTTP replies, snackbars, dropdown popups and
 * dialog clicks have landed before each assertion. The tests cover the region, constituency and
 * polling-station dropdown chain, filtering by typed text, a full submit with a fix and a photo,
 * the accuracy and region checks, a refused report, and the prompt to turn GPS on.
 */
package com.ixvenor.ivoted;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets its own temporary folder, deleted afterwards, so report numbering and the
     * empty-folder checks start from nothing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ReportServer server;
    File reports;

    @Before
    public void startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        reports = folder.newFolder("reports");
        // Using the port from base_url lets the activity's requests reach the stub unchanged. The
        // relative data path is resolved against the test's working directory.
        server = ReportServer.start(Uri.parse(context.getString(R.string.base_url)).getPort(),
                new File("stubs/data.tsv"), reports);
    }

    @After
    public void stopServer() {
        // Stopping the server frees the port for the next test's server.
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 rounds, each one idling the main looper and then sleeping 50 ms, which
        // gives roughly 10 s at most. The assertion after the loop fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Idling runs the work posted to the main thread, such as delivered replies and
            // snackbar updates; otherwise the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String snackbar(MainActivity activity) {
        // Looks the text up by the Material snackbar's id. The result is null while no snackbar is
        // on screen.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Picks the shown item at position from the dropdown, as a tap on it does. */
    static void pick(AutoCompleteTextView view, int position) {
        // The popup must be showing for setListSelection to take effect. Each step is idled so the
        // popup's posted work runs before performCompletion commits the selected row.
        view.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        view.setListSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        view.performCompletion();
    }

    static AlertDialog latestDialog() {
        // Robolectric records the most recently created alert dialog, and the cast gives access to
        // its buttons.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Clicks a dialog's button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept in a field so that a test can recreate the activity, as a rotation does, after picking
     * the station.
     */
    ActivityController<MainActivity> controller;

    MainActivity startWithRegions() throws InterruptedException {
        // setup() takes the activity through create, start and resume. The wait then holds until
        // the three regions from the stub data have loaded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.mRegionsArray.size() == 3);
        return activity;
    }

    /** Picks North Vale, Vale Central and Market Square Hall. */
    void pickStation(MainActivity activity) throws InterruptedException {
        // Positions refer to the shown, possibly filtered, list. Each pick loads the next level,
        // and the sizes waited on (two constituencies, then two stations) come from the stub data.
        pick(activity.mRegionsFilterTextView, 0);
        waitFor(() -> activity.mConstituencyArray.size() == 2);
        pick(activity.mConstituencyFilterTextView, 0);
        waitFor(() -> activity.mPollingStationsArray.size() == 2);
        pick(activity.mPollingStationFilterTextView, 1);
    }

    @Test
    public void startsWithTheFormAndAboutOpensFromTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.btnSubmit));
        assertTrue(activity.getSupportActionBar().isShowing());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.action_about).getTitle().toString());

        // The menu click goes through the activity's item handling. The intent it starts is then
        // used to build a real AboutActivity.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        // The layout root's second child is expected to be the text view holding about_text.
        assertEquals(about.getString(R.string.about_text), ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void regionsConstituenciesAndStationsLoadInChain() throws Exception {
        MainActivity activity = startWithRegions();
        assertEquals("North Vale", activity.mRegionsFilterTextView.getAdapter().getItem(0).toString());
        waitFor(() -> "Populated regions".equals(snackbar(activity)));

        // Picking the third region and then its second constituency checks that each pick loads
        // the child list of the item picked, not just the first.
        pick(activity.mRegionsFilterTextView, 2);
        waitFor(() -> activity.mConstituencyArray.size() == 2);
        assertEquals("Harbour Town", activity.mConstituencyArray.get(0).GetDisplayLevel1());
        assertEquals("Saltmarsh", activity.mConstituencyFilterTextView.getAdapter().getItem(1).toString());

        pick(activity.mConstituencyFilterTextView, 1);
        waitFor(() -> activity.mPollingStationsArray.size() == 1);
        assertEquals("Saltmarsh Primary School", activity.mPollingStationsArray.get(0).GetDisplayLevel1());
    }

    @Test
    public void typingNarrowsTheDropdownThatPicksIndex() throws Exception {
        MainActivity activity = startWithRegions();
        // Typing runs the adapter's filter, which shrinks mRegionsArray itself. So position 0 in
        // the dropdown and index 0 in the array both name the single match.
        activity.mRegionsFilterTextView.setText("RIDGE");
        waitFor(() -> activity.mRegionsArray.size() == 1);
        assertEquals(1, activity.mRegionsFilterTextView.getAdapter().getCount());
        pick(activity.mRegionsFilterTextView, 0);
        waitFor(() -> activity.mConstituencyArray.size() == 2);
        assertEquals("Ridgeview", activity.mConstituencyArray.get(0).GetDisplayLevel1());

        // Empty text matches every region, so the full list of three comes back.
        activity.mRegionsFilterTextView.setText("");
        waitFor(() -> activity.mRegionsArray.size() == 3);
    }

    /** A fix as the fused provider hands it to the tracker. */
    static void fix(MainActivity activity, float accuracy) {
        // Altitude is never set here, so the listener receives 0.0 for elevation.
        Location location = new Location("fused");
        location.setLatitude(5.6);
        location.setLongitude(-0.2);
        location.setAccuracy(accuracy);
        // Calls the tracker's callback directly, the way Play services would deliver a fix.
        activity.mGPSTracker.onLocationChanged(location);
    }

    @Test
    public void submitSendsTheReportWithFixAndPhotoThenResetsTheForm() throws Exception {
        pickStation(startWithRegions());
        // Turning the device keeps the picks
        MainActivity activity = controller.recreate().get();
        fix(activity, 4.5f);
        // A 4.5 m fix shows in green, while a 25 m fix in another test is expected to turn the
        // text red.
        assertEquals("GPS Accuracy: 4.5m", activity.txtGPSAccuracy.getText().toString());
        assertEquals(Color.parseColor("#118f0d"), activity.txtGPSAccuracy.getCurrentTextColor());
        activity.txtReporter.setText("Ama");
        activity.txtComment.setText("Opened on time");
        activity.cbxSecurity.setChecked(true);
        File photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, 0, 13, 10, 45, 45});
        activity.imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, false);
        // These tags tell the activity that a real picture is set and where its file is, so the
        // submit uploads that file.
        activity.imgViewPicture.setTag(R.string.PICTURE_PATH, photo.getPath());

        activity.btnSubmit.performClick();
        waitFor(() -> "SUBMISSION SUCCESSFUL".equals(shadowOf(latestDialog()).getTitle()));
        // In this test's fresh folder, the first report received is saved as report-1.
        String report = new String(Files.readAllBytes(new File(reports, "report-1.txt").toPath()));
        for (String line : new String[]{"region=North Vale", "constituency=Vale Central",
                "polling_station=Market Square Hall", "reporter=Ama", "security_present=yes",
                "ballot_boxes_present=no", "lat=5.6", "lon=-0.2", "comment=Opened on time"}) {
            // Each key=value pair must stand on its own line. The ballot-box box, never checked
            // here, is expected to read "no".
            assertTrue(line, report.contains(line + "\n"));
        }
        // Byte-for-byte equality shows that the multipart upload leaves the picture's bytes
        // unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(reports, "report-1-photo.jpg").toPath()));
        waitFor(() -> "Report 1 received from Market Square Hall".equals(snackbar(activity)));

        // The positive button resets the picks, the comment and the picture but keeps the
        // reporter's name for the next report.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", activity.mRegionsFilterTextView.getText().toString());
        assertEquals("", activity.txtComment.getText().toString());
        assertEquals("Ama", activity.txtReporter.getText().toString());
        assertEquals(true, activity.imgViewPicture.getTag(R.string.IS_DEFAULT_PICTURE));
    }

    @Test
    public void submitWarnsOnUnknownOrPoorAccuracyAndNeedsARegion() throws Exception {
        MainActivity activity = startWithRegions();
        waitFor(() -> "Populated regions".equals(snackbar(activity)));
        // No fix has arrived yet, so the accuracy is unknown and submitting warns first.
        activity.btnSubmit.performClick();
        AlertDialog warning = latestDialog();
        assertEquals("POOR GPS ACCURACY", shadowOf(warning).getTitle());
        // The negative button drops this submit, so no request goes out.
        click(warning, DialogInterface.BUTTON_NEGATIVE);

        fix(activity, 25f);
        assertEquals(Color.RED, activity.txtGPSAccuracy.getCurrentTextColor());
        // Typed text that was not picked from the dropdowns
        activity.mRegionsFilterTextView.setText("Atlantis");
        activity.mConstituencyFilterTextView.setText("Vale Central");
        activity.mPollingStationFilterTextView.setText("Market Square Hall");
        activity.btnSubmit.performClick();
        // Each submit builds a new warning dialog instead of showing the first one again.
        assertNotSame(warning, latestDialog());
        assertEquals("POOR GPS ACCURACY", shadowOf(latestDialog()).getTitle());
        // Going on despite poor accuracy reaches validation, which refuses a region name typed but
        // never picked. Nothing is uploaded, so the reports folder stays empty.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Region is required".equals(snackbar(activity)));
        assertEquals(0, reports.list().length);
    }

    @Test
    public void aReportTheServerRefusesKeepsTheForm() throws Exception {
        MainActivity activity = startWithRegions();
        fix(activity, 3f);
        pickStation(activity);
        // The text is overwritten after a full pick, so the report goes out with a region name the
        // server rejects. The server's message shows in a snackbar, no success dialog appears, and
        // the form keeps what was typed.
        activity.mRegionsFilterTextView.setText("Atlantis");
        activity.btnSubmit.performClick();
        waitFor(() -> "Unknown region: Atlantis".equals(snackbar(activity)));
        assertFalse("SUBMISSION SUCCESSFUL".equals(shadowOf(latestDialog()).getTitle()));
        assertEquals("Atlantis", activity.mRegionsFilterTextView.getText().toString());
        assertEquals(0, reports.list().length);
    }

    @Test
    public void gpsOffAsksToTurnItOnAgainUntilItIs() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before setup, so the tracker built during creation shows its dialog
        // straight away.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog ask = latestDialog();
        assertEquals("GPS IS OFF", shadowOf(ask).getTitle());

        click(ask, DialogInterface.BUTTON_POSITIVE);
        // The settings screen is opened for a result. A RESULT_CANCELED answer stands for coming
        // back with GPS still off, and the activity is expected to ask again with a new dialog.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertNotSame(ask, latestDialog());
        assertTrue(latestDialog().isShowing());

        // Without Play services the tracker has no client: pausing and stopping keep it
        controller.pause().stop();
        // The tracker object still exists after pause and stop even though it has no Play services
        // client.
        assertNotNull(activity.mGPSTracker);
    }
}
