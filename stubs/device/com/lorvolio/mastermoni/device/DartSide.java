/*
 * Plays the Dart side of the app under Robolectric (the Flutter UI is not rebuilt): starts
 * SplashActivity as a phone would, with the Bluetooth permissions granted and the device
 * stand-in at the app's address, listens on the event channel and calls the method channel.
 */
package com.lorvolio.mastermoni.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lorvolio.mastermoni.const_.BleDeviceConst;
import com.lorvolio.mastermoni.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartSide implements EventChannel.EventSink {
    public static final String METHOD_CHANNEL = "com.skyme.antiSnore.bleInvokeChannel";
    public static final String EVENT_CHANNEL = "com.skyme.antiSnore.bleEventChannel";

    public final AntiSnoreDevice device = new AntiSnoreDevice();
    public final List<String> events = new ArrayList<>();
    public final ActivityController<SplashActivity> controller;
    private final PrintStream out;

    /** out shows each reply and event as it arrives; null keeps them quiet. */
    public DartSide(Path packets, PrintStream out) throws IOException {
        this.out = out;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        device.load(packets);
        device.attach(application, BleDeviceConst.DEVICE_MAC_ADDRESS);
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ((EventChannel.StreamHandler) messenger().getMessageHandler(EVENT_CHANNEL)).onListen(null, this);
    }

    public BinaryMessenger messenger() {
        return controller.get().getFlutterEngine().getDartExecutor();
    }

    /** Calls a method, lets the app's delayed steps run, and gives back its reply. */
    public Object call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        ((MethodChannel.MethodCallHandler) messenger().getMessageHandler(METHOD_CHANNEL))
                .onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        replies.add(result);
                        show("reply: " + result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        show("reply error: " + errorCode + " " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        show("reply: not implemented");
                    }
                });
        if (replies.isEmpty()) {
            show("no reply");
        }
        settle();
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Runs the main looper through the app's delays (300 ms, 500 ms, 1 s, 50 ms re-posts). */
    public void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void finish() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest event of that bean type, or null. */
    public String lastEvent(String beanType) {
        String tag = "\"beanType\":\"" + beanType + "\"";
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).contains(tag)) {
                return events.get(i);
            }
        }
        return null;
    }

    /** A packet file for the device stand-in, from its lines. */
    public static Path packets(String... lines) throws IOException {
        Path file = Files.createTempFile("packets", ".txt");
        file.toFile().deleteOnExit();
        return Files.write(file, List.of(lines));
    }

    private void show(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    @Override
    public void success(Object event) {
        events.add(String.valueOf(event));
        show("event: " + event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        show("event error: " + errorCode + " " + errorMessage);
    }

    @Override
    public void endOfStream() {
        show("event stream ended");
    }
}
