package com.pritatix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.pritatix.PritaTix;
import com.pritatix.event.ConfirmationCodeReceivedEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            // Only the first PDU is parsed, so a multi-part message is checked by its first part
            // alone.
            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
            String msgBody = msg.getMessageBody();
            // The greedy leading .* makes group 1 the last four adjacent digits on the matched
            // line: "PritaTix 123456" gives "3456".
            String pattern = ".*(\\d{4}).*";
            Pattern compiledPattern = Pattern.compile(pattern);
            if (msgBody != null) {
                Matcher matcher = compiledPattern.matcher(msgBody);
                // Both conditions must hold; a four-digit message without "PritaTix" is ignored.
                if(matcher.find() && msgBody.contains("PritaTix")) {
                    String confirmationCode = matcher.group(1);
                    PritaTix.getEventBus().post(new ConfirmationCodeReceivedEvent(confirmationCode));
                }
            }
        }
    }
}
