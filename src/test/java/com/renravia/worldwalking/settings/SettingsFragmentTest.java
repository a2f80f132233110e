package com.renravia.worldwalking.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.support.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(() -> true);
    }

    @Test
    public void loggingOutDisconnectsGoogleFit() {
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        main.findViewById(R.id.buttonSettings).performClick();
        App.until(() -> main.findViewById(R.id.buttonGoogleFit) != null && main.findViewById(R.id.buttonGoogleFit).isShown());
        main.findViewById(R.id.buttonGoogleFit).performClick();
        confirm();
        App.until(() -> Preferences.getGoogleFitOn(main));

        View logout = main.findViewById(R.id.buttonLogout);
        logout.performClick();
        confirm();

        App.until(() -> !Preferences.getGoogleFitOn(main));
        assertFalse(GoogleFitHelper.googleFitAuthorised(main));
        assertTrue(main.isFinishing());
    }
}
