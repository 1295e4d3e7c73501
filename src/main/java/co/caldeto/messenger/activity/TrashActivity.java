/*
 * Screen listing messages held in the trash, with folders that can be opened. A stack of opened
 * folders drives navigation: pushFolder and popFolder change the top of the stack, set parentId to
 * match and requery MessageStore through reloadItems. reloadItems feeds MessageListAdapter and
 * shows a centered hint in place of the list when the root is empty. The public selection methods
 * switch the header between the title bar and a count with restore and delete buttons. Back first
 * leaves selection mode, then pops a folder, and finishes with RESULT_OK only at the root.
 */
package co.caldeto.messenger.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MessageListAdapter;
import app.cache.MessageStore;
import app.callback.IoRunnable;
import app.contact.AbstractEntity;
import app.contact.AbstractRecord;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.model.DataRowRef;
import app.model.MessageAction;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import th.com.sentsms.messenger.R;

@SuppressWarnings("deprecation")
public class TrashActivity extends BaseActivity {

    RelativeLayout parentLayout;
    View backView;
    TextView titleView;
    View trashView;
    TextView selectedCountView;
    View restoreView;
    View deleteView;
    View dummyView;
    TextView hintView;

    RecyclerView trashListView;

    /**
     * Null at the root; otherwise the folderId of the last folder in folderStack.
     */
    Long parentId;
    List<Folder> folderStack;
    /**
     * Created empty in onCreate and returned unchanged when the screen finishes.
     */
    Intent resultIntent;
    MessageListAdapter adapter;

    /**
     * Queries messages whose parent folder is parentId (null at the root) and replaces the
     * adapter's items. The hint appears only for an empty root; an empty subfolder just shows an
     * empty list.
     */
    private void reloadItems() {

        DataRowRef ref = new DataRowRef();
        ref.parentFolderId = parentId;

        Collection<AbstractRecord> items = MessageStore.getInstance().queryMessages(ref);

        adapter.setItems(items);

        if(items.isEmpty() && this.parentId == null){
            // A reload while empty replaces the hint added before.
            if(hintView != null) {
                parentLayout.removeView(hintView);
            }
            hintView = new TextView(this);
            hintView.setText(R.string.trash_hint);

            trashListView.setVisibility(View.GONE);

            hintView.setTextSize(18);

            // White unless the theme mode is LIGHT or DARK, each of which gets its own gray.
            int color = Color.WHITE;
            if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
                color = Color.parseColor("#5d5d5d");
            } else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
                color = Color.parseColor("#CFCFCF");
            }
            hintView.setTextColor(color);

            // Added without explicit params, so RelativeLayout supplies its default wrap-content
            // RelativeLayout.LayoutParams, which the cast below relies on; the center rule and
            // margins are then set on that object.
            parentLayout.addView(hintView);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hintView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            int margins = getResources().getDimensionPixelSize(R.dimen.hint_margin);
            params.setMargins(margins, 0, margins, 0);
            hintView.setGravity(Gravity.CENTER);

        } else {
            trashListView.setVisibility(View.VISIBLE);
            // The hint is only hidden here, not removed; the next empty root reload removes it and
            // builds a fresh one.
            if(hintView != null) {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers must ensure the stack is non-empty. Example: with [A, B] open, B is removed and
     * parentId becomes A's folderId; with only [A], the stack empties and parentId returns to
     * null.
     */
    private void popFolder(){
        folderStack.remove(folderStack.size()-1);

        if(this.folderStack.isEmpty()){
            this.parentId = null;
        } else {
            this.parentId = this.folderStack.get(this.folderStack.size() -1).folderId;
        }

        this.reloadItems();
    }

    @Override
    void initViews() {
        parentLayout = (RelativeLayout)findViewById(R.id.parent_layout);
        backView = this.findViewById(R.id.back_view);
        titleView = (TextView)this.findViewById(R.id.title_textview);
        trashView = this.findViewById(R.id.trash_view);
        selectedCountView = (TextView)this.findViewById(R.id.number_of_selected_items_textview);
        restoreView = this.findViewById(R.id.restore_view);
        deleteView = this.findViewById(R.id.delete_view);
        dummyView = this.findViewById(R.id.dummy_view);

        trashListView = (RecyclerView)this.findViewById(R.id.trash_listview);

    }

    public void setSelectedCount(int count) {

        // Appending "" makes a String; passing the int alone would pick the setText overload that
        // treats it as a string resource id.
        selectedCountView.setText(count + "");
    }

    /**
     * Swaps the title and trash-all button for the count; restore and delete visibility is left to
     * updateActionButtons.
     */
    public void showSelectionBar() {
        selectedCountView.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        trashView.setVisibility(View.GONE);
    }

    public void hideSelectionBar() {
        // Restore and delete are hidden too, so the next selection starts with both hidden.
        selectedCountView.setVisibility(View.GONE);
        restoreView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        dummyView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        trashView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 7000000 are handled, and only when the result is
        // RESULT_OK.
        if(requestCode == 7000000) {
            if (resultCode == RESULT_OK) {

                // Clears the saved theme in AppState before requerying the list.
                AppState.setSavedTheme(null);

                this.reloadItems();

                // A missing result Intent is replaced so the lookup below reads the default -1.
                if (null == data) {
                    data = new Intent();
                }

                long messageId = data.getLongExtra("mi", -1);

                int selectedIndex = -1;

                // Only Message2 rows are compared with the id; folders and other entities are
                // skipped, and no match means no scroll.
                if(messageId != -1){
                    for(int i = 0; i < adapter.getItemCount(); i++){
                        AbstractEntity entity = adapter.getItem(i);

                        if( entity instanceof Message2){

                            if(messageId == entity.getId()){

                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                }

                // Scroll so the returned message sits one row below the top
                if(selectedIndex != -1){
                    // For example, a match at index 5 scrolls to 4, while a match at index 0 stays
                    // at 0.
                    if (selectedIndex > 0){
                        selectedIndex--;
                    }

                    trashListView.getLayoutManager().scrollToPosition(selectedIndex);
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @SuppressWarnings("deprecation")
	private void goBack(){
        // Order matters: selection mode is cleared first, then an open folder is popped, and the
        // screen finishes only when the stack is empty.
        if(adapter.isSelectionMode()){
            adapter.clearSelection();
        } else {
            if(folderStack.isEmpty()){
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                this.popFolder();
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as the window requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trash);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyTheme = MessengerUtils.applyThemeToViews(this);
            if (legacyTheme) {
                setContentView(R.layout.trash);
            }
        }

        initViews();
        trashListView.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mDividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.listview_divider));

        trashListView.addItemDecoration(mDividerItemDecoration);

        // The listener is added before the adapter field is assigned, hence the null check.
        trashListView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(adapter != null) {
                    adapter.setScrollState(newState);
                }
            }
        });

        // Starts empty; reloadItems fills it at the end of onCreate.
        adapter = new MessageListAdapter(new ArrayList<>(), null, this, !MessengerUtils.shouldShowAds());
        trashListView.setAdapter(adapter);

        resultIntent = new Intent();

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Mirrors the back arrow for right-to-left languages; setScaleX needs API 11, and the cast
        // expects an ImageView as the back view's first child.
        if(AppUtils.isRtlLanguage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((ImageView)((ViewGroup)backView).getChildAt(0)).setScaleX(-1f);
        }
        trashView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletion runs only after the user confirms the dialog; the adapter is then
                // emptied directly instead of being requeried.
                AppUtils.showDialog(R.string.delete_all_messages_permanently_confirmation, new IoRunnable(){

                    @Override
                    public void run() {

                        MessageStore.getInstance().deleteMarkedMessages();
                        adapter.clearItems();
                        BaseActivity.showMessage(R.string.all_messages_deleted_permanently);
                    }
                }, TrashActivity.this);


            }
        });

        restoreView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restore and delete of the selected rows both run through runSafely.
                BaseActivity.runSafely(new IoRunnable(){
                    @Override
                    public void run(){
                        adapter.restoreSelected();
                    }
                });

            }
        });

        deleteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseActivity.runSafely(new IoRunnable(){
                    @Override
                    public void run() {
                        adapter.deleteSelected();
                    }
                });
            }
        });

        // Created before the first reloadItems; popFolder and the back path rely on it being
        // non-null.
        folderStack = new ArrayList<>();

        this.reloadItems();
    }

    /**
     * Opens a folder: it becomes the new top of the stack, and the list is requeried for its
     * contents.
     */
    public void pushFolder(Folder recordEntry){
        this.parentId = recordEntry.folderId;
        folderStack.add(recordEntry);
        this.reloadItems();
    }

    /**
     * Both buttons start hidden; each RESTORE or DELETE in the collection shows its button, so an
     * empty collection leaves both hidden and repeated actions change nothing.
     */
    public void updateActionButtons(Collection<MessageAction> selectedActions){
        restoreView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);

        for(MessageAction action : selectedActions){
            if(action == MessageAction.RESTORE) {
                restoreView.setVisibility(View.VISIBLE);
            } else if(action == MessageAction.DELETE){
                deleteView.setVisibility(View.VISIBLE);
            }
        }
    }
}
