/*
 * Hosts the Flutter UI, registering the method and event channel bridges on the engine's Dart
 * executor once the engine is configured.
 */
package com.lorvolio.mastermoni.splash;

import com.lorvolio.mastermoni.plugin.FlutterEventChannel;
import com.lorvolio.mastermoni.plugin.FlutterMethodChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * 开屏页
 */
public class SplashActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FlutterMethodChannel.registerWith(this, flutterEngine.getDartExecutor());
        FlutterEventChannel.registerWith(this, flutterEngine.getDartExecutor());
    }

    @Override
    protected void onDestroy() {
        // Runs the method channel's companion teardown before the activity's own destruction.
        FlutterMethodChannel.Companion.onDestroy();
        super.onDestroy();
    }
}
