/*
 * Gates entry to the app behind two steps: being the default SMS app and holding every permission
 * AppState lists as required. Continue either asks for the default SMS role or runs
 * checkPermissions. That method requests any missing permissions and runs again from
 * onRequestPermissionsResult once all are granted. On the first full pass it syncs contacts and
 * imports system messages on a background executor. It then starts the class named in the "acls"
 * extra as a fresh task.
 */
package co.caldeto.messenger.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import th.com.sentsms.messenger.R;

public class PermissionsScreenActivity extends Activity {

    private static Logger LOG = LoggerFactory.getLogger("kite");

    TextView descriptionText;
    Button continueButton;
    /**
     * Resolved from the "acls" extra in onCreate; stays null when the name cannot be loaded.
     */
    Class targetClass;
    SharedPreferences prefs;

    /**
     * Missing permissions are requested with code 0 and the method returns; the result callback
     * calls it again when all are granted.
     */
    private void checkPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : AppState.getRequiredPermissions()) {
            int checkResult = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    0
            );
            return;
        }

        // "smfas" marks the one-time import; the dialog cannot be cancelled, so the user waits for
        // it to end.
        if (!prefs.getBoolean("smfas", false)) {

            final ProgressDialog progressDialog = new ProgressDialog(PermissionsScreenActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            MessengerUtils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessengerUtils.syncContacts();
                        MessengerUtils.importSystemMessages();
                    } catch (Exception e) {
                        LOG.error("", e);
                        continueButton.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showErrorToast(R.string.error_occurred);
                            }
                        });
                    } finally {
                        // The flag is written whether or not the import failed, so a failed import
                        // is not retried. The dismiss and launch are posted to the UI thread
                        // because this block runs on the executor thread.
                        prefs.edit().putBoolean("smfas", true).commit();
                        continueButton.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                launchTargetActivity();
                            }
                        });
                    }
                }
            });

        } else {
            launchTargetActivity();
        }
    }

    private void retryPermissionCheck() {
        checkPermissions();
    }

    /**
     * Setting "dmpps" makes later visits skip the default-SMS request. The flags replace the
     * current task and keep it out of recents, and "stlt" is passed on only when this intent
     * carried it.
     */
    private void launchTargetActivity() {
        AppState.setAdsDisabled(false);
        prefs.edit().putBoolean("dmpps", true).commit();
        Intent intent = new Intent(this, targetClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (getIntent().getBooleanExtra("stlt", false)) {
            intent.putExtra("stlt", true);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 634634634 with RESULT_OK re-runs the check; any other result leaves the screen
        // waiting for another Continue press.
        if (requestCode == 634634634 && resultCode == Activity.RESULT_OK) {
            retryPermissionCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // Ads are re-enabled on back just as they are on launch.
        AppState.setAdsDisabled(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permissions_required_screen);

        try {
            targetClass = Class.forName(getIntent().getStringExtra("acls"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        bindViews();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read once at creation; when unset, the description explains the default SMS requirement.
        final boolean defaultSmsSet = prefs.getBoolean("dmpps", false);

        if (!defaultSmsSet) {
            descriptionText.setText(R.string.app_needs_to_be_set_as_default_sms_app_description);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is stored before MessengerUtils checks or requests the
                // default SMS role.
                AppState.setAppContext(PermissionsScreenActivity.this.getApplicationContext());
                if (defaultSmsSet || MessengerUtils.isDefaultSmsApp()) {
                    retryPermissionCheck();
                } else {
                    MessengerUtils.requestDefaultSms(PermissionsScreenActivity.this);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not consulted: the live state is re-read, and any permission still
        // denied ends the flow silently until Continue is pressed again.
        for (String permission : AppState.getRequiredPermissions()) {
            int grantResult = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void bindViews() {
        descriptionText = (TextView) findViewById(R.id.permissions_required_description_textview);
        continueButton = (Button) findViewById(R.id.continue_button);
    }
}
