/*
 * Hosts the music library home screen: a pager of six library pages with an animated title and dot
 * indicator, a mini player bar that sends actions to the AMPlayerCore service, and a popup menu
 * for sorting, settings, the sleep timer, rescans and ad removal. onCreate first checks whether
 * setup must run elsewhere, then wires the views, requests ads and sets up billing. onResume
 * reloads state, registers the broadcast receiver and shake listener, and may ask for a security
 * code; onPause unregisters both. Playback and sleep-timer state is read and written through
 * static fields of AMPlayerCore, and most settings pass through shared preferences and one shared
 * editor.
 */
package com.teltetro.audoman.activities_and_services;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.teltetro.audoman.AppConfig;
import com.teltetro.audoman.LibraryScanner;
import com.teltetro.audoman.MyApplication;
import com.teltetro.audoman.QueueLauncher;
import com.teltetro.audoman.R;
import com.teltetro.audoman.adapters.HomePagerAdapter;
import com.teltetro.audoman.animation.HomePageTransformer;
import com.teltetro.audoman.billing.BillingHelper;
import com.teltetro.audoman.billing.BillingResult;
import com.teltetro.audoman.billing.Inventory;
import com.teltetro.audoman.billing.Purchase;
import com.teltetro.audoman.custom_views.DotIndicator;
import com.teltetro.audoman.custom_views.MyTextview;
import com.teltetro.audoman.fragments.SongsFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AudioHome extends FragmentActivity {
	private SharedPreferences prefs;
	/**
	 * One editor is reused for every preference write on this screen; each write ends with
	 * apply(), so it is saved asynchronously.
	 */
	SharedPreferences.Editor prefsEditor;
	/**
	 * Time of the last correct security code, in milliseconds since the epoch; it stays 0 until a
	 * code is entered, so the first check after launch asks for one.
	 */
	private long lastAuthTime;
	/**
	 * Grace period in milliseconds during which no new code is asked for; onResume sets it from
	 * the stay-unlocked preference.
	 */
	private long unlockDuration;
	/**
	 * Result of the most recent authenticate() call; it is true only inside the grace period.
	 */
	private boolean authorized;

	private ImageButton backButton, rewindButton, playButton, forwardButton, menuButton, searchButton;
	private ProgressBar busyBar;

	private RelativeLayout remoteLayout;
	ImageView coverImage, bgImage;
	private MyTextview trackTitle;
	private MyTextview screenTitle;
	/**
	 * Static, so other classes can reach the pager; it is reassigned on every onCreate.
	 */
	public static ViewPager pager;
	private HomePagerAdapter pagerAdapter;
	private DotIndicator dotIndicator;

	InterstitialAd interstitialAd;
	BillingHelper billingHelper;
	BillingHelper.PurchaseListener purchaseListener;
	private AppConfig appConfig;

	private SensorManager sensorManager;

	/**
	 * State of the shake filter: shakeAcceleration is a decaying sum of changes in acceleration
	 * magnitude, and the two gravity values hold the last two magnitudes.
	 */
	private float shakeAcceleration, currentGravity, previousGravity;
	/**
	 * Threshold the filtered value must pass to count as a shake; setupShakeDetection reads it
	 * from preferences.
	 */
	private int shakeSensitivity;
	/**
	 * Time of the last shake that skipped a track; shakes closer than 750 ms to it are ignored.
	 */
	private long lastShakeTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appConfig = new AppConfig();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		// Runs before the layout is set. If it sends the user to the initializer it calls
		// finish(), but that does not stop the rest of onCreate from running.
		checkInitialization();

		// Makes the hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.audio_home);

		initAds();

		backButton = findViewById(R.id.back_btn);
		menuButton = findViewById(R.id.menu);
		bgImage = findViewById(R.id.bg_img);
		coverImage = findViewById(R.id.cover_small);
		trackTitle = findViewById(R.id.track_title);
		remoteLayout = findViewById(R.id.remote);
		rewindButton = findViewById(R.id.rew);
		searchButton = findViewById(R.id.search_btn);
		playButton = findViewById(R.id.play);
		forwardButton = findViewById(R.id.ff);
		pager = findViewById(R.id.pager);
		busyBar = findViewById(R.id.busybar);
		screenTitle = findViewById(R.id.screen_title);
		dotIndicator = findViewById(R.id.dots);

		HomePageTransformer pageTransformer = new HomePageTransformer();
		pager.setPageTransformer(true, pageTransformer);
		// Builds the adapter and restores the last viewed page; the dot indicator is configured
		// only after this call.
		reloadPager();

		dotIndicator.setSelectionDrawable(ContextCompat.getDrawable(this, R.drawable.dot_bg_selected));
		dotIndicator.setDotSpacing(10);
		dotIndicator.setFadeDuration(500);
		// Six dots, matching the six titles in showPageTitleFor and the offscreen limit of 6 in
		// reloadPager.
		dotIndicator.setDotCount(6);
		dotIndicator.setFadeEnabled(true);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageSelected(int i) {
				showPageTitleFor(i);
				// Saves the page so that reloadPager and the next launch reopen it.
				prefsEditor.putInt(getString(R.string._prefs_key_lastPage), i).apply();
			}
		});

		screenTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title jumps back to the first page, the songs list.
				pager.setCurrentItem(0);
			}
		});

		// One listener serves every bar button by comparing the clicked view; the three transport
		// buttons start AMPlayerCore with an action string rather than binding to it.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == backButton) {
					finish();
				} else if (v == searchButton) {
					startActivity(new Intent(AudioHome.this, MusicSearchActivity.class));
				} else if (v == menuButton) {
					showSortMenu(v);
				} else if (v == rewindButton) {
					Intent serviceIntent=new Intent(AudioHome.this,AMPlayerCore.class);
					serviceIntent.setAction("com.teltetro.audoman.action.PLAYPREVIOUS");
					startService(serviceIntent);
				} else if (v == forwardButton) {
					Intent serviceIntent=new Intent(AudioHome.this,AMPlayerCore.class);
					serviceIntent.setAction("com.teltetro.audoman.action.PLAYNEXT");
					startService(serviceIntent);
				} else if (v == playButton) {
					Intent serviceIntent=new Intent(AudioHome.this,AMPlayerCore.class);
					serviceIntent.setAction("com.teltetro.audoman.action.TOGGLE");
					startService(serviceIntent);
				} else if (v == remoteLayout) {
					startActivity(new Intent(AudioHome.this,MusicUI.class));
				}
			}
		};
		searchButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		menuButton.setOnClickListener(clickListener);
		rewindButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		forwardButton.setOnClickListener(clickListener);
		remoteLayout.setOnClickListener(clickListener);
		playButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on play sends the close-notification action instead of toggling
				// playback.
				Intent serviceIntent=new Intent(AudioHome.this,AMPlayerCore.class);
				serviceIntent.setAction("com.teltetro.audoman.action.CLOSE_NOTIFICATION");
				startService(serviceIntent);
				return true;
			}
		});

		// Billing is set up after initAds, so the ad request uses the showAds value saved by an
		// earlier session.
		setupBilling();
		tintBusyBar();
		// Counted once per onCreate; onBackPressed uses the total to decide when to offer ad
		// removal.
		incrementLaunchCount();
	}


	// Shows PopupMenu
	private void showSortMenu(final View v) {
		// The menu is rebuilt on every tap, so item visibility and checked state follow the
		// current page and the saved preferences.
		PopupMenu menu = new PopupMenu(v.getContext(), v);
		MenuInflater inflater = menu.getMenuInflater();
		inflater.inflate(R.menu.ado_home, menu.getMenu());

		MenuItem sort = menu.getMenu().findItem(R.id.action_sort);
		MenuItem sortDate = menu.getMenu().findItem(R.id.sort_date);
		MenuItem sortSize = menu.getMenu().findItem(R.id.sort_size);
		MenuItem sortLength = menu.getMenu().findItem(R.id.sort_length);
		MenuItem sortName = menu.getMenu().findItem(R.id.sort_name);
		MenuItem removeAds = menu.getMenu().findItem(R.id.action_remove_ads);

		// The sort group applies only to the songs list on page 0, so it is hidden on every other
		// page.
		if(pager.getCurrentItem()==0){
			sort.setVisible(true);
		}else
		{
			sort.setVisible(false);
		}

		// Checks the saved sort order, defaulting to title; an unknown stored value leaves no item
		// checked.
		switch (prefs.getString(getString(R.string._prefs_key_ado_sortBy),"title")) {
			case "date":
				sortDate.setChecked(true);
				break;
			case "size":
				sortSize.setChecked(true);
				break;
			case "duration":
				sortLength.setChecked(true);
				break;
			case "title":
				sortName.setChecked(true);
				break;
		}

		// Remove-ads is hidden once a purchase has turned showAds off.
		if (!prefs.getBoolean(getString(R.string._prefs_key_showAds), true)) removeAds.setVisible(false);

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int menuItemID = item.getItemId();

				// Each sort choice saves its key and rebuilds the pager, so freshly created pages
				// pick up the new order.
				if (menuItemID == R.id.sort_date) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "date").apply();
					reloadPager();
					return true;
				} else if (menuItemID == R.id.sort_size) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "size").apply();
					reloadPager();
					return true;
				} else if (menuItemID == R.id.sort_length) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "duration").apply();
					reloadPager();
					return true;
				} else if (menuItemID == R.id.sort_name) {
					prefsEditor.putString(getString(R.string._prefs_key_ado_sortBy), "title").apply();
					reloadPager();
					return true;
				} else if (menuItemID == R.id.action_settings) {
					startActivity(new Intent(AudioHome.this, SettingsAudio.class));
					return true;
				} else if (menuItemID == R.id.about) {
					Intent intent = new Intent(AudioHome.this, About.class);
					startActivity(intent);
					return true;
				} else if (menuItemID == R.id.action_remove_ads) {
					startPurchase();
					return true;
				} else if (menuItemID == R.id.show_removed_files) {
					showRemovedFiles();
					return true;
				} else if (menuItemID == R.id.refresh) {
					refreshLibrary();
					return true;
				} else if (menuItemID == R.id.update_check) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
					} catch (ActivityNotFoundException e) {
						showToast(getString(R.string.playstore_not_found));
					}
					return true;
				} else if (menuItemID == R.id.timer) {
					showSleepTimer();
					return true;
				}

				else if (menuItemID == R.id.action_shuffleall) {
					try {
						// Launches a queue through QueueLauncher for the "songs" source; any
						// exception is only printed, and the click is still reported as handled.
						QueueLauncher shuffleLauncher = new QueueLauncher(AudioHome.this, "songs", "", null, true);
						shuffleLauncher.start();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				return true;
			}
		});
		menu.show();
	}

	// Checks the password provided by the user
	private boolean checkPassword(String pwdEntered) {
		// Compares the entry with the saved code, or with a built-in default when none is saved; a
		// match restarts the grace period by updating lastAuthTime.
		String savedPwd = prefs.getString(getString(R.string._prefs_key_password), "1234");
		if (savedPwd.equals(pwdEntered)) {
			lastAuthTime = System.currentTimeMillis();
			return true;
		} else {
			showToast(getString(R.string.invalid_security_code));
			return false;
		}
	}

	// Shows a toast with custom layout
	private void showToast(String text) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflating against a throwaway LinearLayout without attaching it lets the layout
		// parameters of the toast's root view be resolved.
		View toastLayout = layoutInflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);

		TextView textViewToast = toastLayout.findViewById(R.id.toast_txt);
		textViewToast.setText(text);

		Toast toast = new Toast(this);
		toast.setView(toastLayout);
		toast.show();
	}

	// Changes the title with page index change
	private void showPageTitleFor(int index) {
		// Keeps the dot in step with the title; an index outside 0 to 5 leaves the title as it is.
		dotIndicator.setSelection(index);
		switch (index) {
			case 0:
				animateTitle(getString(R.string.songs));
				break;
			case 1:
				animateTitle(getString(R.string.albums));
				break;
			case 2:
				animateTitle(getString(R.string.artists));
				break;
			case 3:
				animateTitle(getString(R.string.genres));
				break;
			case 4:
				animateTitle(getString(R.string.playlists));
				break;
			case 5:
				animateTitle(getString(R.string.folders));
				break;
		}
	}

	// Fade in/out animation
	private void animateTitle(final String title) {
		// The new text is set only when the 250 ms fade-out ends and is then faded in over 400 ms,
		// so the old title never switches to the new one mid-fade.
		final Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(400);

		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(250);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				screenTitle.setText(title);
				screenTitle.startAnimation(in);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		screenTitle.startAnimation(out);
	}

	// Opens for password checking
	private boolean authenticate() {
		// Inside the grace period this returns true at once, e.g. 4 minutes after a correct code
		// with the 5-minute setting. Otherwise it shows a dialog and returns false straight away;
		// the real outcome comes later in the button and editor callbacks, which close the screen
		// on a wrong code or on cancel.
		authorized = false;
		if ((System.currentTimeMillis() - lastAuthTime) < unlockDuration) {
			authorized = true;
		}
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.authentication));
			alert.setMessage(getString(R.string.enter_security_code));
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogLayout = layoutInflater.inflate(R.layout.password_dialog, new LinearLayout(this), false);
			final EditText passwordField = dialogLayout.findViewById(R.id.currentPwd);
			passwordField.setVisibility(View.VISIBLE);
			// The default-code hint is shown until the hide-warning flag has been set.
			if (!prefs.getBoolean(getString(R.string._prefs_key_hideWarningShown),false))
				passwordField.setHint(getString(R.string.defaultSecurityCodeIs));

			alert.setView(dialogLayout);

			alert.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (!checkPassword(passwordField.getText().toString())) AudioHome.this.finish();
				}
			});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AudioHome.this.finish();
				}
			});

			final AlertDialog passwordDialog = alert.create();
			// The keyboard action also checks the code. The dialog is dismissed by hand here
			// because, unlike the dialog buttons, this path does not close it.
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(!checkPassword(v.getText().toString())) AudioHome.this.finish();
					passwordDialog.dismiss();
					return true;
				}
			});

			// Because the dialog cannot be cancelled, back presses and outside taps cannot skip
			// the check.
			passwordDialog.setCancelable(false);
			alert.setCancelable(false);
			passwordDialog.show();
		}

		// Records whether access was granted without a prompt; a prompt always records false.
		MyApplication.getInstance().trackEvent(getString(R.string.ga_home_act), getString(R.string.ga_auth), String.valueOf(authorized));
		return authorized;
	}

	// Increments launch count
	private void incrementLaunchCount() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int launchCount = sharedPreferences.getInt(getString(R.string._prefs_key_launchCount), 0);
		// Wraps back to 0 after 100000 launches, so the count stays bounded.
		launchCount = ((launchCount < 100000) ? (launchCount + 1) : 0);
		sharedPreferences.edit().putInt(getString(R.string._prefs_key_launchCount), launchCount).apply();
	}

	// Starts Interstitial ad processing
	private void initAds() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(appConfig.getInterstitialUnitId());
		AdRequest adRequest = new AdRequest.Builder().build();
		// The ad object is always created but is loaded only while ads are enabled; showExitAd
		// later shows it only if it has loaded.
		if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true)) interstitialAd.loadAd(adRequest);
	}

	// Checks app initialization
	private void checkInitialization() {
		int versionCode;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int lastKnownVersion = prefs.getInt(getString(R.string._prefs_key_last_known_version), 0);
		// Redirects to Initializer when the stored version differs from the installed one (it is 0
		// if never stored) or when storage write permission is missing.
		if (lastKnownVersion != versionCode || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			startActivity(new Intent(this, Initializer.class));
			showToast(getString(R.string.initializing));
			finish();
		}
	}

	// Starts media rescanning process
	private void refreshLibrary() {
		// The scanner gets the application context, so the scan is not tied to this activity's
		// lifetime.
		new LibraryScanner(getApplicationContext(), true).start();
	}

	// Shows a dialog with an option to remove ads
	private void showRemoveAdsDialog() {
		// Both Buy and No Thanks mark the reminder as shown, so onBackPressed stops offering it.
		// Later instead resets the launch count to 1, so the offer returns once the count passes
		// 50 again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.removeAds));
		builder.setMessage(getString(R.string.removeAdsMsg));

		builder.setPositiveButton(getString(R.string.action_removeAds), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefsEditor.putBoolean(getString(R.string._prefs_key_adsReminderShown), true).apply();
				startPurchase();
			}
		});
		builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefsEditor.putBoolean(getString(R.string._prefs_key_adsReminderShown), true).apply();
			}
		});
		builder.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefsEditor.putInt(getString(R.string._prefs_key_launchCount), 1).apply();
			}
		});

		builder.show();
	}

	// Tints the busy-bar
	private void tintBusyBar() {
		// SRC_IN keeps the spinner's shape and paints it white.
		busyBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
	}

	// Sets up shake detection
	private void setupShakeDetection() {
		// The default sensitivity is 10, in m/s² of filtered change.
		shakeSensitivity = prefs.getInt(getString(R.string._prefs_key_shake_sensitivity), 10);

			// With shake detection on, the existing SensorManager is reused or fetched; with it
			// off, the field becomes null, which also makes onPause skip unregistering.
			sensorManager = prefs.getBoolean(getString(R.string._prefs_key_shake_detection),
				false) ? (sensorManager == null ? (SensorManager) getSystemService(SENSOR_SERVICE) : sensorManager) : null;

		if (sensorManager != null) {
			sensorManager.registerListener(shakeListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		// The filter restarts at rest on every resume, so values left over from before a pause
		// cannot trigger a skip.
		shakeAcceleration = 0;
		currentGravity = SensorManager.STANDARD_GRAVITY;
		previousGravity = SensorManager.STANDARD_GRAVITY;

	}

	// Prepares Google-Play billing
	private void setupBilling() {
		// Setup is followed by an inventory query. If the remove-ads item is owned with the
		// expected developer payload, showAds is saved as false, otherwise as true; a failed setup
		// or query leaves the saved value untouched.
		String key = appConfig.getBillingKey();
		billingHelper = new BillingHelper(this, key);
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					Log.d("DXP HOME", "Problem setting up In-app Billing: " + result);
				} else {
					billingHelper.queryInventory(true, new BillingHelper.InventoryListener() {
						@Override
						public void onInventoryLoaded(BillingResult result, Inventory inventory) {
							if (result.isFailure()) return;
							boolean adsPurchased = (inventory.hasPurchase(appConfig.getRemoveAdsSku()) &&
									inventory.getPurchase(appConfig.getRemoveAdsSku()).getDeveloperPayload().equals(appConfig.getPurchasePayload()));

							prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), !adsPurchased).apply();
						}
					});
				}
			}
		});

		// Used by startPurchase. A failed or cancelled flow shows a toast, and a remove-ads
		// purchase with a matching payload turns ads off and thanks the user.
		purchaseListener = new BillingHelper.PurchaseListener() {
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase purchase) {
				if (billingHelper == null) return;
				if (result.isFailure()) {
					showToast(getString(R.string.purchaseCancelled));
					MyApplication.getInstance().trackEvent(getString(R.string.ga_billing), getString(R.string.ga_purchase_cancelled), "");
				} else if (purchase.getSku().equals(appConfig.getRemoveAdsSku())) {
					// A purchase whose payload does not match is ignored without any message.
					if (!purchase.getDeveloperPayload().equals(appConfig.getPurchasePayload())) return;

					showToast(getString(R.string.thanksForUpgrade));
					prefsEditor.putBoolean(getString(R.string._prefs_key_showAds), false).apply();
					MyApplication.getInstance().trackEvent(getString(R.string.ga_billing), getString(R.string.ga_purchaseOK), "");
				}
			}
		};
	}

	// Shows a loaded interstitial ad when this screen is destroyed
	private void showExitAd() {
		// Runs from onDestroy, so a preloaded ad appears as the screen closes; the time it was
		// shown is saved under the last-ad-shown key.
		if (interstitialAd == null) return;

		if (prefs.getBoolean(getString(R.string._prefs_key_showAds),true)) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
				prefsEditor.putLong(getString(R.string._lastAdShownTime), System.currentTimeMillis()).apply();
			}
		}
	}

	// Opens the activity to view removed files
	private void showRemovedFiles() {
		Intent intent = new Intent(this, TrackBrowser.class);
		// Opens TrackBrowser in removed mode with an empty filter.
		intent.putExtra("mode", "removed");
		intent.putExtra("filter", "");
		startActivity(intent);
	}

	// Shows the Sleep timer UI
	private void showSleepTimer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.timer_dialog, null);

		final Button enableButton = dialogView.findViewById(R.id.enableBtn);
		final Button cancelButton = dialogView.findViewById(R.id.cancelBtn);
		final TextView sleepTrackText = dialogView.findViewById(R.id.sleepTrackTxt);
		final TextView sleepTimeText = dialogView.findViewById(R.id.sleepTimeTxt);
		final TextView statusText = dialogView.findViewById(R.id.status);

		final SeekBar timeSeek = dialogView.findViewById(R.id.time_seek);
		final SeekBar trackSeek = dialogView.findViewById(R.id.track_seek);

		int sleepIn_Minute, sleepIn_Track;

		// While a timer runs, the remaining limits come from AMPlayerCore's shared state. A limit
		// of 10 with 3 tracks done shows 7. With 90 s left, 90000 / 60000 gives 1, plus 1 gives 2
		// minutes.
		if (AMPlayerCore.isSleepTimerSet) {
			statusText.setText(getString(R.string.timerOn));
			enableButton.setText(getString(R.string.disable));
			sleepIn_Track = (AMPlayerCore.sleepTrackLimit==0?0:(AMPlayerCore.sleepTrackLimit - AMPlayerCore.tracksCompleted));
			sleepIn_Minute = (AMPlayerCore.sleepEndTime==0?0:(int) (AMPlayerCore.sleepEndTime - System.currentTimeMillis()) / (60 * 1000)+1);
		} else {
			statusText.setText(getString(R.string.timerOff));
			enableButton.setText(getString(R.string.enable));
			sleepIn_Minute = sleepIn_Track = 0;
			// When the timer is off, old limits are cleared so both bars open at 0.
			AMPlayerCore.sleepTrackLimit = 0;
			AMPlayerCore.sleepEndTime = 0;
		}

		sleepTimeText.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Time, sleepIn_Minute, sleepIn_Minute));
		sleepTrackText.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Tracks, sleepIn_Track, sleepIn_Track));
		// Progress is set before the listener is attached, so opening the dialog does not rewrite
		// the timer state.
		trackSeek.setProgress(sleepIn_Track);
		timeSeek.setProgress(sleepIn_Minute);

		builder.setView(dialogView);
		final AlertDialog dialog = builder.show();

		// Prepares the dialog
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the timer. Turning it on with both bars at 0 is refused, because there
				// would be no condition to stop on.
				boolean selected = !AMPlayerCore.isSleepTimerSet;

				if (selected && timeSeek.getProgress()==0 && trackSeek.getProgress()==0) {
					showToast(getString(R.string.timerFalseCondition));
				}
				else {
					AMPlayerCore.isSleepTimerSet = selected;
					if (AMPlayerCore.isSleepTimerSet) {
						showToast(getString(R.string.timerOn));
						statusText.setText(getString(R.string.timerOn));
						enableButton.setText(getString(R.string.disable));
						AMPlayerCore.tracksCompleted = 0;
						AMPlayerCore.sleepTrackLimit = trackSeek.getProgress();
						// The time limit is stored as an absolute time: 15 on the bar gives now +
						// 900000 ms, and 0 means no time limit.
						AMPlayerCore.sleepEndTime = (timeSeek.getProgress()==0?0:(System.currentTimeMillis() + (timeSeek.getProgress() * 60 * 1000)));
					}
					else {
						statusText.setText(getString(R.string.timerOff));
						enableButton.setText(getString(R.string.enable));
					}
				}
			}
		});
		// The bars write straight into AMPlayerCore even before Enable is pressed, so moving a bar
		// while a timer runs changes that timer at once; moving the track bar also restarts the
		// completed-track count.
		SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (seekBar == timeSeek) {
					AMPlayerCore.sleepEndTime = (i==0?0:(System.currentTimeMillis() + (i * 60 * 1000)));
					sleepTimeText.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Time, i, i));
				} else if (seekBar == trackSeek) {
					AMPlayerCore.sleepTrackLimit = i;
					AMPlayerCore.tracksCompleted = 0;
					sleepTrackText.setText(getResources().getQuantityString(R.plurals.sleepAfterX_Tracks, i, i));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		timeSeek.setOnSeekBarChangeListener(seekBarChangeListener);
		trackSeek.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	// Initiates in-app purchase calling billing methods
	private void startPurchase() {
		try {
			// purchaseListener receives the outcome of this flow; any exception's message is shown
			// as a toast instead of being thrown.
			billingHelper.launchPurchaseFlow(this, appConfig.getRemoveAdsSku(), 1539, purchaseListener, appConfig.getPurchasePayload());
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getLocalizedMessage());
		}
	}

	// Reloads the ViewPager
	private void reloadPager() {
		// Removes the old page views and builds a new adapter so every page is recreated, e.g.
		// after a sort change or a library refresh.
		pager.removeAllViews();
		if (pagerAdapter != null) pagerAdapter = null;
		pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		// A limit of 6 keeps all pages alive while swiping.
		pager.setOffscreenPageLimit(6);
		pager.setAdapter(pagerAdapter);
		int lastPage = prefs.getInt(getString(R.string._prefs_key_lastPage), 0);
		// Title and dot are set directly from the saved page, because the jump that follows is
		// made without animation.
		showPageTitleFor(lastPage);
		pager.setCurrentItem(lastPage, false);
	}

	// Update play controls
	private void updatePlayerControls() {

		// Playing shows the pause icon and the mini bar. Paused by the user with a resume pending
		// shows the bar with a play icon. No player hides the bar. Any other state only switches
		// to the play icon and leaves the bar as it was.
		if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
			playButton.setImageResource(R.drawable.ic_pause_white_24dp);
			remoteLayout.setVisibility(View.VISIBLE);
		} else if (AMPlayerCore.pausedByUser && AMPlayerCore.mediaPlayer != null && AMPlayerCore.resumeRequested) {
			playButton.setImageResource(R.drawable.ic_play_white_24dp);
			remoteLayout.setVisibility(View.VISIBLE);
		} else if (AMPlayerCore.mediaPlayer == null) {
			remoteLayout.setVisibility(View.GONE);
		} else {
			playButton.setImageResource(R.drawable.ic_play_white_24dp);
		}

	   // Selecting the view is what lets a marquee title scroll.
	   trackTitle.setText(AMPlayerCore.currentTitle);
	   trackTitle.setSelected(true);
	}

	/*
	 *********************************************************************************************
	 * Overridden methods
     *********************************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees the result first; only results it does not handle go on to the default
		// handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Finds the fragment for the current page by a tag built from the pager id and the
		// position.
		Fragment currentPage = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());

		if (pager.getCurrentItem() == 0 && currentPage != null) {
			// Page 0 is cast to SongsFragment; if its alphaController is showing, back only hides
			// it.
			com.teltetro.audoman.AlphaController alphaController = ((SongsFragment) currentPage).alphaController;

			if (alphaController.isShown) {
				alphaController.hide();
				return;
			}
			// With ads on, more than 50 launches and no earlier answer, back shows the remove-ads
			// offer instead of leaving: a count of 51 triggers it, 50 does not.
			if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true) && prefs.getInt(getString(R.string._prefs_key_launchCount), 0) > 50 && !prefs.getBoolean(getString(R.string._prefs_key_adsReminderShown), false)) {
				showRemoveAdsDialog();
				return;
			}
		}
		else if (prefs.getBoolean(getString(R.string._prefs_key_showAds), true) && prefs.getInt(getString(R.string._prefs_key_launchCount), 0) > 50 && !prefs.getBoolean(getString(R.string._prefs_key_adsReminderShown), false)) {
			showRemoveAdsDialog();
			return;
		}
		super.onBackPressed();
	}

    /* ********************************** Ends *****************************************************/

	/*
	 ************************************************************************************************
	 * Overridden lifecycle methods
	 ************************************************************************************************
	 */

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after super.onDestroy(), so the exit ad appears as this screen goes away.
		showExitAd();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.getInstance().onScreenPaused();
		// Unregisters what onResume registered, so no broadcasts or sensor events arrive while the
		// screen is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		if (sensorManager != null)
			sensorManager.unregisterListener(shakeListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// For request code 100, a grant reloads the pages; a denial or an empty result shows a
			// message and closes the screen.
			case 100:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					reloadPager();
				else {
					showToast(getString(R.string.permissionDialogMsg));
					finish();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Artwork is reloaded on every resume, so it reflects any track change made elsewhere.
		MyApplication.getInstance().loadArtwork(this, coverImage, bgImage);

        // Another screen can set this flag to ask for a rebuild on return; it is cleared before
        // the rebuild so it takes effect only once.
        if (prefs.getBoolean(getString(R.string._prefs_key_audioHomeRefreshRequired), false)) {
            prefsEditor.putBoolean(getString(R.string._prefs_key_audioHomeRefreshRequired), false).apply();
            reloadPager();
        }

        // show busybar if scanning media in background
        if (AMPlayerCore.isScanning)
        	busyBar.setVisibility(View.VISIBLE);
        else
			busyBar.setVisibility(View.GONE);

		dotIndicator.setSelection(pager.getCurrentItem());
		// Only broadcasts whose action matches the broadcaster-name string reach refreshReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(getString(R.string._broadcasterName)));
		updatePlayerControls();
		setupShakeDetection();

		// Maps the stored choice to a grace period: 0 gives 5 min, 1 (the default) 10, 2 gives 30
		// and 3 gives 60. Any other value keeps the previous duration, which is 0 on the first
		// resume, so every check then asks for the code.
		switch (Integer.parseInt(prefs.getString(getString(R.string._prefs_key_stayUnlockedTime),"1"))) {
			case 0:
				unlockDuration = 5 * 60 * 1000;
				break;
			case 1:
				unlockDuration = 10 * 60 * 1000;
				break;
			case 2:
				unlockDuration = 30 * 60 * 1000;
				break;
			case 3:
				unlockDuration = 60 * 60 * 1000;
				break;
		}
		// Runs after unlockDuration is set, because authenticate() compares against it.
		if (prefs.getBoolean(getString(R.string._prefs_key_lockAppMusic), false)) {
			authenticate();
		}
	}

	/*
	 ***********************************************************************************************
	 * Sensor listener
	 ***********************************************************************************************
	 */

	private final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The magnitude of the acceleration vector is compared with the previous sample, so
			// the filter reacts to changes and not to how the device is held.
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			previousGravity = currentGravity;
			currentGravity = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = currentGravity - previousGravity;
			// Decaying sum: at rest both magnitudes are about 9.81, so delta is 0; a jolt reading
			// 22 gives a delta of about 12.2, which passes the default threshold of 10.
			shakeAcceleration = (shakeAcceleration * 0.9f) + delta;
			if (shakeAcceleration > shakeSensitivity) {
				// Shakes less than 750 ms after the last skip are ignored, and a shake skips only
				// while something is playing; a 25 ms vibration confirms the skip.
				if ((System.currentTimeMillis() - lastShakeTime) > 750) {
					if (AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying()) {
						Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(25);
						Intent serviceIntent=new Intent(AudioHome.this,AMPlayerCore.class);
						serviceIntent.setAction("com.teltetro.audoman.action.PLAYNEXT");
						startService(serviceIntent);
						lastShakeTime = System.currentTimeMillis();
					}
				}
			}
		}
	};

	// Broadcast receiver
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The event-type extra selects the reaction; each type is matched against a string
			// resource.
			String refreshEventType = intent.getStringExtra(getString(R.string._eventType));

			if (refreshEventType.equals(getString(R.string._coreEventMediaChanged)))
                updatePlayerControls();

            else if (refreshEventType.equals(getString(R.string._broadcastActionRefreshed))) {
                // A refresh event hides the spinner and rebuilds the pages.
                busyBar.setVisibility(View.GONE);
                reloadPager();
            }

            else if (refreshEventType.equals(getString(R.string._broadcastActionScanningAdo)))
                busyBar.setVisibility(View.VISIBLE);

            else if (refreshEventType.equals(getString(R.string._broadcastActionRefreshRequired)))
                refreshLibrary();

            else if (refreshEventType.equals(getString(R.string._broadcastActionNoMedia))) {
                showToast(getString(R.string.noMediaMsg));
                busyBar.setVisibility(View.GONE);
            }

            else if (refreshEventType.equals(getString(R.string._broadcastContentChanged)))
                reloadPager();

            else if (refreshEventType.equals(getString(R.string._broadcastMusicActionStarted))) {
                // Since Music Player is opened, so hide search btn
                searchButton.setVisibility(View.INVISIBLE);
                menuButton.setVisibility(View.INVISIBLE);

            } else if (refreshEventType.equals(getString(R.string._broadcastMusicActionDestroyed))) {
                // Since Music Player is closed, so show search btn
                searchButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
            }
		}
	};

	/* ********************************** Ends *****************************************************/
}
