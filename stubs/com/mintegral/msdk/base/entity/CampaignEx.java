// Stand-in for Mintegral's CampaignEx (a campaign's video and tracking fields).
package com.mintegral.msdk.base.entity;

public class CampaignEx {
    public int videoLength;
    public String noticeUrl;
    public String clickURL;
    public int bty;

    public int getVideoLength() {
        return videoLength;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public String getClickURL() {
        return clickURL;
    }

    public int getBty() {
        return bty;
    }
}
