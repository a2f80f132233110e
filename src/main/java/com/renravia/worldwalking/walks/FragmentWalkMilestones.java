/*
 * Shows the milestones of one walk in a ViewPager and opens on the last milestone reached. The
 * walk is loaded from the database by the "_id" argument. displayMilestones counts the steps whose
 * distanceSoFar is within the walked distance and uses that count to pick the starting page.
 * MilestonesPagerAdapter builds the pages from the route's steps.
 */
package com.renravia.worldwalking.walks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Step;
import com.renravia.worldwalking.data.Walk;

public class FragmentWalkMilestones extends WWFragment
{
	private Walk walk;
	private ViewPager viewPager;
	
	public static FragmentWalkMilestones newInstance(long walkId)
	{
		FragmentWalkMilestones fragment = new FragmentWalkMilestones();
		
		Bundle data = new Bundle();
		data.putLong("_id", walkId);
		fragment.setArguments(data);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_walk_milestones, container, false);
	}
	
	@Override
	public void applyFonts()
	{
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		walk = DatabaseHelper.getInstance(getActivity()).getWalk(getArguments().getLong("_id"));
		
		displayMilestones();
	}
	
	private void displayMilestones()
	{
		//Walk distance
		double walkDistance = (walk != null ? walk.distance : 0);
		// The count is used as a page index, so it points at the last milestone reached only when
		// the steps are ordered by distanceSoFar.
		int currentSelectedMilestone = 0;
		
		//Count milestones reached so far
		for(Step step : walk.route.steps)
		{
			// Worked example: with milestones at 0, 500 and 1200 and a walked distance of 800, two
			// are reached, so page 1 is shown.
			if(step.distanceSoFar <= walkDistance)
			{
				currentSelectedMilestone++;
			}
		}
		
		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		viewPager.setAdapter(new MilestonesPagerAdapter(getActivity(), walk.route.steps, viewPager));
		// One page is kept on each side of the current page.
		viewPager.setOffscreenPageLimit(1);
		// When no milestone is reached, this passes -1, and ViewPager clamps negative indexes to
		// the first page.
		viewPager.setCurrentItem(currentSelectedMilestone - 1);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				
			}
			
			@Override
			public void onPageSelected(int position)
			{
				
			}
		});
	}
}
