/*
 * Handles the sent-status broadcast for an outgoing SMS or MMS, whose "mi" extra names the stored
 * message. The result code is mapped to a delivery state: success vibrates, and failure opens
 * SendingFailedActivity and plays a sound. The state is then written to the message, the temporary
 * "sfp" file is removed, and for an MMS the server accepted, the server's message id from the
 * SendConf response is saved. The static SoundPool and sound id are created on the first failure
 * and reused by later ones.
 */
package co.caldeto.messenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.SmsManager;

import co.caldeto.messenger.activity.SendingFailedActivity;

import th.com.sentsms.messenger.R;

import app.cache.MessageDao2;
import app.cache.NumberRuleDao;
import app.contact.Message2;
import app.contact.SentMmsInfo;
import app.model.DeliveryState;
import app.model.MessageType;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendConf;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

public class SentMessageReceiver extends BroadcastReceiver {

    /**
     * Shared by all instances; it is created lazily on the first failure in the process, together
     * with soundId.
     */
    static SoundPool soundPool;
    static int soundId;

    static Logger log = LoggerFactory.getLogger("kite");

    /**
     * Passes a Message2 carrying only the id and the status label to MessageDao2.updateStatus.
     */
    private void updateStatus(long messageId, DeliveryState deliveryState) {
        Message2 message = new Message2();
        message.messageId = messageId;
        message.status = deliveryState.getLabel();
        MessageDao2.getInstance().updateStatus(message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AppState.getPremiumUnlocked()) {
            MessengerUtils.initApp(context.getApplicationContext());
        }

        int rc = getResultCode();
        long messageId = intent.getLongExtra("mi", -1);
        // "mst" is matched against MessageType values; only MMS leads to the SendConf parsing at
        // the end.
        MessageType messageType = AppUtils.findByValue(MessageType.values(), intent.getStringExtra("mst"));

        DeliveryState deliveryState = null;

        // Each listed SmsManager error maps to FAILED; for example, RESULT_ERROR_RADIO_OFF gives
        // FAILED and RESULT_OK gives SUCCESS.
        switch (rc) {
            case Activity.RESULT_OK:
                deliveryState = DeliveryState.SUCCESS;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                deliveryState = DeliveryState.FAILED;
                break;
            case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
                deliveryState = DeliveryState.FAILED;
                break;
            default:
                // Newer error codes (radio layer and others) are failures too. 0 means no error
                // (and comes with the incoming-message broadcast on this action): states stay.
                if (rc != 0) {
                    deliveryState = DeliveryState.FAILED;
                }
                break;
        }
        // A null state means nothing is vibrated, played, updated or deleted.
        if (deliveryState == null) {
            return;
        }

        if(DeliveryState.SUCCESS.equals(deliveryState)) {
            // Success vibrates for 999 ms. On O and later this goes through VibrationEffect, and
            // any exception is logged rather than allowed to escape.
            final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    v.vibrate(VibrationEffect.createOneShot(999, VibrationEffect.DEFAULT_AMPLITUDE));
                } catch (NullPointerException ignore) {
                    log.warn("", ignore);
                } catch(Exception e) {
                    log.error("", e);
                }
            } else {
                v.vibrate(999);
            }
        } else if(DeliveryState.FAILED.equals(deliveryState)) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-Activity context. The activity gets the message id and the raw result code under
            // "ecod".
            Intent errIntent = new Intent(context, SendingFailedActivity.class);
            errIntent.putExtra("mi", messageId);
            errIntent.putExtra("ecod", rc);
            errIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(errIntent);

            if(soundPool == null) {
                // From Lollipop the pool is built with media-usage sonification attributes;
                // earlier versions use the STREAM_MUSIC constructor. Both allow one stream at a
                // time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttrib = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    soundPool = new SoundPool.Builder()
                            .setAudioAttributes(audioAttrib)
                            .setMaxStreams(1)
                            .build();
                } else {
                    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                }

                soundId = soundPool.load(context, R.raw.message_sent, 1);
            }

            // Plays at full volume on both channels, with priority 0, no loop and normal rate.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }

        // Runs for both SUCCESS and FAILED, after the user feedback above.
        updateStatus(messageId, deliveryState);

        String smsFile = intent.getStringExtra("sfp");

        // The "sfp" file is deleted whether the send succeeded or failed.
        if(smsFile != null) {
            new File(smsFile).delete();
        }

        // The server id is stored only when the send succeeded, the type is MMS, response bytes
        // are present, and they parse to a SendConf whose response status is RESPONSE_STATUS_OK.
        // It is then linked to messageId through a SentMmsInfo saved by NumberRuleDao.
        if(rc == Activity.RESULT_OK && MessageType.MMS.equals(messageType)) {
            byte[] responseBytes = intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);

            if(responseBytes != null) {
                GenericPdu pdu = new PduParser(responseBytes, true).parse();

                if(pdu != null) {
                    if (pdu instanceof SendConf) {
                        SendConf rconf = (SendConf) pdu;

                        if (rconf.getResponseStatus() == PduHeaders.RESPONSE_STATUS_OK) {
                            // new String(byte[]) decodes the id with the platform default charset.
                            String sentId = new String(rconf.getMessageId());
                            SentMmsInfo sentMmsInfo = new SentMmsInfo();
                            sentMmsInfo.messageId = messageId;
                            sentMmsInfo.sentMmsId = sentId;
                            NumberRuleDao.getInstance().saveAsync(sentMmsInfo);
                        }
                    }
                }
            }
        }
    }
}
