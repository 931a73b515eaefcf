/*
 * Bridges Android rotation sensors to Unity by sending messages to the "Ground" object.
 * checkForRotationVector reports whether a rotation-vector sensor exists, and startAccelerometer
 * registers this listener on the game rotation-vector sensor so that each event reaches Unity as
 * three comma-separated angles. The two share sensorManager.
 */
package com.telsalio.gyroscope;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SensorDetect implements SensorEventListener {

    SensorManager sensorManager;
    Sensor rotationVector, gameRotation;

    public boolean isRotationVector(Context c) {
        sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (null != rotationVector)
            return true;

        else
            return false;
    }

    public void checkForRotationVector(Context c) {

        if (isRotationVector(c))
            UnityPlayer.UnitySendMessage("Ground", "hasRotationVector", "true");
        else
            UnityPlayer.UnitySendMessage("Ground", "hasRotationVector", "false");

    }

    public void startAccelerometer(Context c) {

        sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        gameRotation = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensorManager.registerListener(this, gameRotation, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopSensorManager() {
        // sensorManager is only set by isRotationVector or startAccelerometer, so one of them must
        // run first.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Converts each rotation component to degrees and sends them to Unity
        String _x = null, _y = null, _z = null;

        // Positive components map to (2 - v) * 180 and the rest to |v| * 180; for example, 0.5
        // gives 270 and -0.5 gives 90.
        if (event.values[0] > 0) {
            _x = String.valueOf((1 - event.values[0] + 1) * 180);
        } else if (event.values[0] <= 0) {
            _x = String.valueOf(Math.abs(event.values[0] * 180));
        }

        if (event.values[1] > 0) {
            _y = String.valueOf((1 - event.values[1] + 1) * 180);
        } else if (event.values[1] <= 0) {
            _y = String.valueOf(Math.abs(event.values[1] * 180));
        }

        if (event.values[2] > 0) {
            _z = String.valueOf((1 - event.values[2] + 1) * 180);
        } else if (event.values[2] <= 0) {
            _z = String.valueOf(Math.abs(event.values[2] * 180));
        }

        // Each angle is subtracted from 360, so 0.5 ends as 90, -0.5 as 270, and 0 as 360; the
        // three values go out in x,y,z order.
        String val = (360 - Float.parseFloat(_x)) + "," + (360 - Float.parseFloat(_y)) + "," + (360 - Float.parseFloat(_z));

        Log.e("game rotation values : ", val);

        UnityPlayer.UnitySendMessage("Ground", "onRotationValueChange", val);


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
