package com.renravia.worldwalking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static String latestDialogTitle() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyRequest() {
        LoginActivity activity = App.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentContainer).getVisibility());

        activity.findViewById(R.id.buttonLogin).performClick();

        assertEquals("Email Address", latestDialogTitle());
    }

    @Test
    public void logInOpensTheMainScreenOnHome() {
        Intent intent = App.signIn(App.SAM, App.SAM_PASSWORD);

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("HOME", intent.getStringExtra("startPage"));
    }
}
