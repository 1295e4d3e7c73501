/*
 * Gives a RecyclerView row that shows a native ad direct references to its subviews, so an adapter
 * can fill them without looking each one up per bind. The constructor runs once per inflated row
 * and resolves every field by id from that row's layout.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mintegral.msdk.widget.MTGAdChoice;

import th.com.sentsms.messenger.R;

/**
 * View holder for native ad views.
 */
public class AdViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public TextView titleView;
    public TextView descriptionView;
    public ImageView iconView;
    public Button actionButton;
    public TextView sponsoredView;

    // Ad choices views.
    public MTGAdChoice adChoice;
    public FrameLayout adChoicesFrame;
    public ViewGroup adChoicesLayout;
    public ImageView privacyIconView;


    /**
     * Any id missing from the inflated layout leaves its field null, because findViewById returns
     * null when nothing matches. Callers must check for null before touching the ad-choice views
     * in particular.
     */
    public AdViewHolder(View view) {
        super(view);

        rootView = view;
        titleView = view.findViewById(R.id.ad_title_textview);
        descriptionView = view.findViewById(R.id.ad_description_textview);
        iconView = view.findViewById(R.id.ad_icon_imageview);
        sponsoredView = view.findViewById(R.id.sponsored_textview);
        actionButton = view.findViewById(R.id.ad_button);
        privacyIconView = view.findViewById(R.id.privacy_information_icon_imageview);

        adChoicesLayout = view.findViewById(R.id.ad_choices_layout);
        adChoicesFrame = view.findViewById(R.id.ad_choices_framelayout);
        adChoice = view.findViewById(R.id.mintegral_adchoice);
    }
}
