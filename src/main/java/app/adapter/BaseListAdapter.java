package app.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppState;
import app.model.ServerEnvironment;
import app.util.AppUtils;
import app.util.MessengerUtils;

import co.caldeto.messenger.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds its own copy of the items, where a null entry is an ad slot. Only ad slots get a holder
 * here, so subclasses must create holders for every other view type.
 */
public class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  static Logger log = LoggerFactory.getLogger("kite");

  int scrollState = RecyclerView.SCROLL_STATE_IDLE;
  /**
   * Read once per adapter; a font change after construction is not picked up.
   */
  Typeface typeface = AppState.getFontTypeface();

  public LayoutInflater inflater;

  /**
   * Resource ID used to inflate ad item views
   */
  int layoutResId;

  protected List<T> items;

  boolean showAds;
  boolean adPlaceholders;
  ServerEnvironment adPlacement;

  /**
   * Cached state for native ad being rendered
   */
  Integer pendingPosition;
  AdViewHolder pendingHolder;

  Context context;

  public BaseListAdapter(final Collection<T> items,
                         int layoutResId,
                         Context context) {
    // This constructor passes -1 as adLayoutResId, and the full constructor keeps adLayoutResId as
    // layoutResId, so the ad layout here is -1.
    this(items, layoutResId, -1, false, false, ServerEnvironment.DEFAULT, 0, context);
  }

  public synchronized void addItem(T item) {
    items.add(item);
    // Ad slot positions shift whenever the list changes, so they are re-indexed before every full
    // refresh.
    if (showAds) {
      MessengerUtils.mapAdPositions(items);
    }
    notifyDataSetChanged();
  }

  public synchronized void removeItem(T item) {
    items.remove(item);
    if (showAds) {
      MessengerUtils.mapAdPositions(items);
    }
    notifyDataSetChanged();
  }

  /**
   * Does nothing unless a bind was deferred. It loads the ad into the one remembered holder, then
   * clears that state so a second call does nothing.
   */
  public void loadPendingAd() {
    if (pendingPosition == null) {
      return;
    }
    AdViewHolder holder = pendingHolder;
    AppUtils.loadNativeAd(adPlacement.getAppId(), new Runnable() {
      @Override
      public void run() {
        // Nothing to do once the ad is loaded
      }
    }, holder);
    pendingPosition = null;
    pendingHolder = null;
  }

  /**
   * Used to get the items in the list
   *
   * @return items
   */
  public List<T> getItems() {
    return items;
  }

  /**
   * Get the number of items
   *
   * @return number of items
   */
  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Null items are ad slots
    if (items.get(position) == null) {
      // Ad-slot type; onCreateViewHolder and the subclasses compare against this exact value to
      // cast to AdViewHolder.
      return 345801289;
    }
    return 23789294;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // Ad is filled in onBindViewHolder as soon as an ‘empty’ ad space view holder is brought into view
    final int viewType = getItemViewType(position);
    if (viewType == 345801289) {
      final AdViewHolder adviewHolder = (AdViewHolder) holder;

      MessengerUtils.bindNativeAd(adviewHolder, adPlacement, scrollState);

      // Only the most recent slot bound before ads are ready is kept; earlier ones are
      // overwritten.
      if (!BaseActivity.isAdsInitialized()) {
        pendingPosition = position;
        pendingHolder = adviewHolder;
      }
    }
    // Runs for every row, ad or not; subclasses call this first and then bind their own content.
    if (typeface != null && holder.itemView instanceof ViewGroup) {
      BaseActivity.applyTypeface((ViewGroup) holder.itemView, typeface);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    if (viewType == 345801289) {
      View view = inflater.inflate(layoutResId, parent, false);
      AdViewHolder viewHolder = new AdViewHolder(view);
      MessengerUtils.clearViewHolder(viewHolder);
      return viewHolder;
    }
    return null;
  }

  public BaseListAdapter(final Collection<T> items,
                         int layoutResId,
                         int adLayoutResId,
                         boolean showAds,
                         Context context) {
    this(items, layoutResId, adLayoutResId, showAds, false, ServerEnvironment.DEFAULT, 0, context);
  }
  public BaseListAdapter(final Collection<T> items,
                         int layoutResId,
                         int adLayoutResId,
                         boolean showAds,
                         int adStartIndex,
                         Context context) {
    this(items, layoutResId, adLayoutResId, showAds, false, ServerEnvironment.DEFAULT, adStartIndex, context);
  }

  /**
   * @param adLayoutResId  layout resource ID used for ad item views
   * @param adPlaceholders whether ad placeholders are inserted instead of ads
   */
  public BaseListAdapter(final Collection<T> items,
                         int layoutResId,
                         int adLayoutResId,
                         boolean showAds,
                         boolean adPlaceholders,
                         ServerEnvironment adPlacement,
                         int adStartIndex,
                         Context context) {
    // Copy, so inserting ad slots never alters the caller's collection.
    this.items = new ArrayList<T>(items);

    // The ad layout comes from adLayoutResId; the layoutResId argument is not stored.
    this.layoutResId = adLayoutResId;
    this.context = context;

    this.showAds = showAds;
    this.adPlaceholders = adPlaceholders;
    this.adPlacement = adPlacement;
    // Ad slots are added only with showAds. Unlike setItems, this path passes adStartIndex to
    // insertAdsAt.
    if (showAds) {
      if (adPlaceholders) {
        MessengerUtils.insertAdPlaceholders(this.items);
      } else {
        MessengerUtils.insertAdsAt(this.items, adStartIndex);
      }
      MessengerUtils.mapAdPositions(this.items);
    }
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  }

  public synchronized void removeItems(final Collection<T> items) {
    this.items.removeAll(items);
    if (showAds) {
      MessengerUtils.mapAdPositions(this.items);
    }
    this.notifyDataSetChanged();
  }

  public synchronized void clearItems() {
    items.clear();
    if (showAds) {
      MessengerUtils.mapAdPositions(this.items);
    }
    this.notifyDataSetChanged();
  }

  public T getItem(int position) {
    return items.get(position);
  }

  public synchronized void setItems(final Collection<T> items) {
    // Replaces the list object, so a list obtained earlier from getItems() no longer reflects the
    // adapter.
    this.items = new ArrayList<T>(items);
    if (showAds) {
      if (adPlaceholders) {
        MessengerUtils.insertAdPlaceholders(this.items);
      } else {
        MessengerUtils.insertAds(this.items);
      }
      MessengerUtils.mapAdPositions(this.items);
    }
    this.notifyDataSetChanged();
  }

  public ServerEnvironment getAdPlacement() {
    return adPlacement;
  }

  /**
   * Get color of the selected state, determining the theme for currently active widget.
   */
  public static Integer getStateColor(final View view) {
    return getStateColorAt(view, 3);
  }

  /**
   * Gets the color of the given child of the view's state list background, or 0 if it has none.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static Integer getStateColorAt(final View view, final int index) {
    // State list children can't be read before API 11, so 0 is returned there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return 0;
    }
    if (!(view.getBackground() instanceof StateListDrawable)) {
      // Breaks out of the method returning default color
      return 0;
    }
    StateListDrawable stateList = (StateListDrawable) view.getBackground();

    DrawableContainer.DrawableContainerState container =
        (DrawableContainer.DrawableContainerState) stateList.getConstantState();
    Drawable[] children = container.getChildren();
    // Index 3 needs at least 4 children; anything shorter gives 0.
    if (children.length < index + 1) {
      return 0;
    }
    if (!(children[index] instanceof ColorDrawable)) {
      return 0;
    }
    return ((ColorDrawable) children[index]).getColor();
  }

  /**
   * Stored value is handed to bindNativeAd on the next ad bind.
   */
  public void setScrollState(int scrollState) {
    this.scrollState = scrollState;
  }

  @Override
  public long getItemId(int i) {
    // The id is the position, so ids change whenever items are inserted or removed above a row.
    return i;
  }
}
