package app.settings;

/**
 * Plain data for one MMS access point: name, MMSC, proxy, port, MCC and MNC. The Integer fields
 * are boxed, so each may be null.
 */
public class ThreadInfo {

    public String name;

    public String mmsc;

    public String mmsProxy;

    public Integer mmsPort;

    public Integer mcc;

    public Integer mnc;

    public ThreadInfo(String name, String mmsc, String mmsProxy, Integer mmsPort, Integer mcc, Integer mnc) {
        this.name = name;
        this.mmsc = mmsc;
        this.mmsProxy = mmsProxy;
        this.mmsPort = mmsPort;
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
