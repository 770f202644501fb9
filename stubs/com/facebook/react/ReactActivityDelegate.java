package com.facebook.react;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for React Native's ReactActivityDelegate. The real one starts the React host (Hermes,
 * JSI) and renders the JS component; the JS app is not here, so the root view is a plain view that
 * names the component, and no back press is handled by JS.
 */
public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    TextView rootView = new TextView(mActivity);
    rootView.setText(getMainComponentName());
    mActivity.setContentView(rootView);
  }

  public boolean onBackPressed() {
    return false;
  }
}
