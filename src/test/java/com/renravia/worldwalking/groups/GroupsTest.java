/*
 * Robolectric tests that drive the group screens end to end. Each test sets up a walker through
 * the App helpers and the server API, then opens the Groups tab in MainActivity. From there it
 * taps into a group's page and its tabs, and checks the views, dialogs and server state that
 * follow. Activities started by a click are not launched automatically: each one is taken from
 * App.nextStarted and built with Robolectric, so every launching click needs its own nextStarted
 * call, in order. Tests that switch App.offline on switch it back off before they go on.
 */
package com.renravia.worldwalking.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.GalleryActivity;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWImageCaptureFragment;
import com.renravia.worldwalking.data.Message;
import com.renravia.worldwalking.home.ChatGroupFragment;
import com.renravia.worldwalking.support.Codes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.jasonfry.android.tools.ui.SwipeView;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Casts the found view to TextView. A wrong id therefore fails with a ClassCastException, or
     * with a NullPointerException if no view has that id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * MainActivity and GroupsGroupActivity both put their current tab's fragment in
     * R.id.fragmentContainer, so one lookup serves both. It returns null before any fragment has
     * been added.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Returns null until the fragment has set an adapter on its list. Tests therefore wait for
     * list(...) != null before counting rows. The fragment's view must already exist.
     */
    private static ListAdapter list(Fragment fragment) {
        return ((ListView) fragment.getView().findViewById(R.id.listView)).getAdapter();
    }

    /** A new walker in the given groups, on the Groups tab. */
    private static MainActivity walkerInGroups(int... groups) {
        // A new account keeps groups joined in other tests out of this walker's list. Groups are
        // joined through the API before launch so the tab loads them when it first shows. With no
        // arguments the walker belongs to no group.
        App.register(App.newEmail(), "trekking");
        for (int group : groups) App.api("POST", "groups/" + group + "/join", "");
        App.launch();
        MainActivity main = App.open(App.nextStarted());
        main.findViewById(R.id.buttonGroups).performClick();
        // Waiting for the featured container to become visible, not just for the fragment type,
        // keeps tests from reading views before the tab's data has filled them.
        App.until(() -> shown(main) instanceof GroupsFragment && shown(main).getView() != null
                && shown(main).getView().findViewById(R.id.featuredContentContainer).getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Clicks a section of the first list row and builds the GroupsGroupActivity from the intent it
     * started. R.id.buttonFeatured opens the featured group (id 1, as the first test checks) and
     * R.id.section1 opens the walker's first own group.
     */
    private static GroupsGroupActivity openGroup(MainActivity main, int section) {
        ListView listView = shown(main).getView().findViewById(R.id.listView);
        listView.getAdapter().getView(0, null, listView).findViewById(section).performClick();
        // setup() runs create, start and resume, so the activity's views and first tab exist when
        // it is returned.
        return Robolectric.buildActivity(GroupsGroupActivity.class, App.nextStarted()).setup().get();
    }

    /**
     * Waits on the requested class, so a tab id that shows a different fragment never satisfies
     * the wait. The cast can then only succeed.
     */
    private static <T extends Fragment> T tab(GroupsGroupActivity group, int tab, Class<T> type) {
        group.findViewById(tab).performClick();
        App.until(() -> type.isInstance(shown(group)) && shown(group).getView() != null);
        return type.cast(shown(group));
    }

    /**
     * Three joined groups fill ceil(3 / 2) = 2 rows of two sections. The second row holds only
     * group 4, so its second section is made invisible rather than removed.
     */
    @Test
    public void myGroupsShowTwoToARowUnderTheFeaturedGroup() {
        MainActivity main = walkerInGroups(2, 3, 4);
        View view = shown(main).getView();
        assertEquals("Edinburgh Walkers", text(view, R.id.textFeaturedTitle));
        // The cropped featured image arrives after the text, so it is waited for separately.
        App.until(() -> ((ImageView) view.findViewById(R.id.imageCropped)).getDrawable() != null);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.textNoResults).getVisibility());

        ListView listView = view.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        View first = listView.getAdapter().getView(0, null, listView), second = listView.getAdapter().getView(1, null, listView);
        assertEquals("Leith Striders", text(first.findViewById(R.id.section1), R.id.textTitle));
        assertEquals("2", text(first.findViewById(R.id.section1), R.id.textMembersCount));
        assertEquals("0", text(first.findViewById(R.id.section1), R.id.textWalksCount));
        assertEquals(View.VISIBLE, second.findViewById(R.id.section1).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.section2).getVisibility());

        // A section click records the group in Main and starts a screen. That intent is drained
        // here so the next nextStarted returns the one from the featured click.
        second.findViewById(R.id.section1).performClick();
        App.nextStarted();
        assertEquals(4, Main.getGroup(main).id);
        first.findViewById(R.id.buttonFeatured).performClick();
        assertEquals(GroupsGroupActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        // Although the featured button sits in the first row's view, it selects group 1, not that
        // row's own group.
        assertEquals(1, Main.getGroup(main).id);
    }

    @Test
    public void aWalkerWithNoGroupsSeesNoResults() {
        // The seeded CASEY account has no groups in this data, so the empty-list message must be
        // visible.
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        main.findViewById(R.id.buttonGroups).performClick();
        App.until(() -> shown(main) instanceof GroupsFragment && shown(main).getView() != null);
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.textNoResults).getVisibility());
    }

    @Test
    public void aGroupPageShowsItsDetailsAndJoiningMakesAMember() {
        // A walker with no groups sees the featured group as a non-member: the non-member tab
        // strip is shown until joining swaps in the member strip.
        MainActivity main = walkerInGroups();
        GroupsGroupActivity group = openGroup(main, R.id.buttonFeatured);
        assertEquals("Edinburgh Walkers", text(group.getWindow().getDecorView(), R.id.textTitle));
        assertEquals("Formed March 2019", text(group.getWindow().getDecorView(), R.id.textFormed));
        View dashboard = tab(group, R.id.tabDashboardNM, FragmentGroupsDashboard.class).getView();
        // Only the format of the group total is checked: digits with thousands commas, then "
        // steps".
        assertTrue(text(dashboard, R.id.textGroupDistance).matches("[0-9,]+ steps"));
        assertEquals("Edinburgh, United Kingdom", text(dashboard, R.id.textGroupGlobe));
        assertEquals("Edinburgh Walkers walk together every week.", text(dashboard, R.id.textDescription));
        assertEquals(View.VISIBLE, group.findViewById(R.id.tabsNonMember).getVisibility());
        assertEquals(View.INVISIBLE, group.findViewById(R.id.tabsMember).getVisibility());

        // Joining takes two dialogs. Confirming the first sends the request, and the outcome later
        // shows as a second dialog, so the test waits on that dialog's title instead of checking
        // straight away.
        group.findViewById(R.id.tabJoinNM).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Join Group?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing title into "null", so the equals check stays false while
        // waiting instead of throwing.
        App.until(() -> "Joined Group".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("You are now a member of this group!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, group.findViewById(R.id.tabsMember).getVisibility());
        assertTrue(Main.inUserGroups(group, 1));
        // Becoming a member also puts a ChatGroupFragment into the sidebar container.
        App.until(() -> group.getSupportFragmentManager().findFragmentById(R.id.sidebarFragmentContainer) instanceof ChatGroupFragment);

        group.findViewById(R.id.buttonBack).performClick();
        assertTrue(group.isFinishing());
    }

    @Test
    public void theGalleryOpensAPhotoThatPagesWithASwipe() {
        // The first group of a walker in group 2 has four photos in one gallery row. Tapping the
        // third opens GalleryActivity at zero-based page 2, labelled "3 of 4".
        GroupsGroupActivity group = openGroup(walkerInGroups(2), R.id.section1);
        FragmentGroupsGallery gallery = tab(group, R.id.tabGalleryM, FragmentGroupsGallery.class);
        App.until(() -> list(gallery) != null);
        ListView listView = gallery.getView().findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.photoContainer4).getVisibility());

        row.findViewById(R.id.imagePhoto3).performClick();
        GalleryActivity photos = Robolectric.buildActivity(GalleryActivity.class, App.nextStarted()).setup().get();
        assertEquals("3 of 4", text(photos.getWindow().getDecorView(), R.id.textViewIndex));
        SwipeView swipeView = photos.findViewById(R.id.swipeView);
        // Only the shown page and its neighbours hold bitmaps. On page 2, pages 1, 2 and 3 are
        // loaded, and page 0 stays empty, which assertNull checks.
        App.until(() -> photo(swipeView, 1) != null && photo(swipeView, 2) != null && photo(swipeView, 3) != null);
        assertNull(photo(swipeView, 0));
        // Pages sit side by side, one view-width apart, so showing page 2 means scrolling by twice
        // the width.
        assertEquals(2 * swipeView.getWidth(), swipeView.getScrollX());

        // Fakes a swipe to the left with eleven events 10 ms apart: a DOWN at x 250, nine MOVEs
        // and an UP at x 150, all sharing one down time.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            swipeView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 250 - i * 10, 100, 0));
        }
        assertEquals("4 of 4", text(photos.getWindow().getDecorView(), R.id.textViewIndex));
        // After moving to page 3, page 1 is two pages away and its bitmap is dropped, while page 2
        // stays loaded as the new neighbour.
        App.until(() -> swipeView.getScrollX() == 3 * swipeView.getWidth());
        App.until(() -> photo(swipeView, 1) == null);
        assertNotNull(photo(swipeView, 2));

        // A second opening, on the last photo, finds its photos loaded already and still shows the tapped one.
        row.findViewById(R.id.imagePhoto4).performClick();
        GalleryActivity last = Robolectric.buildActivity(GalleryActivity.class, App.nextStarted()).setup().get();
        SwipeView lastView = last.findViewById(R.id.swipeView);
        App.until(() -> photo(lastView, 3) != null);
        assertEquals("4 of 4", text(last.getWindow().getDecorView(), R.id.textViewIndex));
        // The fourth photo is page index 3, so the view opens scrolled three widths in.
        assertEquals(3 * lastView.getWidth(), lastView.getScrollX());
    }

    /**
     * Looks up a SwipeView page by child index. Null means that page has no image loaded. The cast
     * assumes any drawable set there is a BitmapDrawable.
     */
    private static Bitmap photo(SwipeView swipeView, int page) {
        Drawable drawable = ((ImageView) swipeView.getChildContainer().getChildAt(page).findViewById(R.id.touchImageView)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void anUploadedPhotoComesFirstInTheGallery() throws Exception {
        // Reading from storage must be allowed before the picked file is read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        GroupsGroupActivity group = openGroup(walkerInGroups(6), R.id.section1);
        FragmentGroupsGallery gallery = tab(group, R.id.tabGalleryM, FragmentGroupsGallery.class);
        App.until(() -> list(gallery) != null);
        // Group 6 starts with no photos, so after one upload the count must be exactly one.
        assertEquals(0, list(gallery).getCount());
        File picture = new File(group.getCacheDir(), "canal.png");
        writePicture(picture);

        gallery.getView().findViewById(R.id.buttonUpload).performClick();
        // Item 0 of the upload chooser opens the picker. Item 1, used in the next test, starts a
        // camera intent with an output URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = App.nextStarted();
        // receiveResult hands the file URI to the activity as the picker's answer. The progress
        // dialog is already showing before the upload finishes.
        shadowOf(group).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("Uploading photo...", shadowOf((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        App.until(() -> list(gallery).getCount() == 1);
        // The server's photo list for group 6 must now contain a URL under /uploads/.
        assertTrue(App.api("GET", "groups/6/photos", null).contains("/uploads/"));
    }

    /**
     * Writes a blank 300 by 200 ARGB image as PNG. PNG is lossless, so the quality value of 100
     * has no effect. Try-with-resources closes the stream.
     */
    private static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void anUploadIsShownAfterTheListFailedAndAfterTheScreenIsRecreatedWhileTheCameraIsOpen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The camera path later writes into the activity's external Pictures directory, so
        // external storage is marked as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        App.freshFileProvider();
        MainActivity main = walkerInGroups(14);
        ListView groups = shown(main).getView().findViewById(R.id.listView);
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.section1).performClick();
        ActivityController<GroupsGroupActivity> controller = Robolectric.buildActivity(GroupsGroupActivity.class, App.nextStarted()).setup();
        // Going offline only while the gallery tab opens makes its first list load fail. The list
        // view must still be visible afterwards.
        App.offline(true);
        FragmentGroupsGallery gallery = tab(controller.get(), R.id.tabGalleryM, FragmentGroupsGallery.class);
        assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.listView).getVisibility());
        App.offline(false);
        File picture = new File(main.getCacheDir(), "loch.png");
        writePicture(picture);
        gallery.getView().findViewById(R.id.buttonUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(controller.get()).receiveResult(App.nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload shows even though the gallery's first load failed.
        App.until(() -> list(gallery) != null && list(gallery).getCount() == 1);

        gallery.getView().findViewById(R.id.buttonUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // EXTRA_OUTPUT names where the camera should write. After recreation the test writes a PNG
        // under that URI's last path segment in the Pictures directory.
        Uri photo = App.nextStarted().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // recreate() destroys and rebuilds the activity while the camera is open. The capture
        // result is then delivered to the rebuilt gallery fragment, not the old one.
        GroupsGroupActivity recreated = controller.recreate().get();
        App.until(() -> shown(recreated) instanceof FragmentGroupsGallery && list(shown(recreated)) != null);
        writePicture(new File(recreated.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()));
        // The result arrives with null data, so the picture can only be found through the output
        // file chosen before recreation.
        shown(recreated).onActivityResult(WWImageCaptureFragment.CAMERA_REQUEST, Activity.RESULT_OK, null);
        ListView photos = shown(recreated).getView().findViewById(R.id.listView);
        // The first row's second photo slot becoming visible shows the captured picture was
        // uploaded next to the first one.
        App.until(() -> photos.getAdapter().getView(0, null, photos).findViewById(R.id.photoContainer2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theChatScreenSendsAfterAFailedFirstPageAndARecycledRowDropsTheLastAvatar() {
        App.register(App.newEmail(), "trekking");
        App.api("POST", "groups/5/join", "");
        String other = App.otherWalker();
        App.api(other, "POST", "groups/5/join", "");
        App.api(other, "POST", "groups/5/messages", "message=Morning");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupsChatActivity.class).putExtra("groupId", 5);
        // The activity is built while offline, so its first page of messages fails to load.
        // Sending afterwards must still succeed.
        App.offline(true);
        GroupsChatActivity offline = Robolectric.buildActivity(GroupsChatActivity.class, intent).setup().get();
        App.offline(false);
        // Toasts are cleared so the null check below sees only toasts raised by sending.
        ShadowToast.reset();
        App.type(offline, R.id.editTextMessage, "Anyone out today?");
        offline.findViewById(R.id.buttonSend).performClick();
        ProgressDialog sending = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        App.until(() -> !sending.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        App.api(other, "POST", "groups/5/messages", "message=Yes");
        App.api(other, "POST", "groups/5/messages", "message=By+the+harbour");

        GroupsChatActivity chat = Robolectric.buildActivity(GroupsChatActivity.class, intent).setup().get();
        ListView listView = chat.findViewById(R.id.listView);
        App.until(() -> listView.getAdapter() != null);
        // Messages are listed newest first: "By the harbour", "Yes", then the walker's own message
        // at index 2, and "Morning" last.
        assertEquals("Anyone out today?", ((Message) listView.getAdapter().getItem(2)).message);
        // Points item 1's avatar at a path that does not exist and rebinds a recycled row. The
        // image must end up empty rather than keep the avatar it showed before.
        ImageView avatar = App.recycleFirstRow(listView, R.id.imageView,
                () -> ((Message) listView.getAdapter().getItem(1)).user.avatarIphoneThumb = Codes.API_PATH + "no-such-avatar.png");
        assertNull(avatar.getDrawable());
    }

    @Test
    public void membersAreListedWithTheirDistance() throws Exception {
        String other = App.otherWalker();
        App.api(other, "POST", "groups/7/join", "");
        // The journey id is read from the response's data object so the other walker's 1 km can be
        // posted to that journey.
        String walk = new JSONObject(App.api(other, "POST", "journeys", "route_id=1")).getJSONObject("data").getString("id");
        App.api(other, "POST", "distances", "distance=1&unit=kilometers");
        App.api(other, "POST", "journeys/" + walk + "/distance", "distance=1&unit=kilometers&source=android");
        GroupsGroupActivity group = openGroup(walkerInGroups(7), R.id.section1);
        // The other walker's 1 km shows as 1,458 steps in the group total.
        assertEquals("1,458 steps", text(tab(group, R.id.tabDashboardM, FragmentGroupsDashboard.class).getView(), R.id.textGroupDistance));
        FragmentGroupsMembers members = tab(group, R.id.tabMembersM, FragmentGroupsMembers.class);
        App.until(() -> list(members) != null);
        // The count of 2 covers the other walker and the new walker from walkerInGroups.
        assertEquals("Members (2)", text(members.getView(), R.id.textTitle));
        ListView listView = members.getView().findViewById(R.id.listView);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Pat Hiker", text(row, R.id.textMemberName));
        assertEquals("1,458", text(row, R.id.textStepCountValue));
        // The new walker has logged nothing, so the second row shows 0.
        assertEquals("0", text(listView.getAdapter().getView(1, null, listView), R.id.textStepCountValue));
    }

    @Test
    public void aMessageToTheAdministratorIsSentUnlessEmpty() {
        GroupsGroupActivity group = openGroup(walkerInGroups(), R.id.buttonFeatured);
        FragmentGroupsMessage message = tab(group, R.id.tabMessageNM, FragmentGroupsMessage.class);
        // With the field empty, sending only shows an "Empty Message" dialog.
        message.getView().findViewById(R.id.buttonSend).performClick();
        assertEquals("Empty Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        App.type(group, R.id.editTextMessage, "Do you walk on Sundays?");
        message.getView().findViewById(R.id.buttonSend).performClick();
        // The "Message Sent" dialog comes back later, so its title is waited for. The field is
        // cleared only after its OK button is pressed.
        App.until(() -> "Message Sent".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(() -> text(message.getView(), R.id.editTextMessage).isEmpty());
    }

    @Test
    public void membersChatInTheGroupsSidebar() {
        GroupsGroupActivity group = openGroup(walkerInGroups(8), R.id.section1);
        // In group screens the chat lives in the sidebar container, not in a tab fragment.
        App.until(() -> group.getSupportFragmentManager().findFragmentById(R.id.sidebarFragmentContainer) instanceof ChatGroupFragment);
        ChatGroupFragment chat = (ChatGroupFragment) group.getSupportFragmentManager().findFragmentById(R.id.sidebarFragmentContainer);
        App.until(() -> list(chat) != null);
        group.findViewById(R.id.tabChatM).performClick();
        assertTrue(chat.getView().isShown());
        // Inside a group screen the chat header is hidden. In the main sidebar's group chat it is
        // visible.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.headerContainer).getVisibility());

        ((TextView) chat.getView().findViewById(R.id.editTextMessage)).setText("Meet at the bridge");
        chat.getView().findViewById(R.id.buttonSend).performClick();
        App.until(() -> list(chat).getCount() == 1);
        ListView listView = chat.getView().findViewById(R.id.listView);
        // The walker's own messages are labelled "You" rather than by name.
        assertEquals("You", text(listView.getAdapter().getView(0, null, listView), R.id.textName));
        assertTrue(App.api("GET", "groups/8/messages", null).contains("Meet at the bridge"));
    }
}
