/*
 * Builds the list of MMS connection settings for the device's current operators. loadCarriers
 * works out MCC and MNC codes, from active subscriptions on Android 5.1 and later or from the
 * registered network otherwise. It then queries the system carriers table with a selection built
 * from those codes, keeping rows whose type allows the requested kind and whose MMSC is set.
 * Finally it merges entries from a bundled XML asset, which loadFromXml parses once per operator
 * and keeps in the static connectionCache.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.settings.AppState;
import app.settings.ThreadInfo;
import app.model.ServerConfig;
import android.net.NetworkUtils;
import com.google.android.mms.util.SqliteWrapper;

import org.jsoup.nodes.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApnResolver {

    private static final String[] PROJECTION = new String[] { "type", "mmsc", "mmsproxy", "mmsport", "apn" };
    /**
     * Static, so cached XML results persist across calls for the life of the process; keys compare
     * by code values through MccMnc.equals.
     */
    private static Map<MccMnc, Collection<ThreadInfo>> connectionCache = new HashMap<>();

    public static Collection<ThreadInfo> getMmsCarriers() {
        return loadCarriers("mms");
    }

    /**
     * More than one active subscription counts as multi-SIM; before Android 5.1 the SimInfo second
     * device id check decides instead.
     */
    private static boolean isMultiSim() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subMgr = (SubscriptionManager)AppState.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            return subMgr.getActiveSubscriptionInfoCount() > 1;
        } else {
            return SimInfo.getInstance(AppState.getAppContext()).hasSecondDeviceId();
        }
    }

    /**
     * Returns table entries first, then any XML entries not matched by them; the result is empty
     * when the carriers query yields no cursor.
     */
    private static Collection<ThreadInfo> loadCarriers(final String type) {
        Collection<ThreadInfo> connections = new ArrayList<>();
        // Telephony.Carriers exists only from KitKat on, so older releases give the same URI as a
        // literal string.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
            Telephony.Carriers.CONTENT_URI :
            Uri.parse("content://telephony/carriers");

        List<MccMnc> simMccMncs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subMgr = (SubscriptionManager)AppState.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subInfos = subMgr.getActiveSubscriptionInfoList();
            // Each subscription's codes are added unless an equal pair is already listed; the
            // first duplicate ends the loop.
            for (int i = 0; i < subMgr.getActiveSubscriptionInfoCount(); i++) {
                SubscriptionInfo subInfo = subInfos.get(i);
                MccMnc mccMnc = new MccMnc();
                mccMnc.mcc = subInfo.getMcc();
                mccMnc.mnc = subInfo.getMnc();
                boolean contains = false;
                for (MccMnc existing : simMccMncs) {
                    if (existing.mcc.equals(mccMnc.mcc) &&
                        existing.mnc.equals(mccMnc.mnc)) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    simMccMncs.add(mccMnc);
                } else {
                    // Several SIMs share one operator: look up by MCC only
                    for (MccMnc existing : simMccMncs) {
                        // Every collected entry loses its MNC, not only the shared one: SIMs
                        // 310/260, 311/480, 310/260 leave 310 and 311, both without MNC.
                        existing.mnc = null;
                    }
                    break;
                }
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager)AppState.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            // Not registered on a network gives an empty string: no operator is known then.
            if (!TextUtils.isEmpty(networkOperator)) {
                // The operator string is MCC then MNC: "31026" gives mcc 310 and mnc 26.
                String mcc = networkOperator.substring(0, 3);
                String mnc = networkOperator.substring(3);
                MccMnc mccMnc = new MccMnc();
                mccMnc.mcc = Integer.parseInt(mcc);
                if (!isMultiSim()) {
                    mccMnc.mnc = Integer.parseInt(mnc);
                }
                simMccMncs.add(mccMnc);
            }
        }

        // Each operator becomes one clause and the clauses are ORed: mcc 310 with mnc 26 gives
        // ((mcc='310' AND mnc='26')), mcc 1 pads to '001' and mnc 5 to '05'. With no operators the
        // selection stays null and the query returns every row.
        String selection = null;
        for (MccMnc mccMnc : simMccMncs) {
            String clause = null;
            if (mccMnc.mcc != null) {
                clause = "mcc='" + String.format(Locale.ENGLISH, "%03d", mccMnc.mcc) + "'";
            }
            if (mccMnc.mnc != null) {
                String mnc = String.format(Locale.ENGLISH, "%02d", mccMnc.mnc);
                if (clause == null) {
                    clause = "mnc='" + mnc + "'";
                } else {
                    clause = clause + " AND mnc='" + mnc + "'";
                }
            }

            if (clause != null) {
                if (selection == null) {
                    selection = "(" + clause + ")";
                } else {
                    selection = selection + " OR (" + clause + ")";
                }
            }
        }
        if (selection != null) {
            selection = "(" + selection + ")";
        }

        // Returning here skips the XML merge, so the result is empty even when the asset would
        // match.
        Cursor cursor = SqliteWrapper.query(AppState.getAppContext(), AppState.getAppContext().getContentResolver(), uri, PROJECTION, selection, null, null);
        if (cursor == null) {
            return connections;
        }

        while (cursor.moveToNext()) {
            String typeCol = cursor.getString(cursor.getColumnIndex("type"));
            // Rows whose type list excludes the requested kind, and rows without an MMSC, are
            // skipped.
            if (!matchesType(typeCol, type)) continue;
            String mmsc = cursor.getString(cursor.getColumnIndex("mmsc"));
            if (mmsc == null || mmsc.trim().isEmpty()) continue;

            String apn = cursor.getString(cursor.getColumnIndex("apn"));
            mmsc = NetworkUtils.trimV4AddrZeros(mmsc.trim());
            String mmsProxy = NetworkUtils.trimV4AddrZeros(cursor.getString(cursor.getColumnIndex("mmsproxy")));
            Integer mmsPort = null;
            // A port is read only with a non-blank proxy; a missing or non-numeric port leaves it
            // null.
            if (hasText(mmsProxy)) {
                String mmsPortVal = cursor.getString(cursor.getColumnIndex("mmsport"));
                try {
                    mmsPort = Integer.parseInt(mmsPortVal);
                } catch(NumberFormatException e) {}
            }
            // The MCC always comes from the first operator, and stays null when none is known. An
            // MNC is attached only when exactly one operator is known on a single-SIM device.
            Integer mcc = simMccMncs.isEmpty() ? null : simMccMncs.get(0).mcc;
            Integer mnc = simMccMncs.size() == 1 && !isMultiSim() ? simMccMncs.get(0).mnc : null;
            connections.add(new ThreadInfo(apn, mmsc, mmsProxy, mmsPort, mcc, mnc));
        }
        cursor.close();

        SimQuery query = new SimQuery();
        // The list is shared, not copied, so loadFromXml's removal of cached operators also
        // shortens simMccMncs, which is not read after this.
        query.carriers = simMccMncs;

        Collection<ThreadInfo> xmlConnections = loadFromXml(query);
        // An XML entry with the same MMSC as a table entry passes its MCC and MNC
        // to it. The XML entry is still added unless one such match also has the same proxy; two
        // null proxies count as the same.
        for (ThreadInfo xmlConnection : xmlConnections) {
            boolean exists = false;
            for (ThreadInfo connection : connections) {
                if (connection.mmsc.equals(xmlConnection.mmsc)) {
                    connection.mcc = xmlConnection.mcc;
                    connection.mnc = xmlConnection.mnc;
                    if ((connection.mmsProxy != null || xmlConnection.mmsProxy != null) &&
                        (connection.mmsProxy == null || !connection.mmsProxy.equals(xmlConnection.mmsProxy))) {
                        continue;
                    }
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                connections.add(xmlConnection);
            }
        }

        return connections;
    }

    public static boolean hasText(String value) {
        return value != null && value.trim().length() != 0;
    }

    /**
     * Serves operators already in connectionCache from there and drops them from query.carriers,
     * then parses the asset only for the rest, caching each one's result; returns cached and new
     * entries together.
     */
    private static Collection<ThreadInfo> loadFromXml(SimQuery query) {
        Collection<ThreadInfo> connections = new ArrayList<>();
        InputStream inputStream = null;
        try {
            List<MccMnc> existingCarriers = new ArrayList<>();
            for (MccMnc carrier : query.carriers) {
                Collection<ThreadInfo> carrierTypes = connectionCache.get(carrier);
                if (carrierTypes != null) {
                    connections.addAll(carrierTypes);
                    existingCarriers.add(carrier);
                }
            }
            // After this the XML pass sees only uncached operators, and when none are left the
            // method returns without opening the asset.
            query.carriers.removeAll(existingCarriers);

            if (query.carriers.isEmpty()) {
                return connections;
            }

            inputStream = AppState.getAppContext().getAssets().open("apns-full-conf.xml");

            String host = "http://" + ServerConfig.serverHost;
            org.jsoup.nodes.Element doc = org.jsoup.Jsoup.parse(inputStream, "UTF-8", host);
            StringBuilder mccMncXpath = new StringBuilder();
            // Each operator becomes a selector on apn elements such as apn[mcc='310'][mnc='26']; a
            // null code drops its test, so an MCC-only operator matches every network with that
            // MCC.
            for (MccMnc carrier : query.carriers) {
                mccMncXpath.setLength(0);
                mccMncXpath.append("apn");
                if (carrier.mcc != null) {
                    mccMncXpath.append(String.format(Locale.ENGLISH, "[mcc='%03d']", carrier.mcc));
                }

                if (carrier.mnc != null) {
                    String mncString = carrier.mnc.toString();
                    // A three-digit MNC keeps its digits and shorter ones pad to two, so 5 is
                    // looked up as mnc='05'.
                    if (mncString.length() == 3) {
                        mccMncXpath.append(String.format(Locale.ENGLISH, "[mnc='%03d']", carrier.mnc));
                    } else {
                        mccMncXpath.append(String.format(Locale.ENGLISH, "[mnc='%02d']", carrier.mnc));
                    }
                }
                List<?> existing = doc.select(mccMncXpath.toString());
                Collection<ThreadInfo> carrierTypes = new ArrayList<>();
                for (Object element : existing) {
                    Node node = (org.jsoup.nodes.Element) element;
                    String operator = node.attr("carrier");
                    String mmsc = node.attr("mmsc");
                    // jsoup's attr gives an empty string for a missing attribute, so the blank
                    // check is what drops entries without an MMSC.
                    if (mmsc != null && !mmsc.trim().isEmpty()) {
                        String mmsProxy = node.attr("mmsproxy");
                        // A port, MCC or MNC that is missing or not a number throws
                        // NumberFormatException, which is not caught here and leaves the method.
                        Integer mmsPort = mmsProxy != null && !mmsProxy.trim().isEmpty() ? Integer.valueOf(Integer.parseInt(node.attr("mmsport"))) : null;
                        Integer mcc = Integer.parseInt(node.attr("mcc"));
                        Integer mnc = Integer.parseInt(node.attr("mnc"));
                        ThreadInfo info = new ThreadInfo(operator, mmsc, mmsProxy, mmsPort, mcc, mnc);
                        carrierTypes.add(info);
                        // The same ThreadInfo objects go into the cache and the result, so changes
                        // callers make to them show up in later calls.
                        connections.add(info);
                    }
                }
                // An empty list is cached too, so an operator with no XML entries is not parsed
                // again.
                connectionCache.put(carrier, carrierTypes);
            }
        } catch (IOException e) {
            // A failure to open or read the asset becomes an unchecked exception; the stream is
            // closed either way.
            throw new RuntimeException(e);
        } finally {
            AppUtils.closeQuietly(inputStream);
        }
        return connections;
    }

    /**
     * An empty type column means any kind. Otherwise the comma-separated list must hold the kind
     * or *: 'default,mms' matches 'mms', but 'default, mms' does not, since parts are not trimmed.
     */
    private static boolean matchesType(String value, String type) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }

        String[] values = value.split(",");
        for (String s : values) {
            if (s.equals(type) || s.equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pair of operator codes, either of which may be null. Equality compares both, null matching
     * only null, and with both null falls back to identity; the hash adds the codes to 31, so 310
     * and 26 give 367.
     */
    private static class MccMnc {
        public Integer mcc;
        public Integer mnc;

        @Override
        public boolean equals(final Object object) {
            if (mcc == null && mnc == null) {
                return super.equals(object);
            } else {
                if (object == null) {
                    return false;
                }
                if (this == object) {
                    return true;
                }
                if (MccMnc.class != object.getClass()) {
                    return false;
                }
                MccMnc other = (MccMnc)object;
                if (mcc == null && other.mcc != null) {
                    return false;
                }
                if (mnc == null && other.mnc != null) {
                    return false;
                }
                if (mcc != null && !mcc.equals(other.mcc)) {
                    return false;
                }
                if (mnc != null && !mnc.equals(other.mnc)) {
                    return false;
                }
                return true;
            }
        }

        @Override
        public int hashCode() {
            if (mcc == null && mnc == null) {
                return super.hashCode();
            } else {
                int hash = 31 + (mcc != null ? mcc.hashCode() : 0);
                hash += mnc != null ? mnc.hashCode() : 0;
                return hash;
            }
        }
    }

    private static class SimQuery {
        public List<MccMnc> carriers;
    }

}
