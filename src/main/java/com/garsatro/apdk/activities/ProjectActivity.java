/*
 * Starts the viewer for the project named in the launching intent. It copies the account id,
 * project id and release flag into the APDK singleton and registers itself there, then asks APDK
 * for the project data in the background. On success it stores the project and its per-project
 * preferences in APDK and adds a MasterPageFragment opened at the current page id. On a null
 * project or a download error it shows a toast and finishes. The current page id survives
 * recreation through the saved state.
 */
package com.garsatro.apdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.fragments.MasterPageFragment;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;

/**
 * The viewer; loads the project named in the extras and shows its master page, opened at the asked
 * page.
 */
public class ProjectActivity extends FragmentActivity {
    private static final String TAG = "ProjectActivity";
    private static final String STATE_CURRENT_PAGE_ID = "currentPageId";
    /**
     * Page id to reopen after recreation; starts from the intent extra and is later changed
     * through setCurrentPageId.
     */
    private String mCurrentPageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        final APDK apdk = APDK.getInstance();
        Intent intent = getIntent();
        // The account is overwritten only when the extra is present, so without it APDK keeps the
        // account it already had.
        if (intent.hasExtra(Constants.EXTRA_ACCOUNT_ID)) {
            apdk.setAccountId(intent.getStringExtra(Constants.EXTRA_ACCOUNT_ID));
        }
        apdk.setProjectId(intent.getStringExtra(Constants.EXTRA_PROJECT_ID));
        // A missing extra counts as a released project.
        apdk.setReleased(intent.getBooleanExtra(Constants.EXTRA_PROJECT_IS_RELEASED, true));
        apdk.setProjectActivity(this);

        mCurrentPageId = intent.getStringExtra(Constants.EXTRA_PAGE_ID);
        // The saved value wins over the extra, so after a rotation the page last passed to
        // setCurrentPageId reopens instead of the one first asked for.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_PAGE_ID)) {
            mCurrentPageId = savedInstanceState.getString(STATE_CURRENT_PAGE_ID);
        }

        apdk.getCurrentProjectData(new JsonDownloadReady<GarsaTroProject>() {
            @Override
            public void onResponse(@Nullable GarsaTroProject project) {
                // The answer can arrive after finish() has begun; nothing is shown then.
                if (isFinishing()) {
                    return;
                }
                if (project == null) {
                    showLoadErrorAndFinish();
                    return;
                }

                apdk.setProject(project);
                apdk.setProjectPreferences(SecuredPreferences.getProjectDataSharedPreferences(ProjectActivity.this,
                        project.getAccountId(), project.getProjectId()));

                // After recreation the fragment manager restores the earlier fragment into the
                // container, so a new one is added only when it is empty. commitAllowingStateLoss
                // is used because the callback may run after onSaveInstanceState, where commit()
                // would throw.
                if (getCurrentFragment() == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, MasterPageFragment.newInstance(mCurrentPageId))
                            .commitAllowingStateLoss();
                }
            }
        }, new DownloadErrorCallback(this) {
            @Override
            public void downloadError(byte[] data, AssetError error, String errorMessage, int errorCode, String errorContentType) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Could not load the project: " + error + " " + errorCode + " " + errorMessage);
                }
                // Avoids a second toast and finish when the activity is already closing.
                if (!isFinishing()) {
                    showLoadErrorAndFinish();
                }
            }
        });
    }

    private void showLoadErrorAndFinish() {
        Toast.makeText(this, R.string.error_message_project_not_loaded, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_PAGE_ID, mCurrentPageId);
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only while it still points here, so a newer ProjectActivity that
        // registered itself meanwhile stays registered.
        if (APDK.getInstance().getProjectActivity() == this) {
            APDK.getInstance().setProjectActivity(null);
        }
        super.onDestroy();
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Only records the id for the saved state; the fragment being shown is not changed.
     */
    public void setCurrentPageId(String pageId) {
        mCurrentPageId = pageId;
    }
}
