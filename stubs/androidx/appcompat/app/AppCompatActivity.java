// Stand-in for androidx.appcompat's AppCompatActivity, which Cordova 10's CordovaActivity extends.
// The real appcompat's resources need aapt2, which Debian lacks; this plain Activity adds nothing.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, whereas appcompat's class extends FragmentActivity and adds
 * getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
