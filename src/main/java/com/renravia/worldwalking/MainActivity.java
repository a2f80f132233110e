/*
 * Runs the app's main screen: one of five pages in the main container, a right-hand sliding
 * sidebar with notifications, chat and awards pages plus a chat-group overlay, and a left-hand
 * sliding search panel. Tab and sidebar clicks go through the loadFragment and loadSidebarFragment
 * pairs, which track the shown page so a repeat click does nothing. Each resume requests stats and
 * groups, registers for push messages when no token is stored, and banks new Google Fit steps. The
 * Succeeded methods store the results and update the badges and Home, and the finished flag keeps
 * late callbacks off the views.
 */
package com.renravia.worldwalking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renravia.worldwalking.api.DistanceCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.groups.GroupsFragment;
import com.renravia.worldwalking.groups.GroupsSearchFragment;
import com.renravia.worldwalking.home.AwardsFragment;
import com.renravia.worldwalking.home.ChatFragment;
import com.renravia.worldwalking.home.ChatGroupFragment;
import com.renravia.worldwalking.home.HomeFragment;
import com.renravia.worldwalking.home.NotificationsFragment;
import com.renravia.worldwalking.settings.GoogleFitHelper;
import com.renravia.worldwalking.settings.SettingsFragment;
import com.renravia.worldwalking.steps.StepsFragment;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.ImageHelper;
import com.renravia.worldwalking.support.Preferences;
import com.renravia.worldwalking.walks.WalksFragment;
import com.renravia.worldwalking.walks.WalksSearchFragment;

import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends WWFragmentActivity {

    /**
     * Main pages; start passes one by name and onCreate reads it back with valueOf, so the string
     * must match a constant exactly.
     */
    public enum Page {
        NONE, HOME, WALKS, STEPS, GROUPS, SETTINGS
    }
    /**
     * Starts at NONE so the first loadFragment call for any real page is not skipped as a repeat.
     */
    private Page currentPage = Page.NONE;
    /**
     * Page fragment now shown; back presses and statsSucceeded go to it, and onSaveInstanceState
     * saves it with the instance state.
     */
    private WWFragment currentFragment;
    private WWFragment currentSearchbarFragment;
    /**
     * Sidebar fragment now shown; the avatar button checks its type to clear the matching badge
     * before the sidebar opens.
     */
    private WWFragment currentSidebarFragment;
    /**
     * Chat group overlay, or null when none is open; kept so it can be removed before the sidebar
     * page changes.
     */
    private WWFragment chatGroupFragment;
    private SlidingMenu leftMenu;
    private SlidingMenu rightMenu;
    /**
     * Token from Firebase, held here until deviceSucceeded writes it to Preferences.
     */
    private String fcmToken;
    /**
     * End of the Google Fit window being banked; it becomes the stored last date only once the
     * bank succeeds.
     */
    private Date stepTrackerEndTime;
    /**
     * Step count of the pending bank, read back for the toast in bankDistanceSucceeded.
     */
    private int stepTrackerSteps;

    /**
     * Sidebar pages, each giving the horizontal position of the tab marker under its tab.
     */
    private enum SidebarPage {
        NONE, NOTIFICATIONS, CHAT, AWARDS;

        /**
         * Marker x offset in pixels: notifications -85dp, awards +85dp, chat and NONE 0. Switching
         * from notifications to awards moves the marker from -85dp to +85dp, 170dp in all.
         */
        public int getOffsetPixels(Context context) {
            int offsetDp = 0;
            switch (this) {
                case NOTIFICATIONS:
                    offsetDp = -85;
                    break;
                case CHAT:
                    break;
                case AWARDS:
                    offsetDp = 85;
                    break;
                default:
                    break;
            }

            return Math.round(DrawHelper.dpToPixels(context, offsetDp));
        }
    }
    /**
     * NONE until onCreate loads notifications, which makes that first marker move instant.
     */
    private SidebarPage currentSidebarPage = SidebarPage.NONE;

    /**
     * Opens this activity on the given page; onCreate uses the Fitbit code only when
     * fitbitCallback is true and no saved state exists.
     */
    public static void start(Activity activity, Page page, boolean fitbitCallback, String fitbitCode) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("startPage", page.toString());
        intent.putExtra("fitbitCallback", fitbitCallback);
        intent.putExtra("fitbitCode", fitbitCode);
        activity.startActivity(intent);
    }

    @Override
    protected void applyFonts() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main);

        // Builds both sliding menus and the avatar listener before any page or sidebar fragment is
        // loaded.
        prepareSidebar();

        // Shown to users who had the pedometer on until they press a button; either button marks
        // it seen, while dismissing it another way leaves it to show again on the next create.
        if(Preferences.getPedometerOn(this) && !Preferences.getPedometerRetiredMessageSeen(this))
        {
            new AlertDialog.Builder(this)
                    .setTitle("Pedometer Update")
                    .setMessage("The ability to bank steps with the phone's pedometer has been removed from World Walking and the app will no longer bank your steps in this way.\n\nAs a replacement for this feature, we suggest that you use the Google Fit app to track your steps. World Walking can connect to Google Fit in the same way and will bank all steps recorded by Google Fit automatically.\n\nYou can find guidance on how to connect with Google Fit in our Help Section (Syncing).")
                    .setNegativeButton("Close", (dialog, which) -> {
                        Preferences.setPedometerRetiredMessageSeen(this, true);
                        dialog.dismiss();
                    })
                    .setPositiveButton("Open Settings", (dialog, which) -> {
                        Preferences.setPedometerRetiredMessageSeen(this, true);
                        // If settings is already the current page, loadFragment returns early and
                        // that fragment stays.
                        loadFragment(Page.SETTINGS);
                        dialog.dismiss();
                    })
                    .show();
        }

        if(savedInstanceState != null) {
            // A recreated screen keeps its page: the fragment manager has already restored the
            // fragment saved in onSaveInstanceState.
            currentPage = Page.valueOf(savedInstanceState.getString("currentPage"));
            currentFragment = (WWFragment) getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            updateTabs(currentPage);
        }
        else if(getIntent().getBooleanExtra("fitbitCallback", false)) {
            // Fitbit return: builds a settings fragment carrying the code and loads it directly,
            // since loadFragment(Page) would build a plain one.
            currentFragment =
                    SettingsFragment.newInstance(
                            getIntent().getBooleanExtra("fitbitCallback", false),
                            getIntent().getStringExtra("fitbitCode"));
            loadFragment(currentFragment, Page.SETTINGS);
        }
        else {
            // startPage must hold a Page name; start always sets one.
            loadFragment(Page.valueOf(getIntent().getStringExtra("startPage")));
        }

        // Runs in every branch, so the sidebar always begins on notifications and that badge is
        // cleared.
        loadSidebarFragment(SidebarPage.NOTIFICATIONS);

        updateAvatar();
    }

    /**
     * Set by finish; async callbacks check it and skip view work once the activity is finishing.
     */
    private boolean finished = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume so badges and Home totals follow the server.
        UserCalls.stats(this, this);
        UserCalls.userGroups(this, this);

        // An empty stored token means no registration has been confirmed by deviceSucceeded yet,
        // so it is tried again here.
        if(Preferences.getFCMToken(this).length() == 0) {
            fcmSetup();
        }

        if(Preferences.getGoogleFitOn(this)) {
            if (GoogleFitHelper.googleFitAuthorised(this)) {
                // Window runs from the stored last date to now; the end is kept so
                // bankDistanceSucceeded can store it.
                stepTrackerEndTime = new Date();
                GoogleFitHelper.getGoogleFitSteps(this,
                        Preferences.getGoogleFitLastDate(this),
                        stepTrackerEndTime, new GoogleFitHelper.GoogleFitHelperListener() {
                            @Override
                            public void newStepsFound(int steps) {
                                // Only bank when more than 200 new steps were found
                                if (steps > 200) {
                                    // Smaller counts leave the last date unchanged, so they are
                                    // counted again in the next window: 150 steps now and 100 more
                                    // later bank as 250.
                                    stepTrackerSteps = steps;
                                    DistanceCalls.bankDistance(
                                            MainActivity.this,
                                            MainActivity.this,
                                            String.valueOf(steps),
                                            Preferences.StepsType.STEPS.getStepsTypeAPILabel());
                                }
                            }
                        });
            }
            else {
                // Authorisation is gone, so the setting is turned off and later resumes stop
                // trying.
                Preferences.setGoogleFitOn(this, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The page fragment gets first chance; WWFragment.backPressed returns false by default, so
        // the activity then handles back.
        if(!currentFragment.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }

    public void updateAvatar() {
        // Requests a 36dp square thumbnail and crops it to a circle of the same size.
        int size = (int)DrawHelper.dpToPixels( this, 36);
        WWApplication.getInstance(this).getImageLoader().get(Main.getUser(this).avatarIphoneThumb, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The loader can answer first with no bitmap and again later; a null bitmap or a
                // finished activity leaves the image as it is.
                if (!finished && response.getBitmap() != null) {
                    ImageView imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
                    imageAvatar.setImageBitmap(
                            ImageHelper.sliceBitmapCircular(response.getBitmap(), size));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {}
        }, size, size);
    }

    private void fcmSetup() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure or after finish the token is dropped; the stored token stays
                        // empty, so the next onResume tries again.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        if(finished) {
                            return;
                        }

                        // Get new Instance ID token
                        fcmToken = task.getResult().getToken();
                        // Registers the token under the user's id with the current notification
                        // setting; deviceSucceeded stores both.
                        UserCalls.device(MainActivity.this,
                                MainActivity.this,
                                Main.getUser(MainActivity.this).id,
                                fcmToken, Preferences.getFCMEnabled(MainActivity.this));
                    }
                });
    }

    /**
     * Posts a sample notification from the device itself, with no server involved.
     */
    public void testPushNotifications() {
        sendNotification("World Walking", "Tap to open");
    }

    private void sendNotification(String title, String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens LoginActivity, reusing an instance already at the top of
        // the task.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(message))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        Notification myNotification = notificationBuilder.build();
        // A fixed ID means each new notification replaces the previous one.
        notificationManager.notify(1 /* ID of notification */,
                myNotification);
    }

    /**
     * Storing the token only here means a failed registration leaves it empty and onResume
     * retries.
     */
    public void deviceSucceeded(boolean notifiable) {
        Preferences.setFCMToken(this, fcmToken);
        Preferences.setFCMEnabled(this, notifiable);
    }

    public void deviceFailed(boolean retry, String message) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back with valueOf to restore the tab highlight.
        outState.putString("currentPage", currentPage.toString());

        if(currentFragment != null) {
            getSupportFragmentManager().putFragment(outState, "currentFragment", currentFragment);
        }
    }

    /**
     * Builds a fresh fragment for the page; asking for the page already shown is ignored so its
     * state is kept.
     */
    private void loadFragment(Page newPage) {
        if(newPage == currentPage) {
            return;
        }

        switch(newPage) {
            case HOME:
                currentFragment = new HomeFragment();
                break;
            case WALKS:
                currentFragment = new WalksFragment();
                break;
            case STEPS:
                currentFragment = StepsFragment.newInstance(StepsFragment.Tab.HISTORY);
                break;
            case GROUPS:
                currentFragment = new GroupsFragment();
                break;
            case SETTINGS:
                currentFragment = new SettingsFragment();
                break;
        }

        loadFragment(currentFragment, newPage);
    }

    /**
     * Builds a fresh sidebar fragment; opening notifications or chat clears that badge, awards has
     * none.
     */
    private void loadSidebarFragment(SidebarPage newPage) {
        if(newPage == currentSidebarPage) {
            return;
        }

        switch(newPage) {
            case NOTIFICATIONS:
                currentSidebarFragment = new NotificationsFragment();
                setNewActivities(0);
                break;
            case CHAT:
                currentSidebarFragment = new ChatFragment();
                setNewMessages(0);
                break;
            case AWARDS:
                currentSidebarFragment = new AwardsFragment();
                break;
        }

        loadSidebarFragment(currentSidebarFragment, newPage);
    }

    /**
     * Tab highlight and tracked page change at once; commit applies the replace later on the main
     * thread.
     */
    private void loadFragment(WWFragment fragment, Page newPage) {
        updateTabs(newPage);
        currentFragment = fragment;
        currentPage = newPage;
        getSupportFragmentManager().beginTransaction().replace(
                R.id.fragmentContainer, currentFragment).commit();
    }

    private void loadSidebarFragment(WWFragment fragment, SidebarPage newPage) {
        // Removes the chat group overlay first so it does not stay over the new sidebar page.
        closeChatGroupFragment();

        // Must run before currentSidebarPage is overwritten, because the animation starts from the
        // old page.
        updateSidebarTabs(currentSidebarPage, newPage);
        currentSidebarFragment = fragment;
        currentSidebarPage = newPage;
        getSupportFragmentManager().beginTransaction().replace(
                R.id.sidebarFragmentContainer, currentSidebarFragment).commit();
    }

    /**
     * Replaces whatever is in the overlay container; the kept reference lets
     * closeChatGroupFragment and sidebar switches remove it.
     */
    public void loadChatGroupFragment(int id, String name) {
        chatGroupFragment = ChatGroupFragment.newInstance(id, name);
        getSupportFragmentManager().beginTransaction().replace(
                R.id.chatGroupFragmentContainer, chatGroupFragment).commit();
    }

    /**
     * Does nothing when no overlay is open, and clears the reference after removing one.
     */
    public void closeChatGroupFragment() {
        if(chatGroupFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(chatGroupFragment).commit();
            chatGroupFragment = null;
        }
    }

    /**
     * Only the tab for newPage gets the selected colour; each other tab gets colour 0,
     * transparent. NONE clears all five.
     */
    private void updateTabs(Page newPage) {
        View viewTabHome = findViewById(R.id.buttonHome);
        viewTabHome.setBackgroundColor((newPage == Page.HOME)
                ? getResources().getColor(R.color.tabSelectedBackground) : 0);

        View viewTabWalks = findViewById(R.id.buttonWalks);
        viewTabWalks.setBackgroundColor((newPage == Page.WALKS)
                ? getResources().getColor(R.color.tabSelectedBackground) : 0);

        View viewTabSteps = findViewById(R.id.buttonSteps);
        viewTabSteps.setBackgroundColor((newPage == Page.STEPS)
                ? getResources().getColor(R.color.tabSelectedBackground) : 0);

        View viewTabGroups = findViewById(R.id.buttonGroups);
        viewTabGroups.setBackgroundColor((newPage == Page.GROUPS)
                ? getResources().getColor(R.color.tabSelectedBackground) : 0);

        View viewTabSettings = findViewById(R.id.buttonSettings);
        viewTabSettings.setBackgroundColor((newPage == Page.SETTINGS)
                ? getResources().getColor(R.color.tabSelectedBackground) : 0);
    }

    /**
     * Slides the marker from the old page's offset to the new one's over 240ms; from NONE the
     * duration is 0, so it jumps. setFillAfter keeps the marker at its end point instead of
     * snapping back.
     */
    private void updateSidebarTabs(SidebarPage oldPage, SidebarPage newPage) {
        TranslateAnimation transformAnimation = new TranslateAnimation(
                oldPage.getOffsetPixels(this),
                newPage.getOffsetPixels(this),
                0, 0);
        transformAnimation.setDuration((oldPage != SidebarPage.NONE) ? 240 : 0);
        transformAnimation.setInterpolator(new DecelerateInterpolator());
        transformAnimation.setFillAfter(true);

        View viewSidebarTabMarker = findViewById(R.id.viewSidebarTabMarker);
        viewSidebarTabMarker.startAnimation(transformAnimation);
    }

    /**
     * Each tab handler goes through loadFragment(Page), so tapping the tab already shown does
     * nothing.
     */
    public void clickedHome(View v) {
        loadFragment(Page.HOME);
    }

    public void clickedWalks(View v) {
        loadFragment(Page.WALKS);
    }

    public void clickedSteps(View v) {
        loadFragment(Page.STEPS);
    }

    public void clickedGroups(View v) {
        loadFragment(Page.GROUPS);
    }

    public void clickedSettings(View v) {
        loadFragment(Page.SETTINGS);
    }

    /**
     * Sidebar tab handlers; tapping the shown one does nothing, switching one animates the marker
     * and clears that badge.
     */
    public void clickedNotifications(View v) {
        loadSidebarFragment(SidebarPage.NOTIFICATIONS);
    }

    public void clickedChat(View v) {
        loadSidebarFragment(SidebarPage.CHAT);
    }

    public void clickedAwards(View v) {
        loadSidebarFragment(SidebarPage.AWARDS);
    }

    /**
     * Opens steps on the SPEND tab; the two-argument loadFragment skips the repeat check, so this
     * works while steps is shown.
     */
    public void showFragmentStepsSteps() {
        currentFragment = StepsFragment.newInstance(StepsFragment.Tab.SPEND);
        loadFragment(currentFragment, Page.STEPS);
    }

    private void prepareSidebar() {
        leftMenu = new SlidingMenu(this);
        // With TOUCHMODE_NONE swipes do not open the menu; only toggle calls do.
        leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        leftMenu.setMode(SlidingMenu.LEFT);
        leftMenu.setFadeEnabled(false);
        // 60dp of the main content stays visible beside the open menu.
        leftMenu.setBehindOffset((int) DrawHelper.dpToPixels(this, 60));
        leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        leftMenu.setMenu(R.layout.activity_main_searchbar);

        rightMenu = new SlidingMenu(this);
        rightMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        rightMenu.setMode(SlidingMenu.RIGHT);
        rightMenu.setFadeEnabled(false);
        rightMenu.setBehindOffset((int) DrawHelper.dpToPixels(this, 60));
        rightMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        rightMenu.setMenu(R.layout.activity_main_sidebar);

        findViewById(R.id.buttonAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Badges are cleared only when the sidebar is about to open, and only for the page
                // it will show.
                if(!rightMenu.isMenuShowing() && currentSidebarFragment != null) {
                    if (currentSidebarFragment instanceof  NotificationsFragment) {
                        setNewActivities(0);
                    }
                    else
                    if (currentSidebarFragment instanceof ChatFragment) {
                        setNewMessages(0);
                    }
                }

                rightMenu.toggle();
            }
        });
    }

    // Searchbar Fragment

    public void showGroupsSearchFragment() {
        // Toggles the panel; a search fragment of the same type is reused so its state stays, any
        // other type is replaced with a new one.
        leftMenu.toggle();
        if (currentSearchbarFragment == null || !(currentSearchbarFragment instanceof GroupsSearchFragment)) {
            currentSearchbarFragment = new GroupsSearchFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(
                R.id.searchbarFragmentContainer, currentSearchbarFragment).commit();
    }

    public void showWalksSearchFragment() {
        leftMenu.toggle();
        if (currentSearchbarFragment == null || !(currentSearchbarFragment instanceof WalksSearchFragment)) {
            currentSearchbarFragment = new WalksSearchFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(
                R.id.searchbarFragmentContainer, currentSearchbarFragment).commit();
    }

    /**
     * Totals are saved even after finish. Only the badge update is skipped. Home shows the new
     * totals.
     */
    public void statsSucceeded(int totalDistance, int bankedDistance, int newActivities) {
        Preferences.setTotalDistance(this, totalDistance);
        Preferences.setBankedDistance(this, bankedDistance);

        // Totals are stored first so HomeFragment.updateActivity can read them.
        if(!finished) setNewActivities(newActivities);
        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment)currentFragment).updateActivity();
        }
    }

    public void statsFailed(boolean retry, String message) {}

    public void userGroupsSucceeded(int newMessages, ArrayList<Group> groups) {
        // Only the chat badge changes; the groups list is not used here.
        if(!finished)   setNewMessages(newMessages);
    }

    public void userGroupsFailed(boolean retry, String message) {}

    public void bankDistanceSucceeded(Distance distance) {
        // The next Google Fit window starts where this one ended, so these steps are not banked
        // twice.
        Preferences.setGoogleFitLastDate(this, stepTrackerEndTime);
        Toast.makeText(this,
                "You just banked " + stepTrackerSteps + " steps with Google Fit",
                Toast.LENGTH_LONG).show();
        // The stored totals do not change with a bank; statsSucceeded refreshes Home from the
        // server's.
        UserCalls.stats(this, this);
    }

    /**
     * A failed bank leaves the last date unchanged, so the same steps are fetched again on the
     * next resume.
     */
    public void bankDistanceFailed(boolean retry, String message) {}

    /**
     * Above 0 shows the filled badge and the number; 0 or less shows the empty badge and hides the
     * text, which as INVISIBLE keeps its space. For 3 the badge fills and reads "3".
     */
    private void setNewActivities(int newActivities) {
        View disk = findViewById(R.id.badgeNewNotifications);
        disk.setBackgroundResource(newActivities > 0 ?
                R.drawable.badge_sidebar_content :
                R.drawable.badge_sidebar_no_content);
        View newActivitiesText = findViewById(R.id.textNewNotifications);
        newActivitiesText.setVisibility(newActivities >0 ? View.VISIBLE : View.INVISIBLE);
        ((TextView) findViewById(
                R.id.textNewNotifications)).setText(String.valueOf(newActivities));
    }

    /**
     * Same rules for the chat badge: 0 or less empties the disk and hides the count.
     */
    private void setNewMessages(int newMessages) {
        View disk = findViewById(R.id.badgeNewChats);
        disk.setBackgroundResource(newMessages > 0 ?
                R.drawable.badge_sidebar_content :
                R.drawable.badge_sidebar_no_content);
        View newMessagesText = findViewById(R.id.textNewChats);
        newMessagesText.setVisibility(newMessages >0 ? View.VISIBLE : View.INVISIBLE);
        ((TextView) findViewById(
                R.id.textNewChats)).setText(String.valueOf(newMessages));
    }
}
