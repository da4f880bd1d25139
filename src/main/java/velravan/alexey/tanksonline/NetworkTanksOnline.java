/*
 * Adapts the client for the game. Each newly received server message is passed to the app as an
 * in-process broadcast, a registration message is added, and the battle flag is cleared on
 * disconnect.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class NetworkTanksOnline extends NetworkClient{
    int userID=-1;
    int userScore;

    public NetworkTanksOnline(Context context_) {
        super(context_);
    }


    /**
     * Reuses the relogin string with its leading 0 replaced by 1. For example,
     * "0"+RAZDELITEL+login… becomes "1"+RAZDELITEL+login….
     */
    void sendRegistrationString() {
            sendMsg(1, 1+getReloginString().substring(1));
    }

    void messageControl(int messageID, int messageHash, String msg) {
        super.messageControl(messageID,messageHash,msg);
    }
    void disconnect() {
        Battle.isOnline=false;
        super.disconnect();
    }

    /**
     * Runs on the connection thread. Receivers of the "NetMessage" action get the id, hash and
     * body as extras.
     */
    void netMessage(int msgId,int msgHash, String msg) {
        Intent intent=new Intent("NetMessage");
        intent.putExtra("netSendId", msgId);
        intent.putExtra("netSendHash", msgHash);
        intent.putExtra("netSendMsg", msg);
        Log.v(TAG, "message received from server: ID:" + msgId + " MSG:" + msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
