/*
 * Runs a swipeable onboarding walkthrough: a ViewPager filled by FormPagerAdapter, with a circle
 * indicator tied to it and skip, next and done buttons. setupViews binds the views first and then
 * wires the pager, because setupPager uses the viewPager field that bindViews assigns. Next moves
 * forward one page with animation, and skip and done both close the activity. The selected page
 * decides whether next or done is visible.
 */
package com.zalretix.Acts;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import app.ui2.FormPagerAdapter;

import com.zalretix.digitalclipboard.R;
import com.viewpagerindicator.CirclePageIndicator;

import base.BaseActivity;

public class OnboardingActivity extends BaseActivity implements View.OnClickListener,
    ViewPager.OnPageChangeListener {

  private Button skipButton;
  private Button nextButton;
  private Button doneButton;
  private ViewPager viewPager;
  private CirclePageIndicator indicator;

  @Override protected int getLayoutId() {
    return R.layout.activity_onboarding;
  }

  /**
   * Registers this activity as the click listener of all three buttons, and onClick tells them
   * apart by view id.
   */
  private void bindViews() {
    viewPager = (ViewPager) findViewById(R.id.onboarding_viewpager);
    skipButton = (Button) findViewById(R.id.skip_button);
    nextButton = (Button) findViewById(R.id.next_button);
    doneButton = (Button) findViewById(R.id.done_button);

    skipButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    doneButton.setOnClickListener(this);
  }

  /**
   * Moves to the following page with a smooth scroll, so from page 0 it selects page 1.
   */
  private void goToNextPage() {
    int currentPage = viewPager.getCurrentItem();
    viewPager.setCurrentItem(currentPage + 1, true);
  }

  private void setupPager() {
    viewPager.setAdapter(new FormPagerAdapter(getSupportFragmentManager()));
    indicator = (CirclePageIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(viewPager);
    viewPager.addOnPageChangeListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.next_button:
        goToNextPage();
        break;
      case R.id.done_button:
      case R.id.skip_button:
        finish();
        break;
    }
  }

  /**
   * Left empty because only onPageSelected matters here, but the listener interface requires all
   * three callbacks.
   */
  @Override public void onPageScrolled(int i, float v, int i1) {

  }

  // The last page (index 2) swaps the next button for the done button
  @Override public void onPageSelected(int i) {
    if (i == 2) {
      nextButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.VISIBLE);
    } else {
      nextButton.setVisibility(View.VISIBLE);
      doneButton.setVisibility(View.GONE);
    }
  }

  @Override public void onPageScrollStateChanged(int i) {

  }

  @Override protected void setupViews() {
    bindViews();
    setupPager();
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, OnboardingActivity.class);
  }
}
