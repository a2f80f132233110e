package com.renravia.worldwalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import androidx.fragment.app.Fragment;

import com.renravia.worldwalking.groups.GroupsFragment;
import com.renravia.worldwalking.home.HomeFragment;
import com.renravia.worldwalking.settings.SettingsFragment;
import com.renravia.worldwalking.steps.StepsFragment;
import com.renravia.worldwalking.walks.WalksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void eachTabLoadsItsFragmentAndTakesTheSelectedColour() {
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        assertTrue(shown(main) instanceof HomeFragment);

        int[] tabs = {R.id.buttonWalks, R.id.buttonSteps, R.id.buttonGroups, R.id.buttonSettings, R.id.buttonHome};
        Class<?>[] fragments = {WalksFragment.class, StepsFragment.class, GroupsFragment.class, SettingsFragment.class, HomeFragment.class};
        int selected = main.getResources().getColor(R.color.tabSelectedBackground);
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            App.until(() -> true);
            assertTrue(fragments[i].isInstance(shown(main)));
            assertEquals(selected, ((ColorDrawable) main.findViewById(tabs[i]).getBackground()).getColor());
        }
    }
}
