/*
 * Runs the main map screen of an off-road navigator: it shows stored points, routes and areas on a
 * Google map, lets the user select, edit, measure and record them, and guides the user toward a
 * chosen point or along a route. onCreate reads settings, builds the side drawer, registers a
 * broadcast receiver and calls Run, which requests the map and starts fused location updates that
 * arrive as broadcasts to that receiver. onMapReady then binds views, wires the map listeners,
 * draws the stored objects and starts the billing and backup checks. Each fix passes through
 * ReceiveLocation, which updates track recording, the accuracy and speed labels, route targets and
 * the camera. Selection and edit state live in this activity's fields, the static Navigate and
 * NavigateRoute flags and shared lists such as lib.RulerPoints and lib.RoutePoints, while
 * AddButtonsVisible switches the floating buttons between four modes.
 */
package ru.pribenia.offroadnavigator;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.common.collect.ImmutableList;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kW.NoOp;

/**
 * The activity itself is the polyline and polygon click listener. Near the end of onMapReady it is
 * registered for both, which replaces the anonymous polygon listener set earlier. Polygon taps
 * therefore pass through onPolygonClick's edit and navigation checks before PolygonClick runs.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback
	, GoogleMap.OnPolylineClickListener, GoogleMap.OnPolygonClickListener {

	/**
	 * Set when SpyPointActivity is started from this screen, so that onPause keeps fused location
	 * updates registered while that screen is in front. onResume clears it again.
	 */
	public boolean isRunSpyPointActivity = false;

	/**
	 * Request code shared by every location permission request here, including the separate
	 * background request. All of their answers therefore arrive in the same branch of
	 * onRequestPermissionsResult.
	 */
	public static final int PERMISSIONS_REQUEST_LOCATION_START = 99;
	/**
	 * Request code of the location PendingIntent. startLocationUpdates builds it with this code
	 * and FLAG_UPDATE_CURRENT on every call, so one PendingIntent is reused.
	 */
	public static final int LOCATION_JOB_SERVICE_RECEIVER_CODE = 100;

	/**
	 * Static, so it outlives a single activity instance. setupCompass replaces it. onPause,
	 * navigate_stop and leaving the map-turn mode stop it and set it to null, which releases the
	 * sensor listener.
	 */
	private static Compass compass;

	/**
	 * Per-activity helper built with this activity. It keeps the track recording state
	 * (TrackIdCurrent, PrevTrackLocation), the ruler and edit drawings and the route navigation
	 * distance, which the methods below read and reset.
	 */
	private final lib libHelper = new lib(this);

	/**
	 * Parent type written with reports. MarkerClick counts the Report rows with type_parent = 1
	 * for points, which matches this value.
	 */
	public static final String type_report_point = "1";
	private static final String type_report_route = "2";
	private static final String type_report_area = "3";

	/**
	 * Keys of the show-points, show-routes and show-areas check boxes and of the folder filter.
	 * They are read at map start and saved when the folder panel closes.
	 */
	public static final String FILTER_POINTS_SHOW = "FILTER_POINTS_SHOW";
	public static final String FILTER_ROUTES_SHOW = "FILTER_ROUTES_SHOW";
	public static final String FILTER_AREAS_SHOW = "FILTER_AREAS_SHOW";
	public static final String FILTER_FOLDERS = "FILTER_FOLDERS";

	/**
	 * Name of the private preferences file. attachBaseContext opens it directly because
	 * AppSettings is only assigned later, in onCreate.
	 */
	public static final String SETTINGS = "settings";
	/**
	 * Date of the last run as yyyy-MM-dd. onCreate compares it with today before Run overwrites
	 * it.
	 */
	public static final String SETTINGS_DATE_RUN = "DATE_RUN";
	/**
	 * 0 means metric and any other value means imperial. On a first run with an en_US or en_GB
	 * locale, onMapReady stores 1.
	 */
	public static final String SETTINGS_UNITS = "SETTINGS_UNITS";
	public static final String SETTINGS_VIBRO = "VIBRO";
	public static final String SETTINGS_SOUND_OFF = "SOUND_OFF";
	/**
	 * Semicolon-separated list of point type codes. It is written on a first run, with a default
	 * that depends on the locale.
	 */
	public static final String SETTINGS_TYPES = "TYPES";
	public static final String SETTINGS_LAST_LATITUDE = "SETTINGS_LAST_LATITUDE";
	public static final String SETTINGS_LAST_LONGTITUDE = "SETTINGS_LAST_LONGTITUDE";
	/**
	 * onbtMapAutoMove saves these two navigation camera flags. The idle-mode flags isMapCener and
	 * isMapTurn are not stored and start false on each launch.
	 */
	public static final String SETTINGS_MAP_TURN_ON_NAVIGATE = "SETTINGS_MAP_TURN_ON_NAVIGATE";
	public static final String SETTINGS_MAP_CENTER_ON_NAVIGATE = "SETTINGS_MAP_CENTER_ON_NAVIGATE";
	/**
	 * 0 lets onRequestPermissionsResult raise the background location prompt on its own; 1 stops
	 * it from doing so.
	 */
	public static final String SETTINGS_BACKGROUND_PERMISSION_ASK = "SETTINGS_BACKGROUND_PERMISSION_ASK";
	public static final String SETTINGS_LAST_ZOOM = "SETTINGS_LAST_ZOOM";
	public static final String SETTINGS_LENGTH_TEXT_SIZE = "SETTINGS_LENGTH_TEXT_SIZE";
	public static final String SETTINGS_SPEED_TEXT_SIZE = "SETTINGS_SPEED_TEXT_SIZE";
	public static final String SETTINGS_LANGUAGE = "LANGUAGE";
	/**
	 * 0 means the user has not answered the backup question, 1 means enabled and -1 means
	 * declined. onMapReady asks only while it is 0 and something is not yet backed up.
	 */
	public static final String SETTINGS_ENABLE_BACKUP = "ENABLE_BACKUP";
	/**
	 * Highest area and route ids already backed up. They are compared with NextIdArea and
	 * NextIdRoute to detect work that is left.
	 */
	public static final String SETTINGS_BACKUP_AREA_ID = "BACKUP_AREA_ID";
	public static final String SETTINGS_BACKUP_ROUTE_ID = "BACKUP_ROUTE_ID";

	public static final String SETTINGS_BACKUP_FILE_ID = "BACKUP_FILE_ID";

	/**
	 * Map type passed to setMapType, or 11 for the normal map with the night style. The default is
	 * satellite.
	 */
	public static final String SETTINGS_MAP_TYPE = "MAP_TYPE";
	/**
	 * Visit mark time in minutes, default 1440. onbtVisitPlace shows it divided by 60, as hours.
	 */
	public static final String SETTINGS_LAST_VISIT = "LAST_VISIT";

	public static final String SETTINGS_IGNORE_BATTEREY = "IGNORE_BATTEREY";

	/**
	 * Stored under the key COUNT_BACKUP_POINTS. It holds the highest point id already backed up,
	 * default 1, and is compared with LastPointId.
	 */
	public static final String SETTINGS_BACKUP_LAST_POINT_ID = "COUNT_BACKUP_POINTS";

	/**
	 * Drawing settings read once in onCreate. The arrow size and line color go to naviArrow.Init
	 * in onMapReady.
	 */
	public static final String SETTINGS_ARROW_SIZE = "ARROW_SIZE";
	public static final String SETTINGS_ROAD_SIZE = "ROAD_SIZE";
	public static final String SETTINGS_LINE_WIDTH = "LINE_WIDTH";
	public static final String SETTINGS_LINE_COLOR = "LINE_COLOR";
	/**
	 * Root URL for the Drive client built after sign-in. It falls back to Drive.DEFAULT_ROOT_URL
	 * when unset.
	 */
	public static final String SETTINGS_DRIVE_ROOT_URL = "DRIVE_ROOT_URL";

	/**
	 * Assigned at the start of onCreate. Every later settings read and write in this class goes
	 * through it.
	 */
	public SharedPreferences AppSettings;
	/**
	 * Static. It is compared with BackupLastPointId to decide whether the points GPX needs backing
	 * up.
	 */
	static int LastPointId;
	public static int BackupLastPointId;
	/**
	 * Next route and area ids to back up, from getRouteBackupID and getAreaBackupID given the last
	 * backed-up id. A value above the backed-up id means a backup is due.
	 */
	public int NextIdRoute = 0;
	public int NextIdArea = 0;

	public String SettingDateRun = "";

	public String SettingBackupFileId = "";

	public int SettingsLineColor;
	public int SettingArrowSize;
	public int SettingsRoadSize;
	public int SettingsLineWidth;

	/**
	 * True when SETTINGS_UNITS is 0. It picks the speed factor in ReceiveLocation (3.6 for km/h,
	 * 2.24 for mph) and the speed unit label.
	 */
	boolean isMetric;
	/**
	 * Type code of the selected point, read by the info window adapter. Type 0 and codes 3000 to
	 * 3999 hide the type line.
	 */
	public int TargetType = 0;
	/**
	 * Favorite flags (0 or 1) of the selected point, route and area. They pick the filled or the
	 * outlined star icon.
	 */
	public int TargetFavorite = 0;
	public int FavoriteRoute = 0;
	public int FavoriteArea = 0;

	public int EnableBackup = 0;
	public int BackupedIdRoute = 0;
	public int BackupedIdArea = 0;

	ListView lvFolders;
	public AppBarLayout BarPointAdditional;
	public AppBarLayout BarPoint;

	public AppBarLayout BarRoute;
	public AppBarLayout BarArea;
	public AppBarLayout BarSearch;
	public AppBarLayout BarStartNavigation;
	InputMethodManager imm;
	CheckBox cbRoutes;
	CheckBox cbPoints;
	CheckBox cbAreas;

	Button indicator_record_route;
	public static TextView tv_record_route;

	/**
	 * The stored route or area being re-edited. It is hidden and made non-clickable during the
	 * edit, and onbtAimCancelClick shows it again.
	 */
	public Polyline EditRoute;
	public Polygon EditArea;
	/**
	 * Edit mode flags. The Start and Edit methods set one of them, and the aim OK, save and cancel
	 * handlers branch on them and clear them.
	 */
	boolean isUpdateRoute;
	boolean isAddRoute;
	boolean isUpdateArea;
	boolean isAddArea;
	/**
	 * Ruler measuring mode. While it is set, aim OK appends to lib.RulerPoints instead of
	 * inserting at the nearest index.
	 */
	boolean isRuler;
	/**
	 * Marker tapped while edit markers are shown. onbtAimDeleteClick removes its position from
	 * lib.RulerPoints and removes the marker from the map.
	 */
	Marker EditMarker;
	Button btNavigate;
	Button btReverseRouteNavigate;
	Button btFolders;
	Button btFolderEdit;
	Button btPointAdvanced;
	Button btAdd;
	Button btAddPoint;
	Button btRec;
	Button btRuler;
	Button btAddRoute;
	Button btAddArea;
	Button btAddCancel;

	Button btAddPointSelective;

	Button btAddSpyPoint;

	Button btAddPointQuick;

	ImageButton btMapAutoMove;
	ImageButton btReportPoint;

	ImageButton btFavoritePoint;
	ImageButton btFavoriteRoute;
	ImageButton btFavoriteArea;

	public Switch sw_vibro;
	public Switch sw_sound;
	/**
	 * Toggled by onbtReverseRouteNavigate and passed to RouteToMemory, so a route can be followed
	 * from either end.
	 */
	private boolean ReverseRouteNavigation = false;
	private boolean MapNightMode = false;

	public DriveServiceHelper mDriveServiceHelper;

	private BroadcastReceiver broadcastReceiver;
	private BillingClient mBillingClient;
	/**
	 * First subscription purchase found. While it is null, initBannerView shows the banner;
	 * otherwise the ads are hidden.
	 */
	private Purchase purchase_APP_PREMIUM;
	/**
	 * Subscription details loaded by query_SKUs. remove_add does nothing until this is set.
	 */
	ProductDetails productDetails;

	/**
	 * When set, the first fix does not move the camera to the user's position.
	 */
	boolean isCancelSearchLocation;
	/**
	 * True only on a launch where DATE_RUN was absent (see onCreate). It makes onMapReady store
	 * types and units that depend on the locale.
	 */
	boolean isFirstRun;
	/**
	 * Time in ms of the previous back press, used by the two-second exit window in onBackPressed.
	 */
	private static long back_pressed;
	public GoogleMap mMap;
	public int tcnt;
	/**
	 * Tag of the area or route being edited, as a string; "0" when there is none.
	 */
	public String idEditArea = "0";
	public String idEditRoute = "0";
	/**
	 * Line toward the target. Map taps, UnselectAll and navigate_stop remove it.
	 */
	Polyline line;
	/**
	 * CurrentLocation is the newest fix. PrevCurrentLocation keeps the fix before it and is set at
	 * the start of ReceiveLocation.
	 */
	public Location CurrentLocation;
	public Location PrevCurrentLocation;
	TextView tvLocationSearch;
	Marker Start;
	Marker Finish;
	NaviArrow naviArrow;
	TextView tvHelpMapAutoMove;
	public int CameraAngle;
	/**
	 * Latest compass azimuth in degrees. The listener rotates the map only when this differs from
	 * PrevDegree by more than 4.
	 */
	float Degree;
	float PrevDegree;
	float MapDegree;
	/**
	 * Static navigation flags. Navigate guides to a single point and NavigateRoute guides along a
	 * selected route. navigate_start sets at most one of them, and navigate_stop and onDestroy
	 * clear both.
	 */
	public static boolean Navigate;
	public static boolean NavigateRoute;
	/**
	 * Index into lib.RoutePoints of the current route target. It is recomputed on each fix during
	 * route navigation.
	 */
	public int TargetInd = 0;
	int NewPointAccuracy;
	int NewPointAltiude;
	TextView twl;
	public ImageView imArrowTip;
	TextView twlEI;
	TextView twAccuracy, twSpeed, twSpeedEI;
	/**
	 * Target coordinates and altitude. 0 means no target, which navigate_stop tests on TargetLat.
	 */
	double TargetLat = 0;
	double TargetLng = 0;
	double TargetAlt = 0;

	/**
	 * Copy of the target taken when navigation starts.
	 */
	double CheckLat = 0;
	double CheckLng = 0;
	/**
	 * Camera follow modes. Outside navigation, isMapCener and isMapTurn cycle through none, center
	 * and turn. During navigation, isMapCenterOnNavigate and isMapTurnOnNavigate do the same and
	 * are saved.
	 */
	boolean isMapCener;
	boolean isMapTurn;
	boolean isMapTurnOnNavigate;
	boolean isMapCenterOnNavigate;
	/**
	 * Timestamps in milliseconds, kept as doubles. onResume and navigate_start reset them.
	 */
	public Location PrevSpeedLocation;
	double PrevDistance;
	double Distance;
	double LastSpeedTime;
	double LastSpeechTime;
	/**
	 * Permission state: 0 unknown, 1 granted, -1 denied. onPause refreshes the add buttons only
	 * when it is 1.
	 */
	public int allowed = 0;
	/**
	 * Newest fix, used as the position for new points. It stays null until the first fix arrives.
	 */
	Location mLastLocation;
	LocationRequest mLocationRequest;
	/**
	 * Set on the first fused fix, so the beep and the initial camera move happen only once.
	 */
	boolean isSetFirstLocation;
	/**
	 * Selected stored point. Its tag holds the point id as an Integer, and it is kept while
	 * Navigate is set.
	 */
	Marker SelectedMarker;
	/**
	 * Marker placed by the geocoder search. MarkerClick ignores it, and a new search removes the
	 * old one.
	 */
	Marker FindMarker;
	/**
	 * Position where turn hints were last computed. TurnHint compares it with the target and the
	 * current fix.
	 */
	public Location PrevLocationAddTurn;
	/**
	 * Index into lib.TurnHintResString of the last hint; -1 means none.
	 */
	public int TurnHintInd = -1;
	NestedScrollView InfoPanel;
	TextView InfoText;
	TextView twAdd;
	TextView twMenu;
	TextView twRuler;
	TextView twAddPoint;
	TextView twAddPointSelective;
	TextView twAddSpyPoint;
	TextView twAddArea;
	TextView twRec;
	TextView twAddRoute;
	Aim aim;
	TextView tvPoints;
	TextView tvRoutes;
	TextView tvAreas;
	public String CurrentDateStr = "";
	TextToSpeech tts;
	DateFormat df;
	EditText twSearch;
	EditText TE;
	/**
	 * Road-state texts. navigate_start sets both to the OffRoad string, so they compare equal at
	 * the start.
	 */
	public String AddOnRoadDetect = "";
	public String AddOnRoadDetectPrev = "";
	public String prevDistanceText = "";
	public String AddTurnStr = "";
	/**
	 * Selected route and area. Selection draws them 24 wide, and deselection restores width 8.
	 */
	public Polyline SelectedRoute;
	public Polygon SelectedArea;
	/**
	 * Reset to 0 by navigate_stop.
	 */
	public int CountDistanceAlarm = 0;
	ArrayList<String[]> Points;
	SensorManager SM;
	Intent Intt = null;
	/**
	 * Action of the intent behind the location PendingIntent and of the receiver's filter. Fused
	 * fixes and messages from other screens therefore reach the same receiver.
	 */
	public static final String BROADCAST_ACTION = "ru.pribenia.offroadnavigator.EditActivity";
	double LastSpechAddTurn;
	String LastSpechEI;
	/**
	 * Built in startLocationUpdates and used by onPause to remove the updates.
	 */
	PendingIntent locationReceiverPendingIntent;
	Menu MenuMain;
	String TargetTitle = "";
	String action_str = "";
	/**
	 * Position for the next new point: the last fix in AddPoint, or the map point under the aim in
	 * onbtAimOkClick.
	 */
	LatLng NewPoint;

	FusedLocationProviderClient mFusedLocationClient;

	/**
	 * Runs before onCreate, so the language is read from the preferences file directly. If no
	 * language is saved and the device language code is one of ru, be, kk or lt, "ru" is used. For
	 * example, a device set to "kk" with no saved choice gets "ru", while "de" stays "". The base
	 * context is then wrapped with the chosen language.
	 */
	protected void attachBaseContext(Context newBase) {
		lib.Language = newBase.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
				.getString(SETTINGS_LANGUAGE, "");
		try {
			String[] langs = { "ru", "be", "kk", "lt" };
			Set<String> set = new HashSet<String>(Arrays.asList(langs));
			if(lib.Language.equals("")&& set.contains(Locale.getDefault().getLanguage())) {
				lib.Language = "ru";
			}
		} catch (Exception ignored) {}
		super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
	}

	/**
	 * Requests high-accuracy fixes at a 1000 ms interval and keeps the request in
	 * mLocationRequest.
	 */
	protected LocationRequest createLocationRequest() {
		mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build();
		return mLocationRequest;
	}

	/**
	 * Reopens the database and resets the speed and turn references to the last known fix, so the
	 * next measurements start from now. It restarts the compass during navigation and stops
	 * ServiceGPS unless the user is navigating or recording. It then registers location updates
	 * again and shows mode 0 buttons while navigating, mode 1 otherwise.
	 */
	@Override
	protected void onResume() {
		isRunSpyPointActivity = false;
		lib.db_open();
		// Both references point at the same Location object as CurrentLocation, which may be null
		// before the first fix.
		PrevSpeedLocation = PrevLocationAddTurn = CurrentLocation;
		AddTurnStr = "";
		LastSpeechTime = System.currentTimeMillis();
		LastSpeedTime = System.currentTimeMillis();
		super.onResume();

		// The compass was stopped and nulled in onPause, so it is built again while navigating.
		if ((Navigate || NavigateRoute)) {
			setupCompass();
			if (compass != null) {
				compass.stop();
				compass.start();
			}
		}
		// The service is only stopped here. ServiceLocationInit, called from onPause, decides
		// whether to start it.
		Intent svcIntent = new Intent(getApplicationContext(), ServiceGPS.class);

		if (!(Navigate) && !(NavigateRoute)
				&& !(libHelper.TrackIdCurrent != null
			)) {
			stopService(svcIntent);

		}
		// Registers the PendingIntent again, because onPause may have removed it.
		startLocationUpdates();
		try {
			if (!Navigate && !NavigateRoute) {
				AddButtonsVisible(1);
			} else {
				AddButtonsVisible(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps ServiceGPS running only while navigating or recording a track, and stops it otherwise.
	 * onPause calls it so that location tracking survives leaving the screen in those cases.
	 */
	public void ServiceLocationInit() {
		Intent svcIntent = new Intent(getApplicationContext(), ServiceGPS.class);

		if (!(Navigate || NavigateRoute)
				&& !(libHelper.TrackIdCurrent != null
			)) {
			stopService(svcIntent);
		} else {
			startService(svcIntent);
		}
	}

	/**
	 * Saves the camera target and zoom as floats and refreshes the buttons only when permission
	 * was granted. It removes location updates when nothing needs them in the background, lets
	 * ServiceGPS take over when it must, and releases the compass.
	 */
	@Override
	protected void onPause() {
		try {
			SharedPreferences.Editor e = AppSettings.edit();
			// Throws before onMapReady because mMap is still null; the empty catch then skips
			// saving the camera.
			double lat = mMap.getCameraPosition().target.latitude;
			double lng = mMap.getCameraPosition().target.longitude;
			e.putFloat(SETTINGS_LAST_LATITUDE, (float) lat);
			e.putFloat(SETTINGS_LAST_LONGTITUDE, (float) lng);
			e.putFloat(SETTINGS_LAST_ZOOM, mMap.getCameraPosition().zoom);
			e.apply();
		} catch (Exception e) {
		}
		if (allowed == 1) {
			try {
				if (!(Navigate || NavigateRoute)) {
					AddButtonsVisible(1);
				} else AddButtonsVisible(0);
			} catch (Exception ignored) {}
		}
		// Updates stay registered while navigating, while recording, or while SpyPointActivity is
		// open, since those keep using fixes after this screen pauses.
		if (!(Navigate) && !(NavigateRoute)
				&& !(libHelper.TrackIdCurrent != null)
				&& !isRunSpyPointActivity) {
			mFusedLocationClient.removeLocationUpdates(locationReceiverPendingIntent);
		}
		this.ServiceLocationInit();
		super.onPause();
		if (compass != null) {
			compass.stop();
			compass = null;
		}
	}

	/**
	 * An intent that reaches the running activity has its data URI handed to import_data. This is
	 * the same path onMapReady uses for the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		libHelper.import_data(intent.getData());
	}

	/**
	 * The navigation flags are static, so they are cleared here to keep a later instance from
	 * starting in navigation mode. The track id is also dropped, the GPS service stopped and
	 * text-to-speech released.
	 */
	@Override
	public void onDestroy() {
		Navigate = false;
		NavigateRoute = false;
		libHelper.TrackIdCurrent = null;
		Intent svcIntent = new Intent(getApplicationContext(), ServiceGPS.class);
		stopService(svcIntent);
		if (tts !=null) {
			tts.stop();
			tts.shutdown();
		}
		// The location receiver that onCreate registered.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Returns true without inflating anything; menu actions come from the side drawer.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Switches the floating button set by mode. Mode 0 hides everything except quick add (for
	 * selection, editing and navigation), 1 is idle with the add and folder buttons, 2 opens the
	 * add menu, and 3 is the open folder panel with OK and edit. Before onMapReady the buttons are
	 * null and the catch swallows the exception, so calls made that early do nothing.
	 */
	public void AddButtonsVisible(int Status) {
		try {
			switch (Status) {
				case 0:
					btAdd.setVisibility(View.INVISIBLE);
					btAddPointQuick.setVisibility(View.VISIBLE);
					btAddSpyPoint.setVisibility(View.INVISIBLE);
					btRec.setVisibility(View.INVISIBLE);
					btAddPointSelective.setVisibility(View.INVISIBLE);
					btAddPoint.setVisibility(View.INVISIBLE);
					btAddArea.setVisibility(View.INVISIBLE);
					btAddRoute.setVisibility(View.INVISIBLE);
					btAddCancel.setVisibility(View.INVISIBLE);

					twRec.setVisibility(View.INVISIBLE);
					twAddPointSelective.setVisibility(View.INVISIBLE);
					twAddPoint.setVisibility(View.INVISIBLE);
					twAddRoute.setVisibility(View.INVISIBLE);
					twAddArea.setVisibility(View.INVISIBLE);
					twAddSpyPoint.setVisibility(View.INVISIBLE);

					twRuler.setVisibility(View.INVISIBLE);
					btRuler.setVisibility(View.INVISIBLE);

					btFolders.setVisibility(View.INVISIBLE);
					btFolderEdit.setVisibility(View.INVISIBLE);

					break;

				case 1:
					btAdd.setVisibility(View.VISIBLE);
					btAddPointQuick.setVisibility(View.VISIBLE);
					btAddSpyPoint.setVisibility(View.INVISIBLE);
					btRec.setVisibility(View.INVISIBLE);
					btAddPointSelective.setVisibility(View.INVISIBLE);
					btAddPoint.setVisibility(View.INVISIBLE);
					btAddArea.setVisibility(View.INVISIBLE);
					btAddRoute.setVisibility(View.INVISIBLE);
					btAddCancel.setVisibility(View.INVISIBLE);
					twRec.setVisibility(View.INVISIBLE);
					twAddSpyPoint.setVisibility(View.INVISIBLE);
					twAddPointSelective.setVisibility(View.INVISIBLE);
					twAddPoint.setVisibility(View.INVISIBLE);
					twAddRoute.setVisibility(View.INVISIBLE);
					twAddArea.setVisibility(View.INVISIBLE);
					twRuler.setVisibility(View.INVISIBLE);
					btRuler.setVisibility(View.INVISIBLE);

					// The folder button shows the number of active folder filters. For example,
					// two entries in lib.FilterFolders give a red "2" on a red-edged background,
					// while an empty filter gives a plain button.
					Drawable img = getResources().getDrawable(android.R.drawable.checkbox_on_background);
					btFolders.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null);

					if (lib.FilterFolders.size() > 0) {
						btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
						btFolders.setText(String.valueOf(lib.FilterFolders.size()));
						btFolders.setTextColor(Color.RED);

					} else {
						btFolders.setBackgroundResource(R.drawable.round_button_reverse);
						btFolders.setTextColor(Color.BLACK);
						btFolders.setText("");
					}

					btFolders.setVisibility(View.VISIBLE);
					btFolderEdit.setVisibility(View.INVISIBLE);

					break;
				case 2:
					// Selection is cleared first, so the point, route and area bars do not stay
					// under the open add menu.
					UnselectAll();
					btAdd.setVisibility(View.INVISIBLE);
					btAddPointQuick.setVisibility(View.VISIBLE);
					btRec.setVisibility(View.VISIBLE);
					btAddSpyPoint.setVisibility(View.VISIBLE);
					btAddPointSelective.setVisibility(View.VISIBLE);
					btAddPoint.setVisibility(View.VISIBLE);
					btAddArea.setVisibility(View.VISIBLE);
					btAddRoute.setVisibility(View.VISIBLE);
					btAddCancel.setVisibility(View.VISIBLE);
					twAddPointSelective.setVisibility(View.VISIBLE);
					twRec.setVisibility(View.VISIBLE);
					twAddSpyPoint.setVisibility(View.VISIBLE);
					twAddPoint.setVisibility(View.VISIBLE);
					twAddRoute.setVisibility(View.VISIBLE);
					twAddArea.setVisibility(View.VISIBLE);

					btFolders.setVisibility(View.INVISIBLE);
					btFolderEdit.setVisibility(View.INVISIBLE);

					// With ruler mode on and at least two points, the ruler button offers to
					// finish; otherwise it offers to start.
					if (isRuler && (lib.RulerPoints.size() > 1)) {
						btRuler.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_ruler_on));
						twRuler.setText(getText(R.string.finish_ruler));
					} else {
						btRuler.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_ruler_off));

						twRuler.setText(getText(R.string.add_ruler));
					}
					twRuler.setVisibility(View.VISIBLE);
					btRuler.setVisibility(View.VISIBLE);
					break;
				case 3:
					btAdd.setVisibility(View.INVISIBLE);
					btAddPointQuick.setVisibility(View.VISIBLE);
					btAddSpyPoint.setVisibility(View.INVISIBLE);
					btRec.setVisibility(View.INVISIBLE);
					btAddPointSelective.setVisibility(View.INVISIBLE);
					btAddPoint.setVisibility(View.INVISIBLE);
					btAddArea.setVisibility(View.INVISIBLE);
					btAddRoute.setVisibility(View.INVISIBLE);
					btAddCancel.setVisibility(View.INVISIBLE);
					twRec.setVisibility(View.INVISIBLE);
					twAddSpyPoint.setVisibility(View.INVISIBLE);
					twAddPointSelective.setVisibility(View.INVISIBLE);
					twAddPoint.setVisibility(View.INVISIBLE);
					twAddRoute.setVisibility(View.INVISIBLE);
					twAddArea.setVisibility(View.INVISIBLE);
					twRuler.setVisibility(View.INVISIBLE);
					btRuler.setVisibility(View.INVISIBLE);
					// In mode 3 the folder button becomes the OK button, which closes the panel
					// through onbtFoldersShow.
					btFolders.setVisibility(View.VISIBLE);
					btFolders.setTextColor(Color.BLACK);
					btFolders.setText(android.R.string.ok);
					btFolders.setBackgroundResource(R.drawable.round_button_reverse);
					btFolders.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					btFolderEdit.setVisibility(View.VISIBLE);

					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called from the ads initialization callback and from the purchase query, which may run off
	 * the main thread, so view work is posted with runOnUiThread. Without a purchase the banner is
	 * shown and configured. With one, the ads are hidden and acknowledgment is offered.
	 */
	private void initBannerView() {
		if (purchase_APP_PREMIUM == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mAdView.setVisibility(View.VISIBLE);
						mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
						mAdView.setAdSize(BannerAdSize.fixedSize(getApplicationContext(), 400, 110));
						final AdRequest adRequest = new AdRequest.Builder()
								.build();
						NoOp.doNothing();
					} catch (Exception e) { }
				}
			});
		} else {
			AddsHide();
			PurchaseAcknowled(purchase_APP_PREMIUM);
		}
	}

	private BannerAdView mAdView;

	/**
	 * Hides the banner and removes the drawer's remove-ads item on the UI thread. The steps sit in
	 * separate try blocks, so a failure in the drawer part does not undo the hiding.
	 */
	public void AddsHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mAdView.setVisibility(View.GONE);
				} catch (Exception ignored) {
				}
				try {
					mAdView.clearAnimation();
					drawer.removeItem(drawer.getPositionFromIdentifier(R.id.action_remove_add));
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * Cancels any earlier pending hide, then hides the menu and add hints 10 seconds later. The
	 * views are looked up again inside the runnable.
	 */
	private void HideHintsDelayed() {
		if (hideUIHandler != null) {
			hideUIHandler.removeCallbacksAndMessages(null);
			hideUIHandler = null;
		}
		hideUIHandler = new Handler();
		hideUIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					twMenu = findViewById(R.id.twMenu);
					twMenu.setVisibility(View.GONE);
					twAdd = findViewById(R.id.twAdd);
					twAdd.setVisibility(View.GONE);
				} catch (Exception ignored) {}
			}
		}, 10000);
	}

	/**
	 * Returns the activity as a Context for the dialog builders inside listeners.
	 */
	private Context getActivity() {
		return this;
	}

	/**
	 * Builds the listener for compass azimuth updates. Each value is posted to the UI thread and
	 * stored in Degree. libHelper.Turn rotates the map only when the active mode turns the map
	 * (isMapTurnOnNavigate while navigating, isMapTurn otherwise) and the change from PrevDegree
	 * exceeds 4 degrees. For example, PrevDegree 10 with azimuth 13 does nothing, while 15 turns
	 * the map. PrevDegree is not changed here.
	 */
	private Compass.CompassListener getCompassListener() {
		return new Compass.CompassListener() {
			@Override
			public void onNewAzimuth(final float azimuth) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Degree = azimuth;
						if ((isMapTurnOnNavigate && (Navigate || NavigateRoute)
								|| isMapTurn && !Navigate && !NavigateRoute)
								&& Math.abs(Degree - PrevDegree) > 4) {
							libHelper.Turn();
						}
					}
				});
			}
		};
	}

	/**
	 * Replaces the static compass with a new one bound to this activity. Callers stop and start it
	 * afterwards.
	 */
	private void setupCompass() {
		compass = new Compass(this);
		compass.setListener(getCompassListener());
	}

	/**
	 * Shows a non-cancelable dialog when GPS is off. OK opens the system location settings and
	 * Cancel only closes the dialog. Returns true when the dialog was shown and false when GPS is
	 * enabled.
	 */
	private boolean buildAlertMessageNoLocationService(boolean enabled) {
		String message = !enabled ? getResources().getString(R.string.gps_on_message) : null;
		if (message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
					.setMessage(message)
					.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
			builder.create().show();
			return true;
		}
		return false;
	}

	/**
	 * Takes the map once it is ready. The map starts with no tiles until set_map_type applies the
	 * saved type near the end. Views are bound first. Without fine location permission the method
	 * then returns early, skipping listeners, drawing, billing, the camera restore and the backup
	 * prompt. It runs fully only when Run requests the map again after permission is granted.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

		btNavigate = findViewById(R.id.btNavigate);
		btReverseRouteNavigate = findViewById(R.id.btReverseRouteNavigate);
		btAddPoint = findViewById(R.id.btAddPoint);
		twAddPoint = findViewById(R.id.twAddPoint);
		btFavoritePoint = findViewById(R.id.btFavoritePoint);
		btReportPoint = findViewById(R.id.btReportPoint);

		btFavoriteRoute = findViewById(R.id.btFavoriteRoute);
		btFavoriteArea = findViewById(R.id.btFavoriteArea);

		btRec = findViewById(R.id.btRec);
		btAddSpyPoint= findViewById(R.id.btAddSpyPoint);
		btRuler = findViewById(R.id.btRuler);
		btAddPointSelective = findViewById(R.id.btAddPointSelective);
		btAddArea = findViewById(R.id.btAddArea);
		twAddArea = findViewById(R.id.twAddArea);
		twRuler = findViewById(R.id.twRuler);

		twAddPointSelective = findViewById(R.id.twAddPointSelective);
		twRec = findViewById(R.id.twRec);

		btAdd = findViewById(R.id.btAdd);
		btAddPointQuick = findViewById(R.id.btAddPointQuick);

		// A short tap only shows a hint. The long press saves the current position as a point and
		// vibrates for one second, using VibrationEffect on API 26 and later.
		btAddPointQuick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lib.msg(R.string.long_click_for_save_place);
			}

		});
		btAddPointQuick.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				PointSaveQuick();
				try {
					Vibrator vibrator = (Vibrator)getSystemService(android.content.Context.VIBRATOR_SERVICE);
					if (Build.VERSION.SDK_INT >= 26) {
						vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else if (Build.VERSION.SDK_INT < 26) {
						vibrator.vibrate(1000);
					}
					Thread.sleep(1000);
				} catch (Exception e) { }

				return true;
			}
		});
		btAddCancel = findViewById(R.id.btAddCancel);
		btAddRoute = findViewById(R.id.btAddRoute);
		twAddSpyPoint = findViewById(R.id.twAddSpyPoint);
		twAddRoute = findViewById(R.id.twAddRoute);

		twl = findViewById(R.id.twl);
		imArrowTip = findViewById(R.id.imArrowTip);
		twlEI = findViewById(R.id.twlEI);

		twl.setText("...");

		if (tvLocationSearch!= null)
			tvLocationSearch.setVisibility(View.VISIBLE);

		twSpeed = findViewById(R.id.twSpeed);
		// Text sizes come from settings, with defaults of 50 for speed and 54 for distance.
		twSpeed.setTextSize(AppSettings.getInt(SETTINGS_SPEED_TEXT_SIZE, 50));
		twl.setTextSize(AppSettings.getInt(SETTINGS_LENGTH_TEXT_SIZE, 54));
		twSpeedEI = findViewById(R.id.twSpeedEI);
		twAccuracy = findViewById(R.id.tw_accuracy);

		InfoPanel = findViewById(R.id.info_panel);
		InfoText = findViewById(R.id.info_text);
		BarSearch = findViewById(R.id.BarSearch);
		BarStartNavigation = findViewById(R.id.BarStartNavigation);

		sw_vibro = findViewById(R.id.sw_vibro);
		sw_vibro.setChecked(AppSettings.getBoolean(SETTINGS_VIBRO, true));

		sw_sound = findViewById(R.id.sw_sound);
		sw_sound.setChecked(AppSettings.getBoolean(SETTINGS_SOUND_OFF, true));

		twSearch = findViewById(R.id.twSearch);
		lvFolders = findViewById(R.id.lvFolders);
		btFolders = findViewById(R.id.btFolders);
		btFolderEdit = findViewById(R.id.btFolderEdit);
		btPointAdvanced = findViewById(R.id.btPointAdvanced);

		tvPoints = findViewById(R.id.tvPoints);
		tvRoutes = findViewById(R.id.tvRoutes);
		tvAreas = findViewById(R.id.tvAreas);

		cbPoints = findViewById(R.id.cbPoints);
		// Check box states come from the saved filter settings and default to showing everything.
		cbPoints.setChecked(lib.ReadBoolSettings(FILTER_POINTS_SHOW, true));

		cbRoutes = findViewById(R.id.cbRoutes);
		cbRoutes.setChecked(lib.ReadBoolSettings(FILTER_ROUTES_SHOW, true));

		cbAreas = findViewById(R.id.cbAreas);
		cbAreas.setChecked(lib.ReadBoolSettings(FILTER_AREAS_SHOW, true));

		// The folder list is built from the current filter, and then the filter is reset from an
		// empty string, so each map start begins with no folder ticked and no folder filter.
		lib.InitListFolders(lvFolders, lib.FilterFolders, this);
		lib.CheckFolders(lvFolders, "");
		lib.FilterFolders = lib.StrToArrayList("");

		naviArrow = findViewById(R.id.view2);
		aim = findViewById(R.id.aim);

		btMapAutoMove = findViewById(R.id.btMapAutoMove);
		tvHelpMapAutoMove = findViewById(R.id.tvHelpMapAutoMove);

		drawbtMapAutoMoveImage();

		AddButtonsVisible(1);

		try {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				return;
			}
			try {
				naviArrow.setVisibility(View.INVISIBLE);
				// The arrow starts hidden. navigate_start or onbtMapAutoMove shows it when the map
				// turns during navigation.
				naviArrow.Init(SettingArrowSize, SettingsLineColor);

			} catch (Exception e) {
				lib.msg(e);
			}

			// Supplies the whole info window, so getInfoContents is never asked. The title line is
			// hidden when empty. The type line uses TargetType, which MarkerClick sets before the
			// window opens: the code is looked up in lib.TypePointIndex and the label is taken
			// from the same position in the TypePoint array. For example, if "501" sits at
			// position 2, type 501 shows TypePoint[2]. Types 0 and 3000 to 3999 hide the line.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoContents(final Marker marker) {
					return null;

				}

				@Override
				public View getInfoWindow(final Marker marker) {
					int position;
					int type;
					Context context;
					View v;
					TextView tw;
					TextView tw2;
					String[] TypePoint;
					context = getApplicationContext();
					LayoutInflater li = (LayoutInflater) new ContextThemeWrapper(context,
							R.style.TransparentBackground).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = li.inflate(R.layout.custom_infowindow, null);
					tw = v.findViewById(R.id.Point_type);
					tw2 = v.findViewById(R.id.Point_name);
					TypePoint = getResources().getStringArray(R.array.TypePoint);
					tw2.setText(marker.getTitle());
					if (tw2.getText().equals("")) {
						tw2.setVisibility(View.GONE);
					} else {
						tw2.setVisibility(View.VISIBLE);
					}

					tw.setVisibility(View.VISIBLE);
					if ((TargetType == 0) || ((TargetType >= 3000) && (TargetType < 4000))) {
						tw.setVisibility(View.GONE);
					} else {
						type = TargetType;
						for (position = 0; position < lib.TypePointIndex.length; position++) {
							if (Integer.parseInt(lib.TypePointIndex[position]) == type) {
								tw.setText(TypePoint[position]);
								break;
							}
						}
					}
					return v;
				}
			});

			mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
				@Override
				public void onPolygonClick(Polygon polygon) {
					PolygonClick(polygon);
				}
			});

			// While a shape is being added or edited, each vertex marker's tag is its index in
			// lib.RulerPoints. Dragging writes the new position there and redraws the edited area
			// or route live.
			mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDrag(Marker marker) {
					if (isAddArea || isUpdateArea || isAddRoute || isUpdateRoute) {
						int i = (int) marker.getTag();
						lib.RulerPoints.set(i, marker.getPosition());
						if (isAddArea || isUpdateArea) {
							libHelper.DrawEditArea();
						}
						if (isAddRoute || isUpdateRoute) {
							libHelper.DrawEditRoute();
						}
					}

				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
				}

				@Override
				public void onMarkerDragStart(Marker marker) {
				}
			});

			// The click result is whatever MarkerClick returns, which is always false, so the map
			// still centers on the marker and opens its info window.
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {

					return MarkerClick(marker);
				}
			});

			// Draws a vertical scale bar after each camera move. The map height in pixels and the
			// ground distance from the top-left to the bottom-left corner give Scale in pixels per
			// kilometre, and Delta is the height divided by 1000. The first threshold that Scale
			// falls under picks the bar length and its label.
			mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

				@Override
				public void onCameraIdle() {
					int X0, X1, Y0, Y1, height;
					float[] distance;
					double Distance, Delta, Scale;

					View view = findViewById(R.id.ScaleView);
					TextView tv = findViewById(R.id.tvScale);

					LatLng P0;
					LatLng P1;
					view.setVisibility(View.INVISIBLE);
					tv.setText("");

					SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
					height = 0;

					if (mapFragment != null) {
						if (mapFragment.isVisible()) {
							height = mapFragment.getView().getMeasuredHeight();
						}
					}

					X0 = 0;
					Y0 = 0;

					X1 = 0;
					Y1 = height;

					Point point1 = new Point(X0, Y0);
					Point point2 = new Point(X1, Y1);

					P0 = mMap.getProjection().fromScreenLocation(point1);
					P1 = mMap.getProjection().fromScreenLocation(point2);

					distance = new float[] {1};
					Location.distanceBetween(P0.latitude, P0.longitude, P1.latitude, P1.longitude, distance);

					Distance = distance[0];
					// Example: a height of 2000 px over 10000 m gives Scale = 200 px/km and Delta
					// = 2. The first bound above 200 is 250 * 2 = 500, so the bar is 200 * 2 = 400
					// px tall with the label "2 km", and its width is round(2 * 10) = 20 px.
					Delta = height / 1000.0;
					Scale = 0;

					// A hidden fragment leaves height at 0, so the distance is 0, Scale stays 0
					// and the bar remains hidden.
					if (Distance != 0) {
						Scale = (height * 1000) / distance[0];
					}

					if (Scale > 0) {
						try {
							if (Scale < 0.5 * Delta) {
								height = (int) (Scale * 1000);
								tv.setText("1000 " + getString(R.string.kilometre));
							} else if (Scale < 1 * Delta) {
								height = (int) (Scale * 500);
								tv.setText("500 " + getString(R.string.kilometre));
							} else if (Scale < 2.5 * Delta) {
								height = (int) (Scale * 200);
								tv.setText("200 " + getString(R.string.kilometre));
							} else if (Scale < 5 * Delta) {
								height = (int) (Scale * 100);
								tv.setText("100 " + getString(R.string.kilometre));
							} else if (Scale < 10 * Delta) {
								height = (int) (Scale * 50);
								tv.setText("50 " + getString(R.string.kilometre));
							} else if (Scale < 50 * Delta) {
								height = (int) (Scale * 10);
								tv.setText("10 " + getString(R.string.kilometre));
							} else if (Scale < 100 * Delta) {
								height = (int) (Scale * 5);
								tv.setText("5 " + getString(R.string.kilometre));
							} else if (Scale < 250 * Delta) {
								height = (int) (Scale * 2);
								tv.setText("2 " + getString(R.string.kilometre));
							} else if (Scale < 500 * Delta) {
								height = (int) (Scale);
								tv.setText("1 " + getString(R.string.kilometre));
							} else if (Scale < 2500 * Delta) {
								height = (int) (Scale * 0.2);
								tv.setText("200 " + getString(R.string.metre));
							} else if (Scale < 5000 * Delta) {
								height = (int) (Scale * 0.1);
								tv.setText("100 " + getString(R.string.metre));
							} else if (Scale < 10000 * Delta) {
								height = (int) (Scale * 0.05);
								tv.setText("50 " + getString(R.string.metre));
							} else {
								height = (int) (Scale * 0.01);
								tv.setText("10 " + getString(R.string.metre));
							}

							ViewGroup.LayoutParams params = view.getLayoutParams();
							params.width = MathUtils.round((float) Delta * 10);
							params.height = height;

							view.setLayoutParams(params);
							view.setVisibility(View.VISIBLE);
						} catch (Exception ignored) {
						}
					}
				}
			});

			// A tap on empty map clears the selection, target, route points and open panels. It
			// picks button mode 0 while the aim overlay is open, mode 1 otherwise.
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {

					// In edit modes a tap first hides the delete button. Below, navigation
					// keeps its target and line.
					if (isAddArea || isUpdateArea || isAddRoute || isUpdateRoute) {
						if (aim.view != null)
							aim.Hide_btDelete();
					}
					if (Navigate || NavigateRoute)
						return;

					lib.RoutePoints.clear();
					libHelper.InitStartFinishMarkers();

					btNavigate.setVisibility(View.INVISIBLE);
					BarStartNavigation.setVisibility(View.INVISIBLE);
					btReverseRouteNavigate.setVisibility(View.INVISIBLE);
					SelectedMarker = null;
					if (aim.view != null) {
						AddButtonsVisible(0);
					} else {
						AddButtonsVisible(1);
					}
					TargetLat = 0;
					TargetLng = 0;
					TargetAlt = 0;

					twl.setVisibility(View.INVISIBLE);
					imArrowTip.setVisibility(View.INVISIBLE);
					imArrowTip.setImageResource(0);
					twlEI.setVisibility(View.INVISIBLE);

					if (line != null) {
						line.remove();
					}
					// Widths return to the normal 8 from the selected 24.
					if (SelectedRoute != null) {
						SelectedRoute.setWidth(8);
						SelectedRoute = null;
					}
					if (SelectedArea != null) {
						SelectedArea.setStrokeWidth(8);
						SelectedArea = null;
					}
					BarPoint.setVisibility(View.INVISIBLE);
					BarPointAdditional.setVisibility(View.INVISIBLE);
					BarArea.setVisibility(View.INVISIBLE);
					BarRoute.setVisibility(View.INVISIBLE);
					libHelper.HideInfoObjectInfo();

					lvFolders.setVisibility(View.INVISIBLE);
					cbPoints.setVisibility(View.INVISIBLE);
					cbRoutes.setVisibility(View.INVISIBLE);
					cbAreas.setVisibility(View.INVISIBLE);
					tvPoints.setVisibility(View.INVISIBLE);
					tvRoutes.setVisibility(View.INVISIBLE);
					tvAreas.setVisibility(View.INVISIBLE);
				}
			});

			// A long press centers the camera on the pressed spot and opens the aim overlay with
			// no edit flag set. Its OK button later opens the save dialog for a new point there.
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					if (Navigate || NavigateRoute)
						return;

					AddButtonsVisible(0);

					UnselectAll();
					libHelper.CameraMoveTo(latLng, -1, -1, true);
					aim.addView();
				}
			});

			// Stored points, routes and areas are drawn only after permission is confirmed,
			// because this code sits behind the early return above.
			lib.DrawPoints();
			lib.DrawRoutes();
			lib.DrawAreas();

			// While the DB_POINTS setting is 0, points from MyPoints.txt in the app files
			// directory are converted into the database.
			if (AppSettings.getInt("DB_POINTS", 0) == 0) {
				libHelper.db_convert_points(getFilesDir() + "/MyPoints.txt");
			}

			// On a first run the default point types depend on the device country, with one list
			// for the USA and another for a group of Asian countries. en_US and en_GB locales also
			// switch units to imperial.
			if (isFirstRun) {
				String Types;
				Types =  lib.DEFAULT_TYPES;

				try {
					if (Locale.getDefault().getISO3Country().equals("USA")) {
						Types = "501;502;503;505;506;1;2;3;3001;3002;3003;3013;3014;3015;5000;6000;";
					}

					if (Locale.getDefault().getISO3Country().equals("IDN")
							|| Locale.getDefault().getISO3Country().equals("KOR")
							|| Locale.getDefault().getISO3Country().equals("JPN")
							|| Locale.getDefault().getISO3Country().equals("THA")
							|| Locale.getDefault().getISO3Country().equals("MYS"))
						Types = "501;502;505;506;1001;1002;3001;3002;3003;3013;3014;3015;6000;";

					SharedPreferences.Editor e = AppSettings.edit();
					e.putString(SETTINGS_TYPES, Types);
					e.apply();
				} catch (Exception ignored) {}

				if (Locale.getDefault().toString().equals("en_US") || Locale.getDefault().toString().equals("en_GB")) {
					isMetric = false;
					SharedPreferences.Editor e = AppSettings.edit();
					e.putInt(SETTINGS_UNITS, 1);
					e.apply();
				}

			}

			if (isMetric) {
				twSpeedEI.setText(R.string.speed);
			} else {
				twSpeedEI.setText(R.string.speedMPH);
			}
			// Imports any data URI the app was launched with. Intt was captured in Run before the
			// map was requested.
			libHelper.import_data(Intt.getData());

			// Replaces the polygon listener set above with this activity's onPolygonClick.
			mMap.setOnPolylineClickListener(this);
			mMap.setOnPolygonClickListener(this);

		} catch (Exception e) {
			lib.msg(e);
		}

		// The purchases listener handles purchases made later through remove_add. Once setup
		// succeeds, the subscription details and any existing subscription purchases are queried.
		// The first purchase found counts as premium, and initBannerView runs in both cases. A
		// disconnect is ignored, with no reconnect.
		mBillingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
				.enablePendingPurchases().build();
		final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					query_SKUs();

					QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
							.setProductType(BillingClient.ProductType.SUBS)
							.build();

					mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List list) {
							if (list.size() > 0)  {
								purchase_APP_PREMIUM = (Purchase) list.get(0);
								PurchaseAcknowled(purchase_APP_PREMIUM);
							}
							initBannerView();
						}
					});
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		};

		// The banner is shown before billing answers; initBannerView hides it again if a purchase
		// turns up.
		mAdView.setVisibility(View.VISIBLE);

		mBillingClient.startConnection(billingClientStateListener);

		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);
		// Allowed here because the permission check above has already passed.
		mMap.setMyLocationEnabled(true);
		try {
			// The last saved camera, defaulting to 0,0 at zoom 14 on first use.
			double lat = AppSettings.getFloat(SETTINGS_LAST_LATITUDE, 0);
			double lng = AppSettings.getFloat(SETTINGS_LAST_LONGTITUDE, 0);
			float zoom = AppSettings.getFloat(SETTINGS_LAST_ZOOM, 14);
			libHelper.CameraMoveTo(new LatLng(lat, lng), -1, zoom, false);
		} catch(Exception ignored) {}

		HideHintsDelayed();

		set_map_type();

		// && binds tighter than ||, so this reads "everything is already backed up, or the user
		// has answered". In that case a sign-in starts only if something is pending and
		// EnableBackup is 1, while -1 returns quietly. Otherwise something is pending and
		// EnableBackup is 0, so the question is asked. Example: EnableBackup 0, LastPointId 12 and
		// BackupLastPointId 10 show the dialog.
		try {
			if (LastPointId <= BackupLastPointId &&
					BackupedIdRoute >= NextIdRoute &&
					BackupedIdArea >= NextIdArea ||
					EnableBackup != 0) {

				try {
					if (LastPointId > BackupLastPointId ||
							BackupedIdRoute < NextIdRoute ||
							BackupedIdArea < NextIdArea) {

						if (EnableBackup > 0)  {
							requestSignIn();
						}
					}
				} catch (Exception e) {
					lib.msg(e);
				}
				return;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.enable_backup_question));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					lib.SaveIntSettings(SETTINGS_ENABLE_BACKUP, 1);
					requestSignIn();
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					lib.SaveIntSettings(SETTINGS_ENABLE_BACKUP, -1);
				}
			});
			builder.create().show();
		} catch (Exception e) {
			lib.msg(e);
		}
	}

	/**
	 * Applies the saved map type, satellite by default, at the end of onMapReady after the map
	 * started with no tiles.
	 */
	private void set_map_type() {
		int map_type;
		map_type = AppSettings.getInt(SETTINGS_MAP_TYPE, GoogleMap.MAP_TYPE_SATELLITE);

		// 11 stands for the normal map drawn with the night style
		if (map_type == 11) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_night_style));
		} else {
			mMap.setMapType(map_type);
		}
	}

	/**
	 * Clears selection state without breaking navigation. The selected marker and target survive
	 * while Navigate is set, and the route, its points and the target line survive while
	 * NavigateRoute is set. The area selection and all bars are always cleared. Errors are shown
	 * with lib.msg.
	 */
	public void UnselectAll() {
		try {

			if (!Navigate) {
				SelectedMarker = null;
				TargetLat = 0;
				TargetLng = 0;
			}
			if (!NavigateRoute) {
				if (SelectedRoute != null) {
					SelectedRoute.setWidth(8);
					SelectedRoute = null;
				}
				lib.RoutePoints.clear();
				libHelper.InitStartFinishMarkers();

				if (line != null) line.remove();

			}
			if (SelectedArea != null) {
				SelectedArea.setStrokeWidth(8);
			}
			SelectedArea = null;
			BarPoint.setVisibility(View.INVISIBLE);
			BarPointAdditional.setVisibility(View.INVISIBLE);
			BarRoute.setVisibility(View.INVISIBLE);
			BarArea.setVisibility(View.INVISIBLE);

			if (!(NavigateRoute) && !(Navigate)) {
				twl.setVisibility(View.INVISIBLE);
				imArrowTip.setVisibility(View.INVISIBLE);
				imArrowTip.setImageResource(0);
				twlEI.setVisibility(View.INVISIBLE);
				btNavigate.setVisibility(View.INVISIBLE);
				BarStartNavigation.setVisibility(View.INVISIBLE);
			}
			libHelper.HideInfoObjectInfo();
			btReverseRouteNavigate.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			lib.msg(e);
		}
	}

	/**
	 * Selects a route whose tag is its id and loads its points into memory in the current
	 * direction. When a fix exists, the target becomes the point that RouteFarthestPointOnRoad
	 * picks starting from the nearest route point, and RouteNavigationDistance is measured from
	 * that index. Without a fix the exception is swallowed and the target stays 0. Field 4 of the
	 * route data marks a favorite when it is "1" or "true".
	 */
	public void PolylineClick(Polyline polyline) {
		int idRoute;
		String[] RouteData;
		UnselectAll();
		libHelper.InitStartFinishMarkers();

		try {
			SelectedRoute = polyline;
			polyline.setWidth(24);
			idRoute = Integer.parseInt(String.valueOf(SelectedRoute.getTag()));

			libHelper.RouteToMemory(String.valueOf(idRoute), ReverseRouteNavigation);
			libHelper.InitStartFinishMarkers();

			RouteData = libHelper.getRouteData(String.valueOf(idRoute));
			try {
				int NearestIndex = libHelper.RouteNearestPoint(CurrentLocation);
				int ResultIndex = libHelper.RouteFarthestPointOnRoad(CurrentLocation, NearestIndex);
				TargetLat = lib.RoutePoints.get(ResultIndex).latitude;
				TargetLng = lib.RoutePoints.get(ResultIndex).longitude;

				libHelper.RouteNavigationDistance = libHelper.RouteDistanse(ResultIndex);

			} catch (Exception ignored) {
			}

			try {
				libHelper.DrawLine(CurrentLocation);
				twl.setVisibility(View.VISIBLE);
				imArrowTip.setVisibility(View.VISIBLE);
				twlEI.setVisibility(View.VISIBLE);

				btNavigate.setText(R.string.action_navigte);
				btNavigate.setVisibility(View.VISIBLE);
				BarStartNavigation.setVisibility(View.VISIBLE);
				btReverseRouteNavigate.setVisibility(View.VISIBLE);
			} catch (Exception ignored) {
			}
			FavoriteRoute = 0;

			if (RouteData[4].equals("1") || RouteData[4].equals("true")) {
				FavoriteRoute = 1;
			}
			if (FavoriteRoute == 1) {
				btFavoriteRoute.setImageResource(R.drawable.baseline_star_white_36);
			} else {
				btFavoriteRoute.setImageResource(R.drawable.baseline_star_border_white_36);
			}
			BarRoute.setVisibility(View.VISIBLE);
			libHelper.ShowInfoObject(libHelper.getInfoRoute(idRoute));
		} catch (Exception e) {
			lib.msg(e);
		}
	}

	/**
	 * Selects an area by its tag id, widens its outline to 24, and shows its bar and info.
	 */
	public void PolygonClick(Polygon polygon) {
		int idArea;
		UnselectAll();
		SelectedArea = polygon;
		polygon.setStrokeWidth(24);
		BarArea.setVisibility(View.VISIBLE);
		idArea = Integer.parseInt(String.valueOf(SelectedArea.getTag()));
		libHelper.ShowInfoObject(libHelper.getInfoArea(idArea));

	}

	/**
	 * Always returns false, so the map keeps its default centering and info window. The search
	 * marker and the route start and finish markers are skipped. While edit markers exist, a tap
	 * only picks the marker for deletion. Otherwise the marker becomes the selection. If it
	 * carries a point id tag it also becomes the target, and its info, report button color, type
	 * and favorite star are loaded. Untagged markers stop after selection.
	 */
	public boolean MarkerClick(Marker marker) {
		String[] data;
		try {
			if (marker.equals(FindMarker)) return false;
		} catch (Exception e) {
			lib.msg(e);
		}

		try {
			if ((lib.mapsActivity.Finish != null) && (lib.mapsActivity.Finish.equals(marker))
					|| (lib.mapsActivity.Start != null) && (lib.mapsActivity.Start.equals(marker))) {
				return false;
			}
			if (lib.RulerMarkers.size() > 0) {
				EditMarker = marker;
				aim.Show_btDelete();
				TargetTitle = marker.getTitle();
				TargetType = 0;

				return false;
			}
			UnselectAll();
			SelectedMarker = marker;
			if (marker.getTag() == null) {
				return false;
			}
		} catch (Exception e) {
			lib.msg(e);
		}
		AddButtonsVisible(0);
		if (Navigate || NavigateRoute) {
			return false;
		}
		try {
			btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_navigation_white_36dp), null, null);
			btNavigate.setText(R.string.action_navigte);
			btNavigate.setVisibility(View.VISIBLE);
			BarStartNavigation.setVisibility(View.VISIBLE);
			BarPoint.setVisibility(View.VISIBLE);
			BarPoint.setClickable(true);

			TargetLat = marker.getPosition().latitude;
			TargetLng = marker.getPosition().longitude;
			TargetTitle = marker.getTitle();
			try {
				// The report button turns green when at least one Report row belongs to this point
				// (type_parent 1), and dark silver otherwise.
				String recordsCount = lib.getDB1str("SELECT COUNT(*) FROM Report " +
						"WHERE id_parent = " + String.valueOf(marker.getTag()) +
						" and type_parent = 1 ");

				if (!recordsCount.equals("0")) {
					btReportPoint.setBackgroundColor(getResources().getColor(R.color.md_green_600));
				} else {
					btReportPoint.setBackgroundColor(getResources().getColor(R.color.DarkSilver));
				}
			} catch (Exception e) {
				lib.msg(e);
			}

			try {
				libHelper.ShowInfoObject(libHelper.getInfoPoint((int) marker.getTag()));
			} catch (Exception e) {
				lib.msg(e);
			}

			try {
				// Field 3 of the point data is the type code and field 7 is the favorite flag, "1"
				// or "true".
				data = libHelper.getPointData(String.valueOf(marker.getTag()));
				TargetType = Integer.parseInt(data[3]);
				TargetFavorite = 0;
				try {
					if (data[7] != null) {
						if ((data[7].equals("1")) || (data[7].equals("true"))) {
							TargetFavorite = 1;
						}
					}
				} catch (Exception e) {
					lib.msg(e);
				}
			} catch (Exception e) { lib.msg(e); }
			if (TargetFavorite == 1) {
				btFavoritePoint.setImageResource(R.drawable.baseline_star_white_36);
			} else {
				btFavoritePoint.setImageResource(R.drawable.baseline_star_border_white_36);
			}
		} catch (Exception e) { lib.msg(e); }
		try {
			LastSpeechTime = System.currentTimeMillis();
			libHelper.DrawLine(CurrentLocation);
			twl.setVisibility(View.VISIBLE);
			imArrowTip.setVisibility(View.VISIBLE);
			twlEI.setVisibility(View.VISIBLE);
		} catch (Exception e) { lib.msg(e); }
		return false;
	}

	/**
	 * Saves a point at the last fix without a dialog. The name is the default name followed by the
	 * current row count of Point, so with 41 points the suffix is "41". Coordinates are formatted
	 * with 7 decimals, and any comma is turned into a dot because String.format uses the default
	 * locale; for example "55,7558123" becomes "55.7558123". The type is "0", and accuracy and
	 * altitude are truncated to whole metres. Before any fix the exception is swallowed and
	 * nothing is saved.
	 */
	public void PointSaveQuick() {
		try {
			NewPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
			NewPointAccuracy = (int) mLastLocation.getAccuracy();
			NewPointAltiude = (int) mLastLocation.getAltitude();

			String DefaultPointName;
			DefaultPointName = lib.mapsActivity.getString(R.string.default_point_name);
			String sql;
			Cursor Data;
			sql = "SELECT COUNT(*) FROM Point ";
			Data = lib.db.rawQuery(sql, null);
			if (Data.moveToFirst()) {
				DefaultPointName += Data.getString(0);
			}
			Data.close();

			String Lat;
			String Lng;
			if (lib.mapsActivity.NewPoint != null) {
				Lat = String.format("%.7f", lib.mapsActivity.NewPoint.latitude).replace(",", ".");
				Lng = String.format("%.7f", lib.mapsActivity.NewPoint.longitude).replace(",", ".");

			} else {
				Lat = "";
				Lng = "";
			}

			String Accuracy = String.valueOf(NewPointAccuracy);
			String Altitude = String.valueOf(NewPointAltiude);
			String Time = String.valueOf(System.currentTimeMillis());

			String Folders = lib.CheckFolderByMonth();
			action_str = "add";
			lib.EditSave("save", DefaultPointName, Lat, Lng, Altitude,
					"0", Accuracy, "", Time, Folders);

			TargetType = 0;

			try {
				libHelper.ShowInfoObject(libHelper.getInfoPoint((int) SelectedMarker.getTag()));
			} catch (Exception ignored) {
			}

			UnselectAll();

		} catch (Exception ignored) { }
	}

	/**
	 * Uses the last fix as the new point when there is one, or null so the dialog starts without a
	 * position, then opens the save dialog in "add" mode.
	 */
	public void AddPoint() {
		if (mLastLocation != null) {
			NewPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
			NewPointAccuracy = (int) mLastLocation.getAccuracy();
			NewPointAltiude = (int) mLastLocation.getAltitude();
		} else {
			NewPoint = null;
		}
		libHelper.ShowSaveDialog("add");
	}

	/**
	 * Does nothing without a selected point. Otherwise it hides the info panel and opens the save
	 * dialog in "edit" mode.
	 */
	public void EditPoint() {
		if (SelectedMarker == null) return;
		libHelper.HideInfoObjectInfo();
		libHelper.ShowSaveDialog("edit");
	}

	/**
	 * Starts vertex editing of the selected area. The id and EditArea are taken before
	 * UnselectAll, which sets SelectedArea to null. The stored polygon is hidden and made
	 * non-clickable while the draft is drawn, and the aim opens with its save button.
	 */
	public void EditAreaPoints() {
		isUpdateArea = true;
		idEditArea = SelectedArea.getTag().toString();

		libHelper.AreaToMemory(idEditArea);
		libHelper.DrawEditArea();
		libHelper.InitEditMarkers(true);

		EditArea = SelectedArea;
		if (EditArea != null) {
			EditArea.setVisible(false);
			EditArea.setClickable(false);

		}
		aim.addView();
		aim.Show_btSave();

		UnselectAll();
		AddButtonsVisible(0);
	}

	/**
	 * Works like EditAreaPoints for the selected route. EditRoute is read before UnselectAll
	 * clears SelectedRoute, and ShowMessageCleanTime gets the route id first.
	 */
	public void EditRoutePoints() {
		isUpdateRoute = true;
		idEditRoute = SelectedRoute.getTag().toString();
		libHelper.ShowMessageCleanTime(idEditRoute);
		libHelper.RouteToMemory(idEditRoute);
		libHelper.DrawEditRoute();
		libHelper.InitEditMarkers(true);
		EditRoute = SelectedRoute;
		if (EditRoute != null) {
			EditRoute.setVisible(false);
			EditRoute.setClickable(false);
		}
		aim.addView();
		aim.Show_btSave();
		UnselectAll();
		AddButtonsVisible(0);
	}

	/**
	 * Enters area drawing. The mode flags are made exclusive, and any previous ruler line, ruler
	 * markers, draft polygon and ruler point list are cleared before the aim opens.
	 */
	void StartAddingArea() {
		isAddArea = true;
		isAddRoute = false;
		isRuler = false;
		aim.addView();
		if (lib.RulerPoints != null) {
			lib.RulerPoints.clear();
		}
		if (libHelper.RulerMarker != null) {
			libHelper.RulerMarker.remove();
		}
		if (libHelper.RulerPolyline != null) {
			libHelper.RulerPolyline.remove();
		}
		if (libHelper.AddedPolygon != null) {
			libHelper.AddedPolygon.remove();
		}
		if (libHelper.StartRulerMarker != null) {
			libHelper.StartRulerMarker.remove();
		}

		AddButtonsVisible(0);

	}

	/**
	 * Enters route drawing, with the same clearing as StartAddingArea.
	 */
	void StartAddingRoute() {
		isAddRoute = true;
		isAddArea = false;
		isRuler = false;
		aim.addView();
		if (lib.RulerPoints != null) {
			lib.RulerPoints.clear();
		}
		if (libHelper.RulerMarker != null) {
			libHelper.RulerMarker.remove();
		}
		if (libHelper.RulerPolyline != null) {
			libHelper.RulerPolyline.remove();
		}
		if (libHelper.AddedPolygon != null) {
			libHelper.AddedPolygon.remove();
		}
		if (libHelper.StartRulerMarker != null) {
			libHelper.StartRulerMarker.remove();
		}

		AddButtonsVisible(0);
	}

	/**
	 * Handles each new fix from the broadcast receiver. It records a track point when recording
	 * and updates the accuracy label. It retargets route navigation and, during navigation,
	 * recomputes turn hints and the target line. It also shows speed and moves the camera when the
	 * active follow mode asks for it.
	 */
	public void ReceiveLocation(Location loc) {

		String Acc;

		PrevCurrentLocation = CurrentLocation;
		if (tvLocationSearch!= null) {
			tvLocationSearch.setVisibility(View.GONE);
		}
		try {
			if (libHelper.TrackIdCurrent != null) {
				// A track point is added only when the fix is under 50 m accuracy and more than 5
				// m from the last recorded one. The first fix under 50 m is always added.
				if (((libHelper.PrevTrackLocation == null) || (libHelper.PrevTrackLocation.distanceTo(loc) > 5))
						&& (loc.getAccuracy() < 50)) {
					libHelper.TrackAddPoint(loc);
					libHelper.PrevTrackLocation = loc;
				}
			}
		} catch (Exception ignored) {}
		CurrentLocation = loc;
		mLastLocation = loc;
		try {
			int colorBackground99 = this.getResources().getColor(R.color.White99);
			// Locations built from a "location" broadcast have no accuracy set, so getAccuracy
			// returns 0 and they pass every accuracy check below.
			float acc = loc.getAccuracy();
			// Colors by accuracy: over 50 m gives white text on red, over 25 m dark red text,
			// under 10 m dark green, and anything else black. For example, 30 m gives dark red
			// text.
			if (acc > 50) {
				twAccuracy.setBackgroundColor(Color.RED);
				twAccuracy.setTextColor(Color.WHITE);
			}
			else if (acc > 25) {
				twAccuracy.setTextColor(0xFF660000);
				twAccuracy.setBackgroundColor(colorBackground99);
			} else {
				if ( (acc < 10)) {
					twAccuracy.setBackgroundColor(colorBackground99);
					twAccuracy.setTextColor(0xFF006400);
				} else {
					twAccuracy.setBackgroundColor(colorBackground99);
					twAccuracy.setTextColor(Color.BLACK);
				}
			}
			// The number is rounded to no decimals and the metre unit appended, so 12.6 shows as
			// "13" followed by the unit.
			Acc = String.format("%.0f" +
					lib.mapsActivity.getString(R.string.metre),
					acc);
			if (Acc.equals("") || Acc.equals("0") || Acc.equals("null")) {
				Acc = getString(R.string.not_defined_w);
			}
			twAccuracy.setText(Acc);
		} catch (Exception ignoored) {}

		// Each fix picks the nearest route point, moves forward from it to the point
		// RouteFarthestPointOnRoad returns, and makes that point the target.
		if (NavigateRoute) {
			TargetInd = libHelper.RouteNearestPoint(CurrentLocation);
			TargetInd = libHelper.RouteFarthestPointOnRoad(CurrentLocation, TargetInd);
			TargetLat = lib.RoutePoints.get(TargetInd).latitude;
			TargetLng = lib.RoutePoints.get(TargetInd).longitude;
			libHelper.RouteNavigationDistance = libHelper.RouteDistanse(TargetInd);
		}

		if (Navigate || NavigateRoute) {
			// Turn hints are recomputed once 15 s have passed since the last spoken hint, or when
			// AddOnRoadDetect and AddOnRoadDetectPrev differ.
			if ((System.currentTimeMillis() - LastSpechAddTurn > 15000) || AddOnRoadDetect != AddOnRoadDetectPrev) {
				if (this.PrevLocationAddTurn != null) {
					Location locTarget = new Location("Target");
					locTarget.setLatitude(TargetLat);
					locTarget.setLongitude(TargetLng);
					TurnHintInd = libHelper.TurnHint(PrevLocationAddTurn, locTarget, CurrentLocation);
					if (TurnHintInd > 0) {
						AddTurnStr = lib.mapsActivity.getString(lib.TurnHintResString[TurnHintInd]);
					}
					PrevLocationAddTurn = CurrentLocation;
				}
			}
			// The target line is redrawn only from fixes better than 50 m.
			if (CurrentLocation.getAccuracy() < 50) {
				libHelper.DrawLine(CurrentLocation);
			}
		}

		if (loc == null || loc.getAccuracy() >= 100) {

		} else {
			// Speed is shown only for fixes better than 100 m, converting m/s to km/h (×3.6) or
			// mph (×2.24); 10 m/s shows "36" or "22".
			try {
				if (isMetric) {
					twSpeed.setText(String.format("%.0f", loc.getSpeed() * 3.6));
				} else {
					twSpeed.setText(String.format("%.0f", loc.getSpeed() * 2.24));
				}
			} catch (Exception e) {
				twSpeed.setText("");
			}
		}

		// The camera follows when the navigation center mode is on during navigation, or when the
		// idle center mode is on outside navigation.
		if ((Navigate || NavigateRoute) && isMapCenterOnNavigate
				|| (!(NavigateRoute) && !(Navigate))
				&& isMapCener) {
				libHelper.CameraMoveTo(CurrentLocation, -1, -1, true);
		}
	}

	/**
	 * Draws the follow-mode icon and a short hint for the current mode, blue while navigating and
	 * black otherwise. Below API 23 the icon is set as the background; from API 23 it is set as
	 * the foreground. The hint hides after 2 seconds.
	 */
	public void drawbtMapAutoMoveImage() {

		try {
			tvHelpMapAutoMove.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

				if (NavigateRoute || Navigate) {
					if (isMapTurnOnNavigate) {
						btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_turn));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_turn));
					} else if (isMapCenterOnNavigate) {
						btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_center));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_center));
					} else {
						btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_none));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_manual));
					}
					btMapAutoMove.getBackground().setTint(Color.parseColor("#3868FF"));
					tvHelpMapAutoMove.setTextColor(Color.parseColor("#3868FF"));
				} else {
					if (isMapTurn) {
						btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_turn));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_turn));
					} else if (isMapCener) {
						btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_center));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_center));
					} else {
						btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_none));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_manual));
					}
					btMapAutoMove.getBackground().setTint(Color.parseColor("#000000"));
					tvHelpMapAutoMove.setTextColor(Color.parseColor("#000000"));
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (NavigateRoute || Navigate) {
					if (isMapTurnOnNavigate) {
						btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_turn));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_turn));
					} else if (isMapCenterOnNavigate) {
						btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_center));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_center));
					} else {
						btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_none));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_manual));
					}
					btMapAutoMove.getForeground().setTint(Color.parseColor("#3868FF"));
					tvHelpMapAutoMove.setTextColor(Color.parseColor("#3868FF"));
				} else {
					if (isMapTurn) {
						btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_turn));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_turn));
					} else if (isMapCener) {
						btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_center));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_center));
					} else {
						btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_none));
						tvHelpMapAutoMove.setText(getString(R.string.map_move_manual));
					}
					btMapAutoMove.getForeground().setTint(Color.parseColor("#000000"));
					tvHelpMapAutoMove.setTextColor(Color.parseColor("#000000"));
				}
			}

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						tvHelpMapAutoMove.setVisibility(View.GONE);
					} catch (Exception ignored) {
					}
				}
			}, 2000);

		} catch (Exception ignored) {}
	}

	/**
	 * Starts navigation, where a selected route takes precedence over a selected marker. The turn
	 * and speech timers are reset and the target is saved for later checks. The line is drawn, the
	 * button switched to stop, the buttons set to mode 0 and the compass restarted.
	 */
	public void navigate_start() {
		show_btAttention(true);
		if (SelectedRoute != null) {

			NavigateRoute = true;
			AddOnRoadDetectPrev = AddOnRoadDetect = getString(R.string.OffRoad);
		} else if (SelectedMarker != null) {
			Navigate = true;
		}

		AddTurnStr = "";
		CheckLat = TargetLat;
		CheckLng = TargetLng;
		libHelper.HideInfoObjectInfo();
		BarRoute.setVisibility(View.INVISIBLE);
		btReverseRouteNavigate.setVisibility(View.INVISIBLE);

		if (isMapTurnOnNavigate) {
			naviArrow.setVisibility(View.VISIBLE);
		}
		drawbtMapAutoMoveImage();

		twl.setText("....");
		lib.mapsActivity.LastSpeechTime = 0;
		libHelper.DrawLine(CurrentLocation);
		twl.setVisibility(View.VISIBLE);
		imArrowTip.setVisibility(View.VISIBLE);
		twlEI.setVisibility(View.VISIBLE);
		LastSpeedTime = System.currentTimeMillis();
		LastSpeechTime = 0;
		PrevSpeedLocation = null;
		PrevLocationAddTurn = CurrentLocation;
		LastSpechAddTurn = System.currentTimeMillis();
		LastSpechEI = "";

		btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_stop_white_36dp), null, null);
		btNavigate.setText(R.string.stop_navigation);
		btNavigate.setVisibility(View.VISIBLE);
		BarStartNavigation.setVisibility(View.INVISIBLE);
		AddButtonsVisible(0);
		BarPoint.setVisibility(View.INVISIBLE);
		BarPointAdditional.setVisibility(View.INVISIBLE);
		setupCompass();
		if (compass != null) {
			compass.stop();
			compass.start();
		}
	}

	/**
	 * Stops navigation and releases the compass. With no target (TargetLat 0) it only restores the
	 * start button and bar and returns. Otherwise it removes the line, clears the target,
	 * selection, route points and counters, and returns to mode 1 buttons.
	 */
	public void navigate_stop() {
		if (compass != null) {
			compass.stop();
			compass = null;
		}
		Navigate = false;
		NavigateRoute = false;

		if (TargetLat == 0) {
			naviArrow.setVisibility(View.INVISIBLE);
			btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_navigation_white_36dp), null, null);
			BarStartNavigation.setVisibility(View.VISIBLE);
			btNavigate.setText(R.string.action_navigte);
			return;
		}

		naviArrow.setVisibility(View.INVISIBLE);
		drawbtMapAutoMoveImage();
		if (line != null) {
			line.remove();
		}
		btNavigate.setVisibility(View.INVISIBLE);
		BarStartNavigation.setVisibility(View.INVISIBLE);
		btReverseRouteNavigate.setVisibility(View.INVISIBLE);
		btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_navigation_white_36dp), null, null);
		btNavigate.setText(R.string.action_navigte);
		SelectedMarker = null;
		Distance = 0;
		CountDistanceAlarm = 0;
		TargetLat = 0;
		TargetLng = 0;
		TargetAlt = 0;
		twl.setVisibility(View.INVISIBLE);
		imArrowTip.setVisibility(View.INVISIBLE);
		imArrowTip.setImageResource(0);
		twlEI.setVisibility(View.INVISIBLE);

		AddButtonsVisible(1);
		BarPoint.setVisibility(View.INVISIBLE);
		BarPointAdditional.setVisibility(View.INVISIBLE);
		lib.RoutePoints.clear();
		libHelper.InitStartFinishMarkers();
		if (SelectedRoute != null) {
			SelectedRoute.setWidth(8);
			SelectedRoute = null;
		}
		show_btAttention(false);
	}

	/**
	 * Asks for fine location only when it is not yet granted. The answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			askForLocationPermission();
		}
	}

	/**
	 * Shows an explanation first when the system says one is due. On Android 10 background
	 * location is requested together with fine location; on other versions fine location is
	 * requested alone.
	 */
	private void askForLocationPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Permission Needed!")
					.setMessage("Location Permission Needed!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
								ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.ACCESS_BACKGROUND_LOCATION},
										PERMISSIONS_REQUEST_LOCATION_START);
							}
							else {
								ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
										PERMISSIONS_REQUEST_LOCATION_START);
							}
						}
					}).setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_BACKGROUND_LOCATION},
						PERMISSIONS_REQUEST_LOCATION_START);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						PERMISSIONS_REQUEST_LOCATION_START);
			}
		}
	}

	/**
	 * On a grant, Run is called again to request the map and start updates, now with permission.
	 * From Android 11 the background permission is handled next: if it is granted, the drawer item
	 * and attention button go away. A denial sets allowed to -1. The background request uses the
	 * same code, so its answer comes here too, and grantResults[0] then concerns background
	 * location.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_LOCATION_START) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Run();
				allowed = 1;
				lib.msg(R.string.permission_is_obtained);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
						drawer.removeItem(drawer.getPositionFromIdentifier(R.id.notification_background));
						show_btAttention(false);

					} else {
						// The background prompt appears by itself while the ask flag is 0. The drawer
						// item and the attention button reset the flag to 0.
						if (AppSettings.getInt(SETTINGS_BACKGROUND_PERMISSION_ASK, 0) == 0) {
							askPermissionForBackgroundUsage();
						}
					}
				}
			} else {
				lib.msg(R.string.permission_is_not_obtained);
				allowed = -1;
			}
		} else {
			if (requestCode ==  PERMISSIONS_REQUEST_LOCATION_START) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Run();
					allowed = 1;
					lib.msg(R.string.permission_is_obtained);
				} else {
					allowed = -1;
					lib.msg(R.string.permission_is_not_obtained);
				}
			}
		}
	}

	/**
	 * Android 10 takes background location together with fine location. Later versions need a
	 * separate request once fine location is granted. Accepting the explanation sets the ask flag to
	 * 1, so it is not shown again by itself.
	 */
	private void askPermissionForBackgroundUsage() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.background_locaion_title)
					.setMessage(lib.mapsActivity.getString(R.string.app_name)
							+ " " + getString(R.string.background_locaion_info))
					.setPositiveButton(R.string.Set_background_location_permission,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(MapsActivity.this,
									new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
									PERMISSIONS_REQUEST_LOCATION_START);
							SharedPreferences.Editor e = AppSettings.edit();
							e.putInt(SETTINGS_BACKGROUND_PERMISSION_ASK, 1);
							e.apply();
						}}
					).setNegativeButton(
							lib.mapsActivity.getString(
									R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_BACKGROUND_LOCATION},
						PERMISSIONS_REQUEST_LOCATION_START);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
						PERMISSIONS_REQUEST_LOCATION_START);
			}
		}
	}

	/**
	 * Side drawer built in onCreate. Its items are found by their identifiers when they are
	 * removed.
	 */
	private Drawer.Result drawer;
	/**
	 * Handler of the pending hint-hiding task; each HideHintsDelayed call replaces it.
	 */
	private Handler hideUIHandler;

	/**
	 * Exits only on a second press within 2000 ms, stopping point navigation first. For example,
	 * presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms show the hint twice.
	 */
	@Override
	public void onBackPressed() {

		if (back_pressed + 2000 > System.currentTimeMillis()) {
			if (Navigate) {
				navigate_stop();
			}
			super.onBackPressed();
		} else lib.msg(R.string.exit_str);
		back_pressed = System.currentTimeMillis();
	}

	/**
	 * Order matters here. AppSettings is read first, the layout is set before the drawer and view
	 * lookups, and the receiver is registered before Run starts location updates. isFirstRun is
	 * computed before Run writes today's date. Run's location start returns early without
	 * permission, and a later grant calls Run again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ads initialize asynchronously; initBannerView runs when they are ready.
		MobileAds.initialize(this, new InitializationListener() {
			@Override
			public void onInitializationCompleted() {
				initBannerView();
			}
		});

		AppSettings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

		try {
			LocationManager mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = mlocManager .isProviderEnabled(LocationManager.GPS_PROVIDER);

			if(!enabled) {
				buildAlertMessageNoLocationService(enabled);
			}
		} catch (Exception e) {
			lib.msg(e);
		}

		lib.db_open();
		// Backup progress and the next ids to back up are read here, so onMapReady can decide
		// whether to ask or to sign in.
		BackupLastPointId = AppSettings.getInt(SETTINGS_BACKUP_LAST_POINT_ID, 1 );
		EnableBackup = AppSettings.getInt(SETTINGS_ENABLE_BACKUP, 0);
		BackupedIdRoute = AppSettings.getInt(SETTINGS_BACKUP_ROUTE_ID, 0);
		NextIdRoute = libHelper.getRouteBackupID(BackupedIdRoute);
		BackupedIdArea = AppSettings.getInt(SETTINGS_BACKUP_AREA_ID, 0);
		NextIdArea = libHelper.getAreaBackupID(BackupedIdArea);

		isMapTurnOnNavigate = AppSettings.getBoolean(SETTINGS_MAP_TURN_ON_NAVIGATE, false);
		isMapCenterOnNavigate = AppSettings.getBoolean(SETTINGS_MAP_CENTER_ON_NAVIGATE, true);
		isMapCener = false;
		isMapTurn = false;

		SettingsLineColor = AppSettings.getInt(SETTINGS_LINE_COLOR, Color.RED);
		SettingsLineWidth = AppSettings.getInt(SETTINGS_LINE_WIDTH, 18);
		SettingArrowSize = AppSettings.getInt(SETTINGS_ARROW_SIZE, 3);
		SettingsRoadSize = AppSettings.getInt(SETTINGS_ROAD_SIZE, 16);

		SettingBackupFileId = AppSettings.getString(SETTINGS_BACKUP_FILE_ID, "");

		// The default of 0 means metric.
		isMetric = AppSettings.getInt(SETTINGS_UNITS, 0) == 0;
		df = new SimpleDateFormat("yyyy-MM-dd");
		CurrentDateStr = df.format(new Date());

		// Reference comparison: true only when DATE_RUN is absent and the default itself is returned
		SettingDateRun = AppSettings.getString(SETTINGS_DATE_RUN, CurrentDateStr);
		isFirstRun = SettingDateRun == CurrentDateStr;

		setTitle("");
		CameraAngle = 1;
		MapDegree = (float) 0;
		Navigate = false;
		NavigateRoute = false;

		TargetLat = 0;
		TargetLng = 0;
		CheckLat = 0;
		CheckLng = 0;
		TargetType = 0;
		Distance = 0;

		setContentView(R.layout.activity_maps);

		// Each item carries a resource id as its identifier, which the click switch below matches.
		drawer = new Drawer()
				.withActivity(this)
				.withActionBarDrawerToggle(true)
				.addDrawerItems(
						new PrimaryDrawerItem().withName(R.string.action_remove_add).withIcon(FontAwesome.Icon.faw_android).withIdentifier(R.id.action_remove_add),
						new PrimaryDrawerItem().withName(R.string.action_settings).withIcon(FontAwesome.Icon.faw_cog).withIdentifier(R.id.action_settings),
						new PrimaryDrawerItem().withName("background setting").withIcon(FontAwesome.Icon.faw_android).withIdentifier(R.id.notification_background),
						new PrimaryDrawerItem().withName(R.string.action_filter).withIcon(FontAwesome.Icon.faw_filter).withIdentifier(R.id.action_filter),

						new PrimaryDrawerItem().withName(R.string.action_search).withIcon(FontAwesome.Icon.faw_search).withIdentifier(R.id.action_searsh),
						new PrimaryDrawerItem().withName(R.string.action_list_points).withIcon(FontAwesome.Icon.faw_list).withIdentifier(R.id.action_list_points),
						new PrimaryDrawerItem().withName(R.string.action_map_kind).withIcon(FontAwesome.Icon.faw_globe).withIdentifier(R.id.action_map_kind),
						new SectionDrawerItem().withName(getString(R.string.import_export)),
						new PrimaryDrawerItem().withName(R.string.action_import).withIcon(FontAwesome.Icon.faw_download).withIdentifier(R.id.action_import),
						new PrimaryDrawerItem().withName(R.string.action_export_points_GPX).withIcon(FontAwesome.Icon.faw_upload).withIdentifier(R.id.action_export_points_GPX),

						new PrimaryDrawerItem().withName(R.string.action_share_point_url).withIcon(FontAwesome.Icon.faw_upload).withIdentifier(R.id.action_share_point_url),
						new PrimaryDrawerItem().withName(R.string.action_share_app).withIcon(FontAwesome.Icon.faw_share_alt).withIdentifier(R.id.action_share_app),
						new SectionDrawerItem().withName(R.string.action_additional),

						new PrimaryDrawerItem().withName(R.string.compass).withIcon(FontAwesome.Icon.faw_compass).withIdentifier(R.id.action_compass),
						new PrimaryDrawerItem().withName(R.string.action_rotate_screen).withIcon(FontAwesome.Icon.faw_refresh).withIdentifier(R.id.action_rotate_screen),
						new PrimaryDrawerItem().withName(R.string.action_check_updates).withIcon(FontAwesome.Icon.faw_newspaper_o).withIdentifier(R.id.action_check_updates),

						new PrimaryDrawerItem().withName(R.string.data_full_copy).withIcon(FontAwesome.Icon.faw_archive).withIdentifier(R.id.action_copy_database),
						new PrimaryDrawerItem().withName(R.string.data_restore_copy).withIcon(FontAwesome.Icon.faw_archive).withIdentifier(R.id.action_restore_database)
				)
				.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
						SharedPreferences.Editor e = AppSettings.edit();
						switch (drawerItem.getIdentifier()) {
							// Resets the ask flag so the background prompt can appear again, then
							// asks.
							case R.id.notification_background:
								try {
									SharedPreferences.Editor e1 = AppSettings.edit();
									e1.putInt(SETTINGS_BACKGROUND_PERMISSION_ASK, 0);
									e1.apply();
									askPermissionForBackgroundUsage();

								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.accessibility_custom_action_0:
								try {
									PurchaseAcknowled(purchase_APP_PREMIUM);

								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_remove_add:
								try {
									remove_add();
								} catch (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_settings:
								try {
									libHelper.ShowSettingsDialog();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_filter:
								try {
									libHelper.ShowFilter();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;

							// Toggles the search bar. Opening it focuses the text and forces the
							// keyboard, and the search result index is reset each time.
							case R.id.action_searsh:
								try {
									if (BarSearch.getVisibility() == View.INVISIBLE) {
										BarSearch.setVisibility(View.VISIBLE);
										twSearch.requestFocus();
										twSearch.selectAll();

										imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

									} else {
										BarSearch.setVisibility(View.INVISIBLE);
									}
									libHelper.SearchPointId = 0;
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_list_points:
								try {
									libHelper.ShowListPoints();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_compass:
								try {
									libHelper.ShowCompass();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							// Each map type choice is applied and saved. The night choice saves 11
							// with the night style, and the normal choice clears any style.
							case R.id.action_map_kind:
								try {
									PopupMenu popup = new PopupMenu(lib.mapsActivity, view);
									popup.inflate(R.menu.menu_map_type);

									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
										public boolean onMenuItemClick(MenuItem item) {
											SharedPreferences.Editor e = AppSettings.edit();

											switch (item.getItemId()) {
												case R.id.action_MAP_TYPE_NORMAL:
													mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

													e.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
													e.apply();
													mMap.setMapStyle(null);
													break;
												case R.id.action_MAP_TYPE_NORMAL_NIGHT:
													mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

													e.putInt(SETTINGS_MAP_TYPE, 11);
													e.apply();

													mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_night_style));
													break;
												case R.id.action_MAP_TYPE_TERRAIN:
													mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

													e.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
													e.apply();
													break;

												case R.id.action_MAP_TYPE_HYBRID:
													mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

													e.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
													e.apply();
													break;

												case R.id.action_MAP_TYPE_NONE:
													mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

													e.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
													e.apply();
													break;
												default:
													return false;
											}
											return true;
										}
									});

									popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
										@Override
										public void onDismiss(PopupMenu menu) {

										}
									});

									popup.show();
								} catch  (Exception ex) {
									lib.msg(ex);
								}

								break;
							// Zips the database and shares the zip from the app's own downloads
							// directory.
							case R.id.action_copy_database:
								try {
									lib.ZipDB();
									String db_filename = lib.mapsActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
											+ "/" + getString(R.string.app_name) + ".zip";
									sendTextFile(lib.mapsActivity, db_filename);
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							// The picked file goes to unzip_db through
							// LauncherActionRestoreDatabase.
							case R.id.action_restore_database:
								try {
									Intent chooseFile;
									chooseFile = new Intent(Intent.ACTION_GET_CONTENT)
											.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
									LauncherActionRestoreDatabase.launch(chooseFile);
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;

							// Writes all points as GPX to the app downloads directory and shares
							// the file.
							case R.id.action_export_points_GPX:
								try {
									String filename = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
											+ "/" + getString(R.string.all_points) + ".gpx";
									libHelper.SavePointsGPX(filename);
									sendTextFile(lib.mapsActivity, filename);
								} catch (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_export:
								try {
									MenuMain.findItem(R.id.action_share_point_url).setEnabled(SelectedMarker != null);
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;

							case R.id.action_share_point_url:
								try {
									libHelper.SharePoint();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_share_app:
								try {
									libHelper.ShareApp();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_import:
								try {
									Intent chooseFile;
									chooseFile = new Intent(Intent.ACTION_GET_CONTENT)
											.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
									LauncherActionImport.launch(chooseFile);
								} catch  (Exception ex) {
									lib.msg(ex);
								}

								break;
							// Changing orientation recreates the activity, and onDestroy clears
							// TrackIdCurrent, so the user must confirm first during recording.
							// Otherwise it toggles between user landscape and user portrait.
							case R.id.action_rotate_screen:
								try {
									if (libHelper.TrackIdCurrent != null) {
										final AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
										builder.setMessage(getString(R.string.stop_record_route) + "?");
										builder.setPositiveButton(
												R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {

														if (lib.mapsActivity.getRequestedOrientation()
																== ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
															lib.mapsActivity.setRequestedOrientation(
																	ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
														} else {
															lib.mapsActivity.setRequestedOrientation(
																	ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
														}

													}
												});
										builder.setNegativeButton(
												R.string.no,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
													}
												});
										builder.create().show();
										return;
									}
									if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
										setRequestedOrientation(
												ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
									} else {
										setRequestedOrientation(
												ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
									}

								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
							case R.id.action_check_updates:
								try {
									libHelper.App();
								} catch  (Exception ex) {
									lib.msg(ex);
								}
								break;
						}
					}
				})
				.build();

		// The background-setting drawer item stays only on Android 11 and later while background
		// location is missing. Below Android 11 it is always removed.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					drawer.removeItem(drawer.getPositionFromIdentifier(R.id.notification_background));
				}
			} else {
				drawer.removeItem(drawer.getPositionFromIdentifier(R.id.notification_background));
			}
		} catch (Exception ignored) {}

		try {
			BarPoint = findViewById(R.id.BarPoint);
			BarPointAdditional = findViewById(R.id.BarPointAdditional);
			BarPoint.setVisibility(View.INVISIBLE);
			BarPointAdditional.setVisibility(View.INVISIBLE);
			BarRoute = findViewById(R.id.BarRoute);
			BarRoute.setVisibility(View.INVISIBLE);
			BarArea = findViewById(R.id.BarArea);
			BarArea.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			lib.msg(e);
		}

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

		mAdView = findViewById(R.id.banner_view);
		mAdView.setBannerAdEventListener(new BannerAdEventListener() {
			@Override
			public void onAdLoaded() {

			}

			@Override
			public void onAdFailedToLoad(@NonNull AdRequestError error) {

			}

			@Override
			public void onAdClicked() {

			}

			@Override
			public void onLeftApplication() {

			}

			@Override
			public void onReturnedToApplication() {

			}

			@Override
			public void onImpression(@Nullable ImpressionData impressionData) {

			}
		});

		indicator_record_route = findViewById(R.id.indicator_record_route);
		tv_record_route = findViewById(R.id.tv_record_route);

		// Receives both fused location fixes and messages from other screens. An "action" extra
		// chooses the message: save a point, report a location, select a point, route or area by
		// id, update a route or area after editing, or draw a heading line. Without that extra,
		// the intent is treated as a fused location update.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String id;
				String lat = null;
				String lng = null;
				String action;
				if (context == null || intent == null) return;
				action = intent.getStringExtra("action");
				if (action != null) {
					try {
						// Point fields come as strings from the edit screen; the type string is
						// then parsed to set TargetType.
						if (action.equals("save")) {
							String PointName = intent.getStringExtra("TEtext");
							String TLat = intent.getStringExtra("TLat");
							String TLng = intent.getStringExtra("TLng");
							String spType = intent.getStringExtra("spTypePoint");
							String Description = intent.getStringExtra("editDescription");
							String Accuracy = intent.getStringExtra("accuracy");
							String Altitude = intent.getStringExtra("altitude");
							String Time = intent.getStringExtra("time");
							String PointFolders = intent.getStringExtra("PointFolders");
							lib.EditSave(action, PointName, TLat, TLng, Altitude,
									spType, Accuracy, Description, Time, PointFolders);
							TargetType = Integer.parseInt(spType);
							try {
								libHelper.ShowInfoObject(libHelper.getInfoPoint((int) SelectedMarker.getTag()));
							} catch (Exception ignored) {
							}

							UnselectAll();
						} else if (action.equals("location")) {
							lat = intent.getStringExtra("lat");
							lng = intent.getStringExtra("lng");
							if (lat != null && lng != null) {
								// Only latitude and longitude are set, so this location has no
								// accuracy, speed or time.
								Location loc = new Location("");
								loc.setLatitude(Double.parseDouble(lat));
								loc.setLongitude(Double.parseDouble(lng));
								ReceiveLocation(loc);
							}
						} else if (action.equals("select_marker")) {
							id = intent.getStringExtra("id");
							libHelper.SelectPoint(id);

						} else if (action.equals("select_route")) {
							id = intent.getStringExtra("id");
							libHelper.SelectRoute(id);
						} else if (action.equals("select_area")) {
							id = intent.getStringExtra("id");
							libHelper.SelectArea(id);

						} else if (action.equals("route_edit")) {
							int color = intent.getIntExtra("color", Color.RED);
							String name = intent.getStringExtra("name");
							String description = intent.getStringExtra("description");
							String RouteFolders = intent.getStringExtra("RouteFolders");

							libHelper.UpdateSelectedRoute(name, color, description, RouteFolders);

							try {
							int routeId = Integer.parseInt(String.valueOf(SelectedRoute.getTag()));
							libHelper.ShowInfoObject(libHelper.getInfoRoute(routeId));

							} catch (Exception ignored) {}
						} else if (action.equals("area_edit")) {
							int color = intent.getIntExtra("color", Color.RED);
							String name = intent.getStringExtra("name");
							String description = intent.getStringExtra("description");
							String AreaFolders = intent.getStringExtra("AreaFolders");
							libHelper.UpdateSelectedArea(name, color, description, AreaFolders);
							try {
								int areaId = Integer.parseInt(String.valueOf(lib.mapsActivity.SelectedArea.getTag()));
								libHelper.ShowInfoObject(libHelper.getInfoArea(areaId));
							} catch (Exception e) {
								lib.msg(e);
							}
						} else if (action.equals("spy_point")) {
							// -1 when the heading extra is missing.
							int heading = intent.getIntExtra("heading", -1);
								libHelper.HeadingLine(heading);

						}
					} catch (Exception e) {
						lib.msg(e);
					}
				} else {
					// Location updates delivered by the fused location provider carry no "action" extra
					try {
						Bundle extras = intent.getExtras();
						// The fix is read from the extra key the fused provider uses for a single
						// location.
						Location loc = (Location) extras.get("com.google.android.location.LOCATION");
						if (loc != null) {
							ReceiveLocation(loc);
						}
						// The first fix beeps once and moves the camera to it at the saved zoom,
						// unless location search was cancelled.
						if ((!(isSetFirstLocation)) && (loc != null)) {
							isSetFirstLocation = true;
							lib.Beep(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 125);
							if (!(isCancelSearchLocation)) {
								try {
									libHelper.CameraMoveTo(CurrentLocation, -1,
											AppSettings.getFloat(SETTINGS_LAST_ZOOM, 14), false);
								} catch (Exception ignored) {}
							}
							if (tvLocationSearch != null) {
								tvLocationSearch.setVisibility(View.GONE);
							}
						}
					} catch (Exception e) {
						lib.msg(e);
					}
				}
			}

		};

		IntentFilter filter = new IntentFilter(BROADCAST_ACTION);

		// From API 26 the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.registerReceiver(broadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(broadcastReceiver, filter);
		}

		try {
			// Sets the speech language to the device locale once the engine is ready.
			tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					tts.setLanguage(Locale.getDefault());
				}
			});
		} catch (Exception ignored) {}

		checkPermission();

		Run();
	}

	/**
	 * Shows the location search hint, requests the map and keeps the launch intent for the import
	 * in onMapReady. It then stores today as the run date and starts location updates. Called from
	 * onCreate and again after permission is granted.
	 */
	public void Run() {
		try {
		tvLocationSearch = findViewById(R.id.tvLocationSearch);
			tvLocationSearch.setText(R.string.location_search);
			tvLocationSearch.setVisibility(View.VISIBLE);
		} catch (Exception ignored) {}

		try {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
			Points = new ArrayList<String[]>();
			SM = (SensorManager) getSystemService(SENSOR_SERVICE);
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			try {
				Intt = getIntent();
			} catch (Exception e) { lib.msg(e); }

			SharedPreferences.Editor e = AppSettings.edit();
			e.putString(SETTINGS_DATE_RUN, CurrentDateStr);
			e.apply();

			startLocationUpdates();
		} catch (Exception e) {
			lib.msg(e);
		}
	}

	/**
	 * Attention button handler. It resets the ask flag and raises the background permission
	 * prompt.
	 */
	public void onbtAttention(View view) {
		SharedPreferences.Editor e = AppSettings.edit();
		e.putInt(SETTINGS_BACKGROUND_PERMISSION_ASK, 0);
		e.apply();
		askPermissionForBackgroundUsage();
	}

	/**
	 * Looks up the search text with the Geocoder and drops the previous search marker. A new
	 * marker goes on the first result and the camera animates there. An IOException, for example
	 * with no network, is shown to the user.
	 */
	public void onMapSearch() {
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());

		String location = twSearch.getText().toString();

		if (FindMarker != null) {
			FindMarker.remove();

		}

		if ((location == null) && (!location.equals(""))) {
			return;
		}
		List<Address> addressList;
		try {
			addressList = geocoder.getFromLocationName(location, 1);
			if ((addressList.size() > 0)) {
				Address address = addressList.get(0);
				LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
				FindMarker = mMap.addMarker(new MarkerOptions().position(latLng).title(""));
				mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

			}

		} catch (IOException e) {
			lib.msg(e);
		}
	}

	/**
	 * Shares a file through ACTION_SEND. The FileProvider authority is the package name plus
	 * ".provider", which must match a provider declared for the app.
	 */
	public void sendTextFile(Context context, String FilePath) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		File file = new File(FilePath);

		Uri uri = FileProvider.getUriForFile(
				this,
				getApplicationContext()
						.getPackageName() + ".provider",
				file);

		emailIntent.setType("*/*");
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		context.startActivity(emailIntent);
	}

	/**
	 * Registered as a field initializer, which happens before onCreate as
	 * registerForActivityResult requires. A picked file is passed to import_data.
	 */
	ActivityResultLauncher<Intent> LauncherActionImport = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent resultData = result.getData();
						Uri uri = resultData.getData();
						libHelper.import_data(uri);
					}
				}
			});

	/**
	 * Same registration pattern; the picked archive goes to unzip_db.
	 */
	ActivityResultLauncher<Intent> LauncherActionRestoreDatabase = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent resultData = result.getData();
						Uri uri = resultData.getData();
						libHelper.unzip_db(uri);
					}
				}
			});

    /**
     * One button both starts and stops navigation, depending on the two static flags.
     */
    public void onbtNavigation(View view) {
        if (!Navigate && !NavigateRoute) {
            navigate_start();
        } else {
            navigate_stop();
        }

    }

	/**
	 * Asks for confirmation, then deletes the selected point by its id tag and returns to idle
	 * buttons.
	 */
	public void onbtDeletePoint(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.action_delete_point) + " ?");
		builder.setPositiveButton(
				R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							libHelper.DeleteSelectedPoint(String.valueOf((int) SelectedMarker.getTag()));
							UnselectAll();
							AddButtonsVisible(1);
						} catch (Exception ignored) {}
					}
				});
		builder.setNegativeButton(
				R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.create().show();
	}

	public void onbtEditPoint(View view) {
		EditPoint();
	}

	/**
	 * Favorite toggles do nothing without a selection. Otherwise the stored flag is changed and
	 * the star redrawn.
	 */
	public void onbtChangeFavotitePoint(View view) {
		if (SelectedMarker == null)
			return;
		libHelper.UpdatePointFavorite();
		libHelper.DrawFavoritePointButton();
	}

	public void onbtChangeFavotiteRoute(View view) {
		if (SelectedRoute == null)
			return;
		libHelper.UpdateRouteFavorite();
		libHelper.DrawFavoriteRouteButton();
	}

	public void onbtAddAreaClick(View view) {
		StartAddingArea();
	}

	public void onbtAddRouteClick(View view) {
		StartAddingRoute();
	}

	public void onbtCancelAddClick(View view) {
		AddButtonsVisible(1);
	}

	/**
	 * Closes the add menu before opening the new point dialog.
	 */
	public void onbtAddPoint(View view) {
		AddButtonsVisible(1);
		AddPoint();
	}

	public void onbtAddClick(View view) {
		AddButtonsVisible(2);
	}

    /**
     * Opens SpyPointActivity and marks it so onPause keeps location updates. The flag is cleared
     * if starting fails.
     */
    public void onbtAddSpyPointClick(View view){
        try {
            Intent intent;
            intent = new Intent(lib.mapsActivity.getApplicationContext(), SpyPointActivity.class);
            lib.mapsActivity.startActivity(intent);
            isRunSpyPointActivity = true;
        }catch(Exception e) {
            lib.msg(e);
            isRunSpyPointActivity = false;
        }
    }

	/**
	 * Reopens the aim with all edit modes off, so its OK button saves a new point at the aim
	 * position.
	 */
	public void onbtAddPointSelective(View view) {
		AddButtonsVisible(0);
		if (aim != null) {
			aim.removeView();
		}
		isAddRoute = false;
		isAddArea = false;
		isRuler = false;
		aim.addView();
	}

	public void onbtDeleteRoute(View view) {
		libHelper.DeleteSelectedRoute();
	}

	public void onbtEditRoute(View view) {
		libHelper.HideInfoObjectInfo();
		libHelper.ShowSaveRouteDialog();
	}

	public void onbtEditRoutePoints(View view) {
		EditRoutePoints();
	}

	public void onbtDeleteArea(View view) {
		libHelper.DeleteSelectedArea();
	}

	public void onbtEditArea(View view) {
		libHelper.HideInfoObjectInfo();
		libHelper.ShowEditAreaDialog();
	}

	public void onbtEditAreaPoints(View view) {
		EditAreaPoints();
	}

	public void onbtChangeFavotiteArea(View view) {
		if (SelectedArea == null)
			return;
		libHelper.UpdatAreaFavorite();
		libHelper.DrawFavoriteAreaButton();
	}

	/**
	 * Polygon taps are ignored while a shape is being added or edited and during navigation.
	 */
	@Override
	public void onPolygonClick(Polygon polygon) {
		if (!isAddArea && !isUpdateArea && !isAddRoute &&
				!isUpdateRoute && !Navigate && !NavigateRoute) {
			AddButtonsVisible(0);
			PolygonClick(polygon);
		}
	}

	/**
	 * Route taps are ignored only during navigation; routes under edit are already non-clickable.
	 */
	@Override
	public void onPolylineClick(Polyline polyline) {
		if ((!Navigate) && (!NavigateRoute)) {
			AddButtonsVisible(0);
			PolylineClick(polyline);
		}
	}

	/**
	 * Leaves the aim. A ruler with fewer than two points is reset and an edited original shape is
	 * shown again. Draft drawings and edit markers are removed and lib.RulerPoints is emptied
	 * before returning to idle buttons.
	 */
	public void onbtAimCancelClick(View view) {
		if (isRuler && (lib.RulerPoints.size() < 2)) {
			isRuler = false;
			lib.RulerPoints.clear();

			btRuler.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_ruler_off));

			twRuler.setText(getText(R.string.finish_ruler));
		}
		if (isAddArea || isUpdateArea) {

			if (EditArea != null) {
				EditArea.setVisible(true);
				EditArea.setClickable(true);
			}
			if (libHelper.AddedPolygon != null)
				libHelper.AddedPolygon.remove();

			libHelper.InitEditMarkers(false);
			lib.RulerPoints.clear();
			isAddArea = false;
			isUpdateArea = false;
		}
		if (isAddRoute || isUpdateRoute) {

			if (EditRoute != null) {
				EditRoute.setVisible(true);
				EditRoute.setClickable(true);
			}
			if (libHelper.RulerPolyline != null)
				libHelper.RulerPolyline.remove();
			libHelper.InitEditMarkers(false);
			lib.RulerPoints.clear();
			isAddRoute = false;
			isUpdateRoute = false;
		}

		aim.removeView();
		if (libHelper.StartRulerMarker != null) {
			libHelper.StartRulerMarker.remove();
		}

		AddButtonsVisible(1);
	}

	/**
	 * Converts the aim position to map coordinates and uses it according to the mode. It inserts a
	 * vertex into an area or route draft, extends the ruler, or opens the save dialog for a new
	 * point. A second OK at the same spot is ignored because NewPoint already equals it.
	 */
	public void onbtAimOkClick(View view) {
		LatLng aimLatLng = null;
		try {
			Point point = new Point(aim.getLeft() + aim.getHeight() / 2, aim.getTop() + aim.getWidth() / 2);
			aimLatLng = mMap.getProjection().fromScreenLocation(point);
		} catch (Exception ignored) {}

		if (NewPoint != null && aimLatLng != null && NewPoint.equals(aimLatLng)) {
			return;
		}
		NewPoint = aimLatLng;

		if (isAddArea || isUpdateArea) {
			aim.Hide_btDelete();
			// The new vertex is inserted at the index from getNearestAreaPointIndex. Saving
			// becomes possible from two points, and a start marker marks the first point only
			// while it is alone.
			int index = libHelper.getNearestAreaPointIndex(NewPoint);
			lib.RulerPoints.add(index, NewPoint);
			libHelper.DrawEditArea();
			libHelper.InitEditMarkers(true);
			if (lib.RulerPoints.size() > 1) {
				aim.Show_btSave();
			}
			if (lib.RulerPoints.size() == 1) {
				libHelper.StartRulerMarker = mMap.addMarker(new MarkerOptions().position(lib.RulerPoints.get(0))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.type3010))
						.zIndex(1001));
			} else if (libHelper.StartRulerMarker != null) {
				libHelper.StartRulerMarker.remove();
			}
		} else if (isAddRoute || isUpdateRoute) {
			int index = libHelper.getNearestRoutePointIndex(aimLatLng);
			lib.RulerPoints.add(index, NewPoint);
			libHelper.DrawEditRoute();
			libHelper.InitEditMarkers(true);
			if (lib.RulerPoints.size() > 1) {
				aim.Show_btSave();
			}
		} else if (isRuler) {
			// Ruler points are appended in order, and the dotted red line is redrawn over all of
			// them.
			lib.RulerPoints.add(NewPoint);
			if (lib.RulerPoints.size() > 0) {
				if (libHelper.RulerPolyline != null) {
					libHelper.RulerPolyline.remove();
				}
				libHelper.RulerPolyline = mMap.addPolyline(new PolylineOptions().addAll(lib.RulerPoints)
						.clickable(false).width(12).color(Color.RED).zIndex(1000));
				List<PatternItem> pattern = Arrays.asList(new Dot(), new Gap(10));
				libHelper.RulerPolyline.setPattern(pattern);
			}
			if (lib.RulerPoints.size() == 1) {
				libHelper.StartRulerMarker = mMap.addMarker(new MarkerOptions().position(lib.RulerPoints.get(0))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.type3010))
						.zIndex(1001));
			}
			// The length label sits at the last point. For example, 850 m gives "850.0" plus the
			// metre unit and 2340 m gives "2.3" plus the kilometre unit. The bitmap is 35 px wide
			// per character and 70 px tall.
			if (lib.RulerPoints.size() > 1) {
				LatLng lastPoint = lib.RulerPoints.get(lib.RulerPoints.size() - 1);
				float length = libHelper.RouteLength(lib.RulerPoints);
				String[] text = {""};
				if (length > 0 && length <= 1000) {
					text[0] = String.format("%.1f", length) + getString(R.string.metre);
				} else if (length >= 1000) {
					text[0] = String.format("%.1f", length / 1000) + getString(R.string.kilometre);
				}
				Bitmap bitmap = Bitmap.createBitmap(text[0].length() * 35, 70, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
				Bitmap textBitmap = libHelper.drawTextToBitmap(bitmap, text);
				if (libHelper.RulerMarker != null) {
					libHelper.RulerMarker.remove();
				}
				libHelper.RulerMarker = mMap.addMarker(new MarkerOptions().position(lastPoint)
						.icon(BitmapDescriptorFactory.fromBitmap(textBitmap)).zIndex(1001));
			}
		} else {
			aim.removeView();
			libHelper.ShowSaveDialog("addLongClick");
			AddButtonsVisible(1);
		}
	}

	/**
	 * Saves the draft. If AddArea, UpdateArea, SaveRulerToTrack or UpdateRoute reports failure,
	 * the method returns at once and leaves edit mode and the aim open so the user can continue.
	 * On success the edit markers and drafts are removed and the buttons return to idle.
	 */
	public void onbtAimSaveClick(View view) {
		if (isAddArea || isUpdateArea) {
			if (isAddArea)
				if (!libHelper.AddArea(lib.RulerPoints))
					return;
			if (isUpdateArea)
				if (!libHelper.UpdateArea(idEditArea))
					return;

			libHelper.InitEditMarkers(false);
			if (libHelper.AddedPolygon != null)
				libHelper.AddedPolygon.remove();
			isAddArea = false;
			isUpdateArea = false;
		} else if (isAddRoute || isUpdateRoute) {
			if (isAddRoute)
				if (!libHelper.SaveRulerToTrack())
					return;
			if (isUpdateRoute)
				if (!libHelper.UpdateRoute(idEditRoute))
					return;

			libHelper.InitEditMarkers(false);
			isAddRoute = false;
			isUpdateRoute = false;
		}

		if (libHelper.RulerPolyline != null) {
			libHelper.RulerPolyline.remove();
		}

		AddButtonsVisible(1);

		aim.removeView();

	}

	/**
	 * Removes the first ruler point equal to the tapped marker's position, hides save once fewer
	 * than two points remain, and redraws the draft.
	 */
	public void onbtAimDeleteClick(View view) {

		lib.RulerPoints.remove(EditMarker.getPosition());
		if (lib.RulerPoints.size() < 2) {
			aim.Hide_btSave();
		}
		EditMarker.remove();
		if (isAddArea || isUpdateArea) {
			libHelper.DrawEditArea();
		}
		if (isAddRoute || isUpdateRoute) {
			libHelper.DrawEditRoute();
		}

		aim.Hide_btDelete();
	}

	/**
	 * Swaps the point bar for its extra actions bar.
	 */
	public void onbtPointAdvanced(View view) {
		BarPointAdditional.setVisibility(View.VISIBLE);
		BarPoint.setVisibility(View.INVISIBLE);
	}

	/**
	 * Cycles the follow mode: none, center, turn, then none again. Outside navigation the mode is
	 * kept only in memory, and the compass runs only in turn mode. During navigation the
	 * navigation flags are saved, and the arrow is shown in turn mode.
	 */
	public void onbtMapAutoMove(View view) {
		if (!NavigateRoute && !Navigate) {
			if (!isMapTurn && !isMapCener) {
				isMapCener = true;
				libHelper.CameraMoveTo(CurrentLocation, -1, -1, true);
			} else if (isMapCener) {
				isMapCener = false;
				isMapTurn = true;
				libHelper.CameraMoveTo(CurrentLocation, -1, -1, true);
			} else if (isMapTurn) {
				isMapTurn = false;
				isMapCener = false;
			}
			if (isMapTurn) {
				setupCompass();
				if (compass != null) {
					compass.stop();
					compass.start();
				}
			} else {
				if (compass != null) {
					compass.stop();
					compass = null;
				}
			}
		} else {
			SharedPreferences.Editor editor = AppSettings.edit();
			if (!isMapTurnOnNavigate && !isMapCenterOnNavigate) {

				isMapCenterOnNavigate = true;
				libHelper.CameraMoveTo(CurrentLocation, -1, -1, true);
			} else if (isMapCenterOnNavigate) {
				isMapCenterOnNavigate = false;
				isMapTurnOnNavigate = true;
				libHelper.CameraMoveTo(CurrentLocation, -1, -1, true);
			} else if (isMapTurnOnNavigate) {
				isMapTurnOnNavigate = false;
				isMapCenterOnNavigate = false;
			}
			editor.putBoolean(SETTINGS_MAP_TURN_ON_NAVIGATE, isMapTurnOnNavigate);
			editor.putBoolean(SETTINGS_MAP_CENTER_ON_NAVIGATE, isMapCenterOnNavigate);

			if (isMapTurnOnNavigate) {
				naviArrow.setVisibility(View.VISIBLE);
				setupCompass();

				if (compass != null) {
					compass.stop();
					compass.start();
				}
			} else {
				naviArrow.setVisibility(View.INVISIBLE);
                if (compass != null) {
                    compass.stop();
                    compass = null;
                }
			}
			editor.apply();

		}

		drawbtMapAutoMoveImage();
	}

	public void onbtMenu(View view) {
		drawer.openDrawer();
	}

	/**
	 * Opens the report dialog for the selected point with the point report type.
	 */
	public void onbtPhoto(View view) {
		libHelper.ShowSaveReportDialog(SelectedMarker.getTag().toString(), type_report_point);
	}

	/**
	 * Removes the search marker, hides the keyboard and closes the search bar.
	 */
	public void onbtCancelSearch(View view) {
		if (FindMarker != null) {
			FindMarker.remove();
		}
		try {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ignored) {}
		BarSearch.setVisibility(View.INVISIBLE);
	}

	/**
	 * Toggles ruler mode. It is ignored while an area is being added or edited or a route is being
	 * added. Turning it off clears the ruler points, line and markers.
	 */
	public void onbtRulerClick(View view) {
		if (isAddArea || isUpdateArea || isAddRoute) {
			return;
		}
		if (!isRuler) {
			isRuler = true;
			if (lib.RulerPoints != null) {
				lib.RulerPoints.clear();
			}
			aim.addView();
			AddButtonsVisible(0);
		} else {
			isRuler = false;
			aim.removeView();
			if (lib.RulerPoints != null) {
				lib.RulerPoints.clear();
			}
			if (libHelper.RulerPolyline != null) {
				libHelper.RulerPolyline.remove();
			}
			if (libHelper.RulerMarker != null) {
				libHelper.RulerMarker.remove();
			}
			if (libHelper.StartRulerMarker != null) {
				libHelper.StartRulerMarker.remove();
			}

			AddButtonsVisible(1);
		}
	}

    public void onbtSharePoint(View view) {
        BarPointAdditional.setVisibility(View.INVISIBLE);
        libHelper.ShareSelectedPoint();
    }

    public void onbtShareRoute(View view) {
        libHelper.ShareSelectedRoute();
    }

    public void onbtShareArea(View view) {
        libHelper.ShareSelectedArea();
    }

	/**
	 * An IOException from sharing is ignored.
	 */
	public void onbtShareUrlPoint(View view) {
		try {
			libHelper.SharePoint();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Registers for fused updates delivered as broadcasts. The intent is limited to this package.
	 * FLAG_MUTABLE lets the provider add the location extra, and FLAG_UPDATE_CURRENT with a fixed
	 * request code reuses one PendingIntent. Without fine location permission it returns before
	 * requesting.
	 */
	public void startLocationUpdates() {
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

		Intent intent = new Intent(MapsActivity.BROADCAST_ACTION);
		intent.setPackage(getPackageName());
		locationReceiverPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(),
				LOCATION_JOB_SERVICE_RECEIVER_CODE,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE
						|PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mFusedLocationClient.requestLocationUpdates(createLocationRequest(), locationReceiverPendingIntent);

	}

	/**
	 * Shares a QR code of a Google Maps link to the target. The URL is encoded into a 300 by 300
	 * matrix and painted pixel by pixel in black and white. The image is saved as qr.png in the
	 * app downloads directory and shared through FileProvider. The quality value is ignored for
	 * PNG.
	 */
	public void onbtQR(View view) throws WriterException {
		Uri gmmIntentUri;

		gmmIntentUri = Uri.parse("https://maps.google.com/?hl=ru&q=loc:" + lib.mapsActivity.TargetLat + "," + lib.mapsActivity.TargetLng);

		int size = 300;
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix matrix = writer.encode(gmmIntentUri.toString(), BarcodeFormat.QR_CODE, size, size);

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		if (bitmap != null) {
			try {
				String FileName = (getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)) + "/" + "qr.png";
				File ff = new File(FileName);
				FileOutputStream fos = new FileOutputStream(ff);
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
				fos.flush();
				fos.close();

				Uri bmpUri = FileProvider.getUriForFile(
						this,
						getApplicationContext()
								.getPackageName() + ".provider",
						ff);

				libHelper.shareImageUri(bmpUri);

			} catch (Exception ex) {
				lib.msg(ex);
			}
		}
	}

	/**
	 * Opens a weather page for the target coordinates in a browser.
	 */
	public void onbtWhetherOnPoint(View view) {
		BarPointAdditional.setVisibility(View.INVISIBLE);
		Uri gmmIntentUri;

		gmmIntentUri = Uri.parse("https://www.windy.com/" + TargetLat + "/" + TargetLng);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		startActivity(mapIntent);
	}

	public void onbtExternalNavigatorOpen(View view) {
		BarPointAdditional.setVisibility(View.INVISIBLE);
		libHelper.ExternalNavigatorOpen();
	}

	/**
	 * The button text holds the state: "REC" starts recording and "STOP" ends it. On Android 11
	 * and later, starting asks for background location if it is missing. The indicator pulse
	 * starts after an 8-second offset.
	 */
	public void onbtRec(View view) {
		if (btRec.getText().equals("REC")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					askPermissionForBackgroundUsage();
				}
			}
            try {

                indicator_record_route.setVisibility(View.VISIBLE);
                tv_record_route.setText(libHelper.DistanceStr((float) 0));
                tv_record_route.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(MapsActivity.this
                        ,R.anim.indicator_pulse);
                animation.setStartOffset(8000);
                indicator_record_route.startAnimation(animation);
            } catch (Exception ignored) { }

            btRec.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_rec));
			btRec.setTextColor(Color.WHITE);
			libHelper.TrackStart();
			btRec.setText("STOP");
			twRec.setText(getText(R.string.stop_record_route));
			lib.msg(R.string.start_record_track);

			lib.Beep(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);

			AddButtonsVisible(1);
			show_btAttention(true);
		} else {
			libHelper.TrackFinish();
			btRec.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_stop));
			btRec.setTextColor(Color.RED);
			btRec.setText("REC");
			twRec.setText(getText(R.string.start_record_route));

			lib.msg(R.string.stop_record_track);
			lib.Beep(ToneGenerator.TONE_CDMA_ANSWER, 100);

			AddButtonsVisible(1);
            try {
                indicator_record_route.getAnimation().cancel();
                indicator_record_route.clearAnimation();
                indicator_record_route.setVisibility(View.INVISIBLE);
                tv_record_route.setVisibility(View.INVISIBLE);
            } catch (Exception ignored) { }
			show_btAttention(false);
		}
	}

	/**
	 * The attention button is shown only on Android 11 and later while background location is
	 * missing. Passing false always hides it.
	 */
	private void show_btAttention(boolean Status) {
		try {
			Button btAttention = findViewById(R.id.btAttention);
			if (Status) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						btAttention.setVisibility(View.VISIBLE);
					}
				}
			} else {
				btAttention.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Signs in with email and the Drive file scope. The result arrives in LauncherGoogleSignIn.
	 */
	private void requestSignIn() {
		GoogleSignInClient mGoogleSignInClient;
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)

						.requestEmail()
						.requestScopes(new Scope(DriveScopes.DRIVE_FILE))
						.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions);

		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		LauncherGoogleSignIn.launch(signInIntent);
	}

	ActivityResultLauncher<Intent> LauncherGoogleSignIn = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent resultData = result.getData();
						handleSignInResult(resultData);
					}
				}
			});

	/**
	 * After a successful sign-in, builds a Drive client and uploads only what is newer than the
	 * last backup. All points go as one GPX when LastPointId exceeds BackupLastPointId, then at
	 * most one route file and one area file for NextIdRoute and NextIdArea. For example, with
	 * BackupedIdRoute 5 and a next id of 7, route 7 is saved with the track name, 7 and "_" as its
	 * prefix.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> {

					GoogleAccountCredential credential = null;
					try {
						credential =
								GoogleAccountCredential.usingOAuth2(
										this, Collections.singleton(DriveScopes.DRIVE_FILE));
						credential.setSelectedAccount(googleAccount.getAccount());
					} catch (Exception e) {
						lib.msg(e);
					}
					Drive googleDriveService =
							new Drive.Builder(
									AndroidHttp.newCompatibleTransport(),
									new GsonFactory(),
									credential)
									.setApplicationName(getString(R.string.backup_copying))
									.setRootUrl(AppSettings.getString(SETTINGS_DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL))
									.build();
					mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
					try {
						BackupLastPointId = AppSettings.getInt(SETTINGS_BACKUP_LAST_POINT_ID, 1);
						if (LastPointId > BackupLastPointId) {
							String filename = (getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
									+ "/" + getString(R.string.all_points) + ".gpx";
							libHelper.SavePointsGPX(filename);
							libHelper.BackupFile(getString(R.string.all_points), ".gpx", filename, 0, 0);
						}
						BackupedIdRoute = AppSettings.getInt(SETTINGS_BACKUP_ROUTE_ID, 0);
						NextIdRoute = libHelper.getRouteBackupID(BackupedIdRoute);
						if (BackupedIdRoute < NextIdRoute) {
							String filename = (getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
									+ "/" + getString(R.string.track) + ".gpx";
							libHelper.SaveSelectedRouteGPX(NextIdRoute, filename);
							libHelper.BackupFile(getString(R.string.track) + NextIdRoute + "_", ".gpx", filename, NextIdRoute, 0);
						}
						BackupedIdArea = AppSettings.getInt(SETTINGS_BACKUP_AREA_ID, 0);
						NextIdArea = libHelper.getAreaBackupID(BackupedIdArea);

						if (BackupedIdArea < NextIdArea) {
							String filename = (getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
									+ "/" + getString(R.string.area) + ".gpx";
							libHelper.SaveSelectedAreaGPX(NextIdArea, filename);
							libHelper.BackupFile(getString(R.string.area) + NextIdArea + "_", ".gpx", filename, 0, NextIdArea);
						}

					} catch (Exception e) {
						lib.msg(e);
					}
				})
				.addOnFailureListener( e -> {
					lib.msg("Unable to sign in: " + e);
				});
	}

    /**
     * Starts the subscription purchase with the first offer token; without loaded details nothing
     * happens. A launch result other than OK shows its debug message.
     */
    private void remove_add() {
		if (productDetails != null) {
			String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
			ImmutableList productDetailsParamsList =
					ImmutableList.of(
							BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(productDetails)
									.setOfferToken(offerToken)
									.build()
					);
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.build();
			BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				lib.msg(billingResult.getDebugMessage());
			}
		}
    }

	/**
	 * Asks for the details of the premium subscription and keeps the first result in
	 * productDetails.
	 */
	public void query_SKUs() {
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(
								ImmutableList.of(
										QueryProductDetailsParams.Product.newBuilder()
												.setProductId(APP_PREMIUM)
												.setProductType(BillingClient.ProductType.SUBS)
												.build()

										)
								)
						.build();

		final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult,
					List<ProductDetails> productDetailsList) {
				if (productDetailsList != null && productDetailsList.size() > 0) {
					productDetails = productDetailsList.get(0) ;
				}
			}

		};
		mBillingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				productDetailsResponseListener
				);
	}

	/**
	 * An unacknowledged purchase leads to a confirmation dialog whose OK sends the acknowledgment.
	 * The response handler then shows a message and removes the drawer item. Null or already
	 * acknowledged purchases do nothing.
	 */
	public void PurchaseAcknowled(final Purchase purchase) {
		if (purchase == null) {
			return;
		}

		if (!purchase.isAcknowledged()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(lib.mapsActivity);
					builder.setMessage(R.string.subscription_confirm);
					builder.setPositiveButton(
							R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									AcknowledgePurchaseParams acknowledgePurchaseParams =
											AcknowledgePurchaseParams.newBuilder()
													.setPurchaseToken(purchase.getPurchaseToken())
													.build();
									AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
											new AcknowledgePurchaseResponseListener() {
										public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													lib.msg(R.string.OK);
													mAdView.clearAnimation();
													drawer.removeItem(drawer.getPositionFromIdentifier(R.id.accessibility_custom_action_0));
												}
											});
										}
									};

									mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
											acknowledgePurchaseResponseListener);

								}
							});
					builder.setNegativeButton(
							R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					builder.create().show();
				}
			});
		}
	}

	/**
	 * Product id of the subscription.
	 */
	public static final String APP_PREMIUM = "offroad_navigator_premium";

	/**
	 * Called by billing after a purchase flow. The first purchase hides the ads and is offered for
	 * acknowledgment.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		 @Override
		 public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

			if (purchases != null && purchases.size() > 0) {
				purchase_APP_PREMIUM = purchases.get(0);

				if (purchase_APP_PREMIUM != null) {
					AddsHide();
					PurchaseAcknowled(purchase_APP_PREMIUM);
				}
			}
		}
	};

	/**
	 * Empty text does nothing. The switch chooses between a Geocoder place search and a search of
	 * stored objects, and the keyboard is hidden afterwards.
	 */
	public void onbtSearch(View view) {
		if (twSearch.getText().toString().equals("")) return;
		Switch sw_find_on_map = findViewById(R.id.sw_find_on_map);
		if (sw_find_on_map.isChecked()) {

			onMapSearch();
		} else {
			libHelper.SearchObject(twSearch.getText().toString());
		}
		try {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ignored) {}
	}

	/**
	 * Toggles the visit mark of the selected point. When RemoveVisitPlace finds nothing to remove,
	 * a mark is added with the configured minutes, for example 1440 shown as 24 hours. The marker
	 * is then removed and created again with visitTime, which stays 0 when the mark was removed.
	 */
	public void onbtVisitPlace(View view) {
		if (SelectedMarker != null) {


			long visitTime = 0;
			if (!lib.RemoveVisitPlace(1, (int) SelectedMarker.getTag())) {
				lib.AddVisitPlace(1, (int) SelectedMarker.getTag());
				visitTime = AppSettings.getInt(SETTINGS_LAST_VISIT, 1440);
				lib.msg(getString(R.string.add_mark_last_visit) + " "
						+ String.valueOf(visitTime / 60) + getString(R.string.hour));
			}
			String Lat = String.valueOf(SelectedMarker.getPosition().latitude);
			String Lng = String.valueOf(SelectedMarker.getPosition().longitude);
			String Description = SelectedMarker.getTitle().toString();
			String Type = String.valueOf(TargetType);
			int id = (int) SelectedMarker.getTag();

			SelectedMarker.remove();
			SelectedMarker = lib.getMarker(Lat, Lng, Description, Type, visitTime, id);
		}
	}

	/**
	 * Flips the route direction and selects the route again, so the target and distance are
	 * recomputed.
	 */
	public void onbtReverseRouteNavigate(View view) {
		ReverseRouteNavigation = !ReverseRouteNavigation;

		if (SelectedRoute != null) {
			PolylineClick(SelectedRoute);
		}
	}

	/**
	 * Labels toggle their check boxes; nothing is saved until the folder panel closes.
	 */
	public void ontvAreasClick(View view) {
		cbAreas.setChecked(!cbAreas.isChecked());
	}

	public void ontvPointsClick(View view) {
		cbPoints.setChecked(!cbPoints.isChecked());
	}

	public void ontvRoutesClick(View view) {
		cbRoutes.setChecked(!cbRoutes.isChecked());
	}

	/**
	 * Saves the switch state right away.
	 */
	public void onsw_soundClick(View view) {
		SharedPreferences.Editor editor = AppSettings.edit();
		editor.putBoolean(SETTINGS_SOUND_OFF, sw_sound.isChecked());
		editor.apply();
	}

	public void onsw_vibroClick(View view) {
		SharedPreferences.Editor editor = AppSettings.edit();
		editor.putBoolean(SETTINGS_VIBRO, sw_vibro.isChecked());
		editor.apply();
	}

	/**
	 * Opens or closes the folder panel. Closing saves the three show settings, clears the map and
	 * redraws points, routes and areas under the current filter.
	 */
	public void onbtFoldersShow(View view) {

		if (lvFolders.getVisibility() != View.VISIBLE) {
			lib.InitListFolders(lvFolders, lib.FilterFolders, this);
			lvFolders.setVisibility(View.VISIBLE);
			cbPoints.setVisibility(View.VISIBLE);
			cbRoutes.setVisibility(View.VISIBLE);
			cbAreas.setVisibility(View.VISIBLE);
			tvPoints.setVisibility(View.VISIBLE);
			tvRoutes.setVisibility(View.VISIBLE);
			tvAreas.setVisibility(View.VISIBLE);
			AddButtonsVisible(3);
        } else {
            lvFolders.setVisibility(View.INVISIBLE);
            cbPoints.setVisibility(View.INVISIBLE);
            cbRoutes.setVisibility(View.INVISIBLE);
            cbAreas.setVisibility(View.INVISIBLE);
            tvPoints.setVisibility(View.INVISIBLE);
            tvRoutes.setVisibility(View.INVISIBLE);
            tvAreas.setVisibility(View.INVISIBLE);
            lib.SaveBoolSettings(FILTER_POINTS_SHOW, cbPoints.isChecked());
            lib.SaveBoolSettings(FILTER_ROUTES_SHOW, cbRoutes.isChecked());
            lib.SaveBoolSettings(FILTER_AREAS_SHOW, cbAreas.isChecked());
            lib.MapClear();
            lib.DrawPoints();
            lib.DrawRoutes();
            lib.DrawAreas();
			AddButtonsVisible(1);
        }
    }

	/**
	 * Closes the folder panel without saving check box changes or redrawing, then opens the folder
	 * editor.
	 */
	public void onbtFolderEditShow(View view) {
		AddButtonsVisible(1);
		lvFolders.setVisibility(View.INVISIBLE);
		cbPoints.setVisibility(View.INVISIBLE);
		cbRoutes.setVisibility(View.INVISIBLE);
		cbAreas.setVisibility(View.INVISIBLE);
		tvPoints.setVisibility(View.INVISIBLE);
		tvRoutes.setVisibility(View.INVISIBLE);
		tvAreas.setVisibility(View.INVISIBLE);
		tvPoints.setVisibility(View.INVISIBLE);
		tvRoutes.setVisibility(View.INVISIBLE);
		tvAreas.setVisibility(View.INVISIBLE);
		libHelper.ShowEditFolder();

	}
}
