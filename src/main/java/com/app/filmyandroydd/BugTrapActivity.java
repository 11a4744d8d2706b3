/*
 * Shows a crash report screen built from the launching Intent's "error" and "url" extras plus
 * device and build details, and offers two actions. Copy puts the summary text and the error text
 * on the clipboard as one plain-text clip. Restart launches SplashScreenActivity in a fresh task
 * and closes this screen.
 */
package com.app.filmyandroydd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class BugTrapActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_trap);
        
        // Either extra may be absent and come back null. A null url just leaves out the URL line.
        String error = getIntent().getStringExtra("error");
        String url = getIntent().getStringExtra("url");
        
        TextView tvErrorMessage = findViewById(R.id.tv_error_message);
        TextView tvStackTrace = findViewById(R.id.tv_stack_trace);
        Button btnRestart = findViewById(R.id.btn_restart);
        Button btnCopy = findViewById(R.id.btn_copy);
        
        // Built once and captured by the copy listener, so the clipboard text always matches the
        // summary shown on screen.
        StringBuilder sb = new StringBuilder();
        if (url != null) {
            sb.append("URL: ").append(url).append("\n\n");
        }
        sb.append("Device: ").append(android.os.Build.MANUFACTURER)
          .append(" ").append(android.os.Build.MODEL).append("\n");
        sb.append("Android: ").append(android.os.Build.VERSION.RELEASE)
          .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        sb.append("App Version: ").append(BuildConfig.VERSION_NAME)
          .append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        
        tvErrorMessage.setText(sb.toString());
        tvStackTrace.setText(error);
        
        btnCopy.setOnClickListener(v -> {
            android.content.ClipboardManager clipboard = 
                (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // String concatenation turns a null error into the literal text "null" in the copied
            // clip.
            android.content.ClipData clip = android.content.ClipData.newPlainText("Bug Report", sb + "\n" + error);
            clipboard.setPrimaryClip(clip);
            android.widget.Toast.makeText(this, "Error info copied to clipboard", android.widget.Toast.LENGTH_SHORT).show();
        });
        
        btnRestart.setOnClickListener(v -> {
            Intent intent = new Intent(BugTrapActivity.this, SplashScreenActivity.class);
            // CLEAR_TASK only takes effect together with NEW_TASK. Together they remove every
            // activity in the current task, so the splash screen becomes its root and Back cannot
            // return to this report.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }
}
