// Stand-in for Mintegral's Frame (a group of campaigns; the stand-in loads none).
package com.mintegral.msdk.out;

public class Frame {
}
