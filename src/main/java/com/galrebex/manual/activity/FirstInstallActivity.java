/*
 * Runs the first-install screen: it parses one or more bundle configurations from the launching
 * intent, sends each to BundleInstallationService as a start command, and binds to the same
 * service to receive install callbacks. Only the first parsed bundle, held in
 * mActiveConfiguration, drives the screen. The install layout is inflated when that bundle's
 * update check succeeds, choosing a default or an onboarding-card layout from its metadata.
 * Progress is shown as 0–50% for download, 50–80% for unzip and 80–100% for file downloads. On
 * success a completion animation runs, then the bundle is persisted and the manual viewer or an
 * update-required dialog opens. Failures show an error dialog whose buttons either retry or
 * broadcast a close action.
 */
package com.galrebex.manual.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.dialog.InstallationErrorDialog;
import com.valvifen.android.lap.dialog.UpdateRequiredDialog;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.service.BundleInstallationService;
import com.valvifen.android.lap.utils.PrefUtils;
import com.valvifen.android.lap.view.BottomCropImageView;
import com.valvifen.android.lap.view.CircularProgressView;
import com.galrebex.manual.R;
import com.galrebex.manual.adapter.OnboardingCardPagerAdapter;
import com.galrebex.manual.helper.OnboardingHelpers;
import com.galrebex.manual.widget.OnboardingCardTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Listens to three sources: install events from the service, error dialog buttons, and
 * update-required dialog buttons. Every service callback that touches the UI first compares the
 * bundle's configuration with mActiveConfiguration, so bundles after the first are still sent to
 * the service but never change what is shown.
 */
public class FirstInstallActivity extends AppCompatActivity implements BundleInstallationService.BundleInstallationListener,
        InstallationErrorDialog.InstallationErrorDialogListener, UpdateRequiredDialog.UpdateRequiredDialogListener {

    /**
     * Compile-time switch; when true, the default layout shows a row of buttons that replay the
     * intro, hide the install views, or toggle a simulated progress run.
     */
    private static final boolean SHOW_DEBUG_BUTTONS = false;
    private static final String TAG = "FirstInstallActivity";

    private FrameLayout mOnboardingViewFrameLayout;
    private boolean mIsTablet;
    /**
     * Configuration JSON text of the first bundle parsed from the intent. Stays null when the
     * intent has no usable configurations extra, and then no callback's comparison matches it.
     */
    private String mActiveConfiguration;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; null until the binding completes.
     */
    private BundleInstallationService mBundleDownloadService;
    /**
     * Read from the "onboardingcards" flag in the active bundle's meta. It picks the layout in
     * onCheckForUpdateSuccess, whether onDownloadBundleStart fills in the header and download
     * arrow, and which finishing animation onDownloadFilesSuccess runs.
     */
    private Boolean mUseOnboardingCards = false;
    private OnboardingHelpers mOnboardingHelpers;
    /**
     * Created in onCreate on the main thread, so its posts run on the main looper; callbacks use
     * it to reach the views from whatever thread the service calls them on.
     */
    private Handler mProgressUpdateHandler;

    private ViewPager mOnboardingViewPager;
    private OnboardingCardPagerAdapter mOnboardingCardPagerAdapter;

    private BottomCropImageView mBackgroundImageView;
    private LinearLayout mDebugButtonsLayout;
    private TextView mHeaderTextView;
    private TextView mSubHeaderTextView;
    /**
     * Null until one of the two install layouts is inflated; the progress callbacks treat null as
     * "layout not ready yet" and skip their updates.
     */
    CircularProgressView mProgressBar;
    private TextView mProgressTextView;
    private ImageView mCheckMarkImageView;
    private Button mOnboardingOpenButton;
    private FrameLayout mDownloadArrow;
    private ImageView mDownloadArrowImageView;
    /**
     * Comes from the container layout via initViews, so it exists from onCreate on, unlike the
     * install views; the intro and onboarding-complete animations fade it out.
     */
    private CircularProgressView mLoadingViewProgressBar;

    /**
     * Set after the first focus gain so that later focus changes, such as returning from a dialog,
     * do not replay the intro.
     */
    private boolean mHasRunIntroAnimation;
    private Handler mDebugProgressHandler;
    /**
     * Simulated progress value for the debug buttons, counted from 0 up to 30 by
     * DebugUpdateProgressRunnable.
     */
    private int mDebugProgress;

    /**
     * Links the bound service to this activity. Service events reach this activity only after
     * onServiceConnected registers it as listener, so events fired before the binding completes
     * are not delivered here.
     */
    private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type, so the service must run in this
            // process for the cast to hold.
            mBundleDownloadService = ((BundleInstallationService.BundleInstallationBinder) service).getService();
            mBundleDownloadService.registerBundleDownloadListener(FirstInstallActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The null check covers a disconnect arriving after onDestroy has already unregistered
            // the listener and cleared the field.
            if(mBundleDownloadService != null) {
                mBundleDownloadService.unregisterBundleDownloadListener(FirstInstallActivity.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_install_container);
        mDebugProgressHandler = new Handler();
        mProgressUpdateHandler = new Handler();
        mOnboardingHelpers = new OnboardingHelpers(this);
        // Resource flag chosen by configuration qualifiers; devices where it is false are locked
        // to portrait.
        mIsTablet = getResources().getBoolean(R.bool.lap_is_tablet);
        if (!mIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Only the container views are looked up here; the install views stay null until
        // onCheckForUpdateSuccess inflates a layout.
        initViews();
        // Start commands go out before bindService, so the service may begin checking before this
        // activity is registered as its listener.
        initializeBundlesFromIntent(getIntent());
        Intent intent = new Intent(this, BundleInstallationService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding is only used to attach the
        // listener, while the work itself is requested through startService.
        bindService(intent, mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the default animation once, on the first window focus gain, which comes after the
        // first layout pass.
        if (hasFocus && !mHasRunIntroAnimation) {
            AnimatorSet set = getDefaultAnimation();
            set.start();
            mHasRunIntroAnimation = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here matches the bindService call in onCreate. The listener is unregistered
        // first so the service stops calling into this activity.
        if (mBundleDownloadService != null) {
            // Unregistering before nulling the field ensures the service holds no listener that
            // points at a destroyed activity.
            mBundleDownloadService.unregisterBundleDownloadListener(this);
            mBundleDownloadService = null;
        }
        unbindService(mDownloadServiceConnection);
    }

    /**
     * Looks up only the two views that exist in the container layout set in onCreate.
     */
    private void initViews() {
        mBackgroundImageView = findViewById(R.id.background_image_view);
        mLoadingViewProgressBar = findViewById(R.id.loading_view_progress_bar);
    }

    /**
     * Inflates the default install layout on top of the container and starts the intro animation
     * straight away. It is called from onCheckForUpdateSuccess only while mProgressBar is still
     * null, so it runs at most once.
     */
    private void initViewsForDefaultFirstInstall() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressWarnings("ConstantConditions")
        ViewGroup contentParent = getWindow().getDecorView().findViewById(android.R.id.content);
        // With a non-null root, inflate attaches the layout and returns that root, so layoutView
        // is the whole content view and each lookup below searches the container views as well.
        View layoutView = inflater.inflate(R.layout.activity_first_install, contentParent);
        mDebugButtonsLayout = layoutView.findViewById(R.id.debug_buttons_layout);
        mHeaderTextView = layoutView.findViewById(R.id.header_text_view);
        mSubHeaderTextView = layoutView.findViewById(R.id.sub_header_text_view);
        mProgressBar = layoutView.findViewById(R.id.progress_bar);
        mProgressTextView = layoutView.findViewById(R.id.progress_text_view);
        mCheckMarkImageView = layoutView.findViewById(R.id.check_mark_image_view);
        // Each debug button gets its handler only while SHOW_DEBUG_BUTTONS is true.
        if (SHOW_DEBUG_BUTTONS) {
            mDebugButtonsLayout.setVisibility(View.VISIBLE);
            layoutView.findViewById(R.id.show_first_install_intro_button).setOnClickListener(view -> getIntroAnimation().start());
            // Sets alpha to 0 rather than changing visibility, so the views keep their layout
            // space.
            layoutView.findViewById(R.id.show_first_install_complete_button).setOnClickListener(view -> {
                mHeaderTextView.setAlpha(0.0f);
                mSubHeaderTextView.setAlpha(0.0f);
                mProgressBar.setAlpha(0.0f);
                mProgressTextView.setAlpha(0.0f);
                mCheckMarkImageView.setAlpha(0.0f);
            });
            layoutView.findViewById(R.id.show_first_install_progress_button).setOnClickListener(view -> {
                // Cancels pending debug ticks so that repeated taps do not start a second chain of
                // runnables.
                mDebugProgressHandler.removeCallbacksAndMessages(null);
                ObjectAnimator hideIntroViewsAnimator = ObjectAnimator.ofFloat(mProgressBar, "alpha", 1f, 0f);
                hideIntroViewsAnimator.setDuration(200);
                hideIntroViewsAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Toggles the mode: from spinning it starts a simulated run to 30,
                        // otherwise it clears the percentage and goes back to spinning. The switch
                        // happens at the end of the fade-out, while the bar is invisible.
                        if (mProgressBar.isIndeterminate()) {
                            mProgressBar.setIndeterminate(false);
                            // The maximum of 30 matches the limit in DebugUpdateProgressRunnable,
                            // so a full simulated run fills the bar.
                            mProgressBar.setMaxProgress(30);
                            mDebugProgress = 0;
                            mDebugProgressHandler.postDelayed(new DebugUpdateProgressRunnable(), 200);
                        } else {
                            mProgressTextView.setText(null);
                            mProgressBar.setIndeterminate(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                ObjectAnimator fadeInProgressView = ObjectAnimator.ofFloat(mProgressBar, "alpha", 0f, 1f);
                fadeInProgressView.setDuration(200);
                ObjectAnimator progressTextAnimator = ObjectAnimator.ofFloat(mProgressTextView, "alpha", 0f, 1f);
                progressTextAnimator.setDuration(200);
                AnimatorSet fadeInProgressSet = new AnimatorSet();
                fadeInProgressSet.playTogether(
                        fadeInProgressView,
                        progressTextAnimator
                );
                AnimatorSet animatorSet = new AnimatorSet();
                // Fade-out (200 ms), then the bar and text fade in together (200 ms), for 400 ms
                // in all.
                animatorSet.playSequentially(
                        hideIntroViewsAnimator,
                        fadeInProgressSet
                );
                animatorSet.start();
            });
        }
        // Runs right after inflation; getIntroAnimation reads view heights at this moment.
        AnimatorSet introAnimation = getIntroAnimation();
        introAnimation.start();
    }

    @SuppressWarnings("ConstantConditions")
    private void initViewsForUseOnboardingCards() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup contentParent = getWindow().getDecorView().findViewById(android.R.id.content);
        View layoutView = inflater.inflate(R.layout.activity_first_install_onboarding, contentParent);
        mOnboardingViewFrameLayout = layoutView.findViewById(R.id.onboarding_view_frame_layout);
        mDebugButtonsLayout = layoutView.findViewById(R.id.debug_buttons_layout);
        // Reassigns the background image field with a lookup over the whole content view after the
        // inflation.
        mBackgroundImageView = layoutView.findViewById(R.id.background_image_view);
        mHeaderTextView = layoutView.findViewById(R.id.header_text_view);
        mSubHeaderTextView = layoutView.findViewById(R.id.sub_header_text_view);
        mProgressBar = layoutView.findViewById(R.id.progress_bar);
        mProgressTextView = layoutView.findViewById(R.id.progress_text_view);
        mCheckMarkImageView = layoutView.findViewById(R.id.check_mark_image_view);
        mOnboardingOpenButton = layoutView.findViewById(R.id.onboarding_open_button);
        mDownloadArrow = layoutView.findViewById(R.id.download_arrow);
        mDownloadArrowImageView = layoutView.findViewById(R.id.download_arrow_image_view);
        mOnboardingViewPager = layoutView.findViewById(R.id.onboarding_view_pager);

        // install adapter
        mOnboardingCardPagerAdapter = new OnboardingCardPagerAdapter(this);

        // Turning off child clipping lets neighbouring cards draw outside the pager's bounds.
        mOnboardingViewPager.setClipChildren(false);
        mOnboardingViewPager.setAdapter(mOnboardingCardPagerAdapter);
        // Setting the limit to the page count keeps every card page attached instead of recreating
        // pages while swiping.
        mOnboardingViewPager.setOffscreenPageLimit(mOnboardingCardPagerAdapter.getCount());
        mOnboardingViewPager.setPageMargin(mOnboardingHelpers.dpToPx(12));
        // The first argument false keeps the normal drawing order of the pages.
        mOnboardingViewPager.setPageTransformer(false, new OnboardingCardTransformer(this));

        if (mIsTablet) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The fixed frame is 375 by 667 dp, centred; dpToPx converts these to pixels for the
            // current density.
            layoutParams.height = mOnboardingHelpers.dpToPx(667);
            layoutParams.width = mOnboardingHelpers.dpToPx(375);
            layoutParams.gravity = Gravity.CENTER;
            mOnboardingViewFrameLayout.setLayoutParams(layoutParams);
            // Hides the pager's second child view; this needs at least two child views in the
            // pager at this point.
            mOnboardingViewPager.getChildAt(1).setAlpha(0.0f);
        }

    }

    /**
     * After a 250 ms delay, fades in the progress bar over 200 ms and the background image over
     * 7000 ms in parallel.
     */
    private AnimatorSet getDefaultAnimation() {
        AnimatorSet introAnimation = new AnimatorSet();

        ObjectAnimator backgroundImageFadeInAnimator = ObjectAnimator.ofFloat(mBackgroundImageView, "alpha", 0f, 1f);
        backgroundImageFadeInAnimator.setDuration(7000);

        ObjectAnimator progressBarFadeInAnimator = ObjectAnimator.ofFloat(mProgressBar, "alpha", 0f, 1f);
        progressBarFadeInAnimator.setDuration(200);

        introAnimation.playTogether(progressBarFadeInAnimator,
                backgroundImageFadeInAnimator);
        introAnimation.setStartDelay(250);

        return introAnimation;
    }

    private AnimatorSet getIntroAnimation() {
        // Base offset for the slide-in; at 0 each text view slides to its resting position.
        int distanceY = 0;

        AnimatorSet introAnimation = new AnimatorSet();

        // Fades out the container's loading spinner in 100 ms while the install views come in.
        ObjectAnimator hideIntroViewsAnimator = ObjectAnimator.ofFloat(mLoadingViewProgressBar, "alpha", 1f, 0f);
        hideIntroViewsAnimator.setDuration(100);

        ObjectAnimator fadeInProgressView = ObjectAnimator.ofFloat(mProgressBar, "alpha", 0f, 1f);
        fadeInProgressView.setDuration(200);

        ObjectAnimator headerFadeInAnimator = ObjectAnimator.ofFloat(mHeaderTextView, "alpha", 0f, 1f);
        headerFadeInAnimator.setDuration(500);

        // The header starts a third of its height lower and rises to 0. For example, a 90 px tall
        // header starts at 30 px. The height is read when this method runs; a view not yet laid
        // out reports 0 and then only fades.
        ObjectAnimator headerTranslationYAnimator = ObjectAnimator.ofFloat(mHeaderTextView, "translationY", distanceY + (mHeaderTextView.getHeight() / 3), distanceY);
        headerTranslationYAnimator.setDuration(500);
        headerTranslationYAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        // Timeline relative to the start: spinner out 0–100 ms, progress bar in 0–200 ms, header
        // fade and rise 0–500 ms.
        introAnimation.playTogether(hideIntroViewsAnimator, fadeInProgressView, headerFadeInAnimator, headerTranslationYAnimator);

        AnimatorSet subheaderIntroAnimationSet = new AnimatorSet();

        ObjectAnimator subheaderFadeInAnimator = ObjectAnimator.ofFloat(mSubHeaderTextView, "alpha", 0f, 1f);
        subheaderFadeInAnimator.setDuration(500);

        ObjectAnimator subheaderTranslationYAnimator = ObjectAnimator.ofFloat(mSubHeaderTextView, "translationY", distanceY + (mSubHeaderTextView.getHeight() / 3), distanceY);
        subheaderTranslationYAnimator.setDuration(500);
        subheaderTranslationYAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        // The subheader starts 300 ms in and ends at 800 ms, giving a staggered entry after the
        // header.
        subheaderIntroAnimationSet.setStartDelay(300);
        subheaderIntroAnimationSet.playTogether(subheaderFadeInAnimator, subheaderTranslationYAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(introAnimation, subheaderIntroAnimationSet);

        AnimatorSet prehomeAnimatorSet = new AnimatorSet();
        prehomeAnimatorSet.playSequentially(
                animatorSet
        );

        AnimatorSet homeAnimatorSet = new AnimatorSet();

        homeAnimatorSet.playTogether(
                prehomeAnimatorSet
        );
        // The outer sets add a 250 ms start delay, so the whole intro spans about 1050 ms from
        // start().
        homeAnimatorSet.setStartDelay(250);

        return homeAnimatorSet;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private AnimatorSet getOnboardingCompleteAnimation() {
        final int BUTTON_TEXT_ALPHA_DURATION = 250;
        final int BUTTON_CORNER_RADIUS_DURATION = 500;
        final int PROGRESS_FADE_OUT_DURATION = 250;

        final int DOWNLOAD_ARROW_TRANSLATE_DURATION = 500;
        final int DOWNLOAD_ARROW_FADE_OUT_DURATION = DOWNLOAD_ARROW_TRANSLATE_DURATION;

        AnimatorSet onboardingCompleteAnimation = new AnimatorSet();

        ObjectAnimator loadingBarFadeOutAnimaotor = ObjectAnimator.ofFloat(mLoadingViewProgressBar, "alpha", 1f, 0f);
        loadingBarFadeOutAnimaotor.setDuration(200);
        // Started on its own here, so the container spinner fades out as soon as this method is
        // called, whether or not the returned set is started.
        loadingBarFadeOutAnimaotor.start();

        // The button background must be a GradientDrawable, since its corner radius is animated
        // directly on the drawable.
        GradientDrawable buttonBackground = (GradientDrawable) mOnboardingOpenButton.getBackground();

        ObjectAnimator buttonTextFadeInAnimator = ObjectAnimator.ofFloat(mOnboardingOpenButton, "alpha", 0f, 1f);
        buttonTextFadeInAnimator.setDuration(BUTTON_TEXT_ALPHA_DURATION);

        ObjectAnimator progressBarFadeOutAnimator = ObjectAnimator.ofFloat(mProgressBar, "alpha", 1f, 0f);
        progressBarFadeOutAnimator.setDuration(PROGRESS_FADE_OUT_DURATION);

        AnimatorSet fadeOutProgressBarThenFadeInButtonTextSet = new AnimatorSet();
        fadeOutProgressBarThenFadeInButtonTextSet.playTogether(
                buttonTextFadeInAnimator,
                progressBarFadeOutAnimator
        );

        // The text colour goes from transparent to the target colour; ArgbEvaluator blends each
        // colour channel, whereas plain int interpolation of packed colours would pass through
        // unrelated colours.
        ObjectAnimator buttonTextColorAnimator = ObjectAnimator.ofInt(mOnboardingOpenButton, "textColor", Color.TRANSPARENT, Color.parseColor("#007bcd"));
        buttonTextColorAnimator.setEvaluator(new ArgbEvaluator());

        // The corner radius goes from 17 dp down to 0, squaring off the button's corners.
        ObjectAnimator buttonRoundCornersAnimator = ObjectAnimator.ofFloat(buttonBackground, "cornerRadius", mOnboardingHelpers.dpToPx(17), 0f);
        buttonRoundCornersAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        // The width runs from the measured width to 119 dp; each frame writes it back into the
        // layout params and reapplies them to force a relayout.
        ValueAnimator buttonWidthAdjustAnimator = ValueAnimator.ofInt(mOnboardingOpenButton.getMeasuredWidth(), mOnboardingHelpers.dpToPx(119));
        // The animated value is an Integer because the animator was built with ofInt.
        buttonWidthAdjustAnimator.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mOnboardingOpenButton.getLayoutParams();
            layoutParams.width = val;
            mOnboardingOpenButton.setLayoutParams(layoutParams);
        });
        buttonWidthAdjustAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        ObjectAnimator checkMarkFadeInAnimator = ObjectAnimator.ofFloat(mCheckMarkImageView, "alpha", 0f, 1f);

        // The check mark and the progress text both shift 14 dp left together, keeping their
        // spacing.
        ObjectAnimator checkMarkTranslateAnimator = ObjectAnimator.ofFloat(mCheckMarkImageView, "translationX", 0f, mOnboardingHelpers.dpToPx(-14));

        ObjectAnimator checkMarkTextTranslateAnimator = ObjectAnimator.ofFloat(mProgressTextView, "translationX", 0f, mOnboardingHelpers.dpToPx(-14));

        ObjectAnimator checkMarkTextColorAnimator = ObjectAnimator.ofInt(mProgressTextView, "textColor", Color.parseColor("#007BCD"), Color.parseColor("#000000"));
        checkMarkTextColorAnimator.setEvaluator(new ArgbEvaluator());

        AnimatorSet fadeInCheckMarkWidthColorExpandDownloadArrowSet = new AnimatorSet();
        // An AnimatorSet's setDuration applies to every child, so these four all run 500 ms.
        fadeInCheckMarkWidthColorExpandDownloadArrowSet.setDuration(BUTTON_CORNER_RADIUS_DURATION);

        fadeInCheckMarkWidthColorExpandDownloadArrowSet.playTogether(
                checkMarkTextTranslateAnimator,
                checkMarkTextColorAnimator,
                checkMarkTranslateAnimator,
                checkMarkFadeInAnimator
        );

        AnimatorSet buttonCornerRadiusTransformAnimatorSet = new AnimatorSet();
        // This 500 ms also overrides the durations of the nested set and of the animators that
        // have none of their own.
        buttonCornerRadiusTransformAnimatorSet.setDuration(500);
        buttonCornerRadiusTransformAnimatorSet.playTogether(buttonTextColorAnimator, buttonRoundCornersAnimator, buttonWidthAdjustAnimator, fadeInCheckMarkWidthColorExpandDownloadArrowSet);

        ObjectAnimator downloadArrowFadeOutAnimator = ObjectAnimator.ofFloat(mDownloadArrow, "alpha", 1f, 0f);

        // The arrow and header slide from 22 dp back to 0, undoing most of the 21 dp shift made in
        // onDownloadBundleStart.
        ObjectAnimator downloadArrowTranslateAnimator = ObjectAnimator.ofFloat(mDownloadArrow, "translationX", mOnboardingHelpers.dpToPx(22), 0f);
        downloadArrowTranslateAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        ObjectAnimator headerTextTranslateAnimator = ObjectAnimator.ofFloat(mHeaderTextView, "translationX", mOnboardingHelpers.dpToPx(22), 0f);
        headerTextTranslateAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        AnimatorSet downloadArrowFadeOutTranslateSet = new AnimatorSet();
        // Applies 500 ms to the arrow fade, the arrow slide and the header slide alike.
        downloadArrowFadeOutTranslateSet.setDuration(DOWNLOAD_ARROW_FADE_OUT_DURATION);
        downloadArrowFadeOutTranslateSet.playTogether(
                downloadArrowFadeOutAnimator,
                downloadArrowTranslateAnimator,
                headerTextTranslateAnimator
        );

        // Phases run back to back: 500 ms arrow exit, 250 ms progress-to-button swap, then 500 ms
        // reshape, about 1250 ms in all.
        onboardingCompleteAnimation.playSequentially(
                downloadArrowFadeOutTranslateSet,
                fadeOutProgressBarThenFadeInButtonTextSet,
                buttonCornerRadiusTransformAnimatorSet
        );

        return onboardingCompleteAnimation;
    }

    /**
     * Default-layout finish: the progress bar and text fade out, the check mark bounces in, then
     * the header, subheader and check mark slide up out of the window.
     */
    private AnimatorSet getOutroAnimation() {
        AnimatorSet outroAnimationSet = new AnimatorSet();

        AnimatorSet hideCheckmarkAnimationSet = new AnimatorSet();

        AnimatorSet hideProgressBarAnimationSet = new AnimatorSet();
        ObjectAnimator progressBarFadeOutAnimator = ObjectAnimator.ofFloat(mProgressBar, "alpha", 1f, 0f);
        progressBarFadeOutAnimator.setDuration(200);
        ObjectAnimator progressTextViewFadeOutAnimator = ObjectAnimator.ofFloat(mProgressTextView, "alpha", 1f, 0f);
        progressTextViewFadeOutAnimator.setDuration(200);

        ObjectAnimator checkMarkViewFadeInAnimator = ObjectAnimator.ofFloat(mCheckMarkImageView, "alpha", 0f, 1f);
        checkMarkViewFadeInAnimator.setDuration(100);

        // The check mark starts half its height lower and bounces into place; for a 48 px tall
        // view it starts at 24 px. Integer division drops any odd pixel.
        ObjectAnimator checkmarkTranslationYAnimator = ObjectAnimator.ofFloat(mCheckMarkImageView, "translationY", mCheckMarkImageView.getHeight() / 2, 0);
        checkmarkTranslationYAnimator.setDuration(500);
        checkmarkTranslationYAnimator.setInterpolator(new BounceInterpolator());

        hideProgressBarAnimationSet.playTogether(
                progressBarFadeOutAnimator,
                progressTextViewFadeOutAnimator
        );
        AnimatorSet showCheckmarkAnimSet = new AnimatorSet();
        showCheckmarkAnimSet.playTogether(
                checkMarkViewFadeInAnimator,
                checkmarkTranslationYAnimator
        );
        // First 200 ms for the bar and text to fade, then 500 ms for the check mark to fade in and
        // bounce.
        hideCheckmarkAnimationSet.playSequentially(
                hideProgressBarAnimationSet,
                showCheckmarkAnimSet
        );

        AnimatorSet hideOnboardingViewsAnimationSet = new AnimatorSet();

        // Hide Header text
        ObjectAnimator headerTextViewFadeOutAnimator = ObjectAnimator.ofFloat(mHeaderTextView, "alpha", 1f, 0f);
        headerTextViewFadeOutAnimator.setDuration(1000);

        int[] headerTopTargetLocation = new int[2];
        // Window positions are captured when the animation is built, not when it plays.
        mHeaderTextView.getLocationInWindow(headerTopTargetLocation);
        // The target offset is the view's window y plus its height, so the bottom edge ends just
        // above the window's top. For y = 400 and height = 60 the header moves to -460.
        ObjectAnimator headerTextViewTranslationYAnimator = ObjectAnimator.ofFloat(mHeaderTextView, "translationY", 0, -headerTopTargetLocation[1] - mHeaderTextView.getHeight());
        headerTextViewTranslationYAnimator.setDuration(500);
        headerTextViewTranslationYAnimator.setInterpolator(new AccelerateInterpolator(1.4f));

        AnimatorSet headerFadeAndTranslateAnimationSet = new AnimatorSet();
        headerFadeAndTranslateAnimationSet.playTogether(headerTextViewFadeOutAnimator, headerTextViewTranslationYAnimator);

        // Hide SubHeader text
        AnimatorSet subHeaderFadeAndTranslateAnimationSet = new AnimatorSet();

        ObjectAnimator subHeaderTextViewFadeOutAnimator = ObjectAnimator.ofFloat(mSubHeaderTextView, "alpha", 1f, 0f);
        subHeaderTextViewFadeOutAnimator.setDuration(500);

        int[] subHeaderTopTargetLocation = new int[2];
        mSubHeaderTextView.getLocationInWindow(subHeaderTopTargetLocation);
        ObjectAnimator subHeaderTextViewTranslationYAnimator =
                ObjectAnimator.ofFloat(mSubHeaderTextView, "translationY", 0, -subHeaderTopTargetLocation[1] - mSubHeaderTextView.getHeight());
        subHeaderTextViewTranslationYAnimator.setDuration(500);
        subHeaderTextViewTranslationYAnimator.setInterpolator(new AccelerateInterpolator(1.4f));

        // Header, subheader and check mark start 0, 100 and 200 ms apart, so they leave one after
        // another.
        subHeaderFadeAndTranslateAnimationSet.setStartDelay(100);

        subHeaderFadeAndTranslateAnimationSet.playTogether(subHeaderTextViewFadeOutAnimator, subHeaderTextViewTranslationYAnimator);

        // Hide Checkmark
        AnimatorSet checkMarkFadeAndTranslateAnimationSet = new AnimatorSet();

        ObjectAnimator checkMarkViewFadeOutAnimator = ObjectAnimator.ofFloat(mCheckMarkImageView, "alpha", 1f, 0f);
        checkMarkViewFadeOutAnimator.setDuration(1000);

        int[] checkMarkTopTargetLocation = new int[2];
        mCheckMarkImageView.getLocationInWindow(checkMarkTopTargetLocation);
        ObjectAnimator checkMarkTranslationYAnimator =
                ObjectAnimator.ofFloat(mCheckMarkImageView, "translationY", 0, -checkMarkTopTargetLocation[1] - mCheckMarkImageView.getHeight());
        checkMarkTranslationYAnimator.setDuration(500);
        checkMarkTranslationYAnimator.setInterpolator(new AccelerateInterpolator(1.4f));

        checkMarkFadeAndTranslateAnimationSet.setStartDelay(200);

        checkMarkFadeAndTranslateAnimationSet.playTogether(
                checkMarkViewFadeOutAnimator,
                checkMarkTranslationYAnimator
        );

        hideOnboardingViewsAnimationSet.playTogether(headerFadeAndTranslateAnimationSet,
                subHeaderFadeAndTranslateAnimationSet,
                checkMarkFadeAndTranslateAnimationSet);
        // With the extra 100 ms delay, the exit phase starts about 800 ms after the outro starts.
        hideOnboardingViewsAnimationSet.setStartDelay(100);

        outroAnimationSet.playSequentially(
                hideCheckmarkAnimationSet,
                hideOnboardingViewsAnimationSet
        );

        return outroAnimationSet;
    }

    @Override
    public void onUpdateRequiredDialogPositiveClick(LapBundle bundle) {
        Intent serviceIntent = new Intent(this, BundleInstallationService.class);
        serviceIntent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
        serviceIntent.putExtra("lap_bundle", bundle);
        startService(serviceIntent);
    }

    @Override
    public void onUpdateRequiredDialogNegativeClick() {
        // Sends the close action only as a local broadcast; this activity itself does not finish
        // here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }

    @Override
    public void onInstallationErrorDialogPositiveClick(LapBundle bundle) {
        Intent serviceIntent = new Intent(this, BundleInstallationService.class);
        serviceIntent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
        serviceIntent.putExtra("lap_bundle", bundle);
        startService(serviceIntent);
    }

    @Override
    public void onInstallationErrorDialogNegativeClick(LapBundle bundle) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }

    @Override
    public void onInstallationErrorDialogNeutralClick(LapBundle bundle) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }

    private void initializeBundlesFromIntent(Intent intent) {
        // The extra must be present and non-empty; otherwise the error is logged, no command is
        // sent, and mActiveConfiguration stays null.
        if (intent != null && intent.hasExtra("configurations") && !TextUtils.isEmpty(intent.getStringExtra("configurations"))) {
            // Parse bundle configuration object from Intent
            final ArrayList<LapBundle> bundleConfigs = parseBundleConfigurationsFromIntent(this, intent);
            final int bundleConfigCount = bundleConfigs.size();
            for (int i = 0; i < bundleConfigCount; i++) {
                // Only the first parsed bundle becomes the active one, but every bundle is sent to
                // the service.
                if (i == 0) {
                    mActiveConfiguration = bundleConfigs.get(i).getConfiguration();
                }
                Intent serviceIntent = new Intent(this, BundleInstallationService.class);
                serviceIntent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
                serviceIntent.putExtra("lap_bundle", bundleConfigs.get(i));
                startService(serviceIntent);
            }
        } else {
            Log.e(TAG, "Required configurations intent extra not found");
        }
    }

    /**
     * Turns the configurations extra into bundles that each hold a generated token and their
     * original configuration JSON. Entries whose token cannot be built are skipped, and a parse
     * failure returns the bundles built so far.
     */
    static ArrayList<LapBundle> parseBundleConfigurationsFromIntent(Context context, Intent intent) {
        ArrayList<LapBundle> bundles = new ArrayList<>();
        try {
            String configuration = intent.getStringExtra("configurations");
            // The extra may hold a single object or an array; a single object is wrapped in a
            // one-element array so both cases use one loop. For example, {"a":1} becomes
            // [{"a":1}].
            Object json = new JSONTokener(configuration).nextValue();
            if (json instanceof JSONObject) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(json);
                json = jsonArray;
            }
            JSONArray tokenArray = (JSONArray) json;
            for (int i = 0; i < tokenArray.length(); i++) {
                LapBundle bundle = new LapBundle();
                // Each array element must be an object; a non-object element throws JSONException,
                // which ends the loop with the earlier bundles kept.
                JSONObject tokenObj = tokenArray.getJSONObject(i);
                JSONObject generatedToken = generateBundleConfigToken(context, tokenObj);
                if (generatedToken != null) {
                    bundle.setToken(generatedToken.toString());
                    // The configuration text stored here is what service callbacks later compare
                    // against mActiveConfiguration.
                    bundle.setConfiguration(tokenObj.toString());
                    bundles.add(bundle);
                } else {
                    Log.e(TAG, "Unable to populate token parameters");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse bundle configuration", e);
        }
        return bundles;
    }

    /**
     * Builds a token object with a user id, a UTC generation time and the given configuration
     * nested under ProductModelSettings. Returns null if any put fails.
     */
    private static JSONObject generateBundleConfigToken(Context context, JSONObject productModelSettings) {
        JSONObject tokenObj = null;
        try {
            tokenObj = new JSONObject();
            // Add UserID to token
            tokenObj.put("UserId", (PrefUtils.getIsCustomInstallEnabled(context))
                    ? PrefUtils.getCustomInstallApiUserId(context)
                    : PrefUtils.getApiUserId(context));
            // Add UTC gen time to token
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Formatting in UTC makes the literal Z suffix correct; Locale.US keeps the digits
            // ASCII on every device.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            tokenObj.put("GenTime", sdf.format(new Date()));
            // Add ProductModelSettings to token
            tokenObj.put("ProductModelSettings", productModelSettings);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse bundle configuration", e);
            // A null return makes the caller log the entry and skip it.
            return null;
        }
        return tokenObj;
    }

    @Override
    public void onCheckForUpdateStart(LapBundle bundle) {
        Log.d(TAG, "onCheckForUpdateStart");
        mProgressUpdateHandler.post(() -> {
            if (bundle.getConfiguration().equals(mActiveConfiguration)) {
                if (mProgressBar != null) {
                    mProgressBar.setIndeterminate(true);
                }
            }
        });
    }

    @Override
    public void onCheckForUpdateSuccess(final LapBundle bundle) {
        // Runs on the UI thread because it may inflate a layout and start animations.
        runOnUiThread(() -> {
            if (bundle.getConfiguration().equals(mActiveConfiguration)) {
                String productInformation = bundle.getProductInformation();
                try {
                    JSONObject metaObject = new JSONObject(productInformation).getJSONObject("meta");
                    // A missing onboardingcards key means the default layout.
                    if (metaObject.has("onboardingcards")) {
                        mUseOnboardingCards = metaObject.getBoolean("onboardingcards");
                    } else {
                        mUseOnboardingCards = false;
                    }
                    // The layout is inflated into the content view only the first time the update
                    // check for the active bundle succeeds. Until then, mProgressBar and the other
                    // install views stay null, which is why the progress callbacks check for null.
                    if (mProgressBar == null) {
                        if (mUseOnboardingCards) {
                            initViewsForUseOnboardingCards();
                        } else {
                            initViewsForDefaultFirstInstall();
                        }
                    }
                } catch (JSONException exp) {
                    // A failure, such as a missing meta object, is logged at debug level; no
                    // layout is inflated and mUseOnboardingCards keeps its previous value.
                    Log.d(TAG, "onCheckForUpdateSuccess", exp);
                }
            }
        });
    }

    @Override
    public void onCheckForUpdateFailure(LapBundle bundle, String errorMsg) {
        // Error code 0 makes showInstallationErrorDialog use the server-error title and show the
        // service's message when one is given.
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            showInstallationErrorDialog(bundle,
                    errorMsg,
                    false, // Don't show Retry button
                    false, // Don't show Neutral button
                    0);
        }
    }

    @Override
    public void onDownloadBundleStart(LapBundle bundle) {
        // Swaps the spinning bar for a determinate one behind a fade; with onboarding cards it
        // also fills in the header texts and brings in the animated download arrow.
        Log.d(TAG, "onDownloadBundleStart");
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            mProgressUpdateHandler.post(() -> {
                if (mProgressBar != null) {
                    ObjectAnimator hideIntroViewsAnimator = ObjectAnimator.ofFloat(mProgressBar, "alpha", 1f, 0f);
                    hideIntroViewsAnimator.setDuration(200);
                    hideIntroViewsAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The mode switch happens at the end of the fade-out, while the bar is
                            // invisible.
                            if (mProgressBar.isIndeterminate()) {
                                mProgressBar.setIndeterminate(false);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    ObjectAnimator fadeInProgressView = ObjectAnimator.ofFloat(mProgressBar, "alpha", 0f, 1f);
                    fadeInProgressView.setDuration(200);
                    ObjectAnimator progressTextAnimator = ObjectAnimator.ofFloat(mProgressTextView, "alpha", 0f, 1f);
                    // The percentage text takes 300 ms against the bar's 200 ms, so it settles
                    // slightly later.
                    progressTextAnimator.setDuration(300);
                    AnimatorSet fadeInProgressSet = new AnimatorSet();
                    fadeInProgressSet.playTogether(
                            fadeInProgressView,
                            progressTextAnimator
                    );
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playSequentially(
                            hideIntroViewsAnimator,
                            fadeInProgressSet
                    );
                    animatorSet.start();
                }
                // Runs even when mProgressBar is null, so it relies on the onboarding views
                // already being inflated.
                if (mUseOnboardingCards) {
                    StringBuilder subTitleStringBuilder = new StringBuilder();
                    String productInformation = bundle.getProductInformation();
                    String bundleTitle = null;
                    try {
                        JSONObject metaObject = new JSONObject(productInformation).getJSONObject("meta");
                        JSONObject productObject = metaObject.getJSONObject("model");
                        JSONObject modelYearObject = metaObject.getJSONObject("modelyear");
                        subTitleStringBuilder.append(productObject.getString("title")).append(" ").append(modelYearObject.getString("year"));
                        // The header gets the model's short name and the subheader gets "title
                        // year", such as a title followed by a space and the model year.
                        bundleTitle = productObject.getString("shortname");
                    } catch (JSONException e) {
                        Log.e(TAG, "unexpected JSON exception", e);
                        // On failure the header is cleared; the subheader keeps whatever was
                        // appended before the exception.
                        bundleTitle = "";
                    }
                    mHeaderTextView.setText(bundleTitle);
                    mSubHeaderTextView.setText(subTitleStringBuilder);

                    ObjectAnimator downloadArrowFadeInAnimator = ObjectAnimator.ofFloat(mDownloadArrow, "alpha", 0f, 1f);

                    // The arrow and header slide 21 dp right together as the arrow fades in.
                    ObjectAnimator downloadArrowTranslateAnimator = ObjectAnimator.ofFloat(mDownloadArrow, "translationX", 0f, mOnboardingHelpers.dpToPx(21));
                    downloadArrowTranslateAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

                    ObjectAnimator headerTextTranslateAnimator = ObjectAnimator.ofFloat(mHeaderTextView, "translationX", 0f, mOnboardingHelpers.dpToPx(21));
                    headerTextTranslateAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

                    final float FROM_DOWN_Y_VALUE = + 0.f;
                    final float TO_DOWN_Y_VALUE = + 0.20f;

                    // Moves the inner image from 0 to 20% of its parent's height and back. A
                    // repeating view animation on the inner image runs independently of the
                    // property animations on the arrow frame.
                    TranslateAnimation translateDownAnim = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, FROM_DOWN_Y_VALUE, TranslateAnimation.RELATIVE_TO_PARENT, TO_DOWN_Y_VALUE);
                    translateDownAnim.setDuration(500);
                    // INFINITE with REVERSE makes it bob down and up every 500 ms until another
                    // animation replaces it.
                    translateDownAnim.setRepeatCount(TranslateAnimation.INFINITE);
                    translateDownAnim.setRepeatMode(TranslateAnimation.REVERSE);
                    translateDownAnim.setInterpolator(new DecelerateInterpolator());

                    mDownloadArrowImageView.startAnimation(translateDownAnim);

                    AnimatorSet downloadArrowFadeInTranslationSet = new AnimatorSet();
                    downloadArrowFadeInTranslationSet.playTogether(
                            downloadArrowFadeInAnimator,
                            downloadArrowTranslateAnimator,
                            headerTextTranslateAnimator
                    );

                    downloadArrowFadeInTranslationSet.start();

                }
            });
        }
    }

    @Override
    public void onDownloadBundleProgress(LapBundle bundle, final long total, final long bytesTransferred) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            mProgressUpdateHandler.post(() -> {
                // The total check avoids dividing by zero and skips updates while the size is
                // unknown.
                if (mProgressBar != null && total > 0) {
                    float downloadPercent = (float) bytesTransferred / (float) total * (float) 100;
                    // The download fills 0–50%. For 300 of 600 bytes: 300/600×100 = 50.0, then
                    // 50/2 = 25%. The cast happens before the division, so the result is always a
                    // whole number.
                    int percentage = (int)downloadPercent / 2;
                    mProgressTextView.setText(String.format(Locale.getDefault(), "%d%%", percentage));
                    mProgressBar.setProgress(percentage);
                }
            });
        }
    }

    @Override
    public void onDownloadBundleSuccess(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onDownloadBundleFailure(LapBundle bundle) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            showInstallationErrorDialog(bundle,
                    null,
                    false, // Don't show Retry button
                    false, // Don't show Neutral button
                    0);
        }
    }

    @Override
    public void onUnzipBundleStart(LapBundle bundle) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            mProgressUpdateHandler.post(() -> {
                if (mProgressBar != null) {
                    mProgressBar.setIndeterminate(false);
                }
            });
        }
    }

    @Override
    public void onUnzipBundleProgress(LapBundle bundle, final int total, final int completed) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            mProgressUpdateHandler.post(() -> {
                if (mProgressBar != null && total > 0) {
                    // Unzipping fills 50–80%. For 5 of 10 entries: 5/10×30 = 15.0, plus 50 gives
                    // 65%.
                    float downloadPercent = (float) completed / (float) total * (float) 30;
                    int percentage = (int)downloadPercent + 50;
                    mProgressTextView.setText(String.format(Locale.getDefault(), "%d%%", percentage));
                    mProgressBar.setProgress(percentage);
                }
            });
        }
    }

    @Override
    public void onUnzipBundleSuccess(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onFilesDownloadProgress(LapBundle bundle, final int total, final int downloaded) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            mProgressUpdateHandler.post(() -> {
                if (mProgressBar != null && total > 0) {
                    // File downloads fill 80–100%. For 1 of 4 files: 1/4×20 = 5.0, plus 80 gives
                    // 85%; all files gives exactly 100.
                    float downloadPercent = (float) downloaded / (float) total * (float) 20;
                    int percentage = (int)downloadPercent + 80;
                    mProgressTextView.setText(String.format(Locale.getDefault(), "%d%%", percentage));
                    mProgressBar.setProgress(percentage);
                }
            });
        }
    }

    @Override
    public void onUnzipBundleFailure(LapBundle bundle) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            // A positive code makes the dialog show the installation-error title with the code
            // formatted into its message.
            showInstallationErrorDialog(bundle,
                    null,
                    false, // Don't show Retry button
                    false, // Don't show Neutral button
                    Constants.Installation.ERROR_CODE_UNZIP);
        }
    }

    @Override
    public void onDeletedBundleSuccess(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onDeletedBundleFailure(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onInitContentDatabaseStart(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onInitContentDatabaseSuccess(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onInitContentDatabaseFailure(LapBundle bundle) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            showInstallationErrorDialog(bundle,
                    null,
                    false, // Don't show Retry button
                    false, // Don't show Neutral button
                    Constants.Installation.ERROR_CODE_DATABASE);
        }
    }

    @Override
    public void onDownloadFilesStart(LapBundle bundle) {
        // No-op
    }

    @Override
    public void onDownloadFilesSuccess(final LapBundle bundle) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            mProgressUpdateHandler.post(() -> {
                if (mUseOnboardingCards) {
                    AnimatorSet onboardingCompleteAnimation = getOnboardingCompleteAnimation();
                    onboardingCompleteAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // onAnimationEnd is also called after a cancel, so the viewer starts
                            // even if the animation is cut short.
                            startManualViewerForBundle(bundle);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    onboardingCompleteAnimation.start();
                } else {
                    // Default-layout path; this outro reads the current window positions of the
                    // header, subheader and check mark.
                    AnimatorSet outroAnimation = getOutroAnimation();
                    outroAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            startManualViewerForBundle(bundle);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    outroAnimation.start();
                }
            });
        }
    }

    @Override
    public void onDownloadFilesFailure(LapBundle bundle) {
        if (bundle.getConfiguration().equals(mActiveConfiguration)) {
            showInstallationErrorDialog(bundle,
                    null,
                    false, // Don't show Retry button
                    false, // Don't show Neutral button
                    Constants.Installation.ERROR_CODE_DOWNLOAD_FILES);
        }
    }

    /**
     * Reports the install, marks the bundle active, and persists it on an IO thread. Once the
     * write completes on the main thread, it opens the manual viewer or, if the content database
     * version does not match, shows the update-required dialog.
     */
    final void startManualViewerForBundle(LapBundle lapBundle) {
        Intent eventIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        eventIntent.putExtra("event_name", "manual_installed");
        eventIntent.putExtra("com.valvifen.android.product_info", lapBundle.getProductInformation());
        // A local broadcast carrying the event name and the bundle's product information; only
        // receivers in this app see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);

        BundleProvider.clearActiveBundleCache();
        // The cache clear and the active flag are set before persisting, so the saved row holds
        // the active state.
        lapBundle.setIsActive(true);

        // The first-install flag is set only once the database write completes. If persisting
        // fails, the installation error dialog is shown.
        lapBundle.persistBundleToDatabase(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Uri>() {
                    @Override
                    public void onCompleted() {
                        // The first-install flag is set before the version check, so it stays set
                        // even when the update-required dialog is shown instead of the viewer.
                        PrefUtils.setHasInstalledFirstBundle(FirstInstallActivity.this, true);
                        // Check for database version mismatch
                        ContentDatabaseHelper dbHelper = new ContentDatabaseHelper(FirstInstallActivity.this, lapBundle.getContentDbName());
                        // Opens a helper on the bundle's content database to compare versions; a
                        // mismatch leads to the update dialog, whose positive button asks the
                        // service to check again.
                        if (!dbHelper.hasVersionMismatch()) {
                            Intent intent = new Intent();
                            // CLEAR_TOP removes any activities above an existing viewer instance
                            // in the task; NEW_TASK is needed for that flag combination to place
                            // the viewer in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(FirstInstallActivity.this, ManualViewerActivity.class);
                            intent.putExtra("perform_api_syncs", true);
                            startActivity(intent);
                        } else {
                            FragmentTransaction ft = FirstInstallActivity.this.getSupportFragmentManager().beginTransaction();
                            Fragment dialog = UpdateRequiredDialog.newInstance(lapBundle);
                            ft.add(dialog, "UpdateRequiredDialog");
                            // Allowing state loss lets the dialog be added even after the activity
                            // has saved its state.
                            ft.commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Unable to persist bundle", e);
                        showInstallationErrorDialog(lapBundle,
                                null,
                                false, // Don't show Retry button
                                false, // Don't show Neutral button
                                Constants.Installation.ERROR_CODE_DATABASE);
                    }

                    @Override
                    public void onNext(Uri resultUri) {}
                });
    }

    /**
     * Shows an error dialog for a bundle. It can be called from any thread, because only the
     * fragment transaction is moved to the UI thread. A positive errorCode picks the
     * installation-error texts; otherwise the server-error texts are used, with errorMsg
     * overriding the default message.
     */
    private void showInstallationErrorDialog(final LapBundle bundle,
            final String errorMsg,
            final boolean isTryAgainButtonVisible,
            final boolean isViewOfflineButtonVisible,
            final int errorCode) {

        String title;
        String message;
        if (errorCode > 0) {
            title = getResources().getString(R.string.lap_installation_error_title);
            // The error code is formatted into the resource string, so that string must contain a
            // matching format specifier.
            message = String.format(getResources().getString(R.string.lap_installation_error_message), errorCode);
        } else {
            title = (String) getText(R.string.lap_server_error_title);
            if (errorMsg == null) {
                message = (String) getText(R.string.lap_server_error_message);
            } else {
                message = errorMsg;
            }
        }
        // The title and message are resolved on the calling thread; only the fragment transaction
        // runs on the UI thread.
        runOnUiThread(() -> {
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment dialog = InstallationErrorDialog.newInstance(bundle,
                        title,
                        message,
                        isTryAgainButtonVisible,
                        isViewOfflineButtonVisible);
                ft.add(dialog, "InstallationErrorDialog");
                // commitAllowingStateLoss keeps the dialog from being dropped when a failure
                // arrives after onSaveInstanceState.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // Silently fail if the app is in a state where the FragmentManager can't handle adding a fragment
            }
        });
    }

    /**
     * One tick of the simulated progress: it raises the value by one and reposts a fresh instance
     * 500 ms later until 30 is reached. With the first post at 200 ms, 30 is reached at 200 +
     * 29×500 = 14,700 ms. removeCallbacksAndMessages(null) on the handler stops the chain.
     */
    private class DebugUpdateProgressRunnable implements Runnable {
        @Override
        public void run() {
            if (mDebugProgress < 30) {
                mDebugProgress++;
                mProgressTextView.setText(String.format(Locale.getDefault(), "%d%%", mDebugProgress));
                mProgressBar.setProgress(mDebugProgress);
                mDebugProgressHandler.postDelayed(new DebugUpdateProgressRunnable(), 500);
            }
        }
    }
}
