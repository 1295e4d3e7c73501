/*
 * Maps 119 string names to int constants: three values that stand apart, and a block of 116 that
 * runs without gaps from 2131558820 to 2131558935. As compile-time constants, they are inlined by
 * the Java compiler into every class that uses them. An edited value reaches those classes only
 * after they are rebuilt, and renaming a field here breaks their compilation rather than failing
 * at run time. No two fields share a value, so any value maps back to exactly one name.
 */
package app.resource.ids;

/**
 * Fields are declared in name order, and their values rise in the same order. Code that works from
 * values must not treat the whole class as contiguous, because the ranges before tt_00_00 and
 * after tt_will_play have gaps.
 */
public final class StringIds {
  /**
   * This value sits 240 below no_thank_you (2131558698 minus 2131558458), and no field here takes
   * any value in between.
   */
  public static final int app_name = 2131558458;

  /**
   * The next field, tt_00_00, is 122 higher, and the gapless run starts there.
   */
  public static final int no_thank_you = 2131558698;

  /**
   * From here on, each field is one more than the field before it. For example, tt_ad is
   * 2131558821, and tt_error_unknow, the 44th field of the run, is 2131558863.
   */
  public static final int tt_00_00 = 2131558820;

  public static final int tt_ad = 2131558821;

  public static final int tt_ad_clicked_text = 2131558822;

  public static final int tt_ad_close_text = 2131558823;

  public static final int tt_ad_data_error = 2131558824;

  public static final int tt_ad_logo_txt = 2131558825;

  public static final int tt_ad_showed_text = 2131558826;

  public static final int tt_adslot_empty = 2131558827;

  public static final int tt_adslot_id_error = 2131558828;

  public static final int tt_adslot_size_empty = 2131558829;

  public static final int tt_adtype_not_match_rit = 2131558830;

  public static final int tt_app_empty = 2131558831;

  public static final int tt_app_name = 2131558832;

  public static final int tt_auto_play_cancel_text = 2131558833;

  public static final int tt_banner_ad_load_image_error = 2131558834;

  public static final int tt_cancel = 2131558835;

  public static final int tt_comment_num = 2131558836;

  /**
   * This field has its own value, 2131558837, one above tt_comment_num, so the two names are
   * distinct identifiers rather than aliases.
   */
  public static final int tt_comment_num_backup = 2131558837;

  public static final int tt_comment_score = 2131558838;

  public static final int tt_confirm_download = 2131558839;

  public static final int tt_confirm_download_have_app_name = 2131558840;

  public static final int tt_content_type = 2131558841;

  public static final int tt_count_down_view = 2131558842;

  public static final int tt_dislike_header_tv_back = 2131558843;

  public static final int tt_dislike_header_tv_title = 2131558844;

  public static final int tt_error_access_method_pass = 2131558845;

  public static final int tt_error_ad_type = 2131558846;

  public static final int tt_error_adtype_differ = 2131558847;

  public static final int tt_error_apk_sign_check_error = 2131558848;

  public static final int tt_error_code_adcount_error = 2131558849;

  public static final int tt_error_code_click_event_error = 2131558850;

  public static final int tt_error_image_size = 2131558851;

  public static final int tt_error_media_id = 2131558852;

  public static final int tt_error_media_type = 2131558853;

  public static final int tt_error_new_register_limit = 2131558854;

  public static final int tt_error_origin_ad_error = 2131558855;

  public static final int tt_error_package_name = 2131558856;

  public static final int tt_error_redirect = 2131558857;

  public static final int tt_error_request_invalid = 2131558858;

  public static final int tt_error_slot_id_app_id_differ = 2131558859;

  public static final int tt_error_splash_ad_type = 2131558860;

  public static final int tt_error_union_os_error = 2131558861;

  public static final int tt_error_union_sdk_too_old = 2131558862;

  public static final int tt_error_unknow = 2131558863;

  public static final int tt_error_verify_reward = 2131558864;

  public static final int tt_feedback_experience_text = 2131558865;

  public static final int tt_feedback_submit_text = 2131558866;

  public static final int tt_feedback_thank_text = 2131558867;

  public static final int tt_frequent_call_erroe = 2131558868;

  public static final int tt_full_screen_skip_tx = 2131558869;

  public static final int tt_get_reward = 2131558870;

  public static final int tt_insert_ad_load_image_error = 2131558871;

  public static final int tt_label_cancel = 2131558872;

  public static final int tt_label_ok = 2131558873;

  public static final int tt_load_creative_icon_error = 2131558874;

  public static final int tt_load_creative_icon_response_error = 2131558875;

  public static final int tt_load_failed_text = 2131558876;

  public static final int tt_load_success_text = 2131558877;

  public static final int tt_msgPlayable = 2131558878;

  public static final int tt_negtiveBtnBtnText = 2131558879;

  public static final int tt_negtive_txt = 2131558880;

  public static final int tt_net_error = 2131558881;

  public static final int tt_no_ad = 2131558882;

  public static final int tt_no_ad_parse = 2131558883;

  public static final int tt_no_network = 2131558884;

  public static final int tt_parse_fail = 2131558885;

  public static final int tt_permission_denied = 2131558886;

  /**
   * tt_postiveBtnText and tt_postiveBtnTextPlayable are separate constants, 2131558887 and
   * 2131558888. Code that chooses between them picks a different identifier, not a variant of one
   * value.
   */
  public static final int tt_postiveBtnText = 2131558887;

  public static final int tt_postiveBtnTextPlayable = 2131558888;

  public static final int tt_postive_txt = 2131558889;

  public static final int tt_reder_ad_load_timeout = 2131558890;

  public static final int tt_render_diff_template_invalid = 2131558891;

  public static final int tt_render_fail_meta_invalid = 2131558892;

  public static final int tt_render_fail_template_parse_error = 2131558893;

  public static final int tt_render_fail_timeout = 2131558894;

  public static final int tt_render_fail_unknown = 2131558895;

  public static final int tt_render_main_template_invalid = 2131558896;

  public static final int tt_render_render_parse_error = 2131558897;

  public static final int tt_request_body_error = 2131558898;

  public static final int tt_request_pb_error = 2131558899;

  /**
   * The three tt_request_permission_descript names take 2131558900 to 2131558902, in the order
   * they are declared.
   */
  public static final int tt_request_permission_descript_external_storage = 2131558900;

  public static final int tt_request_permission_descript_location = 2131558901;

  public static final int tt_request_permission_descript_read_phone_state = 2131558902;

  public static final int tt_reward_feedback = 2131558903;

  public static final int tt_reward_msg = 2131558904;

  public static final int tt_reward_screen_skip_tx = 2131558905;

  public static final int tt_reward_video_show_error = 2131558906;

  public static final int tt_ror_code_show_event_error = 2131558907;

  public static final int tt_skip_ad_time_text = 2131558908;

  public static final int tt_splash_ad_load_image_error = 2131558909;

  public static final int tt_splash_cache_expired_error = 2131558910;

  public static final int tt_splash_cache_parse_error = 2131558911;

  public static final int tt_splash_not_have_cache_error = 2131558912;

  public static final int tt_splash_skip_tv = 2131558913;

  public static final int tt_sys_error = 2131558914;

  public static final int tt_tip = 2131558915;

  public static final int tt_toast_ad_on_rewarded = 2131558916;

  public static final int tt_toast_later_download = 2131558917;

  public static final int tt_toast_no_ad = 2131558918;

  public static final int tt_toast_start_loading = 2131558919;

  public static final int tt_toast_tiktok_ad_failed = 2131558920;

  public static final int tt_txt_skip = 2131558921;

  public static final int tt_unlike = 2131558922;

  /**
   * The three tt_video_bytesize names hold consecutive values, 2131558923 to 2131558925, one for
   * each suffix.
   */
  public static final int tt_video_bytesize = 2131558923;

  public static final int tt_video_bytesize_M = 2131558924;

  public static final int tt_video_bytesize_MB = 2131558925;

  public static final int tt_video_continue_play = 2131558926;

  public static final int tt_video_dial_phone = 2131558927;

  public static final int tt_video_download_apk = 2131558928;

  public static final int tt_video_mobile_go_detail = 2131558929;

  public static final int tt_video_retry_des = 2131558930;

  public static final int tt_video_retry_des_txt = 2131558931;

  public static final int tt_video_without_wifi_tips = 2131558932;

  public static final int tt_wap_empty = 2131558933;

  public static final int tt_web_title_default = 2131558934;

  /**
   * Last field of the gapless run, equal to 2131558820 plus 115.
   */
  public static final int tt_will_play = 2131558935;

  /**
   * This field stands apart from the run at 18 above tt_will_play (2131558953 minus 2131558935).
   */
  public static final int yes_i_agree = 2131558953;
}
