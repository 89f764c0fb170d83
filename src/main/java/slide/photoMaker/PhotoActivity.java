/*
 * Hosts the native cocos2d-x game view and carries events both ways between Android and the native
 * side. Static methods called from native code post their work to the UI thread with
 * runOnUiThread, and UI events reach native code on the GL thread through
 * SlideUtil.mGLView.queueEvent. Each "Safe" wrapper drops its event while that view is null. All
 * of these share the static fields set in onCreate, so they need onCreate to have run first. A
 * chosen or captured photo is resized, rotated and saved, and its name is held in m_imagePath
 * until window focus returns; a deep-linked effect id waits the same way. The class also drives a
 * banner ad and an interstitial ad.
 */
package slide.photoMaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class PhotoActivity extends Cocos2dxActivity {
	static {System.loadLibrary("game");}
	private final static int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	private static AdView m_adView; 
	private static AdRequest m_adRequest;
	private static InterstitialAd m_interstitialAd;
	/**
	 * Set in onCreate; every static method that posts to the UI thread dereferences it.
	 */
	public static PhotoActivity m_activity;
	private static EditText m_editText;
	/**
	 * Pending result for native code: the saved photo's file name without folder, the GIF
	 * decoder's result, or the marker "not_gif". Null when nothing is pending; it is sent and
	 * cleared on the next gain of window focus.
	 */
	private static String m_imagePath = null;
	private static boolean m_startedAds = false; 
	private static boolean m_isAdVisible = false;
	/**
	 * True only while ShowKeyboard sets the text itself, so the TextWatcher does not echo that
	 * text back to native code as if the user had typed it.
	 */
	private static boolean m_ignoreSetText = false;
	/**
	 * Effect id taken from a deep-link URI, held until focus returns and then sent to GoToPreview.
	 */
	private static String m_effectId = null;
	
	/**
	 * Takes everything after "/effect/" in the data string; for a URI ending in "/effect/42" this
	 * gives "42", since 8 is the length of "/effect/". Clearing the data means a later check of
	 * the same Intent object finds nothing.
	 */
	private void CheckIntent(Intent intent_) {
		if (intent_ != null && intent_.getData() != null) {
			int posEffect = intent_.getDataString().indexOf("/effect/");
			if (posEffect != -1) m_effectId = intent_.getDataString().substring(posEffect + 8);
			intent_.setData(null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the view exists, so the effect id is only stored here and sent later from
		// onWindowFocusChanged.
		CheckIntent(getIntent());
		SlideUtil.InitApp(this);
		m_activity = this;
        Cocos2dxHelper.init(this, this);
        setContentView(R.layout.main);
		
        // SlideUtil.mGLView is the shared handle that every *Safe wrapper checks. It is looked up
        // after setContentView, which findViewById needs.
        SlideUtil.mGLView = (Cocos2dxGLSurfaceView)this.findViewById(R.id.game_gl_surfaceview); 
        SlideUtil.mGLView.setEGLContextClientVersion(2);
        SlideUtil.mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
        
        m_editText = (EditText)findViewById(R.id.m_editText);
        m_adView = (AdView)findViewById(R.id.ad_view);
        
        m_editText.addTextChangedListener(
        	new TextWatcher() {
        		@Override
        		public void onTextChanged(CharSequence s, int start, int before, int count) {
        			// Every edit the user makes is passed as a String to native code on the GL
        			// thread.
        			if (!m_ignoreSetText) KeyboardTextChangedSafe("" + s);
        		}

        		@Override
        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        			// nothing needed here
        		}

        		@Override
        		public void afterTextChanged(Editable s) {
        			// nothing needed here
        		}
        	});

		// One request object is reused for every banner and interstitial load.
		m_adRequest = new AdRequest.Builder().build();
        // The banner starts hidden; AnimateAd is what makes it visible.
        m_adView.setVisibility(View.GONE);
		m_adView.setAdListener(new AdListener() { 
        	@Override 
        	public void onAdLoaded() { 
        		// Brings the banner above the GL surface once it has content.
        		m_adView.bringToFront();
        	} 
		});
		        
		// ads
		m_interstitialAd = new InterstitialAd(this);
		m_interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_interstitial));
		
		m_interstitialAd.setAdListener(
		new AdListener() {
			@Override
			public void onAdLoaded() {
			}
			@Override
			public void onAdClosed() {
				// Preloads the next interstitial as soon as one closes, so ShowInterstitial has
				// one ready.
				LoadNextInterstitial();
			}
		});
		// First preload. LoadNextInterstitial skips the call while an ad is loading or already
		// loaded.
		LoadNextInterstitial();
		
		SensorsManager.OnCreate();
	}
		
	@Override
	public void onStart() {
		super.onStart();
	}
					
	@Override
	public void onNewIntent(Intent intent) {
		CheckIntent(intent);
	}
	
	@Override
	public void  onResume () {
		super.onResume();
		if (m_adView != null) m_adView.resume();
		SensorsManager.OnResume();
	}
			
	public static void CPlusOnResumeSafe() {
		if (SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(
			new Runnable() {
				@Override
				public void run() {CPlusOnResume();}
			});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(
			new Runnable() {
				@Override
				public void run() {CPlusOnPause();}
			});
		if (m_adView != null) m_adView.pause();
		SensorsManager.OnPause();
	}
	
	/**
	 * On a gain of focus only one action runs, in this priority: pending photo, then pending
	 * effect, then a plain resume. If both a photo and an effect are pending, the photo is sent
	 * and the effect waits for the next gain of focus.
	 */
	public void onWindowFocusChanged(boolean focus) {
		if (focus) {
			if (m_imagePath != null) CPlusGrabbedPhotoCallbackSafe();
			else if (m_effectId != null) GoToPreviewSafe(m_effectId);
			else CPlusOnResumeSafe();
		}
	}
	
	public static void CPlusGrabbedPhotoCallbackSafe() {
		if (SlideUtil.mGLView != null) {
			// m_imagePath is taken and cleared here, on the UI thread, so a second gain of focus
			// before the GL thread runs the callback sends the photo only once.
			final String imagePath = m_imagePath;
			m_imagePath = null;
			SlideUtil.mGLView.queueEvent(
					new Runnable() {
						@Override
						public void run() {
							GrabbedPhotoCallback(imagePath);
						}
					});
		}
	}
	
	public static void GoToPreviewSafe(String effectId_) {
		if (SlideUtil.mGLView != null) {
			// The pending effect is cleared here, on the UI thread, as the photo's name is above.
			m_effectId = null;
			SlideUtil.mGLView.queueEvent(
					new Runnable() {
						@Override
						public void run() {
							GoToPreview(effectId_);
						}
					});
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDown = false;
		// Back while the overlay edit field is showing only hides the field, tells native code,
		// and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_editText.getVisibility() == View.VISIBLE) {
			m_editText.setVisibility(View.GONE);
			EditTextClosedSafe();
			keyDown = true;
		} else keyDown = super.onKeyDown(keyCode, event);
		return keyDown;
	}
				        
	@Override
	protected void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
		// In the full version neither billing nor super sees the result. Otherwise super is called
		// only when billing did not handle it.
		if (!Globals.IsFullVersion && !InAppBillingManager.handleActivityResult(requestCode_, resultCode_, data_)) super.onActivityResult(requestCode_, resultCode_, data_);
		
		try {
			// Only successful album or camera results are processed; any other result leaves
			// m_imagePath unchanged.
			if (resultCode_ == Activity.RESULT_OK && (requestCode_ == Globals.REQUEST_ALBUM || requestCode_ == Globals.REQUEST_CAMERA)) {
				// Cleared first and again on a failure below, so no photo is sent when focus comes back
				// that was not written.
				m_imagePath = null;
				Uri loadedUri = null;
				String loadedPath = null;
				if (requestCode_ == Globals.REQUEST_ALBUM) {
					loadedUri = Uri.parse(data_.getData().toString());
					// May give a null path; the checks below fall back to the URI in that case.
					loadedPath = SlideUtil.GetPathFromUri(m_activity, loadedUri);
				} else {
					// For the camera, the raw image is read from the fixed path
					// Globals.TempCameraRawPath.
					loadedPath = Globals.TempCameraRawPath;
					loadedUri = Uri.fromFile(new File(loadedPath));
				}
				Log.d("dd", "cp1 " + loadedPath);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the size and MIME type without allocating pixels.
				options.inJustDecodeBounds = true;
				InputStream is = getContentResolver().openInputStream(loadedUri);
			    BitmapFactory.decodeStream(is, null, options);
				is.close();
				
				float widthOld = options.outWidth;
				float heightOld = options.outHeight;
				Log.d("dd", "cp1 " + widthOld + "," + heightOld + "," + loadedPath);
				
				boolean isJpeg = false;
				boolean isPng = false;
				boolean isGif = false;
				
				// The type comes from the MIME type first, then from the file extension, and
				// defaults to JPEG. For example, a null MIME type and a path "a.PNG" give isPng.
				if (options.outMimeType != null) {
					if (options.outMimeType.toLowerCase().endsWith("jpeg") || options.outMimeType.toLowerCase().endsWith("jpg")) isJpeg = true;
					else if (options.outMimeType.toLowerCase().endsWith("png")) isPng = true;
					else if (options.outMimeType.toLowerCase().endsWith("gif")) isGif = true;
				}
				
				if (!isJpeg && !isPng && !isGif && loadedPath != null) {
					if (loadedPath.toLowerCase().endsWith(".jpg") || loadedPath.toLowerCase().endsWith(".jpeg")) isJpeg = true;
					isPng = loadedPath.toLowerCase().endsWith(".png");
					isGif = loadedPath.toLowerCase().endsWith(".gif");
				}
				
				if (!isJpeg && !isPng && !isGif) isJpeg = true;
				
				boolean targetJpeg = isJpeg;
				// ImageType "J" forces JPEG output even for PNG input.
				if (Globals.ImageType.equals("J")) targetJpeg = true;
				
				if (isGif) m_imagePath = SlideUtil.DecodeAnimatedGif(loadedPath);
				else {
					// With ImageType "G", a non-GIF image is not saved; only the marker "not_gif"
					// is stored for native code.
					if (!Globals.ImageType.equals("G") || isGif) {
						float widthMax = 1200;
						float heightMax = widthMax;
					
						options = new BitmapFactory.Options();
						options.inDither = false;
						// The loop below doubles inSampleSize until both scaled sides are under
						// 1200. For 4000x3000: 2 gives 2000x1500, still too big; 4 gives 1000x750,
						// so it stops at 4. A side of exactly 1200 still doubles, because the test
						// is >=.
						options.inSampleSize = 1;
						options.inScaled = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						while (widthOld / options.inSampleSize >= widthMax || heightOld / options.inSampleSize >= heightMax) options.inSampleSize *= 2;
						
						int orientation = SlideUtil.getOrientation(this, loadedUri);
						String saveToPath = SlideUtil.GetImagePathExt(Globals.GetPhotoFolder, targetJpeg ? ".jpg" : ".png");
						int posLastSlash = saveToPath.lastIndexOf("/");
						// Native code receives only the file name after the last slash, not the
						// full path.
						m_imagePath = saveToPath.substring(posLastSlash + 1);
						Bitmap.CompressFormat format = targetJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
						
						// Fast path: the file is copied byte for byte when there is no rotation,
						// no downsampling, a known path and no format change.
						if (orientation == 0 && options.inSampleSize == 1 && loadedPath != null && isJpeg == targetJpeg) {
							Log.d("dd", "cp1 1 " + saveToPath);
							SlideUtil.CopyFile(loadedPath, saveToPath);
						} else {
							is = getContentResolver().openInputStream(loadedUri);
							Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
							is.close();
							
							boolean saved;
							if (orientation != 0) {
								Log.d("dd", "cp1 2 " + bmp.getWidth() + "," + bmp.getHeight() + "," + format + "," + saveToPath);
								Matrix matrix = new Matrix();
								matrix.postRotate(orientation);
								// Applies the rotation from the orientation value; the true
								// argument turns on bitmap filtering.
								Bitmap bmpNew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
								saved = SlideUtil.SavePicture(bmpNew, saveToPath, format);
								bmpNew.recycle();
							} else {
								Log.d("dd", "cp1 3 " + bmp.getWidth() + "," + bmp.getHeight() + "," + format + "," + saveToPath);
								saved = SlideUtil.SavePicture(bmp, saveToPath, format);
							}
							// If the save fails, the pending name is cleared, so focus does not
							// send a file that was not written.
							if (!saved) m_imagePath = null;
							
							if (bmp != null) bmp.recycle();
						}
					} else m_imagePath = "not_gif";
				}
			}
		} catch (Exception e) {
			// Any failure while reading, decoding or saving leaves no photo pending.
			m_imagePath = null;
			Log.d("dd", "cp1 onActivityResult error " + SlideUtil.Stack2String(e));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (m_adView != null) m_adView.destroy();
		if (!Globals.IsFullVersion) InAppBillingManager.Destroy();
		
		// Ends the whole process after teardown, so none of the static state carries over to a
		// later launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void ShowGPlus() {
		ShowGPlusAnim(true);
	}
	
	public static void HideGPlus() {
		ShowGPlusAnim(false);
	}
	
	public static void ShowGPlusAnim(boolean show_) {
		
	}
	
	/**
	 * Places the overlay field at the given pixel margins and size, sets its text without echoing
	 * it, and sets colours, input type and cursor. The soft keyboard opens only when autoLoad_ is
	 * true.
	 */
	public static void ShowKeyboard(final int x_, final int y_, final int width_, final int height_, 
			final String text_, final boolean selectAll_, final boolean scrollEnd_, final boolean whiteBG_, final boolean autoLoad_, final boolean isPassword_) {
		try {
			m_activity.runOnUiThread(
			new Runnable() {
				@Override 
				public void run() {
					m_editText.setVisibility(View.VISIBLE);

					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_editText.getLayoutParams();
					params.leftMargin = x_;
					params.topMargin = y_;
					params.width = width_;
					params.height = height_;
					m_editText.setLayoutParams(params);
					
					m_ignoreSetText = true; 
					m_editText.setText(text_);
					m_ignoreSetText = false;
					
					if (whiteBG_) {
						m_editText.setBackgroundColor(0xFFF6F6F6);
						m_editText.setTextColor(0xFF000000);
					} else {
						m_editText.setBackgroundColor(0x00000000);
						m_editText.setTextColor(0xFFFFFFFF);
					}
					
					m_editText.setInputType(isPassword_ ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					m_editText.requestFocus();
					
					// Select-all wins over scroll-to-end; with neither, the cursor goes to the
					// start.
					if (selectAll_) m_editText.selectAll();
					else if (scrollEnd_) m_editText.setSelection(m_editText.getText().length());
					else m_editText.setSelection(0);
					
					if (autoLoad_) {
						InputMethodManager imm = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(m_editText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
		} catch (Exception e) {}
	}

	public static void AddKeyboardText(final String text_) {
		try {
			m_activity.runOnUiThread(
			new Runnable() {
				@Override 
				public void run() {
					// A missing selection reports -1, so both ends are clamped to 0 and then
					// ordered; a selection from 5 back to 2 replaces 2..5. The TextWatcher is not
					// suppressed here, so native code gets the new text.
					int posStart = Math.max(m_editText.getSelectionStart(), 0);
					int posEnd = Math.max(m_editText.getSelectionEnd(), 0);
					m_editText.getText().replace(Math.min(posStart, posEnd), Math.max(posStart, posEnd), text_, 0, text_.length());
					m_editText.setSelection(m_editText.getText().length());
				}
			});
		} catch (Exception e) {}
	}
	
	public static void HideKeyboard(final boolean hideEditText_, final boolean hideKeyboard_) {
		try {
			m_activity.runOnUiThread(
			new Runnable() {
				@Override 
				public void run() {
					if (hideKeyboard_) {
						InputMethodManager imm = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
					}
					if (hideEditText_) m_editText.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {}
	}
	
	/**
	 * Returns "" if reading fails, for example before onCreate has set the field.
	 */
	public static String GetKeyboardText() {
		String s = "";
		try {
			s = m_editText.getText().toString();
		} catch (Exception e) {}
		
		return s;
	}
	
	public static void KeyboardTextChangedSafe(final String keyboardText_) {
		if (SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(
			new Runnable() {
				@Override
				public void run() {KeyboardTextChanged(keyboardText_);}
			});
	}
	
	public static void KeyboardClosedSafe() {
		if (SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(
			new Runnable() {
				@Override
				public void run() {KeyboardClosed();}
			});
	}
	
	public static void EditTextClosedSafe() {
		if (SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(
			new Runnable() {
				@Override
				public void run() {EditTextClosed();}
			});
	}
	
	/**
	 * OK sends the entered text to native code; Cancel does nothing. The message is set only when
	 * it is non-empty. On a 1920-pixel-tall display the dialog's y offset from the top is 307.
	 */
	public static void ShowInputBox(final String title_, final String message_, final String value_) {
		try {
			m_activity.runOnUiThread(
			new Runnable() {
				@Override 
				public void run() {
					final EditText editText = new EditText(m_activity);
					editText.setText(value_);
					editText.selectAll();
					
					AlertDialog.Builder alert = new AlertDialog.Builder(m_activity)
							.setTitle(title_)
							.setView(editText)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									DialogOKSafe("" + editText.getText());
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// intentionally blank
								}
							});
					if (message_.length() >= 1) alert.setMessage(message_);
					
					final AlertDialog dialog = alert.create();
					
					editText.setOnFocusChangeListener(
							new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									// Keeps the soft keyboard visible while the dialog's field has
									// focus.
									if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
							});
					
					WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
					wmlp.gravity = Gravity.TOP;
					wmlp.y = (int)(Globals.DisplayMetrics.heightPixels * 0.16);
					dialog.show();
				}
			});
		} catch (Exception e) {}
	}
	
	public static void DialogOKSafe(final String keyboardText_) {
		if (SlideUtil.mGLView != null) SlideUtil.mGLView.queueEvent(
			new Runnable() {
				@Override
				public void run() {DialogOK(keyboardText_);}
			});
	}
	
	public static void LoadNextInterstitial() {
		// Does nothing if an ad is already loading or loaded, so repeated calls send no duplicate
		// requests.
		if (!m_interstitialAd.isLoading() && !m_interstitialAd.isLoaded()) m_interstitialAd.loadAd(m_adRequest);
	}
	
	public static void ShowInterstitial() {
		Log.d("dd", "cp1 ShowInterstitial");
		m_activity.runOnUiThread(
				new Runnable() {
					@Override 
					public void run() {
						// If no interstitial has loaded yet, the call does nothing.
						if (m_interstitialAd != null && m_interstitialAd.isLoaded()) m_interstitialAd.show();
					}
				});
	}
	
	public static void RequestAd() {
		m_activity.runOnUiThread(
				new Runnable() {
					@Override 
					public void run() {
						try {
							// Loads the banner once per process and keeps it hidden; m_startedAds
							// also stops AnimateAd from loading it again.
							if (m_adView != null && !m_startedAds) {
								Log.d("dd", "cp1 getad");
								m_adView.loadAd(m_adRequest);
								m_adView.setVisibility(View.GONE);
								m_startedAds = true;
							}
						} catch (Exception e) {}
					}
				});
	}
	
	/**
	 * Sets the banner's visibility at once and loads it on the first show if RequestAd has not
	 * already done so. A top_ of -1 keeps the current top margin.
	 */
	public static void AnimateAd(final boolean show_, final int duration_, final int top_) {
		m_activity.runOnUiThread(
				new Runnable() {
					@Override 
					public void run() {
						try {
							if (m_adView != null) {
								m_adView.setVisibility(show_ ? View.VISIBLE : View.GONE);
								if (!m_startedAds && show_) {
									Log.d("dd", "cp1 getad");
									m_adView.loadAd(m_adRequest);
									m_startedAds = true;
								}
								if (top_ != -1) {
									ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_adView.getLayoutParams();
									params.topMargin = top_;
									m_adView.setLayoutParams(params);
								}
							}
						} catch (Exception e) {}
					}
				});
	}
	
	static class AnimateGPlusEnd implements Animation.AnimationListener {
		private boolean m_show;
		
		public AnimateGPlusEnd(boolean show_) {
			m_show = show_;
		}
		
		@Override
		public void onAnimationStart(Animation animation) { 
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				m_activity.runOnUiThread(
				new Runnable() {
					@Override 
					public void run() {
					}
				});
			} catch (Exception e) {}
		}

		@Override
		public void onAnimationRepeat(Animation animation) { 
		}
    }
	
	/**
	 * When an animation ends, it clears the banner's animation and hides the banner unless
	 * m_isAdVisible is set.
	 */
	static class AnimateAdEnd implements Animation.AnimationListener {
		public AnimateAdEnd() { 
		}
		
		@Override
		public void onAnimationStart(Animation animation) { 
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				if (m_adView != null) {
					m_adView.clearAnimation();
					if (!m_isAdVisible) m_adView.setVisibility(View.GONE);
				}
			} catch (Exception e) {}
		}

		@Override
		public void onAnimationRepeat(Animation animation) { 
		}
    }
	
	/**
	 * Implemented in the "game" library loaded by the static initializer. Those reached through
	 * the *Safe wrappers run on the GL thread.
	 */
	public static native void CPlusOnPause();
	public static native void CPlusOnResume();
	public static native void KeyboardTextChanged(String keyboardText_);
	public static native void DialogOK(String keyboardText_);
	public static native void KeyboardClosed();
	public static native void EditTextClosed();	
	public static native void GrabbedPhotoCallback(String filename_);
	public static native void GoToPreview(String effectId_);
}
