/*
 * Finds a distant spot by crossing two bearing lines. The camera preview serves as a sight and the
 * gravity and magnetic sensors give a compass heading. Each OK press takes a bearing from the
 * current GPS position in lib.mapsActivity. The first press stores a line; the second crosses it
 * with the new one through InterceptionPoint and, on success, saves the crossing as a new point,
 * then returns to MapsActivity. Sensor listeners and the camera are released in onPause and taken
 * again in onResume. A press does nothing while the map has no current location.
 */
package ru.pribenia.offroadnavigator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SpyPointActivity extends AppCompatActivity implements SensorEventListener {

    private Camera mCamera;
    private CameraPreview mPreview;
    private PictureCallback mPicture;

    private Context myContext;

    private LinearLayout cameraPreview;

    /**
     * null means that sighting has not been taken yet.
     */
    LatLng FarLatLng_first=null;
    LatLng FarLatLng_second=null;
    LatLng CurrentLatLng_first=null;
    LatLng CurrentLatLng_second=null;

    /**
     * Starts at 0. The first zoom press, in or out, sets it to 1.
     */
    int zoom_level=0;

    private boolean cameraFront = false;

    private TextView tvHeading,tvInfo1,tvInfo2;
    private SensorManager sensorManager;
    private Sensor sensorGravity;
    private Sensor sensorMagneticField;
    /**
     * Compass heading in whole degrees, kept within 0..359 by onSensorChanged and read by
     * onbtOkClick.
     */
    private int heading;

    public static Bitmap bitmap;

    /**
     * The latest gravity (A) and magnetic (M) readings. Each event updates one triple, and the
     * heading is recomputed from the latest values of both.
     */
    private double xA, yA, zA, xM, yM, zM;

    private ArrayList<LatLng> Locations= new ArrayList<>();
    private List<Integer> Heading= new ArrayList<>();
    private int heading_min=361;
    private int heading_max=-1;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    private PictureCallback getPictureCallback() {
        return new PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
     }

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spy_point);



        tvHeading = findViewById(R.id.tvHeading);
        tvInfo1 = findViewById(R.id.tvInfo1);
        tvInfo2 = findViewById(R.id.tvInfo2);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // finish() only schedules closing, so the rest of onCreate still runs after this Toast.
        if(sensorGravity == null){
            Toast.makeText(this, "Gravity sensor is not available.", Toast.LENGTH_LONG).show();
            finish();
        }
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if(sensorMagneticField == null){
            Toast.makeText(this, "Magnetic sensor is not available.", Toast.LENGTH_LONG).show();
            finish();
        }


        // Without the permission no camera is opened here; onResume opens it later and builds the
        // preview.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // Rationale is not shown; the permission is not requested again

            } else {
                //  No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            myContext = this;
            mCamera = Camera.open();
            // Rotates the preview by 90 degrees for the portrait screen.
            mCamera.setDisplayOrientation(90);

            cameraPreview = findViewById(R.id.cPreview);
            mPreview = new CameraPreview(myContext, mCamera);
            cameraPreview.addView(mPreview);

            mCamera.startPreview();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the fastest-rate sensor stream while the screen is not in front.
        sensorManager.unregisterListener(this);

        releaseCamera();
    }


    private void releaseCamera() {
        // The null check turns a second call into a no-op. Setting mCamera to null makes onResume
        // open the camera again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Capped at 10. The preview is scaled by the whole zoom level, from 1x to 10x. Errors are
     * ignored, for example when there is no preview.
     */
    public void btZoomInClick(View view){
        try {
            zoom_level++;
            if (zoom_level>10) zoom_level=10;
            mPreview.setScaleX(zoom_level);
            mPreview.setScaleY(zoom_level);
        } catch (Exception ignored){}
    }

    public void btZoomOutClick(View view){
        try {
            zoom_level--;
            // Not below 1, so the preview is never scaled to 0 or less.
            if (zoom_level<1) zoom_level=1;
            mPreview.setScaleX(zoom_level);
            mPreview.setScaleY(zoom_level);
        } catch (Exception ignored){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // Both sensors are needed, because every heading combines gravity and magnetic
            // readings.
            sensorManager.registerListener(this,  sensorGravity, SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(this,  sensorMagneticField, SensorManager.SENSOR_DELAY_FASTEST);

            // mCamera is null after onPause released it, or when the camera permission came after
            // onCreate, which then made no preview. The preview is made when missing, then bound
            // to the newly opened camera.
            if (mCamera == null) {
                mCamera = Camera.open();
                mCamera.setDisplayOrientation(90);
                mPicture = getPictureCallback();
                if (mPreview == null) {
                    cameraPreview = findViewById(R.id.cPreview);
                    cameraPreview.addView(mPreview = new CameraPreview(this, mCamera));
                }
                // Binds the preview to the camera just opened, whether the preview is new or was
                // kept from before.
                mPreview.refreshCamera(mCamera);
            }
        } catch (Exception e){lib.msg(e);}
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Если пришли данные Гравитационного сенсора
            if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // Копируем значения
                xA = event.values[0];
                yA = event.values[1];
                zA = event.values[2];
            }

            // Если пришли данные Сенсора магнитного поля
            if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Копируем значения
                xM = event.values[0];
                yM = event.values[1];
                zM = event.values[2];
            }

            // Создаем рабочие поля
            double pitch; // Наклонение
            double roll;  // Крен
            // Рассчитываем наклонение
            pitch = Math.atan2(-xA, Math.sqrt(yA*yA + zA*zA));
            // Рассчитываем крен
            roll = Math.atan2(yA, zA);
            // переменные для расчета
            double cosRoll, sinRoll, cosPitch, sinPitch;
            // Рассчитаем cos и sin крена
            cosRoll = Math.cos(roll);
            sinRoll = Math.sin(roll);
            // Рассчитаем cos и sin наклонения
            cosPitch = Math.cos(pitch);
            sinPitch = Math.sin(pitch);

            // atan2 gives radians, 57.29577951 (180/π) turns them into degrees, and the result is
            // shifted by -90. The int cast cuts toward zero, so -0.7 becomes 0.
            heading = (int)(Math.atan2(
                    yM * cosRoll - ((float) zM) * sinRoll,
                    xM * cosPitch + ((float) yM) * sinRoll * sinPitch + ((float) zM) * cosRoll * sinPitch) * 57.29577951) - 90;

            while (heading>=360) heading-=360;
            while(heading<0) heading+=360;
            if (heading==360) heading=0;
            tvHeading.setText(String.valueOf(heading));
        } catch (Exception e){lib.msg(e);}
    }

    public void onbtOkClick(View view) {
        try {
            if (lib.mapsActivity.CurrentLocation!=null){
                double latitude = lib.mapsActivity.CurrentLocation.getLatitude();
                double longitude = lib.mapsActivity.CurrentLocation.getLongitude();
                LatLng CurrentLatLng = new LatLng(latitude, longitude);
                // computeOffsetOrigin returns the point from which a 10 000 m walk along
                // heading+180 reaches the current position. That point lies 10 km from the current
                // position along the sighted heading, which makes the far end of the bearing line.
                LatLng FarLatLng = SphericalUtil.computeOffsetOrigin(CurrentLatLng, 1000 * 10, heading+180);
                Locations.add(FarLatLng);
                Heading.add(heading);

                // First sighting: store this line and switch the hint from the first text to the
                // second.
                if (FarLatLng_first == null) {
                    FarLatLng_first = FarLatLng;
                    CurrentLatLng_first = CurrentLatLng;
                    tvInfo1.setVisibility(View.INVISIBLE);
                    tvInfo2.setVisibility(View.VISIBLE);
                } else {
                    // Second sighting: intersect the two stored lines. Once both are set, later
                    // presses only add to the lists and beep.
                    if (FarLatLng_second == null) {
                        FarLatLng_second = FarLatLng;
                        CurrentLatLng_second = CurrentLatLng;

                        LatLng newwp=null;
                        try {
                            // A failed intersection is caught here and leaves newwp null, which
                            // gives the alert beep and no point.
                            newwp = InterceptionPoint(CurrentLatLng_first,FarLatLng_first,CurrentLatLng_second,FarLatLng_second);
                        }catch (Exception e){
                            lib.msg(e);
                        }
                        if (newwp==null){
                            lib.Beep(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE,1000);
                        }
                        else{
                            String Imya = lib.mapsActivity.getString(R.string.detected_far);
                            // The name gets the current row count of Point added to it. For
                            // example, with 12 rows the name ends in "12".
                            Cursor ZapisiList = lib.db.rawQuery("SELECT COUNT(*) FROM Point ",null);
                            if (ZapisiList.moveToFirst()) {
                                Imya += ZapisiList.getString(0);
                            }
                            ZapisiList.close();

                            lib.SetPoint(newwp,"0", Imya,"0","0","","","");
                        }
                        onBackPressed();
                    }
                }
                // A short confirmation beep for every press that had a location, including the
                // second one after the map was brought back.
                lib.Beep(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE,100);
            }
        }catch (Exception e){lib.msg(e);}
    }

    /**
     * Latitude is used as x and longitude as y. The two lines are intersected in plain degree
     * space, with no spherical correction. Double division never throws, so parallel lines or
     * equal latitudes, which give Infinity or NaN, throw an ArithmeticException here.
     */
    public static LatLng InterceptionPoint(LatLng a1, LatLng a2, LatLng b1, LatLng b2) {
        // Latitude is treated as x and longitude as y.
        double a1x = a1.latitude;
        double a1y = a1.longitude;
        double a2x = a2.latitude;
        double a2y = a2.longitude;
        double b1x = b1.latitude;
        double b1y = b1.longitude;
        double b2x = b2.latitude;
        double b2y = b2.longitude;


        // Each line is written as y = slope*x + intercept. Example: a1=(0,0), a2=(1,1) gives
        // aSlope=1, aIntercept=0; b1=(0,1), b2=(1,0) gives bSlope=-1, bIntercept=1. The
        // intersection is x=0.5, y=0.5.
        double aSlope = (a2y - a1y) / (a2x - a1x);
        double aIntercept = (a1y * a2x - a1x * a2y) / (a2x - a1x);

        double bSlope = (b2y - b1y) / (b2x - b1x);
        double bIntercept = (b1y * b2x - b1x * b2y) / (b2x - b1x);


        // Found by setting aSlope*x + aIntercept equal to bSlope*x + bIntercept. Equal slopes give
        // a zero divisor here.
        double x = (bIntercept - aIntercept) / (aSlope - bSlope);
        // y is found by putting x back into line a.
        double y = aSlope * (bIntercept - aIntercept) / (aSlope - bSlope) + aIntercept;

        if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y))
            throw new ArithmeticException("The bearing lines do not cross");
        return new LatLng(x, y);
    }
}
