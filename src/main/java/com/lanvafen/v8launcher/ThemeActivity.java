/*
 * Shows a paged list of downloadable themes fetched from a server, with one randomly chosen
 * recommended ad row that can be inserted into the list. Theme pages load on worker threads
 * through loadThemes and the synchronized loadOnlineThemes, which posts parsed items to the UI
 * thread and then sends MSG_HIDE_LOADING or MSG_LOAD_FAILED to the handler, which updates the
 * progress, error and refresh views and the adapter. The ad loads on its own thread, which also
 * sends MSG_HIDE_LOADING. Static helpers keep a latest and a current data version in Prefs, and
 * onResume copies latest into current so that hasNewTheme reports false.
 */
package com.lanvafen.v8launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvafen.v8launcher.data.AdItem;
import com.lanvafen.v8launcher.data.ThemeCache;
import com.lanvafen.v8launcher.data.ThemeDataLoader;
import com.lanvafen.v8launcher.data.ThemeInfo;
import com.lanvafen.v8launcher.data.ad.AdConfig;
import com.lanvafen.v8launcher.widget.RefreshableView;
import com.switchwin.floss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeActivity extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = ThemeActivity.class.getSimpleName();
	/**
	 * hasNewTheme compares the value under this key, written by setLatestDataVersion, with the one
	 * under CURRENT_VERSION_KEY.
	 */
	public static String LATEST_VERSION_KEY = "latest_data_version";
	public static String CURRENT_VERSION_KEY = "current_data_version";
	/**
	 * Intent extra that carries the clicked theme's id to ThemeDetailActivity.
	 */
	public static String THEME_ID_KEY = "theme_id";

	private ListView listView;
	private ProgressBar progressBar;
	private RefreshableView refreshableView;
	private ImageView errorImage;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private int itemWidth;
	private int itemHeight;
	private ThemeAdapter adapter;
	/**
	 * Maps an image URL to the last ImageView that asked for it; if two rows share a URL, only the
	 * later view is found when the bitmap arrives.
	 */
	private HashMap<String, ImageView> imageViewsByUrl = new HashMap<String, ImageView>();

	/**
	 * Changed only inside runnables posted to the handler, so the adapter always reads it on the
	 * UI thread.
	 */
	private ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
	ArrayList<AdItem> recommendedAds = new ArrayList<AdItem>();
	private AdItem adItem;
	private boolean adLoaded = false;
	/**
	 * Keeps the progress bar up when MSG_HIDE_LOADING comes from the ad thread before any theme
	 * page has loaded.
	 */
	private boolean themesLoaded = false;
	/**
	 * Keeps the image-shown ad report to one per activity instance.
	 */
	private boolean adReported = false;
	/**
	 * Set true at the start of every theme load and cleared once the server returns any response
	 * text.
	 */
	private boolean connectError = true;

	private String currentTheme;

	private final int MSG_HIDE_LOADING = 1;
	private final int MSG_LOAD_FAILED = 2;

	private String deviceId;

	public static void setLatestDataVersion(String version) {
		Prefs.putString(LaucherApplication.getInstance(), LATEST_VERSION_KEY, version);
		Log.e(LOG_TAG, "checkHasNewTheme  setLatestDataVersion  write latestVersion = " + version);
	}

	/**
	 * Returns false only when both versions are stored and equal; for example, current "6" with
	 * latest "7", or either value missing, gives true.
	 */
	public static boolean hasNewTheme() {
		LaucherApplication app = LaucherApplication.getInstance();
		String curVersion = Prefs.getString(app, CURRENT_VERSION_KEY, null);
		if (curVersion == null) {
			Log.e(LOG_TAG, "checkHasNewTheme  true  read curVersion == null");
			return true;
		}
		String latestVersion = Prefs.getString(app, LATEST_VERSION_KEY, null);
		if (latestVersion == null) {
			Log.e(LOG_TAG, "checkHasNewTheme  true  read latestVersion == null");
			return true;
		}
		if (latestVersion.equals(curVersion)) {
			Log.e(LOG_TAG, "checkHasNewTheme  false  equals");
			return false;
		}
		Log.e(LOG_TAG, "checkHasNewTheme  true");
		return true;
	}

	/**
	 * Runs from onCreate after setContentView, because it looks up views in that layout; it starts
	 * the ad thread and the first theme load.
	 */
	private void initViews() {
		inflater = LayoutInflater.from(this);
		progressBar = findViewById(R.id.loading_progressbar);
		errorImage = findViewById(R.id.img_connect_error);
		refreshableView = findViewById(R.id.refreshable_view);
		listView = findViewById(R.id.listview_theme);
		adapter = new ThemeAdapter();
		findViewById(R.id.selector_downloaded).setOnClickListener(this);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		loadRecommendedAd();
		int screenWidth = ScreenUtil.getScreenWidth();
		ScreenUtil.getScreenHeight();
		// Half of the screen width less 30, with a height in a 720:1280 ratio; a 720-pixel screen
		// gives (720 - 30) / 2 = 345 and 345 * 1280 / 720 = 613 after integer division.
		itemWidth = (screenWidth - 30) / 2;
		itemHeight = itemWidth * 1280 / 720;

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When the list comes to rest, the next page is requested only if the last row is
				// visible.
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					// Several idle events can each start a load; the synchronized loadOnlineThemes
					// runs them one after another, and each one requests the next page.
					loadNextPage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		refreshableView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The next load resets to page 1, so it clears the list before adding.
				refresh = true;
				loadThemes(ThemeActivity.this);
			}
		}, 0);

		loadThemes(this);
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * runnables run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_HIDE_LOADING:
				if (progressBar != null && themesLoaded) {
					progressBar.setVisibility(View.INVISIBLE);
					// page is 2 just after page 1 has been parsed, on the first load or after a
					// refresh, so the adapter is attached then; later pages only notify it.
					if (page == 2) {
						listView.setAdapter(adapter);
					}
				}
				if (!connectError) {
					errorImage.setVisibility(View.INVISIBLE);
				}
				// This also runs for the ad thread's message, so the ad row can appear once adItem
				// is set.
				refreshList();
				refreshableView.finishRefreshing();
				break;
			case MSG_LOAD_FAILED:
				refreshableView.finishRefreshing();
				// The error image appears only while the progress bar is still visible, that is,
				// before any page has loaded; later failures only end the refresh animation.
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
					errorImage.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Runs on a worker thread and locks the activity, so page and refresh are read and advanced by
	 * one load at a time.
	 */
	private synchronized void loadOnlineThemes(Context context) {
		// Consumes the refresh flag set by pull-to-refresh and restarts from page 1.
		if (refresh) {
			refresh = false;
			page = 1;
		}
		connectError = true;
		String url = ApiUrls.getThemeListUrl() + "?page=" + page;
		String result = HttpUtil.get(url);
		Log.e(LOG_TAG, "getOnlineThemes  result=" + result);
		// A null result from HttpUtil.get is treated as a connection failure.
		if (result == null) {
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
		} else {
			connectError = false;
			try {
				JSONObject jsonResult = new JSONObject(result);
				if (jsonResult == null) {
					return;
				}
				// The server's outer "data" value is read as text and parsed again, and that inner
				// object must hold a "data" array of themes.
				if (!jsonResult.has("data")) {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
					return;
				}
				String jsonData = jsonResult.getString("data");
				if (jsonData == null) {
					return;
				}
				JSONObject jsonDataObject = new JSONObject(jsonData);
				if (jsonDataObject == null) {
					return;
				}
				if (!jsonDataObject.has("data")) {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
					return;
				}
				JSONArray jsonArr = jsonDataObject.getJSONArray("data");
				if (jsonArr == null) {
					return;
				}
				// Page 1, whether first load or refresh, replaces the list. Later pages append to
				// it, on the UI thread where the adapter reads it.
				final boolean firstPage = page == 1;
				final ArrayList<ThemeInfo> loaded = new ArrayList<ThemeInfo>();
				// page is incremented before the items are read. A JSONException part way through
				// still leaves page advanced, and none of its items are shown.
				page++;
				for (int i = 0; i < jsonArr.length(); i++) {
					ThemeInfo theme = new ThemeInfo();
					// Each element must be an object with every field below; a missing field or
					// wrong type throws, and the catch drops the whole page.
					JSONObject json = (JSONObject) jsonArr.get(i);
					theme.id = json.getString("theme_id");
					theme.name = json.getString("name");
					theme.banner = json.getString("banner");
					theme.description = json.getString("describe");
					theme.theme = json.getString("theme");
					theme.show = json.getString("show");
					theme.size = json.getString("size");
					theme.version = json.getString("version");
					theme.likeCount = json.getInt("like");
					theme.downloadCount = json.getInt("download");
					JSONArray breviaryArray = json.getJSONArray("breviary");
					if (breviaryArray != null) {
						theme.breviaries.clear();
						for (int index = 0; index < breviaryArray.length(); index++) {
							String breviary = (String) breviaryArray.get(index);
							theme.breviaries.add(breviary);
						}
					}
					loaded.add(theme);
					// Each theme is also cached under its id, the same id that a row click later
					// passes as THEME_ID_KEY.
					ThemeCache.getInstance().put(theme.id, theme);
				}
				// This is posted before MSG_HIDE_LOADING is sent from the same thread, so the
				// handler refreshes the adapter after the list has changed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (firstPage) {
							themes.clear();
						}
						themes.addAll(loaded);
					}
				});
			} catch (JSONException e) {
				// Returning here skips setting themesLoaded, so the screen stays in its loading or
				// error state.
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
				e.printStackTrace();
				return;
			}
			themesLoaded = true;
			handler.sendEmptyMessage(MSG_HIDE_LOADING);
		}
	}

	private void loadRecommendedAd() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				recommendedAds.clear();
				// Runs off the UI thread because loading and reporting ads may use the network.
				ArrayList<AdItem> list = ThemeDataLoader.loadAds(deviceId, "YOUR_AD_APP_ID", "com.switchwin.floss", 10);
				if (list != null && list.size() > 0) {
					recommendedAds.addAll(list);
					if (recommendedAds.size() > 0) {
						// adItem is set on the UI thread because the adapter reads it there.
						final AdItem picked = recommendedAds.get(new Random().nextInt(recommendedAds.size()));
						handler.post(new Runnable() {
							@Override
							public void run() {
								adItem = picked;
							}
						});
						ThemeDataLoader.reportAd(deviceId, picked, 120);
					}
				}
				// Sent whether or not an ad was found, so the list is redrawn with or without the
				// ad row.
				adLoaded = true;
				handler.sendEmptyMessage(MSG_HIDE_LOADING);
			}
		}).start();
	}

	/**
	 * Next page number to request; it starts at 1 and advances after each response that holds a
	 * data array.
	 */
	private int page = 1;
	/**
	 * Volatile because the UI thread sets it and a worker thread reads and clears it.
	 */
	private volatile boolean refresh;

	private void loadNextPage() {
		loadThemes(this);
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
	}

	class ThemeViewHolder {
		public ThemeInfo theme;
		public TextView titleView;
		public ImageView picView;
		public TextView heartView;
		public TextView downloadView;
	}

	class AdViewHolder {
		ImageView adImage;
		TextView adName;
	}

	/**
	 * Inserts the ad row at AdConfig.getAdPosition() and shifts later themes by one; with position
	 * 3 and 10 themes, getCount is 11, row 3 is the ad and row 5 shows themes.get(4).
	 */
	private class ThemeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra row for the ad when it is shown inside the list
			if (adItem != null && AdConfig.isEnabled() && themes.size() > 0 && themes.size() > AdConfig.getAdPosition()) {
				return themes.size() + 1;
			}
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make the ListView recycle ad rows only into ad rows, which keeps the
			// holder casts in getView valid.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (adItem != null && AdConfig.isEnabled() && position == AdConfig.getAdPosition()) {
				return 1;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThemeViewHolder holder = null;
			AdViewHolder adHolder = null;
			if (convertView == null) {
				// Same test as getItemViewType, so inflation and binding agree on which row is the
				// ad.
				if (adItem != null && AdConfig.isEnabled() && position == AdConfig.getAdPosition()) {
					convertView = inflater.inflate(R.layout.item_ad_view, null);
					adHolder = new AdViewHolder();
					adHolder.adImage = convertView.findViewById(R.id.image_ad_item_main);
					adHolder.adName = convertView.findViewById(R.id.txt_ad_item_name);
					convertView.setTag(adHolder);
				} else {
					convertView = inflater.inflate(R.layout.theme_list_item, null);
					holder = new ThemeViewHolder();
					holder.titleView = convertView.findViewById(R.id.title);
					holder.picView = convertView.findViewById(R.id.pic);
					// Sizes the picture with the width and height computed in initViews.
					holder.picView.getLayoutParams().width = itemWidth;
					holder.picView.getLayoutParams().height = itemHeight;
					holder.heartView = convertView.findViewById(R.id.txt_theme_item_heart);
					holder.downloadView = convertView.findViewById(R.id.txt_theme_item_download);
					convertView.setTag(holder);
				}
			} else {
				if (adItem != null && AdConfig.isEnabled() && position == AdConfig.getAdPosition()) {
					adHolder = (AdViewHolder) convertView.getTag();
				} else {
					holder = (ThemeViewHolder) convertView.getTag();
				}
			}
			if (adItem != null && AdConfig.isEnabled() && position == AdConfig.getAdPosition()) {
				adHolder.adImage.setImageResource(R.drawable.loading_img);
				// The tag records which URL this view now expects; onImageLoaded ignores bitmaps
				// for any other URL.
				adHolder.adImage.setTag(adItem.imageUrl);
				adHolder.adName.setText(adItem.name);
				if (adItem != null && AdConfig.isEnabled()) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader();
					}
					imageViewsByUrl.put(adItem.imageUrl, adHolder.adImage);
					imageLoader.load(adItem.imageUrl, imageListener);
				}
				convertView.setOnClickListener(adClickListener);
			} else {
				ThemeInfo themeInfo = null;
				// Rows after the ad are one past their theme index.
				if (adItem != null && AdConfig.isEnabled() && position > AdConfig.getAdPosition()) {
					themeInfo = themes.get(position - 1);
				} else {
					themeInfo = themes.get(position);
				}
				// The placeholder replaces any image left from a recycled row until the new one
				// arrives.
				holder.picView.setImageResource(R.drawable.loading_img);
				holder.theme = themeInfo;
				holder.titleView.setText(themeInfo.name);
				holder.heartView.setText(themeInfo.likeCount + "");
				holder.downloadView.setText(themeInfo.downloadCount + "");
				holder.picView.setTag(themeInfo.banner);
				// A stored local image is used directly; otherwise the banner is fetched, but only
				// when show is set.
				if (themeInfo.localImageUri != null) {
					Uri uri = Uri.parse(themeInfo.localImageUri);
					holder.picView.setImageURI(uri);
				} else if (themeInfo.show != null) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader();
					}
					imageViewsByUrl.put(themeInfo.banner, holder.picView);
					imageLoader.load(themeInfo.banner, imageListener);
				}

				convertView.setOnClickListener(itemClickListener);
			}
			return convertView;
		}
	}

	/**
	 * Each call starts a new thread, and loadOnlineThemes being synchronized makes them run in
	 * turn.
	 */
	public void loadThemes(final Context context) {
		new Thread() {
			@Override
			public void run() {
				loadOnlineThemes(context);
			}
		}.start();
	}

	ImageLoader.ImageLoadListener imageListener = new ImageLoader.ImageLoadListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onImageLoaded(String url, Bitmap bitmap) {
			if (bitmap != null) {
				// Both the map lookup and the tag check must pass, so a view rebound to another
				// URL keeps its current image.
				ImageView view = imageViewsByUrl.get(url);
				if (view != null) {
					String tag = (String) view.getTag();
					if (tag != null && tag.equals(url)) {
						view.setImageBitmap(bitmap);
						// Report the ad impression once, when its image is first shown
						if (!adReported && adItem != null && tag.equals(adItem.imageUrl)) {
							ThemeDataLoader.reportAd(deviceId, adItem, 18);
							adReported = true;
						}
					}
				}
			}
		}

		@Override
		public ImageLoader.ImageRequest getRequest() {
			return null;
		}

	};

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The holder set in getView gives the theme bound to this row.
			final ThemeViewHolder holder = (ThemeViewHolder) view.getTag();
			if (holder != null) {
				Intent i = new Intent(ThemeActivity.this, ThemeDetailActivity.class);
				i.putExtra(THEME_ID_KEY, holder.theme.id);
				startActivity(i);
			}
		}
	};

	View.OnClickListener adClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AdViewHolder holder = (AdViewHolder) view.getTag();
			if (holder != null && adItem != null) {
				// Reports the click before opening the ad's link with an ACTION_VIEW intent.
				ThemeDataLoader.reportAd(deviceId, adItem, 8);
				Uri uri = Uri.parse(adItem.linkUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selector_downloaded) {
			Analytics.logEvent(Analytics.context, "ThemeDownload");
			Intent i = new Intent(this, ThemeLocalDownloadActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.theme_list_layout);
		Log.d("Activity", getClass().getName());
		deviceId = ThemeDataLoader.getDeviceId(this);
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.setDownloadListener(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SessionTracker.onPause(this);
	}

	/**
	 * Coming back to this screen records the latest data version as current, so hasNewTheme then
	 * returns false until setLatestDataVersion stores a different value.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SessionTracker.onResume(this);
		currentTheme = ThemeCache.getInstance().getCurrentTheme();
		adapter.notifyDataSetChanged();
		updateCurrentDataVersion();
	}

	private void updateCurrentDataVersion() {
		LaucherApplication app = LaucherApplication.getInstance();
		// Reads the latest version; when none is stored, nothing is written and hasNewTheme keeps
		// returning true.
		String curVersion = Prefs.getString(app, LATEST_VERSION_KEY, null);
		if (curVersion == null) {
			Log.e(LOG_TAG, "checkHasNewTheme  true  read latestVersion == null");
			return;
		}
		// For example, latest "7" and current "6" leave both as "7".
		Prefs.putString(app, CURRENT_VERSION_KEY, curVersion);
		Prefs.putString(app, LATEST_VERSION_KEY, curVersion);
		Log.e(LOG_TAG, "checkHasNewTheme  updateCurrentDataVersion  write curVersion = " + curVersion);
	}

}
