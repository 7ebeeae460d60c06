package com.lorvolio.mastermoni.splash;

import io.flutter.embedding.android.FlutterActivity;

/**
 * 开屏页
 */
public class SplashActivity extends FlutterActivity {
}
