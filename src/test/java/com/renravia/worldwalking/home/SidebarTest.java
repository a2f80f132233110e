/*
 * Robolectric tests for the fragments in MainActivity's sidebar containers. Each test registers or
 * logs in a walker, seeds data through App.api, opens a page with its button, and reads the
 * fragment back from sidebarFragmentContainer or chatGroupFragmentContainer. Lists are checked
 * after refresh, paging to the bottom, and rebinding a recycled row. Dialogs are checked through
 * ShadowAlertDialog's latest dialog, so "no dialog appeared" is shown by the same dialog object
 * being latest before and after.
 */
package com.renravia.worldwalking.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.data.UserActivity;
import com.renravia.worldwalking.support.Codes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** The right sidebar's pages: notifications, chats with a group's chat, and awards. */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    /**
     * Returns the fragment in the given sidebar container, or null when none has been added.
     */
    private static Fragment page(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Null until the fragment has set an adapter, which tests wait out before counting rows.
     */
    private static ListAdapter list(Fragment fragment) {
        return ((ListView) fragment.getView().findViewById(R.id.listView)).getAdapter();
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationsPageAtTheEndOfTheListAndRefreshOnPull() {
        MainActivity main = App.register(App.newEmail(), "trekking");
        // A newly registered walker starts with notifications as the sidebar's page.
        NotificationsFragment notifications = (NotificationsFragment) page(main, R.id.sidebarFragmentContainer);
        App.until(() -> list(notifications) != null);
        // Eleven distance posts create the activity that a pull to refresh must then show as 11
        // rows.
        for (int i = 0; i < 11; i++) App.api("POST", "distances", "distance=100&unit=footsteps");

        App.pull(notifications.getView().findViewById(R.id.swipeRefreshLayout));
        App.until(() -> list(notifications).getCount() == 11);
        // onScrollReachedBottom is called directly rather than by scrolling. The test expects 13
        // rows after the first call and 12 after the second.
        notifications.onScrollReachedBottom();
        App.until(() -> list(notifications).getCount() == 13);
        notifications.onScrollReachedBottom();
        App.until(() -> list(notifications).getCount() == 12);
        assertEquals(View.INVISIBLE, notifications.getView().findViewById(R.id.textNoResults).getVisibility());

        ListView listView = notifications.getView().findViewById(R.id.listView);
        // Breaks item 1's image URL and rebinds a recycled row, so the image must be cleared
        // instead of keeping the previous picture.
        ImageView image = App.recycleFirstRow(listView, R.id.imageView1,
                () -> ((UserActivity) listView.getAdapter().getItem(1)).url1 = Codes.API_PATH + "no-such-avatar.png");
        assertNull(image.getDrawable());
    }

    @Test
    public void noNotificationsSaysSo() {
        // The seeded CASEY account has no notifications, so the empty text is waited for and its
        // wording checked.
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        View view = page(main, R.id.sidebarFragmentContainer).getView();
        App.until(() -> view.findViewById(R.id.textNoResults).getVisibility() == View.VISIBLE);
        assertEquals("You have no notifications.", text(view, R.id.textNoResults));
    }

    @Test
    public void aGroupChatPagesBackAndSendsTheWalkersMessagesToTheTop() {
        MainActivity main = App.register(App.newEmail(), "trekking");
        String other = App.otherWalker();
        App.api("POST", "groups/13/join", "");
        App.api(other, "POST", "groups/13/join", "");
        // Twenty-five messages from the other walker, newest last, so the chat list row shows
        // "Message 25".
        for (int i = 1; i <= 25; i++) App.api(other, "POST", "groups/13/messages", "message=Message+" + i);

        main.findViewById(R.id.buttonChat).performClick();
        App.until(() -> page(main, R.id.sidebarFragmentContainer) instanceof ChatFragment && list(page(main, R.id.sidebarFragmentContainer)) != null);
        ListView chats = page(main, R.id.sidebarFragmentContainer).getView().findViewById(R.id.listView);
        assertEquals(1, chats.getAdapter().getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("Message 25", text(row, R.id.textMessage));
        assertEquals("Pat Hiker Wrote", text(row, R.id.textDescription));

        chats.performItemClick(row, 0, 0);
        App.until(() -> page(main, R.id.chatGroupFragmentContainer) != null && list(page(main, R.id.chatGroupFragmentContainer)) != null);
        ChatGroupFragment chat = (ChatGroupFragment) page(main, R.id.chatGroupFragmentContainer);
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.headerContainer).getVisibility());
        ListView messages = chat.getView().findViewById(R.id.listView);
        // Opening the chat shows 21 rows. After the first page-down the count is 26, with "Message
        // 1" at index 24 because messages run newest first. A second page-down leaves 25.
        assertEquals(21, messages.getAdapter().getCount());
        chat.onScrollReachedBottom();
        App.until(() -> messages.getAdapter().getCount() == 26);
        assertEquals("Message 1", text(messages.getAdapter().getView(24, null, messages), R.id.textMessage));
        chat.onScrollReachedBottom();
        App.until(() -> messages.getAdapter().getCount() == 25);

        // Sending with an empty field must show no dialog, so the latest dialog must stay the same
        // object.
        Object before = ShadowAlertDialog.getLatestDialog();
        chat.getView().findViewById(R.id.buttonSend).performClick();
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        App.type(main, R.id.editTextMessage, "Out by the canal");
        chat.getView().findViewById(R.id.buttonSend).performClick();
        // The walker's message goes to index 0, above the 25 others, making 26 rows.
        App.until(() -> messages.getAdapter().getCount() == 26);
        View mine = messages.getAdapter().getView(0, null, messages);
        assertEquals("You", text(mine, R.id.textName));
        assertEquals("Out by the canal", text(mine, R.id.textMessage));
        // With take=1 the other walker reads back the group's messages, which must contain the new
        // one.
        assertTrue(App.api(other, "GET", "groups/13/messages?take=1", null).contains("Out by the canal"));

        // The back button removes the chat from its container.
        chat.getView().findViewById(R.id.buttonBack).performClick();
        App.until(() -> page(main, R.id.chatGroupFragmentContainer) == null);
    }

    @Test
    public void aChatSendsAfterItsFirstPageFailedAndARecycledChatRowDropsTheLastAvatar() {
        MainActivity main = App.register(App.newEmail(), "trekking");
        String other = App.otherWalker();
        // Groups 10 and 11 each get one message from the other walker, giving two chat rows.
        for (int group : new int[]{10, 11}) {
            App.api("POST", "groups/" + group + "/join", "");
            App.api(other, "POST", "groups/" + group + "/join", "");
            App.api(other, "POST", "groups/" + group + "/messages", "message=Hello+" + group);
        }
        main.findViewById(R.id.buttonChat).performClick();
        App.until(() -> page(main, R.id.sidebarFragmentContainer) instanceof ChatFragment && list(page(main, R.id.sidebarFragmentContainer)) != null);
        ListView chats = page(main, R.id.sidebarFragmentContainer).getView().findViewById(R.id.listView);
        assertEquals(2, chats.getAdapter().getCount());
        // Breaks item 1's avatar URL and rebinds a recycled row, so the avatar must end up empty
        // rather than show the old group's image.
        ImageView avatar = App.recycleFirstRow(chats, R.id.imageView,
                () -> ((Group) chats.getAdapter().getItem(1)).avatarIphoneThumb = Codes.API_PATH + "no-such-avatar.png");
        assertNull(avatar.getDrawable());

        int group = ((Group) chats.getAdapter().getItem(0)).id;
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        // Going offline while the chat opens makes its first page fail. Sending afterwards must
        // still reach the server.
        App.offline(true);
        App.until(() -> page(main, R.id.chatGroupFragmentContainer) != null && page(main, R.id.chatGroupFragmentContainer).getView() != null);
        ChatGroupFragment chat = (ChatGroupFragment) page(main, R.id.chatGroupFragmentContainer);
        App.offline(false);
        App.type(main, R.id.editTextMessage, "Count me in");
        chat.getView().findViewById(R.id.buttonSend).performClick();
        ProgressDialog sending = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        App.until(() -> !sending.isShowing());
        // The progress dialog is still the latest once sending ends, so no error dialog was shown.
        assertSame(sending, ShadowAlertDialog.getLatestDialog());
        assertTrue(App.api(other, "GET", "groups/" + group + "/messages", null).contains("Count me in"));
    }

    /**
     * If the click shows no dialog, this returns whichever alert dialog was shown before.
     */
    private static AlertDialog tap(View view) {
        view.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Joins title and message with ": ", the form the awards assertions compare against.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void awardsAndAchievementsShowWhatTheWalkerHasEarned() {
        MainActivity main = App.register(App.newEmail(), "trekking");
        // One small walk is logged, after which the walker still has 0 awards of each medal.
        App.api("POST", "distances", "distance=100&unit=footsteps");
        main.findViewById(R.id.buttonAwards).performClick();
        App.until(() -> page(main, R.id.sidebarFragmentContainer) instanceof AwardsFragment
                && page(main, R.id.sidebarFragmentContainer).getView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        View view = page(main, R.id.sidebarFragmentContainer).getView();

        assertEquals("0", text(view, R.id.textGold));
        Set<Integer> colours = new HashSet<>();
        for (int medal : new int[]{R.id.imageBronze, R.id.imageSilver, R.id.imageGold}) {
            colours.add(((GradientDrawable) ((ImageView) view.findViewById(medal)).getDrawable()).getColor().getDefaultColor());
        }
        // The three medal images must each have a different fill colour.
        assertEquals(3, colours.size());
        assertEquals("Bronze Award: You have 0 Bronze awards", message(tap(view.findViewById(R.id.imageBronze))));
        assertEquals("Gold Award: You have 0 Gold awards", message(tap(view.findViewById(R.id.imageGold))));
        assertEquals("1/5", text(view, R.id.textTitle3));

        LinearLayout rows = view.findViewById(R.id.achievementsContainer);
        // The achievements are laid out as two rows of seven.
        assertEquals(2, rows.getChildCount());
        LinearLayout first = (LinearLayout) rows.getChildAt(0), last = (LinearLayout) rows.getChildAt(1);
        assertEquals(7, first.getChildCount());
        assertEquals(7, last.getChildCount());
        assertEquals("First Steps: Congratulations, you have the First Steps achievement!", message(tap(first.getChildAt(0))));
        // A locked achievement shows "?" as its dialog title.
        assertEquals("?: You haven't yet unlocked this achievement.", message(tap(first.getChildAt(2))));
    }
}
