package com.pelnenix.blingboard.listsviews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.BlingBoardAppSettings.MessageSource;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.Logger;

/**
 * The lists screen: one tab per source, each page a list with that source's adapter.
 * Started by the widget's reply buttons and the 4x1 tabs with the source name as the action and
 * as the string extra KEY_INTENT_MESSAGE_SOURCE, and by BlingBoardMain's menu key with neither
 * (it then opens on the first tab).
 */
public class ListViewsTabsPager extends Activity
{
	/**
	 * The sources in tab and page order.
	 */
	private static final MessageSource[] TABS_SOURCES = { MessageSource.MissedCalls, MessageSource.SMS,
		MessageSource.Gmail, MessageSource.Facebook, MessageSource.Twitter };
	
	private LinearLayout tabsBar;
	private ViewPager listsPager;
	private View refreshLine;
	
	private MissedCallsItemsAdapter missedCallsItemsAdapter;
	private SMSItemsAdapter smsItemsAdapter;
	private GmailItemsAdapter gmailItemsAdapter;
	private FacebookItemsAdapter facebookItemsAdapter;
	private TwitterItemsAdapter twitterItemsAdapter;
	private BaseAdapter[] adapters;
	
	/**
	 * Registered from onCreate to onDestroy, so that broadcasts sent while the screen is hidden
	 * count too: the app's clear, sms, missed calls and refresh completed broadcasts reload the
	 * lists; refresh completed also hides the refresh line.
	 */
	private BroadcastReceiver listsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (BlingBoardAppSettings.BROADCAST_ACTION_REFRESH.equals(intent.getAction()))
			{
				refreshLine.setVisibility(View.GONE);
			}
			refreshLists();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);
		
		tabsBar = (LinearLayout)findViewById(android.R.id.tabs);
		listsPager = (ViewPager)findViewById(R.id.pager);
		refreshLine = findViewById(R.id.listviewsRefreshLine);
		
		missedCallsItemsAdapter = new MissedCallsItemsAdapter(this);
		smsItemsAdapter = new SMSItemsAdapter(this);
		gmailItemsAdapter = new GmailItemsAdapter(this);
		facebookItemsAdapter = new FacebookItemsAdapter(this);
		twitterItemsAdapter = new TwitterItemsAdapter(this);
		adapters = new BaseAdapter[] { missedCallsItemsAdapter, smsItemsAdapter, gmailItemsAdapter,
			facebookItemsAdapter, twitterItemsAdapter };
		
		listsPager.setAdapter(new ListsPagerAdapter());
		
		// The selected tab follows the pager.
		listsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position)
			{
				for (int i = 0; i < tabsBar.getChildCount(); i++)
				{
					tabsBar.getChildAt(i).setSelected(i == position);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		listsPager.setCurrentItem(getOpeningPosition(getIntent()));
		buildTabs();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BlingBoardAppSettings.BROADCAST_ACTION_CLEAR);
		filter.addAction(BlingBoardAppSettings.BROADCAST_ACTION_SMS_RECEIVED);
		filter.addAction(BlingBoardAppSettings.BROADCAST_ACTION_MISSED_CALLS_RECEIVED);
		filter.addAction(BlingBoardAppSettings.BROADCAST_ACTION_REFRESH);
		registerReceiver(listsReceiver, filter);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Items may have changed while the screen was hidden.
		refreshLists();
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(listsReceiver);
		super.onDestroy();
	}
	
	/**
	 * The page of the source named by the intent's KEY_INTENT_MESSAGE_SOURCE, or the first page
	 * when it names none of the tabs.
	 */
	private int getOpeningPosition(Intent intent)
	{
		String source = intent.getStringExtra(BlingBoardAppSettings.KEY_INTENT_MESSAGE_SOURCE);
		if (source != null)
		{
			try
			{
				MessageSource messageSource = MessageSource.valueOf(source);
				for (int position = 0; position < TABS_SOURCES.length; position++)
				{
					if (TABS_SOURCES[position] == messageSource)
					{
						return position;
					}
				}
			}
			catch (Exception ex)
			{
				Logger.getInstance(getApplicationContext()).Log(ex, "getOpeningPosition");
			}
		}
		return 0;
	}
	
	/**
	 * (Re)builds the tabs, each drawn with its source's indicator with or without items; a tab
	 * click shows its page.
	 */
	private void buildTabs()
	{
		NotificationsManager notificationsManager = NotificationsManager.getInstance(this);
		int[] indicators = {
			notificationsManager.isMissedCallsItemsExists() ? R.layout.tab_indicator_missedcalls : R.layout.tab_indicator_missedcalls_no_items,
			notificationsManager.isSMSItemsExists() ? R.layout.tab_indicator_sms : R.layout.tab_indicator_sms_no_items,
			notificationsManager.isGmailItemsExists() ? R.layout.tab_indicator_gmail : R.layout.tab_indicator_gmail_no_items,
			notificationsManager.isFacebookItemsExists() ? R.layout.tab_indicator_facebook : R.layout.tab_indicator_facebook_no_items,
			notificationsManager.isTwitterItemsExists() ? R.layout.tab_indicator_twitter : R.layout.tab_indicator_twitter_no_items };
		
		tabsBar.removeAllViews();
		for (int i = 0; i < TABS_SOURCES.length; i++)
		{
			View indicator = getLayoutInflater().inflate(indicators[i], tabsBar, false);
			indicator.setSelected(i == listsPager.getCurrentItem());
			indicator.setOnClickListener(tabClickListener);
			tabsBar.addView(indicator);
		}
	}
	
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			listsPager.setCurrentItem(tabsBar.indexOfChild(v));
		}
	};
	
	/**
	 * Reloads every list from NotificationsManager and redraws the tabs.
	 */
	private void refreshLists()
	{
		missedCallsItemsAdapter.refreshItems();
		smsItemsAdapter.refreshItems();
		gmailItemsAdapter.refreshItems();
		facebookItemsAdapter.refreshItems();
		twitterItemsAdapter.refreshItems();
		
		for (BaseAdapter adapter : adapters)
		{
			adapter.notifyDataSetChanged();
		}
		
		buildTabs();
	}
	
	/**
	 * Footer refresh: refreshes all sources and shows the refresh line until the refresh
	 * completed broadcast.
	 */
	public void btnRefreshClick(View v)
	{
		refreshLine.setVisibility(View.VISIBLE);
		
		Intent intent = new Intent(this, WorkerService.class);
		intent.setAction(WorkerService.WorkerServiceActions.RefreshAll.toString());
		startService(intent);
	}
	
	/**
	 * Footer clear: the widget service clears the shown tab's source and broadcasts clear.
	 */
	public void btnClearClick(View v)
	{
		Intent intent = new Intent(this, BlingBoardWidgetService.class);
		intent.setAction(BlingBoardAppSettings.WidgetClickActions.ClearButton.toString());
		// The service reads the source as the enum.
		intent.putExtra(BlingBoardAppSettings.KEY_INTENT_MESSAGE_SOURCE, TABS_SOURCES[listsPager.getCurrentItem()]);
		startService(intent);
	}
	
	/**
	 * Footer minimize: closes the screen.
	 */
	public void btnMinimizeClick(View v)
	{
		this.finish();
	}
	
	/**
	 * One page per source: a list (layout listview) with the source's adapter, tagged with its
	 * MessageSource.
	 */
	private class ListsPagerAdapter extends PagerAdapter
	{
		public int getCount() {
			return TABS_SOURCES.length;
		}
		
		public Object instantiateItem(View collection, int position)
		{
			ListView listView = (ListView)getLayoutInflater().inflate(R.layout.listview, null, false);
			listView.setTag(TABS_SOURCES[position]);
			listView.setAdapter(adapters[position]);
			
			((ViewPager) collection).addView(listView, 0);
			return listView;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			((ViewPager) collection).removeView((ListView) view);
		}
		
		@Override
		public void finishUpdate(View container) {}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == ((ListView) object);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View container) {}
	}
}
