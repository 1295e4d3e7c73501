/*
 * Inflates every layout in the app under both the light and the dark style and checks that each
 * one contains the view ids its screens look up, all on the JVM. One table drives one test. Each
 * row names a layout first and then the ids expected somewhere under its root. For each style the
 * test builds a themed context and inflater, inflates every row into a detached view tree and
 * asserts each id can be found. A failure names the layout and the missing id by their resource
 * entry names, so an id renamed or dropped in the XML shows up as a readable message rather than
 * as a crash on a screen.
 */
package th.com.sentsms.messenger;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Android framework and the app's compiled resources, so the R
 * constants in the table resolve and real inflation can run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Each row: a layout, then the ids that the code looks up on it. */
    private static final int[][] LAYOUTS = {
            {R.layout.about, R.id.about_program_info_textview, R.id.icons_designed_by_textview, R.id.icons_designers_linearlayout, R.id.other_apps_textview, R.id.app_info_relativelayout, R.id.other_apps_relativelayout, R.id.other_apps_linearlayout},
            {R.layout.app, R.id.app_icon_imageview, R.id.app_text_textview},
            {R.layout.attachment_file_item, R.id.attachment_file_name},
            {R.layout.attachment_image_item, R.id.attachment_image},
            {R.layout.blacklist_item, R.id.name_textview, R.id.phone_number_textview},
            {R.layout.blocked_message_content, R.id.message_content_textview},
            {R.layout.blocked_message_item, R.id.name_textview, R.id.phone_number_textview, R.id.date_textview, R.id.message_textview},
            {R.layout.blocklist, R.id.back_view, R.id.title_textview, R.id.search_view, R.id.search_edittext, R.id.close_view, R.id.number_of_selected_items_textview, R.id.delete_view, R.id.send_message_view, R.id.call_view, R.id.edit_view, R.id.dummy_view, R.id.sliding_tab, R.id.viewpager, R.id.blacklist_tab, R.id.blacklist_listview, R.id.add_view, R.id.log_tab, R.id.log_listview, R.id.trash_view, R.id.ad_space},
            {R.layout.carrier_message, R.id.title_textview, R.id.message_textview, R.id.close_button, R.id.save_button},
            {R.layout.checkable_contact_item, R.id.checkbox, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.contact_name_textview, R.id.contact_number_textview},
            {R.layout.color_scheme_dialog, R.id.color_schemes_tablelayout, R.id.buttons_relativelayout, R.id.ok_button, R.id.cancel_button, R.id.reset_button},
            {R.layout.color_scheme_item, R.id.color_scheme_view},
            {R.layout.color_selection_dialog, R.id.parent_relativelayout, R.id.dialog_title_textview, R.id.color_schemes_tablelayout, R.id.night_mode_textview, R.id.night_mode_switchbutton, R.id.ok_button},
            {R.layout.confirm_dialog, R.id.confirm_message_textview, R.id.yes_button, R.id.no_button},
            {R.layout.contact_of_conversation_item, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.contact_name_textview, R.id.contact_number_textview},
            {R.layout.contacts, R.id.top_navigation, R.id.ok_view, R.id.contacts_listview},
            {R.layout.conversation, R.id.top_navigation, R.id.root_relativelayout, R.id.contact_container_relativelayout, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.title_textview, R.id.back_view, R.id.call_view, R.id.menu_view, R.id.delete_conversation_view, R.id.restore_conversation_view, R.id.number_of_selected_items_textview, R.id.delete_view, R.id.restore_view, R.id.info_view, R.id.move_to_folder_view, R.id.copy_view, R.id.forward_view, R.id.resend_view, R.id.dummy_view, R.id.ad_space, R.id.attachments_relativelayout, R.id.attachments_scrollview, R.id.attachments_tablelayout, R.id.conversation_listview, R.id.message_area_relativelayout, R.id.message_edittext, R.id.send_view, R.id.attach_view, R.id.change_sim_view, R.id.sim_imageview, R.id.search_area_relativelayout, R.id.search_edittext, R.id.close_view},
            {R.layout.conversation_ad_item, R.id.ad_content_layout, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_icon_imageview, R.id.sponsored_textview, R.id.ad_button},
            {R.layout.conversation_ad_item_kitkat, R.id.ad_content_layout, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_icon_imageview, R.id.sponsored_textview, R.id.ad_button},
            {R.layout.conversation_received_message_item, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.message_content_layout, R.id.message_textview, R.id.date_area_relativelayout, R.id.date_textview, R.id.date_time_textview, R.id.message_container_linearlayout, R.id.message_data_linearlayout, R.id.status_imageview},
            {R.layout.conversation_sent_message_item, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.message_content_layout, R.id.message_textview, R.id.date_area_relativelayout, R.id.date_textview, R.id.date_time_textview, R.id.message_container_linearlayout, R.id.message_data_linearlayout, R.id.status_imageview},
            {R.layout.custom_menu, R.id.custom_menu_table},
            {R.layout.custom_menu_item, R.id.custom_menu_item_caption, R.id.custom_menu_item_icon},
            {R.layout.custom_menu_more_apps_item, R.id.attention_circle_view, R.id.custom_menu_item_caption, R.id.custom_menu_item_icon},
            {R.layout.dialog_list_item, R.id.dialog_item_textview},
            {R.layout.dialog_radio_item, R.id.dialog_item_radiobutton},
            {R.layout.divider},
            {R.layout.folder, R.id.folder_name_edittext, R.id.ok_button, R.id.cancel_button},
            {R.layout.folder_item, R.id.folder_imageview, R.id.folder_name_textview},
            {R.layout.font_size_dialog, R.id.dialog_title_textview, R.id.font_size_textview, R.id.font_size_seekbar, R.id.ok_button, R.id.cancel_button},
            {R.layout.interstitial_ad, R.id.close_view, R.id.ad_content_relativelayout, R.id.ad_choices_relativelayout, R.id.ad_icon_imageview, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_image_mediaview, R.id.ad_button},
            {R.layout.interstitial_ad_mintegral, R.id.close_view, R.id.ad_content_relativelayout, R.id.ad_choices_view, R.id.ad_icon_imageview, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_image_mediaview, R.id.ad_button},
            {R.layout.interstitial_ad_mopub, R.id.close_view, R.id.ad_content_relativelayout, R.id.ad_description_textview, R.id.ad_icon_imageview, R.id.ad_image_imageview, R.id.ad_title_textview, R.id.ad_button, R.id.ad_choices_imageview},
            {R.layout.list_ad_item, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_icon_imageview, R.id.sponsored_textview, R.id.ad_button, R.id.privacy_information_icon_imageview, R.id.ad_choices_layout, R.id.ad_choices_framelayout},
            {R.layout.main, R.id.back_view, R.id.menu_view, R.id.title_textview, R.id.search_edittext, R.id.add_view, R.id.close_view, R.id.search_view, R.id.sort_view, R.id.new_folder_view, R.id.number_of_selected_items_textview, R.id.move_to_folder_view, R.id.background_color_view, R.id.rename_view, R.id.unpin_view, R.id.pin_view, R.id.delete_view, R.id.block_view, R.id.unblock_view, R.id.show_notifications_view, R.id.mute_notifications_view, R.id.call_view, R.id.mark_as_read_view, R.id.content_relativelayout, R.id.messages_recyclerview, R.id.set_as_default_messaging_app_layout, R.id.set_as_default_messaging_app_textview, R.id.top_navigation},
            {R.layout.message_ad_item, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_icon_imageview, R.id.sponsored_textview, R.id.ad_button, R.id.privacy_information_icon_imageview, R.id.ad_choices_layout, R.id.ad_choices_framelayout, R.id.mintegral_adchoice},
            {R.layout.message_ad_item_kitkat, R.id.ad_title_textview, R.id.ad_description_textview, R.id.ad_icon_imageview, R.id.sponsored_textview, R.id.ad_button, R.id.privacy_information_icon_imageview, R.id.ad_choices_layout, R.id.ad_choices_framelayout, R.id.mintegral_adchoice, R.id.parent_layout},
            {R.layout.message_item, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.name_or_address_textview, R.id.date_time_textview, R.id.message_textview, R.id.unread_indicator_textview, R.id.indicator_icons_linearlayout, R.id.folder_imageview},
            {R.layout.message_item_notification, R.id.root_layout, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.name_or_address_textview, R.id.message_textview},
            {R.layout.message_item_notification_pre_nougat, R.id.root_layout, R.id.contact_picture_imageview, R.id.contact_mnemonic_textview, R.id.name_or_address_textview, R.id.message_textview, R.id.date_time_textview},
            {R.layout.more_apps, R.id.more_apps_listview},
            {R.layout.more_apps_item, R.id.ad_icon_imageview, R.id.ad_title_textview, R.id.ad_description_textview},
            {R.layout.number_dialog, R.id.dialog_title_relativelayout, R.id.dialog_title_textview, R.id.name_edittext, R.id.number_edittext, R.id.ok_button, R.id.cancel_button},
            {R.layout.permissions_required_screen, R.id.permissions_required_description_textview, R.id.continue_button},
            {R.layout.popup_menu, R.id.popup_menu_listview},
            {R.layout.popup_menu_item_with_image, R.id.title_textview, R.id.imageview},
            {R.layout.popup_menu_item_with_radiobutton, R.id.title_textview, R.id.radiobutton},
            {R.layout.premium, R.id.upgrade_to_premium_button},
            {R.layout.radio_items_dialog, R.id.dialog_title_layout, R.id.dialog_title_relativelayout, R.id.dialog_title_textview, R.id.items_dialog_listview, R.id.buttons_relativelayout, R.id.ok_button, R.id.cancel_button},
            {R.layout.rate_app2, R.id.dialog_title_textview, R.id.yes_button, R.id.no_button},
            {R.layout.recent_message_item, R.id.checkbox, R.id.name_or_number_textview, R.id.message_date_textview, R.id.message_textview},
            {R.layout.recent_messages, R.id.ok_view, R.id.messages_listview},
            {R.layout.sending_failed, R.id.title_textview, R.id.message_textview, R.id.close_button, R.id.retry_button},
            {R.layout.settings, R.id.parent_scrollview, R.id.parent_layout, R.id.switchbutton, R.id.color_view, R.id.preference_title_textview, R.id.preference_summary_textview, R.id.preference_image_imageview, R.id.night_mode_preference, R.id.color_scheme_preference, R.id.font_size_preference, R.id.font_preference, R.id.text_color_preference, R.id.message_notification_ringtone_preference, R.id.maximum_mms_size_preference, R.id.revert_to_defaults_preference, R.id.share_with_friends_preference, R.id.about_preference},
            {R.layout.title, R.id.top_navigation, R.id.title_textview, R.id.icon_imageview},
            {R.layout.trash, R.id.parent_layout, R.id.back_view, R.id.title_textview, R.id.trash_view, R.id.number_of_selected_items_textview, R.id.restore_view, R.id.delete_view, R.id.dummy_view, R.id.trash_listview},
    };

    /**
     * Both styles are tried because attributes that a layout takes from its theme are resolved
     * during inflation. A layout that relies on an attribute only one style defines can inflate
     * under one style and fail under the other, and a single pass would miss that.
     */
    @Test
    public void everyLayoutInflatesWithTheIdsItsCodeLooksUp() {
        // The outer loop is per style, so every row is inflated twice. A layout that breaks only
        // in dark mode fails on the second pass with the same message format.
        for (int style : new int[] {R.style.light_theme, R.style.dark_theme}) {
            // Wrapping the application context with the style is enough to theme inflated views
            // without starting any activity. Each pass gets a fresh wrapper, so nothing from the
            // light pass carries into the dark one.
            ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
            // The inflater comes from the themed wrapper, not from the application, so theme
            // attributes resolve against the style chosen for this pass.
            LayoutInflater inflater = LayoutInflater.from(context);
            // Rows are checked in table order. The first missing id stops the test, so later rows
            // are not reached until it is fixed.
            for (int[] row : LAYOUTS) {
                // The entry name is looked up once per row for use in failure messages. For
                // example, R.layout.about yields "about".
                String name = context.getResources().getResourceEntryName(row[0]);
                // The throwaway FrameLayout lets the root's layout_width and layout_height be read
                // into real LayoutParams, while attachToRoot false returns the layout's own root
                // unattached. Under Android's rules a layout whose root is a merge tag cannot be
                // inflated this way, so every layout in the table must have a real root view.
                View root = inflater.inflate(row[0], new FrameLayout(context), false);
                // The index starts at 1 because index 0 holds the layout itself. A row with only a
                // layout, such as the divider row, just checks that it inflates.
                for (int i = 1; i < row.length; i++) {
                    // findViewById matches the root as well as every descendant, so an id placed
                    // on the root element also passes. A failure reads, for example, "about lacks
                    // other_apps_textview".
                    assertNotNull(name + " lacks " + context.getResources().getResourceEntryName(row[i]), root.findViewById(row[i]));
                }
            }
        }
    }
}
