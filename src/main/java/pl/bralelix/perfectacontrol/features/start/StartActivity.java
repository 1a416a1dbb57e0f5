package pl.bralelix.perfectacontrol.features.start;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.notification.NotificationReminderService_;

/**
 * The launcher: opens the main screen, handing on the action and device id it was started with
 * (a notification click starts the app here).
 */
@EActivity
public class StartActivity extends AppCompatActivity {

    @Extra("device_id")
    protected String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reminder re-posts the active notifications while the app is closed (when it is on).
        ContextCompat.startForegroundService(this, NotificationReminderService_.intent(this).get());
        MainActivity_.intent(this)
                .action(getIntent().getAction())
                .deviceId(deviceId)
                .initialNavigationRequired(true)
                .start();
        finish();
    }
}
