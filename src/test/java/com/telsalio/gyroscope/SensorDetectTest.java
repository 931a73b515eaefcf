/*
 * Checks under Robolectric that SensorDetect reports whether a rotation vector sensor exists and
 * streams game rotation values to the game only between start and stop. Sensors are added through
 * the shadow of the application's sensor manager.
 */
package com.telsalio.gyroscope;

import static com.telsalio.Host.received;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorDetectTest {

    Context context = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    @Test
    public void reportsWhetherTheDeviceHasRotationVector() {
        // The first check runs before any sensor exists, so the messages arrive as false, then
        // true.
        new SensorDetect().checkForRotationVector(context);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        new SensorDetect().checkForRotationVector(context);
        assertEquals(List.of("Ground.hasRotationVector(false)", "Ground.hasRotationVector(true)"), received());
    }

    @Test
    public void streamsRotationInDegreesUntilStopped() {
        Sensor gameRotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(gameRotation);
        SensorDetect detect = new SensorDetect();
        detect.startAccelerometer(context);
        // The values 0.5, -0.5 and 0.25 are expected to arrive as 90.0, 270.0 and 45.0 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gameRotation).setValues(new float[] {0.5f, -0.5f, 0.25f}).setTimestamp(1).build());
        detect.stopSensorManager();
        // This event is sent after stopSensorManager and must produce no message, so exactly one
        // message is expected.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gameRotation).setValues(new float[] {0f, 0f, 0f}).setTimestamp(2).build());
        assertEquals(List.of("Ground.onRotationValueChange(90.0,270.0,45.0)"), received());
    }
}
