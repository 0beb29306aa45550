/*
 * Runs a one-screen report form with three linked dropdowns (region, constituency, polling
 * station), a GPS accuracy readout, checkboxes, free text and an optional photo, all posted
 * together as one multipart request. Picking a region fetches its constituencies, and picking a
 * constituency fetches its polling stations. The JSON replies return through onVolleyResponse,
 * keyed by a reason tag, and refill the list pair behind each adapter. Location fixes arrive in
 * onLocationChange and are stored in shared preferences, where the submit click and SubmitForm
 * read them. A chosen photo comes back through onActivityResult, is compressed, and is recorded as
 * tags on the image view for SubmitForm to read.
 */
package com.ixvenor.ivoted;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.ixvenor.ivoted.dialogs.PictureChooserDialogFragment;
import com.ixvenor.ivoted.models.ConstituencyModel;
import com.ixvenor.ivoted.models.IDisplayValue;
import com.ixvenor.ivoted.models.PollingStationModel;
import com.ixvenor.ivoted.models.RegionModel;
import com.ixvenor.ivoted.utils.GPSTracker;
import com.ixvenor.ivoted.utils.ImageCompression;
import com.ixvenor.ivoted.utils.ImageScalingUtilities;
import com.ixvenor.ivoted.utils.ListAdapterOneWay;
import com.ixvenor.ivoted.utils.PathUtil;
import com.ixvenor.ivoted.utils.VolleyHttp;

import java.io.File;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to three collaborators: the picture chooser dialog calls onRemoveClick, onGalleryClick
 * and onCameraClick, VolleyHttp delivers response bodies to onVolleyResponse, and GPSTracker
 * reports fixes to onLocationChange.
 */
public class MainActivity extends AppCompatActivity implements
        PictureChooserDialogFragment.IPictureChooserDialogListener,
        VolleyHttp.IResponseListener,
        GPSTracker.ILocationListener{

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a gallery pick from a camera capture, so the two values must stay distinct.
     */
    final int PICK_IMAGE_PICTURE = 1;
    final int CAPTURE_IMAGE_PICTURE = 3;
    /**
     * Absolute path of the file the camera is told to write. setImageUri sets it before capture,
     * and the camera branch of onActivityResult reads it back through getImagePath.
     */
    String imgPath;

    AutoCompleteTextView mRegionsFilterTextView;
    AutoCompleteTextView mConstituencyFilterTextView;
    AutoCompleteTextView mPollingStationFilterTextView;
    /**
     * Each dropdown has two lists that the fetch handlers clear and refill with the same model
     * objects, and both are given to that dropdown's ListAdapterOneWay. Item clicks index into the
     * list without Full in its name, so the selected positions refer to that list.
     */
    ArrayList<IDisplayValue> mRegionsArrayFull;
    ArrayList<IDisplayValue> mRegionsArray;
    ArrayList<IDisplayValue> mConstituencyArrayFull;
    ArrayList<IDisplayValue> mConstituencyArray;
    ArrayList<IDisplayValue> mPollingStationsArrayFull;
    ArrayList<IDisplayValue> mPollingStationsArray;

    Context mContext;
    DecimalFormat mDF;

    /**
     * Holds the latest GPS fix as doubles encoded into longs. The editor is kept for the
     * activity's lifetime so onLocationChange can write without reopening it.
     */
    SharedPreferences mSharedPref;
    SharedPreferences.Editor PrefEditor;

    ImageView pictureEdit;
    ImageView imgViewPicture;
    /**
     * Null until the first onResume, and null again after onStop drops it.
     */
    GPSTracker mGPSTracker;

    ListAdapterOneWay mRegionListAdapterOneWay;
    ListAdapterOneWay mConstituencyListAdapterOneWay;
    ListAdapterOneWay mPollingStationListAdapterOneWay;
    /**
     * The platform fragment manager, because PictureChooserDialogFragment is handled here as an
     * android.app.DialogFragment.
     */
    FragmentManager fm;

    TextView txtGPSAccuracy;
    EditText txtComment;
    EditText txtReporter;
    EditText txtTown;
    Button btnSubmit;
    AppCompatCheckBox cbxSecurity;
    AppCompatCheckBox cbxBallotBoxes;
    AppCompatCheckBox cbxECOfficials;
    AppCompatCheckBox cbxPollingAgents;

    AppCompatCheckBox cbxSetupIsReady;

    /**
     * Every request URL is this prefix joined with a URI string resource. mRequestQueue is created
     * in onCreate and later replaced by whatever AddMultipartPostRequest returns.
     */
    String base_url;
    RequestQueue mRequestQueue;

    /**
     * Positions stay -1 until the user picks an item from the matching dropdown, and SubmitForm
     * accepts a field only once it is picked.
     */
    int selectedRegionPosition;
    int selectedConstituencyPosition;
    int selectedPollingStationPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; otherwise every lookup returns
        // null.
        setContentView(R.layout.activity_main);

        // Get the string to url of the server
        base_url = getString(R.string.base_url);
        // Lets anonymous listeners and other code refer to the activity as a Context.
        mContext = this;

        // Initialize the preferences
        mSharedPref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // This one editor serves every location write, and its changes persist only on the commit
        // in onLocationChange.
        PrefEditor = mSharedPref.edit();

        // Initialize the decimal format
        mDF = new DecimalFormat("#.##");

        // Get the fragment manager of the activity
        fm = getFragmentManager();

        imgViewPicture = findViewById(R.id.imgViewPicture);

        // Instantiate RequestQueue for request to the service
        mRequestQueue = Volley.newRequestQueue(this);

        // Initialize UI Widgets of the form
        btnSubmit = findViewById(R.id.btnSubmit);
        cbxSecurity = findViewById(R.id.cbxSecurity);
        cbxBallotBoxes = findViewById(R.id.cbxBallotBoxes);
        cbxECOfficials = findViewById(R.id.cbxECOfficials);
        cbxPollingAgents = findViewById(R.id.cbxPollingAgents);

        // Advanced
        cbxSetupIsReady = findViewById(R.id.cbxSetupIsReady);

        // Region contents
        selectedRegionPosition = -1;
        mRegionsArray = new ArrayList<>();
        mRegionsArrayFull = new ArrayList<>();
        // The three dropdowns are set up the same way. The touch listener forces the list open and
        // returns false, so the field still gets normal focus and cursor handling. The click
        // listener opens the list again on a click.
        mRegionListAdapterOneWay = new ListAdapterOneWay(this,
                mRegionsArray, mRegionsArrayFull);
        mRegionsFilterTextView = findViewById(R.id.regions_filter);
        mRegionsFilterTextView.setAdapter(mRegionListAdapterOneWay);
        mRegionsFilterTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mRegionsFilterTextView.showDropDown();
                return false;
            }
        });
        mRegionsFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegionsFilterTextView.showDropDown();
            }
        });
        mRegionListAdapterOneWay.notifyDataSetChanged();

        // Constituency contents
        selectedConstituencyPosition = -1;
        mConstituencyArray = new ArrayList<>();
        mConstituencyArrayFull = new ArrayList<>();
        mConstituencyListAdapterOneWay = new ListAdapterOneWay(this,
                mConstituencyArray, mConstituencyArrayFull);
        mConstituencyFilterTextView = findViewById(R.id.constituencies_filter);
        mConstituencyFilterTextView.setAdapter(mConstituencyListAdapterOneWay);
        mConstituencyFilterTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mConstituencyFilterTextView.showDropDown();
                return false;
            }
        });
        mConstituencyFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConstituencyFilterTextView.showDropDown();
            }
        });
        mConstituencyListAdapterOneWay.notifyDataSetChanged();

        // Polling Station contents
        selectedPollingStationPosition = -1;
        mPollingStationsArray = new ArrayList<>();
        mPollingStationsArrayFull = new ArrayList<>();
        mPollingStationListAdapterOneWay = new ListAdapterOneWay(this,
                mPollingStationsArray, mPollingStationsArrayFull);
        mPollingStationFilterTextView = findViewById(R.id.polling_station_filter);
        mPollingStationFilterTextView.setAdapter(mPollingStationListAdapterOneWay);
        mPollingStationFilterTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPollingStationFilterTextView.showDropDown();
                return false;
            }
        });
        mPollingStationFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPollingStationFilterTextView.showDropDown();
            }
        });
        mPollingStationListAdapterOneWay.notifyDataSetChanged();

        // Remaining widgets of the form
        txtGPSAccuracy = findViewById(R.id.gps_accuracy);
        txtComment = findViewById(R.id.comment);
        txtReporter = findViewById(R.id.reporter);
        txtTown = findViewById(R.id.town);

        // Set an on click event to pictureEdit widget
        pictureEdit = findViewById(R.id.imgPictureEdit);
        pictureEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the dialog fragment to capture or browse photo
                PictureChooserDialogFragment chooser = new PictureChooserDialogFragment();
                // The three chooser callbacks switch on the tag "ChoosePictureDialog". If it
                // changes here and not there, they only dismiss the dialog.
                chooser.show(fm,"ChoosePictureDialog");
            }
        });

        // Set an onclick event for btnSubmit widget
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Warn when the GPS accuracy is greater than 10m or unknown
                Double accuracy = Double.longBitsToDouble(mSharedPref.getLong(getString(R.string.saved_gps_accuracy), Double.doubleToLongBits(-1)));
                if (accuracy > 10 || accuracy == -1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setTitle("POOR GPS ACCURACY");
                    alertDialogBuilder.setMessage("Better accuracy is less than 11m");
                    // Not cancelable, so the user must tap PROCEED or CANCEL; the back key does
                    // not dismiss the warning.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SubmitForm();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    SubmitForm();
                }
            }
        });

        // The restore uses the same version condition and the same "picture"/"picturePath" keys as
        // onSaveInstanceState. Change both together.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && savedInstanceState != null) {
            // restore the picture and its path
            Bitmap bitmap = savedInstanceState.getParcelable("picture");
            imgViewPicture.setImageBitmap(bitmap);
            // The tags tell SubmitForm to upload the restored picture
            String picturePath = savedInstanceState.getString("picturePath");
            if (picturePath != null) {
                imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, false);
                imgViewPicture.setTag(R.string.PICTURE_PATH, picturePath);
            }
        }
        if (savedInstanceState != null) {
            // imgPath must survive recreation on every version because the camera result in
            // onActivityResult reads the captured file through getImagePath().
            imgPath = savedInstanceState.getString("imgPath");
            // Restoring the positions keeps SubmitForm's check that an item was picked working
            // after recreation. The region, constituency and station lists themselves are not
            // written to the bundle here.
            selectedRegionPosition = savedInstanceState.getInt("selectedRegionPosition");
            selectedConstituencyPosition = savedInstanceState.getInt("selectedConstituencyPosition");
            selectedPollingStationPosition = savedInstanceState.getInt("selectedPollingStationPosition");
        }

        // Regions are fetched only when the adapter reports at most one entry and a network is up.
        // When offline, the fetch is skipped, and nothing else in this class calls FetchRegions.
        if (mRegionsFilterTextView.getAdapter().getCount() <= 1) {
            if (isOnline()) {
                FetchRegions(); // The regions are fetched from the server
            }
        }
        mRegionsFilterTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedRegionPosition = position;
                // A new region voids the constituency and station picked under the old one
                mConstituencyFilterTextView.setText("");
                mPollingStationFilterTextView.setText("");
                selectedConstituencyPosition = -1;
                selectedPollingStationPosition = -1;
                // The position indexes mRegionsArray, the list the adapter shows. The cast holds
                // because only RegionModel objects are ever added to that list.
                RegionModel region = (RegionModel) mRegionsArray.get(position);
                int region_id = region.GetID();
                String region_name = region.GetName();
                // A region id of -1 is treated as not fetchable. The empty map means no form
                // fields are sent; the id travels as the last path segment, for example base_url +
                // uri + "/7". The tag "fetch_constituencies" routes the reply to the matching case
                // in onVolleyResponse.
                if (isOnline() && region_id != -1) {
                    String formUrl = base_url + getString(R.string.post_fetch_constituencies_uri) + "/" + region_id;
                    new VolleyHttp(MainActivity.this).AddJsonPostRequest(new HashMap<String, String>(), formUrl,
                            "Fetching constituencies in " + region_name, "Please wait a moment...", "fetch_constituencies", false);
                }
            }
        });

        mConstituencyFilterTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedConstituencyPosition = position;
                ConstituencyModel constituency = (ConstituencyModel) mConstituencyArray.get(position);
                String const_code = constituency.GetID();
                String const_name = constituency.GetName();
                // An empty constituency code skips the fetch. Otherwise the code is appended as
                // the path segment, and the tag "fetch_polling_stations" selects the handler in
                // onVolleyResponse. Picking a constituency leaves the polling-station text and
                // position as they are.
                if (isOnline() && !const_code.isEmpty()) {
                    String formUrl = base_url + getString(R.string.post_fetch_polling_stations_uri) + "/" + const_code;
                    new VolleyHttp(MainActivity.this).AddJsonPostRequest(new HashMap<String, String>(), formUrl,
                            "Fetching Polling Stations in " + const_name, "Please wait a moment...", "fetch_polling_stations", false);
                }
            }
        });

        mPollingStationFilterTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only this listener sets the station position. Typing a name without picking it
                // from the list leaves the position at -1, which SubmitForm rejects.
                selectedPollingStationPosition = position;
            }
        });
    }

    /**
     * Posts an empty JSON object to the regions URI through a Volley request queue created here,
     * not through VolleyHttp, and handles the reply inline. It expects a body of the form {error,
     * msg, data:[{id, region}, ...]}. The region lists are replaced only when error is the string
     * "false" and data is non-empty.
     */
    public void FetchRegions() {
        String formUrl = base_url + getString(R.string.post_fetch_regions_uri);
        Map<String, String> formParameters = new HashMap<>();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, formUrl, new JSONObject(formParameters), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String error = response.getString("error");
                            // The result is discarded, but the call still throws when msg is
                            // missing, which skips the update through the catch below.
                            response.getString("msg");
                            if (error.equals("false")) {
                                JSONArray data = response.getJSONArray("data");
                                // An empty data array leaves whatever regions were already shown.
                                if (data.length() > 0) {
                                    // Both lists are cleared before refilling, so a repeated fetch
                                    // does not duplicate entries.
                                    mRegionsArray.clear();
                                    mRegionsArrayFull.clear();
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject json_obj = data.getJSONObject(i);
                                        RegionModel region = new RegionModel(
                                                json_obj.getInt("id"), json_obj.getString("region"));
                                        mRegionsArray.add(region);
                                        mRegionsArrayFull.add(region);
                                    }
                                    mRegionListAdapterOneWay.notifyDataSetChanged();
                                    showSnackBar("Populated regions");
                                }

                            }
                        } catch (Exception exception) {
                            System.out.println(exception.getMessage());
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json; charset=utf-8");
                        return params;
                    }

                    @Override
                    public void deliverError(VolleyError error) {
                        // The error still reaches onErrorResponse through the superclass, and the
                        // network time of the failed call is logged afterwards.
                        super.deliverError(error);
                        Log.e("deliverResponse", "getNetworkTimeMs : " + error.getNetworkTimeMs());
                    }
                };
        // A 60 s initial timeout, one retry and a backoff multiplier of 1.0 mean the retry also
        // waits 60 s. An unresponsive server therefore takes up to about two minutes to produce an
        // error.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy
                (60000, 1, 1.0f));
        Volley.newRequestQueue(this).add(jsObjRequest);
    }

    /**
     * Builds a report from the current widget values and sends it, with any chosen photo, as one
     * multipart POST. Validation runs in a fixed order (region, constituency, polling station,
     * then network) and shows only the first failure in a snackbar. A dropdown passes only when
     * its text is non-empty and its position was set by picking an item.
     */
    private void SubmitForm() {
        String formUrl = base_url + getString(R.string.post_report_uri);

        // With no saved fix, both long defaults decode to 0.0, so the report carries "0.0" for lon
        // and lat. The accuracy warning in the submit click is the only notice the user gets.
        Double lon = Double.longBitsToDouble(mSharedPref.getLong(getString(R.string.saved_gps_lon), 0));
        Double lat = Double.longBitsToDouble(mSharedPref.getLong(getString(R.string.saved_gps_lat), 0));
        String reporter = txtReporter.getText().toString().trim();
        String town = txtTown.getText().toString().trim();
        String comment = txtComment.getText().toString().trim();
        // The three dropdowns are sent as their display text, not the ids used for fetching, and
        // unlike the text fields above they are not trimmed.
        String polling_station = mPollingStationFilterTextView.getText().toString();
        String region = mRegionsFilterTextView.getText().toString();
        String constituency = mConstituencyFilterTextView.getText().toString();

        // Checkbox states reach the server as the strings "yes" and "no", and each starts as "no"
        // unless its box is checked.
        String security_present = "no";
        String ballot_boxes_present = "no";
        String ec_officials_present = "no";
        String polling_agents_present = "no";

        String setup_is_ready = "no";

        // Determine security presence
        if (cbxSecurity.isChecked()) {
            security_present = "yes";
        }

        // Determine ballot boxes presence
        if (cbxBallotBoxes.isChecked()) {
            ballot_boxes_present = "yes";
        }

        // Determine EC Officials presence
        if (cbxECOfficials.isChecked()) {
            ec_officials_present = "yes";
        }

        // Determine polling agents presence
        if (cbxPollingAgents.isChecked()) {
            polling_agents_present = "yes";
        }

        // Advanced
        // Determine if everything is ready or not
        if (cbxSetupIsReady.isChecked()) {
            setup_is_ready = "yes";
        }

        // Example: a region picked from the list and a constituency typed by hand leave
        // selectedConstituencyPosition at -1. The user then sees "Constituency is required" even
        // though the field has text.
        if (!region.isEmpty() && selectedRegionPosition != -1) {
            if (!constituency.isEmpty() && selectedConstituencyPosition != -1) {
                if (!polling_station.isEmpty() && selectedPollingStationPosition != -1) {

                    // Ensure the internet is available
                    if (isOnline()) {
                        Map<String, String> formParameters = new HashMap<>();
                        formParameters.put("region", region);
                        formParameters.put("constituency", constituency);
                        formParameters.put("polling_station", polling_station);
                        formParameters.put("reporter", reporter);
                        formParameters.put("town", town);
                        formParameters.put("security_present", security_present);
                        formParameters.put("ballot_boxes_present", ballot_boxes_present);
                        formParameters.put("ec_officials_present", ec_officials_present);
                        formParameters.put("polling_agents_present", polling_agents_present);
                        formParameters.put("setup_is_ready", setup_is_ready);
                        formParameters.put("lon", String.valueOf(lon));
                        formParameters.put("lat", String.valueOf(lat));
                        formParameters.put("comment", comment);

                        Map<String, String> filesMap = new HashMap<>();
                        // onActivityResult, onRemoveClick, the success dialog and the restore in
                        // onCreate all set these tags. A null tag means no picture was ever
                        // chosen, and no file is attached.
                        Object is_default_picture = imgViewPicture.getTag(R.string.IS_DEFAULT_PICTURE);
                        if (is_default_picture != null) {
                            if (is_default_picture.toString() == "false") {
                                String picture_path = imgViewPicture.getTag(R.string.PICTURE_PATH).toString();
                                // The path under "photo_upload" points to the compressed copy
                                // written by ImageCompression, not to the gallery or camera
                                // original.
                                filesMap.put("photo_upload", picture_path);
                            }
                        }

                        // The tag "submit_report" selects the success handling in
                        // onVolleyResponse.
                        mRequestQueue = new VolleyHttp(MainActivity.this).AddMultipartPostRequest(
                                formParameters, filesMap, formUrl, "Submitting Report",
                                "Please wait a moment...", "submit_report", false);
                    } else {
                        showSnackBar("Network not available");
                    }
                } else {
                    showSnackBar("Polling Station is required");
                }
            } else {
                showSnackBar("Constituency is required");
            }
        } else {
            showSnackBar("Region is required");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGPSTracker != null) {
            mGPSTracker.checkGPSandGooglePlayServices();
            mGPSTracker.connect();
        } else {
            mGPSTracker = new GPSTracker(this);
            mGPSTracker.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the activity is in the background; onResume connects again.
        mGPSTracker.quitLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects the tracker's client and drops the tracker, so the next onResume builds a
        // new one. When the client is null, the tracker is kept and only reconnected.
        if (mGPSTracker.mGoogleApiClient != null) {
            mGPSTracker.mGoogleApiClient.disconnect();
            mGPSTracker = null;
            System.gc();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // get the bitmap image in the imageview and save it in bundle under the key "picture"
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            outState.putParcelable("picture", ((BitmapDrawable)imgViewPicture.getDrawable()).getBitmap());
            outState.putString("picturePath", (String) imgViewPicture.getTag(R.string.PICTURE_PATH));
        }
        outState.putString("imgPath", imgPath);
        outState.putInt("selectedRegionPosition", selectedRegionPosition);
        outState.putInt("selectedConstituencyPosition", selectedConstituencyPosition);
        outState.putInt("selectedPollingStationPosition", selectedPollingStationPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts AboutActivity for the about item, and every item, including that one, is still
        // passed to the superclass handler.
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Intent about = new Intent(this, AboutActivity.class);
            startActivity(about);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChange(Double lat, Double lon, Double accuracy, Double elevation) {
        // Display up to 2 precision of accuracy and set its color
        // to red or green depending on accuracy
        txtGPSAccuracy.setText("GPS Accuracy: " + mDF.format(accuracy) + "m");
        if (accuracy > 10) {
            txtGPSAccuracy.setTextColor(Color.parseColor("#ff0000"));
        } else {
            txtGPSAccuracy.setTextColor(Color.parseColor("#118f0d"));
        }

        // SharedPreferences has no double type, so each value is stored as its raw long bits and
        // decoded with Double.longBitsToDouble by the readers in onCreate and SubmitForm. commit
        // writes synchronously, so a submit right after a fix reads the new values. Elevation is
        // not stored.
        PrefEditor.putLong(getString(R.string.saved_gps_lon), Double.doubleToLongBits(lon));
        PrefEditor.putLong(getString(R.string.saved_gps_lat), Double.doubleToLongBits(lat));
        PrefEditor.putLong(getString(R.string.saved_gps_accuracy), Double.doubleToLongBits(accuracy));
        PrefEditor.commit();
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself connected; a null active
        // network counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    private void showSnackBar(String message) {
        // Anchored to the root layout view. The Hide action's listener is empty, but tapping a
        // snackbar action dismisses the snackbar anyway.
        Snackbar.make(findViewById(R.id.activity_main), message, Snackbar.LENGTH_LONG)
                .setAction("Hide", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    @Override
    public void onVolleyResponse(String response, String reason) {
        Log.d("HTTP_RESPONSE", response);
        JSONObject res = null;
        switch (reason) {
            case "submit_report":
                try {
                    res = new JSONObject(response);
                    String error = res.getString("error");
                    String msg = res.getString("msg");
                    // The server's msg is shown whether or not the submission succeeded; only when
                    // error is "false" does the success dialog appear as well.
                    showSnackBar(msg);
                    if (error.equals("false")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("SUBMISSION SUCCESSFUL");
                        alertDialogBuilder.setMessage(msg);
                        alertDialogBuilder.setCancelable(false);
                        // OKAY clears the three dropdowns, their positions, the comment and the
                        // picture. Reporter, town and the checkboxes keep their values for the
                        // next report.
                        alertDialogBuilder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mRegionsFilterTextView.setText("");
                                mConstituencyFilterTextView.setText("");
                                mPollingStationFilterTextView.setText("");
                                selectedRegionPosition = -1;
                                selectedConstituencyPosition = -1;
                                selectedPollingStationPosition = -1;
                                txtComment.setText("");

                                // Reset picture Image View to default
                                imgViewPicture.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_no_photo));
                                // The tags are reset together with the picture so the next
                                // SubmitForm attaches no file.
                                imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, true);
                                imgViewPicture.setTag(R.string.PICTURE_PATH, null);
                            }
                        });
                        alertDialogBuilder.show();
                    }

                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }
                break;
            case "fetch_constituencies":
                try {
                    res = new JSONObject(response);
                    String error = res.getString("error");
                    // As in FetchRegions, a missing msg throws and skips the refill, and an empty
                    // data array leaves the previous constituency list in place.
                    res.getString("msg");
                    if (error.equals("false")) {
                        JSONArray data = res.getJSONArray("data");
                        if (data.length() > 0) {
                            mConstituencyArray.clear();
                            mConstituencyArrayFull.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json_obj = data.getJSONObject(i);
                                // Constituencies are keyed by the string const_code, which the
                                // constituency item click appends to the polling-station fetch
                                // URL.
                                ConstituencyModel constituency = new ConstituencyModel(
                                        json_obj.getString("const_code"), json_obj.getString("constituency"));
                                mConstituencyArray.add(constituency);
                                mConstituencyArrayFull.add(constituency);
                            }
                            mConstituencyListAdapterOneWay.notifyDataSetChanged();
                            showSnackBar("Populated constituencies");
                        }

                    }
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }
                break;
            case "fetch_polling_stations":
                try {
                    res = new JSONObject(response);
                    String error = res.getString("error");
                    res.getString("msg");
                    if (error.equals("false")) {
                        JSONArray data = res.getJSONArray("data");
                        if (data.length() > 0) {
                            mPollingStationsArray.clear();
                            mPollingStationsArrayFull.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json_obj = data.getJSONObject(i);
                                // Each polling station keeps its integer id and its ps_name
                                // display text. SubmitForm sends only the text, and an empty data
                                // array keeps the old stations.
                                PollingStationModel polling_station = new PollingStationModel(
                                        json_obj.getInt("id"), json_obj.getString("ps_name"));
                                mPollingStationsArray.add(polling_station);
                                mPollingStationsArrayFull.add(polling_station);
                            }
                            mPollingStationListAdapterOneWay.notifyDataSetChanged();
                            showSnackBar("Populated polling stations");
                        }

                    }
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( resultCode == RESULT_OK ) {
            System.out.println(data == null);
            switch ( requestCode ) {
                case PICK_IMAGE_PICTURE:
                    try {
                        // The chooser returns a content URI, and PathUtil turns it into a file
                        // path that ImageCompression can read. Only URISyntaxException is caught
                        // in this branch.
                        String path = PathUtil.getPath(this, data.getData());
                        String compressedPath = new ImageCompression(
                                Environment.getExternalStorageDirectory() + "/IVoted"
                                        + "/Media/IVoted Images").compressImage(path, this);

                        Bitmap compressedBitmap = ImageScalingUtilities.decodeFile(
                                compressedPath, 640, 640, ImageScalingUtilities.ScalingLogic.CROP);

                        String filename = new File(compressedPath).getName();
                        imgViewPicture.setImageBitmap(compressedBitmap);
                        imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, false);
                        imgViewPicture.setTag(R.string.PICTURE_PATH, compressedPath);
                        imgViewPicture.setTag(R.string.FILE_NAME, filename);
                    } catch (URISyntaxException e) {
                        System.out.println(e.getMessage());
                    }
                    break;
                case CAPTURE_IMAGE_PICTURE:
                    try {
                        // imgPath was set by setImageUri just before the camera was launched. That
                        // file is compressed, then deleted.
                        String origPath = getImagePath();
                        String compressedPath = new ImageCompression(
                                Environment.getExternalStorageDirectory() + "/IVoted"
                                        + "/Media/IVoted Images").compressImage(origPath, this);

                        Bitmap compressedBitmap = ImageScalingUtilities.decodeFile(
                                compressedPath, 640, 640, ImageScalingUtilities.ScalingLogic.CROP);

                        String filename = new File(compressedPath).getName();
                        imgViewPicture.setImageBitmap(compressedBitmap);
                        imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, false);
                        imgViewPicture.setTag(R.string.PICTURE_PATH, compressedPath);
                        imgViewPicture.setTag(R.string.FILE_NAME, filename);

                        // Delete the original picture
                        File fdelete = new File(origPath);
                        // After deletion only the compressed copy remains; the result of delete is
                        // not checked.
                        fdelete.delete();

                    } catch (Exception exception) {
                        System.out.println(exception.getMessage());
                    }
                    break;

                default:
                    break;
            }
        } else {
            // A non-OK result from the location settings shows the GPS enable dialog again. Every
            // other cancelled request is ignored.
            if (requestCode == GPSTracker.REQUEST_ENABLE_GPS) {
                mGPSTracker.showGPSEnableDialog();
            }
        }
    }

    @Override
    public void onRemoveClick(DialogFragment dialog) {
        dialog.dismiss();
        String tag = dialog.getTag();
        switch (tag) {
            case "ChoosePictureDialog":
                imgViewPicture.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_no_photo));

                imgViewPicture.setTag(R.string.IS_DEFAULT_PICTURE, true);
                imgViewPicture.setTag(R.string.PICTURE_PATH, null);
                break;

            default:
                break;
        }

    }

    @Override
    public void onGalleryClick(DialogFragment dialog) {
        dialog.dismiss();
        String tag = dialog.getTag();
        switch (tag) {
            case "ChoosePictureDialog":
                if(Build.VERSION.SDK_INT>=23) {
                    if(this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 30);
                    if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 30);

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    if(this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        startActivityForResult(Intent.createChooser(intent,"Choose Picture"), PICK_IMAGE_PICTURE);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,"Choose Picture"), PICK_IMAGE_PICTURE);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onCameraClick(DialogFragment dialog) {
        dialog.dismiss();
        String tag = dialog.getTag();
        switch (tag) {
            case "ChoosePictureDialog":
                if(Build.VERSION.SDK_INT>=23) {
                    if(this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        this.requestPermissions(new String[]{Manifest.permission.CAMERA},10);
                    if(this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},30);
                    if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 30);

                    Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());

                    if(this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        startActivityForResult(intent1, CAPTURE_IMAGE_PICTURE);
                    }
                } else {
                    Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                    startActivityForResult(intent1, CAPTURE_IMAGE_PICTURE);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Names the capture file "image" plus the current time in milliseconds plus ".jpg", under DCIM
     * on external storage. From API 23 on, the URI comes from FileProvider with the authority
     * packageName + ".provider", which needs a provider declared with that authority. When camera
     * permission is denied, it is requested and null is returned. Older versions use a plain file
     * URI. imgPath is set in every case.
     */
    public Uri setImageUri() {
        // Store image in dcim
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".jpg");


        Uri imgUri = null;
        if(Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA},10);
            } else {
                imgUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
            }
        } else {
            imgUri = Uri.fromFile(file);
        }

        imgPath = file.getAbsolutePath();
        return imgUri;
    }

    /**
     * Read by the camera branch of onActivityResult. It is null when setImageUri has not run in
     * this instance and no saved path was restored.
     */
    public String getImagePath() {
        return imgPath;
    }

    public String getAbsolutePath(Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor!=null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else return null;
    }

}
