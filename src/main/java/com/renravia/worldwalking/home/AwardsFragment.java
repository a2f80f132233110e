/*
 * Shows the user's award counts and achievement badges. Once the activity is created it requests
 * achievements and shows a spinner. achievementsSucceeded hides the spinner, sorts the awards by
 * their order field, binds them in that order to the bronze, silver and gold slots, and then
 * passes the achievements to displayAchievements. That method builds rows of four badge icons in
 * code, counts the unlocked ones for the heading, and pads the last row so its icons line up with
 * the full rows above.
 */
package com.renravia.worldwalking.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.Achievement;
import com.renravia.worldwalking.data.Award;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AwardsFragment extends WWFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_awards, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		UserCalls.achievements(this, getActivity());
		// getView() is already available here because onCreateView has run before
		// onActivityCreated.
		toggleLoading(true);
	}

	@Override
	protected void applyFonts() {

		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textTitle1));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle2));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle3));
	}

	private void toggleLoading(boolean loading) {

		// The spinner and the scroll view swap visibility, and INVISIBLE keeps both in their place
		// in the layout.
		getView().findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(R.id.scrollView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}

	public void achievementsSucceeded(ArrayList<Award> awards, ArrayList<Achievement> achievements) {

		// The fragment's view may be gone by the time the response arrives, and in that case the
		// result is dropped.
		if (getView() == null)
			return;

		toggleLoading(false);

		// Sorts in ascending order, so the award with the lowest order value fills the bronze
		// slot, the next one silver and the next one gold.
		Collections.sort(awards, new Comparator<Award>() {
			@Override
			public int compare(Award lhs, Award rhs) {
				return Integer.valueOf(lhs.order).compareTo(Integer.valueOf(rhs.order));
			}
		});

		for (final Award award : awards) {
			// The position in the sorted list picks the slot.
			int index = awards.indexOf(award);
			ImageView imageView = null;
			TextView textView = null;

			switch (index) {
				case 0:
					imageView = (ImageView)getView().findViewById(R.id.imageBronze);
					textView = (TextView)getView().findViewById(R.id.textBronze);
					break;
				case 1:
					imageView = (ImageView)getView().findViewById(R.id.imageSilver);
					textView = (TextView)getView().findViewById(R.id.textSilver);
					break;
				case 2:
					imageView = (ImageView)getView().findViewById(R.id.imageGold);
					textView = (TextView)getView().findViewById(R.id.textGold);
					break;
			}

			Fonts.bariolBold(getActivity(), textView);
			textView.setText(String.valueOf(award.total));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The dialog text chooses the word by count: a total of 1 ends in "award", and
					// any other total, 0 included, ends in "awards".
					Helpers.showOneButtonDialog(getActivity(),
							award.title + " Award",
							"You have " + award.total + " " + award.title +
									(award.total != 1 ? " awards" : " award"));
				}
			});
		}

		displayAchievements(achievements);
	}

	public void displayAchievements(ArrayList<Achievement> achievements) {

		LinearLayout achievementsContainer = (LinearLayout)getView().findViewById(R.id.achievementsContainer);
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageLoader imageLoader = WWApplication.getInstance(getActivity()).getImageLoader();
		LinearLayout linearLayout = null;
		// Counts the achievements whose total is above zero. The heading shows this number against
		// the full count as "unlocked/all", for example 3/10.
		int total = 0;
		for (Achievement achievement : achievements) {
			// Every fourth achievement, starting at index 0, opens a new horizontal row with a 12
			// dp top margin, and the next three go into that row.
			if (achievements.indexOf(achievement) % 4 == 0) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = (int)DrawHelper.dpToPixels(getActivity(), 12);
				linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				achievementsContainer.addView(linearLayout, layoutParams);
			}

			final NetworkImageView networkImageView =
					(NetworkImageView)inflater.inflate(R.layout.achievement, linearLayout, false);

			// An unlocked achievement shows iconOn and a congratulation dialog. A locked one shows
			// iconOff and a dialog whose title is only "?".
			if (achievement.total > 0) {
				total++;
				networkImageView.setImageUrl(achievement.iconOn, imageLoader);
				networkImageView.setOnClickListener(view ->
						Helpers.showOneButtonDialog(getActivity(),
								achievement.title,
								"Congratulations, you have the " +
										achievement.title + " achievement!"));
			} else {
				networkImageView.setImageUrl(achievement.iconOff, imageLoader);
				networkImageView.setOnClickListener(view ->
						Helpers.showOneButtonDialog(getActivity(),
								"?",
								"You haven't yet unlocked this achievement."));
			}

			// Every icon after the first in a row is preceded by a weight-1 spacer. A full row
			// therefore holds icon, spacer, icon, spacer, icon, spacer, icon, which is seven
			// children with the free width shared evenly between the gaps.
			if (achievements.indexOf(achievement) % 4 != 0) {
				View view = new View(getActivity());
				LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT);
				viewLayoutParams.weight = 1;
				linearLayout.addView(view, viewLayoutParams);
			}

			linearLayout.addView(networkImageView);
		}

		((TextView)getView().findViewById(R.id.textTitle3))
				.setText(String.format(Locale.getDefault(), "%d/%d", total, achievements.size()));

		// Pad the last row with empty slots so it lines up with full rows
		while (linearLayout.getChildCount() < 7) {
			// Each pass adds two children, a spacer and a blank badge view. A last row holding one
			// icon goes from 1 child to 3, 5 and then 7, so it ends with four slots like a full
			// row, while a full last row already has 7 and gets nothing.
			View view = new View(getActivity());
			LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT);
			viewLayoutParams.weight = 1;
			linearLayout.addView(view, viewLayoutParams);

			linearLayout.addView(inflater.inflate(R.layout.achievement, linearLayout, false));
		}
	}

	public void achievementsFailed(boolean hadResponse, String message) {

	}
}
