/*
 * Shows one group with a tabbed content area, a sliding tab marker and a chat sidebar on the
 * right. The group is handed over through Main.setGroup in start() and read back in onCreate.
 * Which tab row is visible, the marker's offsets and whether the sidebar chat fragment exists all
 * depend on Main.inUserGroups, so joining or leaving updates Main before switchJoined runs and, on
 * joining, before updateTab runs. Tab clicks go through loadFragment, which moves the marker and
 * then replaces the content fragment. The current tab and fragment are saved in
 * onSaveInstanceState and put back in onCreate.
 */
package com.renravia.worldwalking.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.WWFragmentActivity;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.home.ChatGroupFragment;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

public class GroupsGroupActivity extends WWFragmentActivity {

    /**
     * Tabs shared by both tab rows; NONE is only the state before the first tab is shown.
     */
    private enum Tab {
        NONE, DASHBOARD, GALLERY, MEMBERS, MESSAGE;

        /**
         * Returns the marker's horizontal offset for this tab in pixels, relative to where the
         * marker is laid out, converted from dp by DrawHelper and rounded. In the member row,
         * DASHBOARD is -120dp, GALLERY is -60dp, MESSAGE is 60dp and MEMBERS is 0. In the
         * non-member row, only DASHBOARD moves (-120dp), so MESSAGE sits at 0. NONE is 0 in both
         * rows.
         */
        public int getOffsetPixels(Context context, View member, boolean inUserGroups) {
            int dp = 0;
            if(inUserGroups) {
                switch (this) {
                    case DASHBOARD:
                        dp = -120;
                        break;
                    case GALLERY:
                        dp = -60;
                        break;
                    case MESSAGE:
                        dp = 60;
                        break;
                }
            } else {
                switch (this) {
                    case DASHBOARD:
                        dp = -120;
                        break;
                }
            }

            return Math.round(DrawHelper.dpToPixels(context, dp));
        }

        private int getCentreX(View member) {
            return member.getLeft() + (member.getWidth() / 2);
        }
    }

    /**
     * Starts at NONE so the first updateTab places the marker without a visible slide, and
     * loadFragment does not skip the first tab.
     */
    private Tab currentTab = Tab.NONE;
    private WWFragment currentFragment;
    private SlidingMenu rightMenu;
    /**
     * Created on the first switchJoined(true) and reused after that.
     */
    private ChatGroupFragment currentSidebarFragment;
    private Group group;

    public static void start(Activity context, Group group) {
        Intent intent = new Intent(context, GroupsGroupActivity.class);
        // The group travels through Main rather than through the intent, so onCreate reads it back
        // with Main.getGroup.
        Main.setGroup(context, group);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_groups_group);

        // Must be set before prepareButtons, which reads group.id.
        group = Main.getGroup(this);

        prepareButtons();

        // On recreation, the saved tab is re-applied with no animation because currentTab is still
        // NONE, and the saved fragment is put back into the container instead of a new one being
        // built.
        if(savedInstanceState != null) {
            updateTab(Tab.valueOf(savedInstanceState.getString("currentTab")));
            currentFragment = (WWFragment)getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, currentFragment).commit();
        } else {
            loadFragment(Tab.DASHBOARD);
        }

        ((TextView)findViewById(R.id.textTitle)).setText(group.title);
        ((TextView)findViewById(R.id.textFormed)).setText("Formed " + group.formed);

        // Zero resource ids tell Volley's listener to set no placeholder image and no error image.
        WWApplication.getInstance(this).getImageLoader().get(group.bannerIphone, ImageLoader.getImageListener(((ImageView) findViewById(R.id.imageViewBanner)), 0, 0));

        rightMenu = new SlidingMenu(this);
        // Touch gestures do not open the sidebar; it opens and closes only through the chat tab's
        // toggle below.
        rightMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        rightMenu.setMode(SlidingMenu.RIGHT);
        rightMenu.setFadeEnabled(false);
        // Leaves 60dp of the main content showing while the sidebar is open.
        rightMenu.setBehindOffset((int)DrawHelper.dpToPixels(this, 60));
        rightMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        rightMenu.setMenu(R.layout.activity_groups_group_sidebar);
        findViewById(R.id.tabChatM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightMenu.toggle();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored by enum name so that Tab.valueOf can read it back in onCreate.
        savedInstanceState.putString("currentTab", currentTab.toString());
        // putFragment stores a reference to currentFragment, which must be added to this fragment
        // manager at that point.
        getSupportFragmentManager().putFragment(savedInstanceState, "currentFragment", currentFragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }

    @Override
    protected void applyFonts() {
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.textTitle));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.textFormed));

        Fonts.bariolRegular(this, (TextView) findViewById(R.id.tabMessageNM));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.tabJoinNM));
    }

    private void prepareButtons() {
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the member or non-member tab row to match Main; joinSucceeded calls prepareButtons
        // again, which registers all of these listeners again.
        switchJoined(Main.inUserGroups(this, group.id));

        // The M tabs belong to the member row and the NM tabs to the non-member row; both rows'
        // Dashboard and Message tabs map to the same Tab values.
        findViewById(R.id.tabDashboardM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(Tab.DASHBOARD);
            }
        });

        findViewById(R.id.tabGalleryM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(Tab.GALLERY);
            }
        });

        findViewById(R.id.tabMembersM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(Tab.MEMBERS);
            }
        });

        findViewById(R.id.tabMessageM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(Tab.MESSAGE);
            }
        });

        findViewById(R.id.tabDashboardNM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(Tab.DASHBOARD);
            }
        });

        findViewById(R.id.tabMessageNM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(Tab.MESSAGE);
            }
        });

        findViewById(R.id.tabJoinNM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; only Yes shows the progress dialog and sends the
                // join request for this group's id.
                new AlertDialog.Builder(GroupsGroupActivity.this)
                    .setTitle("Join Group?")
                    .setMessage("Are you sure you wish to join this group?")
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            showProgressDialog("Joining group...");
                            GroupCalls.join(GroupsGroupActivity.this, GroupsGroupActivity.this, group.id);
                        }
                    })
                    .create().show();
            }
        });
    }

    private void updateTab(final Tab tab) {
        View activeTabs, inactiveTabs;
        // Membership is read from Main on every call, so once Main.addUserGroup has run, the next
        // call uses the member row and its offsets.
        boolean joined = Main.inUserGroups(this, group.id);
        if(joined) {
            activeTabs = findViewById(R.id.tabsMember);
        } else {
            activeTabs = findViewById(R.id.tabsNonMember);
        }
        if(joined) {
            inactiveTabs = findViewById(R.id.tabsNonMember);
        } else {
            inactiveTabs = findViewById(R.id.tabsMember);
        }

        // INVISIBLE keeps the hidden row's space in the layout.
        activeTabs.setVisibility(View.VISIBLE);
        inactiveTabs.setVisibility(View.INVISIBLE);

        // Both ends of the slide use the same membership. Example: a member moving from GALLERY
        // (-60dp) to MESSAGE (60dp) slides the marker 120dp to the right over 240ms.
        TranslateAnimation animation = new TranslateAnimation(currentTab.getOffsetPixels(this, activeTabs, joined), tab.getOffsetPixels(this, activeTabs, joined), 0, 0);
        // From NONE the duration is 0, so the marker jumps straight to the first tab.
        animation.setDuration(currentTab == Tab.NONE ? 0 : 240);
        animation.setInterpolator(new DecelerateInterpolator());
        // A view animation does not move the view itself; fillAfter keeps the marker drawn at the
        // end offset, and the next animation starts from the previous tab's offset.
        animation.setFillAfter(true);
        findViewById(R.id.viewTabMarker).startAnimation(animation);

        currentTab = tab;
    }

    private void loadFragment(Tab tab) {
        // Tapping the current tab does nothing, so its fragment is not rebuilt and the marker does
        // not replay its slide.
        if(tab == currentTab) return;

        // The marker moves before the new fragment is created, and each switch builds a fresh
        // fragment instance.
        updateTab(tab);

        switch(tab) {
            case DASHBOARD:
                // The dashboard receives its text and figures already prepared from the group read
                // in onCreate.
                currentFragment = FragmentGroupsDashboard.newInstance("Formed " + group.formed, group.totalDistance, group.totalWalks, group.totalMembers, group.location.toReadableString(), group.description);
                break;

            case GALLERY:
                currentFragment = FragmentGroupsGallery.newInstance(group.id);
                break;

            case MEMBERS:
                currentFragment = FragmentGroupsMembers.newInstance(group.id);
                break;

            case MESSAGE:
                currentFragment = FragmentGroupsMessage.newInstance(group.id);
                break;
        }

        // commit() schedules the replacement to run after the current call returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, currentFragment).commit();
    }

    public void joinSucceeded() {
        // Main is updated before prepareButtons, whose switchJoined call reads membership from
        // Main, shows the member row and creates the sidebar chat fragment; the later
        // switchJoined(true) finds that fragment already set.
        Main.addUserGroup(this, group);
        prepareButtons();

        hideProgressDialog();
        Helpers.showOneButtonDialog(this, "Joined Group", "You are now a member of this group!");

        switchJoined(true);
        // The marker moves to the current tab's place in the member row.
        updateTab(currentTab);
    }

    public void joinFailed(boolean hasServerMessage, String serverMessage) {
        hideProgressDialog();

        if(hasServerMessage) {
            showMessage(serverMessage);
        } else {
            noConnection();
        }
    }

    private void leaveGroup() {
        // Confirms before leaving; only Yes shows the progress dialog and sends GroupCalls.leave
        // with the group id and the id of the user held by Main.
        new AlertDialog.Builder(this)
                .setTitle("Leave Group?")
                .setMessage("Are you sure you wish to leave this group?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        showProgressDialog("Leaving group...");
                        GroupCalls.leave(GroupsGroupActivity.this, GroupsGroupActivity.this, group.id, Main.getUser(GroupsGroupActivity.this).id);
                    }
                })
                .create().show();
    }

    public void leaveSucceeded() {
        // Removes the group from Main so later membership checks, including those in updateTab,
        // use the non-member row.
        Main.removeUserGroup(this, group.id);

        hideProgressDialog();
        Helpers.showOneButtonDialog(this, "Left Group", "You have left this group!");

        // Only the tab rows switch here; updateTab is not called, so the marker keeps its last
        // offset until the next tab change.
        switchJoined(false);
    }

    public void leaveFailed(boolean hasServerMessage, String serverMessage) {
        hideProgressDialog();

        if(hasServerMessage) {
            showMessage(serverMessage);
        } else {
            noConnection();
        }
    }

    private void switchJoined(boolean joined) {
        findViewById(R.id.tabsMember).setVisibility(joined ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tabsNonMember).setVisibility(joined ? View.INVISIBLE : View.VISIBLE);

        // The null check means a repeated switchJoined(true) never adds a second sidebar fragment.
        if(joined && currentSidebarFragment == null) {
            currentSidebarFragment = ChatGroupFragment.newInstanceNoHeader(group.id, group.title);
            getSupportFragmentManager().beginTransaction().replace(R.id.sidebarFragmentContainer, currentSidebarFragment).commit();
        }
    }
}
