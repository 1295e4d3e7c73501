/*
 * Lists AppBrain app promotions in a ListView under the "more apps" title and icon.
 */
package co.caldeto.messenger.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.appbrain.AdListAdapter;
import com.appbrain.AppBrain;

import th.com.sentsms.messenger.R;

public class MoreAppsActivity extends BaseActivity {

    ListView listView;

    @Override
    void initViews() {
        listView = (ListView) findViewById(R.id.more_apps_listview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.createWithLayoutAndTitle(
                savedInstanceState,
                R.layout.more_apps,
                R.string.more_apps,
                R.drawable.more_apps);

        // The adapter wraps a null base adapter, so every row is a promotion bound to the icon,
        // title and description ids of more_apps_item.
        AdListAdapter adapter = AppBrain.getAds().wrapListAdapter(
                this,
                null,
                R.layout.more_apps_item,
                R.id.ad_icon_imageview,
                R.id.ad_title_textview,
                R.id.ad_description_textview);

        listView.setAdapter(adapter);
    }

}
