/*
 * Colours a frame image green while the device lies flat, red otherwise, from accelerometer
 * readings. The owning fragment calls onResume and onPause to register and unregister it; on a
 * device without an accelerometer both do nothing.
 */
package ego.emy.boxmaker.detail.cam;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

import ego.emy.boxmaker.R;

import java.lang.ref.WeakReference;

public class SensorAccelerometer implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Weak so the listener does not keep the view alive once its layout is gone.
     */
    private WeakReference<ImageView> imageViewPosition;

    SensorAccelerometer(Context context, ImageView imageViewPosition) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.imageViewPosition = new WeakReference<ImageView>(imageViewPosition);
        }
    }

    void onPause() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    void onResume() {
        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(
                    this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Flat means x and y within ±0.5 m/s² and z, which carries gravity of about 9.81 when the
        // screen faces up, between 9.5 and 10.5. Example: (0.2, -0.3, 9.8) gives green, while
        // (0.2, 0.7, 9.7) gives red because y is out of range.
        if (event.values[0] < 0.5 && event.values[0] > -0.5
                && event.values[1] < 0.5 && event.values[1] > -0.5
                && event.values[2] < 10.5 && event.values[2] > 9.5) {
            imageViewPosition.get().setImageResource(R.drawable.green_frame);
        } else imageViewPosition.get().setImageResource(R.drawable.red_frame);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
