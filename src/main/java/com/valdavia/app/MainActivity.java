package com.valdavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's main screen, opened by the launcher and again after an update is installed.
 */
public final class MainActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView title = new TextView(this);
    title.setText("VELARA");
    title.setTextSize(22);
    // 24dp in pixels, as on the update screen.
    int pad = (int) (24 * getResources().getDisplayMetrics().density);
    title.setPadding(pad, pad, pad, pad);
    setContentView(title);
  }
}
