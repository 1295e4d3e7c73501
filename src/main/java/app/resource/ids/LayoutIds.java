/*
 * Holds 33 int constants, one per named layout, with values that rise by one in declaration order
 * from 2131427500 to 2131427532. Each field is a static final int with a literal initializer, so
 * it is a compile-time constant that the Java compiler copies into every class that reads it. A
 * changed value therefore reaches those classes only after they are recompiled as well.
 */
package app.resource.ids;

/**
 * Holds only static fields. No value here is computed at run time, and no two fields share a
 * value.
 */
public final class LayoutIds {
  public static final int tt_activity_full_video = 2131427500;

  public static final int tt_activity_full_video_new_bar_3_style = 2131427501;

  public static final int tt_activity_full_video_newstyle = 2131427502;

  public static final int tt_activity_reward_and_full_video_bar = 2131427503;

  public static final int tt_activity_reward_and_full_video_new_bar = 2131427504;

  public static final int tt_activity_reward_video_newstyle = 2131427505;

  public static final int tt_activity_rewardvideo = 2131427506;

  public static final int tt_activity_rewardvideo_new_bar_3_style = 2131427507;

  /**
   * The run continues unbroken across name groups: tt_activity_rewardvideo_new_bar_3_style is
   * 2131427507, and tt_activity_ttlandingpage follows at 2131427508.
   */
  public static final int tt_activity_ttlandingpage = 2131427508;

  public static final int tt_activity_ttlandingpage_playable = 2131427509;

  public static final int tt_activity_videolandingpage = 2131427510;

  public static final int tt_activity_website = 2131427511;

  public static final int tt_browser_download_layout = 2131427512;

  public static final int tt_browser_titlebar = 2131427513;

  public static final int tt_browser_titlebar_for_dark = 2131427514;

  public static final int tt_custom_dailog_layout = 2131427515;

  public static final int tt_dialog_listview_item = 2131427516;

  public static final int tt_dislike_dialog_layout = 2131427517;

  public static final int tt_insert_ad_layout = 2131427518;

  public static final int tt_install_dialog_layout = 2131427519;

  public static final int tt_native_video_ad_view = 2131427520;

  public static final int tt_native_video_img_cover_layout = 2131427521;

  public static final int tt_privacy_dialog = 2131427522;

  public static final int tt_splash_view = 2131427523;

  public static final int tt_top_full_1 = 2131427524;

  public static final int tt_top_reward_1 = 2131427525;

  public static final int tt_top_reward_dislike_2 = 2131427526;

  public static final int tt_video_ad_cover_layout = 2131427527;

  public static final int tt_video_detail_layout = 2131427528;

  public static final int tt_video_draw_btn_layout = 2131427529;

  public static final int tt_video_play_layout_for_live = 2131427530;

  public static final int tt_video_traffic_tip = 2131427531;

  /**
   * Last field of the run, equal to 2131427500 plus 32.
   */
  public static final int tt_video_traffic_tips_layout = 2131427532;
}
