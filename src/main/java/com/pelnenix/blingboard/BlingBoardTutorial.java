/*
 * Shows a six-page swipeable tutorial in portrait mode and lets the user either go on to account
 * setup or close it. A ViewPager is filled by the inner adapter, which inflates one tutorial
 * layout per position. A page-change listener redraws six dot indicators from the pager's current
 * item. Which bottom button appears depends on account flags saved in shared preferences: Get
 * Started opens BlingBoardWizard, and Close only finishes.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

public class BlingBoardTutorial extends Activity
{
    /**
     * Page count returned by getCount. It must stay in step with the six layouts chosen in
     * instantiateItem and the six dot images switched in updatePositionImages.
     */
    private static int NUM_AWESOME_VIEWS = 6;
	
	/**
	 * Both cxt and containerActivity point to this activity so the inner adapter can reach it.
	 * They are set in onCreate before setAdapter, which is what lets instantiateItem use them.
	 */
	private Context cxt;
    private Activity containerActivity;
    private ViewPager awesomePager;
    private AwesomePagerAdapter awesomeAdapter;
    
    /**
     * One dot image per tutorial page, looked up in onCreate after setContentView.
     */
    private ImageView imgPosition0;
    private ImageView imgPosition1;
    private ImageView imgPosition2;
    private ImageView imgPosition3;
    private ImageView imgPosition4;
    private ImageView imgPosition5;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Runs after setContentView because it looks up the two button layouts with findViewById.
		setButtonsVisibility();
		cxt = this;
		containerActivity = this;
		
		imgPosition0 = (ImageView) findViewById(R.id.imgPosition0);
        imgPosition1 = (ImageView) findViewById(R.id.imgPosition1);
        imgPosition2 = (ImageView) findViewById(R.id.imgPosition2);
        imgPosition3 = (ImageView) findViewById(R.id.imgPosition3);
        imgPosition4 = (ImageView) findViewById(R.id.imgPosition4);
        imgPosition5 = (ImageView) findViewById(R.id.imgPosition5);
        
        awesomeAdapter = new AwesomePagerAdapter();
        awesomePager = (ViewPager)findViewById(R.id.awesomepager);
        
	    // Only onPageSelected does any work. It ignores its position argument and redraws the dots
	    // from awesomePager.getCurrentItem().
	    awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	 	        
	         public void onPageSelected(int position)
	         {
	        	 updatePositionImages();
	         }

	        // This method will be invoked when the current page is scrolled
	        @Override
	        public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {}
	
	        @Override
	        public void onPageScrollStateChanged(int state) {}
	    });
	    
	    // The adapter is attached last, after the fields it reads and the page listener are in
	    // place.
	    awesomePager.setAdapter(awesomeAdapter);
	}
	
    private void setButtonsVisibility()
	{
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());

		// Twitter's flag is read under the plain key "connected", while the other two use prefixed
		// keys. If any of the three is true, only Close shows; if none is, only Get Started shows.
		boolean isGmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);
		boolean isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);	
		boolean isTwitterConnected = settings.getBoolean("connected", false);
		LinearLayout btnGetStarted = (LinearLayout)findViewById(R.id.btnTutorialGetStarted);
		LinearLayout btnClose = (LinearLayout)findViewById(R.id.btnTutorialClose);
		
		//Button only Get Started! will be available if user click from Blingboard Tutorial option and never before add all possible account (gmail or facebook or twitter)
		if (isGmailConnected || isFacebookConnected || isTwitterConnected)
		{
			btnGetStarted.setVisibility(View.GONE);
			btnClose.setVisibility(View.VISIBLE);
		}
		else
		{
			btnGetStarted.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.GONE);
		}
	}
    
    /**
     * Its View parameter fits an onClick handler. It opens the wizard and then finishes, so the
     * tutorial is gone from the back stack when the wizard closes.
     */
    public void getStartedClick(View v)
    {
    	Intent intent = new Intent(this, BlingBoardWizard.class);
		startActivity(intent);
		this.finish();
    }
    
    public void closeClick(View v)
    {
    	this.finish();
    }
    
    /**
     * Marks exactly one dot as selected for positions 0 to 5. For example, position 3 sets
     * imgPosition3 to circle_selected and the other five to circle_default. Any other position
     * matches no case and leaves the images as they were. Exceptions are swallowed, so the dots
     * may simply stay unchanged.
     */
    public void updatePositionImages()
    {
    	try
    	{
	    	int position = awesomePager.getCurrentItem();

	    	switch (position)	
	        {
			   case 0:
				   imgPosition0.setImageResource(R.drawable.circle_selected);
				   imgPosition1.setImageResource(R.drawable.circle_default);
				   imgPosition2.setImageResource(R.drawable.circle_default);
				   imgPosition3.setImageResource(R.drawable.circle_default);
				   imgPosition4.setImageResource(R.drawable.circle_default);
				   imgPosition5.setImageResource(R.drawable.circle_default);
			       break;
			   case 1:
				   imgPosition0.setImageResource(R.drawable.circle_default);
				   imgPosition1.setImageResource(R.drawable.circle_selected);
				   imgPosition2.setImageResource(R.drawable.circle_default);
				   imgPosition3.setImageResource(R.drawable.circle_default);
				   imgPosition4.setImageResource(R.drawable.circle_default);
				   imgPosition5.setImageResource(R.drawable.circle_default);
			       break;
			   case 2:
				   imgPosition0.setImageResource(R.drawable.circle_default);
				   imgPosition1.setImageResource(R.drawable.circle_default);
				   imgPosition2.setImageResource(R.drawable.circle_selected);
				   imgPosition3.setImageResource(R.drawable.circle_default);
				   imgPosition4.setImageResource(R.drawable.circle_default);
				   imgPosition5.setImageResource(R.drawable.circle_default);
			       break;
			   case 3:
				   imgPosition0.setImageResource(R.drawable.circle_default);
				   imgPosition1.setImageResource(R.drawable.circle_default);
				   imgPosition2.setImageResource(R.drawable.circle_default);
				   imgPosition3.setImageResource(R.drawable.circle_selected);
				   imgPosition4.setImageResource(R.drawable.circle_default);
				   imgPosition5.setImageResource(R.drawable.circle_default);
			       break;
			   case 4:
				   imgPosition0.setImageResource(R.drawable.circle_default);
				   imgPosition1.setImageResource(R.drawable.circle_default);
				   imgPosition2.setImageResource(R.drawable.circle_default);
				   imgPosition3.setImageResource(R.drawable.circle_default);
				   imgPosition4.setImageResource(R.drawable.circle_selected);
				   imgPosition5.setImageResource(R.drawable.circle_default);
			       break;
			   case 5:
				   imgPosition0.setImageResource(R.drawable.circle_default);
				   imgPosition1.setImageResource(R.drawable.circle_default);
				   imgPosition2.setImageResource(R.drawable.circle_default);
				   imgPosition3.setImageResource(R.drawable.circle_default);
				   imgPosition4.setImageResource(R.drawable.circle_default);
				   imgPosition5.setImageResource(R.drawable.circle_selected);
			       break;
	        }
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
	
    /**
     * Serves the six tutorial pages through the View-based PagerAdapter methods, with each page's
     * root view used as its key object.
     */
    private class AwesomePagerAdapter extends PagerAdapter 
    {
        public int getCount() {
            return NUM_AWESOME_VIEWS;
        }

        /**
         * Maps position to layout in this order: 0 tutorial_1, 1 tutorial_2, 2 tutorial_2b, 3
         * tutorial_3, 4 tutorial_4, 5 tutorial_5. If no branch matches or inflation throws, the
         * plain View created here is added instead. The view is added at index 0 and returned, so
         * isViewFromObject can match it by identity.
         */
        public Object instantiateItem(View collection, int position) 
        {
            LayoutInflater inflater = containerActivity.getLayoutInflater();
            View layout = new View(cxt);
            
            try
            {
	            if (position == 0)
	            {
            	    layout = inflater.inflate(R.layout.tutorial_1, null, false);
	            }
	            if (position == 1)
	            {
	            	layout = inflater.inflate(R.layout.tutorial_2, null, false);
	            }
	            if (position == 2)
	            {
	            	layout = inflater.inflate(R.layout.tutorial_2b, null, false);
	            }
	            if (position == 3)
	            {
	            	layout = inflater.inflate(R.layout.tutorial_3, null, false);
	            }
	            if (position == 4)
	            {
	            	layout = inflater.inflate(R.layout.tutorial_4, null, false);
	            }
	            if (position == 5)
	            {
	            	layout = inflater.inflate(R.layout.tutorial_5, null, false);
	            }
            }
            catch(Exception ex)
            {
            	
            }

            ((ViewPager) collection).addView(layout, 0);
            return layout;
        }

        /**
         * Removes the same view object that instantiateItem returned, after casting it to
         * LinearLayout.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) 
        {
            ((ViewPager) collection).removeView((LinearLayout) view);
        }

        @Override
        public void finishUpdate(View container) {}

        /**
         * Pages are matched by reference, because the key object is the page view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) 
        {
            return view == ((LinearLayout) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        /**
         * Returning null means the adapter keeps no state of its own across restarts.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {}
    }
}
