/*
 * Runs one pass through the game's native entry points under Robolectric: billing setup, the
 * delayed test message, the rotation sensor and sharing. After each step it advances the main
 * looper and prints only the messages the game received since the last print, so the output reads
 * as a timeline.
 */
package com.telsalio;

import static com.telsalio.Host.advance;
import static com.telsalio.Host.call;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.telsalio.billing.iaplibrary.InAppTest;
import com.telsalio.billing.iaplibrary.TestActivity;
import com.telsalio.gyroscope.SensorDetect;
import com.telsalio.sharedata.NativeShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;

/**
 * Starts the game as Android does and plays the host's part that Unity's scripts would: each
 * entry point the game calls, once, printing what the game receives. Run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        Host.installPlayStore();
        InAppTest game = Robolectric.buildActivity(InAppTest.class).setup().get();
        System.out.println("Game started: " + game.getClass().getName());

        System.out.println("initBill(sku, key, false) with Play's billing stand-in, unpaid:");
        // initBill asks for TestActivity to be started, so the next line builds that activity from
        // the started intent, as Android would.
        call(game, "initBill", game, "android.test.purchased", "", false);
        Robolectric.buildActivity(TestActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Six seconds of looper time, with the background billing threads joined at each step,
        // lets the billing results arrive before printing.
        advance(6);
        printReceived();

        System.out.println("testMethod():");
        // A new TestActivity is enough here; its message is expected four seconds later, hence
        // advance(4).
        call(new TestActivity(), "testMethod");
        advance(4);
        printReceived();

        System.out.println("checkForRotationVector, startAccelerometer, one rotation event, stopSensorManager:");
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // Both rotation sensors are registered, and the event is then sent on the game rotation
        // vector sensor.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensors).addSensor(rotation);
        SensorDetect detect = new SensorDetect();
        call(detect, "checkForRotationVector", game);
        call(detect, "startAccelerometer", game);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0.5f, -0.5f, 0.25f}).setTimestamp(1).build());
        call(detect, "stopSensorManager");
        printReceived();

        System.out.println("shareData, text then a file:");
        // The file goes under the activity's files directory, the same place NativeShareTest
        // expects a content URI for.
        File score = new File(game.getFilesDir(), "score.txt");
        try (FileWriter writer = new FileWriter(score)) {
            writer.write("1200");
        }
        call(new NativeShare(), "shareData", "My score: 1200", "Score", "", "", "com.elrolia.vinayakapps.fileprovider", game);
        call(new NativeShare(), "shareData", "My score", "Score", score.getPath(), "text/plain", "com.elrolia.vinayakapps.fileprovider", game);
        // Each share call starts one chooser, and the loop drains them in order until none is
        // left.
        for (Intent chooser; (chooser = shadowOf(game).getNextStartedActivity()) != null; ) {
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  chooser over " + send.getAction() + " " + send.getType() + ": "
                    + send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    /**
     * The count of messages already printed, so printReceived shows only new ones while the log
     * keeps everything from the start.
     */
    private static int printed = 0;

    private static void printReceived() {
        for (String message : Host.received().subList(printed, Host.received().size())) {
            System.out.println("  the game receives " + message);
        }
        printed = Host.received().size();
    }
}
