package at.teltetia.android.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import at.teltetia.android.R;
import at.teltetia.android.adapter.CustomPagerAdapter;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pages through the images of one conversation, opened at the image tapped in the chat. Without
 * storage access it closes with RESULT_CANCELED, which the chat reports to the user.
 */
public class ViewPagerPreviewActivity extends BaseActivity {

    public static final String CONVERSATION_ID_EXTRA = "extraConversationId";
    public static final String SELECTED_IMG_URI_EXTRA = "extraSelectedImgUri";

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager_preview);
        setupHomeButton();

        mViewPager = (ViewPager) findViewById(R.id.view_pager_preview);

        checkOrRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onServiceBound() {
        // nothing to do here
    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (result == RESULT_OK) {
                showImages();
                // RESULT_CANCELED is kept for a denied permission only.
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        // nothing to do here
    }

    private void showImages() {
        ArrayList<String> imageUris = AstroQueries.getImagesContentUris(this, getIntent().getStringExtra(CONVERSATION_ID_EXTRA));
        // Media lines of images that are not stored locally yet have no uri to show.
        imageUris.removeAll(Arrays.asList(null, ""));

        mViewPager.setAdapter(new CustomPagerAdapter(this, imageUris, true));
        // An uri missing from the list gives -1, which the pager treats as the first page.
        mViewPager.setCurrentItem(imageUris.indexOf(getIntent().getStringExtra(SELECTED_IMG_URI_EXTRA)));
    }
}
