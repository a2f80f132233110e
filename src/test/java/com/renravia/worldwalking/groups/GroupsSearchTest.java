package com.renravia.worldwalking.groups;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsSearchTest {

    @Test
    public void aSearchWithMoreThanOnePageLoadsTheNextPageAtTheEndOfTheList() {
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        main.findViewById(R.id.buttonGroups).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView() != null);
        main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.searchbarFragmentContainer) != null);
        GroupsSearchFragment search = (GroupsSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchbarFragmentContainer);
        App.until(() -> search.getView() != null);
        TextView total = search.getView().findViewById(R.id.textTotalGroups);

        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> total.getText().toString().contains("12"));
        search.onScrollReachedBottom();
        App.until(() -> total.getText().toString().contains("14"));

        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.listView).getVisibility());
    }
}
