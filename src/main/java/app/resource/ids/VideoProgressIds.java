/*
 * Holds a single compile-time int constant, which the compiler inlines wherever it is read.
 */
package app.resource.ids;

public final class VideoProgressIds {
  public static final int tt_video_progress_max = 2131296265;
}
