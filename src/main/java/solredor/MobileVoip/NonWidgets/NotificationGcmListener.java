/*
 * Receives Firebase push messages, turns each into a key/value map and acts on it by its numeric
 * view type. onMessageReceived takes the map from the message's data part or, failing that, from
 * JSON in the notification body, and passes a non-empty map to handlePushData. handlePushData
 * reads the known keys with defaults and drops view types that isViewTypeAllowed rejects. It then
 * either broadcasts configuration or test-start intents, or stores the push as a Notibox message.
 * A stored message is broadcast to the visible main screen, or posted as a system notification
 * through showNotification when the app is not in view or a call is active. jsonObjectToMap and
 * jsonArrayToList convert nested JSON recursively, and addConfigExtras turns the settings, proxies
 * and dns fields into parcelable intent extras.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

import app.callcontrol.PhoneDataControl;
import app.core.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * Shares state with the rest of the app only through statics: MobileApplication.instance with its
 * configStorage and contactsPlugin, and BaseActivity.currentActivity.
 */
public class NotificationGcmListener extends FirebaseMessagingService {
    private static final String TAG = "NotificationGcmListener";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Raw Map from getData; it is replaced below when the JSON fallback applies, and reaches
        // handlePushData as Map<String, Object> through an unchecked conversion.
        Map data = remoteMessage.getData();
        String payload;

        // When the push has no data map, data is taken from the JSON string in the notification
        // part, but only when the notification title equals this app's package name, ignoring case.
        // Otherwise data stays empty and the message is only logged.
        if (data.size() == 0) {
            String packageName = this.getPackageName();
            if (notification != null && packageName.equalsIgnoreCase(notification.getTitle())) {
                payload = remoteMessage.getNotification().getBody();

                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    data = toMapOrEmpty(jsonObject);
                } catch (JSONException e) {
                    // A body that is not valid JSON leaves data as the empty map from getData, so
                    // the push is only logged.
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, ">>> [onMessageReceived] <<<");
        Logger.debug(TAG, ">>> [onMessageReceived] <<<");
        Logger.debug(TAG, "From: " + from);

        // Only a non-empty map is handled; an empty one ends after the log lines above.
        if (data.size() > 0) {
            handlePushData(from, data);
        }
    }

    /**
     * Every key is optional and each value is turned to text with toString, so a nested map or
     * list from the JSON fallback arrives in its string form. Defaults are "0" for the id, created
     * time and view type, empty text for the rest, and a null title until the fallbacks below.
     */
    private void handlePushData(String from, Map<String, Object> data) {
        String messageStatusId = "0";
        String messageStatusCreated = "0";
        String content = "";
        String viewType = "0";
        String url = "";
        String buttonText = "";
        String title = null;
        String sound = "";
        String username = "";

        if (data.containsKey("content")) {
            content = data.get("content").toString();
        }

        if (data.containsKey("viewtype")) {
            viewType = data.get("viewtype").toString();
        }

        if (data.containsKey("url")) {
            url = data.get("url").toString();
        }

        if (data.containsKey("buttontext")) {
            buttonText = data.get("buttontext").toString();
        }

        if (data.containsKey("title")) {
            title = data.get("title").toString();
        }

        // subject stands in only when title is missing or empty: title "" with subject "Hi" gives
        // "Hi", while a non-empty title ignores subject.
        if ((title == null || title.isEmpty()) && data.containsKey("subject")) {
            title = data.get("subject").toString();
        }

        if (data.containsKey("messagestatusid")) {
            messageStatusId = data.get("messagestatusid").toString();
        }

        if (data.containsKey("messagestatuscreated")) {
            messageStatusCreated = data.get("messagestatuscreated").toString();
        }

        if (data.containsKey("sound")) {
            sound = data.get("sound").toString();
        }

        boolean playSound = false;

        // Any non-empty sound value turns sound on; the text itself is only logged and forwarded
        // in the broadcast.
        if (sound != null && !sound.isEmpty()) {
            playSound = true;
        }

        if (data.containsKey("username")) {
            username = data.get("username").toString();
        }

        // An empty view type becomes "0" so parseInt gets a number; a title still empty after the
        // subject fallback becomes "New Message".
        viewType = viewType == null || viewType.isEmpty() ? "0" : viewType;
        title = (title == null || title.isEmpty()) ? "New Message" : title;

        Logger.debug(TAG, "messagestatusid: " + messageStatusId);
        Logger.debug(TAG, "messagestatuscreated: " + messageStatusCreated);
        Logger.debug(TAG, "from: " + from);
        Logger.debug(TAG, "url: " + url);
        Logger.debug(TAG, "buttontext: " + buttonText);
        // Percent signs in the free-text fields are doubled before logging, unlike the other
        // fields.
        Logger.debug(TAG, "content: " + content.replace("%", "%%"));
        Logger.debug(TAG, "viewtype: " + viewType);
        Logger.debug(TAG, "title: " + title.replace("%", "%%"));
        Logger.debug(TAG, "sound: " + sound);
        Logger.debug(TAG, "username: " + username);

        // Rejected view types stop here, before analytics and before any broadcast, storage or
        // notification.
        if (!isViewTypeAllowed(viewType)) {
            Logger.warn(TAG, "It is currently NOT allowed to handle the push notification!");
            return;
        }

        // Counts one push request per view type in analytics; skipped while the application object
        // does not exist yet.
        if (MobileApplication.instance != null) {
            MobileApplication mobileApplication = MobileApplication.instance;
            mobileApplication.getServiceManager().sendEventWithValue(
                    getBaseContext().getResources().getString(R.string.AnalyticsCategories_PushRequest),
                    getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PushRequestViewType),
                    viewType,
                    1L);
        }

        // The same string was already parsed in isViewTypeAllowed, so a non-numeric view type has
        // thrown NumberFormatException there first.
        PushNotificationViewType pushNotificationViewType = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
        // Set only for the view types that become stored Notibox messages; VtpProxies and
        // DynamicTest only broadcast or store a setting.
        boolean createNotification = false;
        Intent intent;

        switch (pushNotificationViewType) {
            // Configuration pushes broadcast the parsed settings, proxies and dns as extras and
            // create no stored message.
            case VtpProxies: {
                intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies");
                intent.putExtra("ViewType", viewType);
                addConfigExtras(data, intent);
                getBaseContext().sendBroadcast(intent);
                break;
            }
            case DynamicTest:
                if (getBaseContext() == null) {
                    Logger.error("NotificationGcmListener", "CONTEXT is not set yet! NULL POINTER");
                }

                // A push carrying timelimit only stores the limit and starts no test; a push
                // without it broadcasts a test start. An empty timelimit keeps the default
                // 1000*60*60 = 3,600,000.
                if (data.containsKey("timelimit")) {
                    String timelimitStr = data.get("timelimit").toString();
                    int timelimit = 1000 * 60 * 60;

                    if (timelimitStr != null && !timelimitStr.isEmpty()) {
                        // A non-numeric timelimit throws NumberFormatException here, which this
                        // method does not catch.
                        timelimit =  Integer.parseInt(data.get("timelimit").toString());
                    }

                    MobileApplication.instance.configStorage.setGeneralInt("DynamicTestTimeLimit", timelimit);
                } else {
                    intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_StartTest");
                    // The storage call fills cUniqueNr, whose number goes with the start-test
                    // broadcast.
                    IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
                    MobileApplication.instance.configStorage.IConfigurationStorageGetUniqueNr(cUniqueNr);
                    intent.putExtra("UniqueNr", cUniqueNr.sNumber);

                    if (url != null && !url.isEmpty()) {
                        if (!url.contains("api/Tests/Jars")) {
                            url += "/api/Tests/Jars";
                        }
                    }

                    intent.putExtra("Url", url);
                    Logger.debug(TAG, "DYNAMIC TEST can de started, using uniqueNr: " + cUniqueNr.sNumber + ", url: " + url);
                    getBaseContext().sendBroadcast(intent);
                }
                break;
            case Url:
            case Feedback:
            case BuyCredit:
            case CallerId:
            case Contacts:
            case Dialpad:
            case History:
            case Register:
            case Login:
            case Diagnose:
            case Rates:
            case TopUp:
            case Notibox:
            case Unknown:
                createNotification = true;
                break;
        }

        if (createNotification) {
            // The whole data map, not just the extracted fields, is stored as the message's JSON
            // text.
            JSONObject jsonObject = new JSONObject(data);
            Logger.debug(TAG, "[CreatePersonalNotification] data: " + data.toString().replace("%", "%%"));
            Logger.debug(TAG, "[CreatePersonalNotification] json message: " + jsonObject.toString().replace("%", "%%"));

            // messagestatuscreated and messagestatusid must be numeric (default "0") or parsing
            // throws; the username is lower-cased and the message starts in the New outbox status
            // with the current time.
            NotiboxMessage message = new NotiboxMessage(Long.parseLong(messageStatusCreated),
                    Integer.parseInt(messageStatusId),
                    jsonObject.toString(),
                    System.currentTimeMillis(),
                    IUserAccount.OutboxStatus.New.getId(),
                    username.toLowerCase());

            PhoneDataControl contactsPlugin = MobileApplication.instance.contactsPlugin;

            // Without the contacts plugin the message is built but neither stored nor counted as
            // unread.
            if (contactsPlugin != null) {
                contactsPlugin.insertPushMessage(message);
                contactsPlugin.requestUnreadPushCount(false);
            }
        }

        BaseActivity activity = BaseActivity.currentActivity;

        // In-app delivery needs a current activity whose main view is visible and no active call;
        // any other state takes the system notification path.
        if (activity != null && activity.isMainVisible() && !BaseActivity.isCallActive()) {
            Logger.debug(TAG, "App is visible: " + BaseActivity.currentActivity);

            intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
            intent.putExtra("MessageStatusId", messageStatusId);
            intent.putExtra("MessageStatusCreated", messageStatusCreated);
            intent.putExtra("PushNotification", true);
            intent.putExtra("Title", title);
            intent.putExtra("Content", content);
            intent.putExtra("ViewType", viewType);
            intent.putExtra("Url", url);
            intent.putExtra("Button", buttonText);
            intent.putExtra("Sound", sound);

            // The intent is built for every allowed type but sent only for the stored-message
            // types, so VtpProxies and DynamicTest pushes get nothing further here.
            if (createNotification) {
                getBaseContext().sendBroadcast(intent);
            }
        } else {
            Logger.debug(TAG, "App is NOT visible");

            if (BaseActivity.isCreated()) {
                Logger.debug(TAG, "App is ON BACKGROUND");
            }

            if (createNotification) {
                // playSound comes from the sound field; the trailing false for clearTask makes the
                // notification's intent use the CLEAR_TOP branch.
                showNotification(messageStatusId, messageStatusCreated, title, content, viewType, url, buttonText, playSound, false, false);
            }
        }
    }

    /**
     * Returns true for the view types handled in every build, and for Diagnose, Feedback,
     * BuyCredit, TopUp and Register only when the application type is not YourDialer. A null
     * string returns false; any other enum value is logged as an error and returns false. A
     * non-numeric string throws NumberFormatException from parseInt.
     */
    private boolean isViewTypeAllowed(String viewType) {
        boolean allowed = false;

        if (viewType != null) {
            PushNotificationViewType eViewType = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
            Logger.debug(TAG, "Current Activty: " + BaseActivity.currentActivity);

            IConfigurationStorage.ApplicationType eAppType = MobileApplication.instance.getApplicationType();

            switch (eViewType) {
                case Notibox:
                case Unknown:
                case VtpProxies:
                case Url:
                case Login:
                case History:
                case Dialpad:
                case CallerId:
                case Contacts:
                case Rates:
                case DynamicTest:
                    allowed = true;
                    break;
                case Diagnose:
                case Feedback:
                case BuyCredit:
                case TopUp:
                case Register:
                    if (eAppType != IConfigurationStorage.ApplicationType.YourDialer) {
                        allowed = true;
                    }
                    break;
                default:
                    Logger.error("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
            }
        }

        return allowed;
    }

    /**
     * Returns an empty map for JSONObject.NULL, otherwise the recursive conversion of the object.
     */
    private Map<String, Object> toMapOrEmpty(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        if (object != JSONObject.NULL) {
            map = jsonObjectToMap(object);
        }

        return map;
    }

    /**
     * Parses settings, proxies and dns in separate try blocks, so malformed JSON in one field
     * keeps the extras already added and still lets later fields run. Within a block, an exception
     * discards everything collected so far, since the extra is put only at the end. A missing or
     * empty field adds no extra.
     */
    private void addConfigExtras(Map<String, Object> data, Intent intent) {
        try {
            String result = null;

            if (data.containsKey("settings")) {
                result = data.get("settings").toString();
            }

            if (result != null && !result.isEmpty()) {
                JSONObject jsonObject = new JSONObject(result);

                Iterator<String> it = jsonObject.keys();
                Setting setting;
                String key, value;
                ArrayList<Setting> settingList = new ArrayList<>();

                // Every top-level key of the settings object becomes one Setting, in the object's
                // key order.
                while (it.hasNext()) {
                    key = it.next();
                    value = jsonObject.getString(key);
                    setting = new Setting(key, value);
                    settingList.add(setting);
                }

                if (settingList.size() > 0) {
                    intent.putParcelableArrayListExtra("settings", settingList);
                }
            }
        } catch (JSONException e) {}

        try {
            String result = null;

            if (data.containsKey("proxies")) {
                result = data.get("proxies").toString();
            }

            if (result != null && !result.isEmpty()) {
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject;
                Proxy proxy;
                String ipAddress, serviceName;
                ArrayList<Proxy> proxyList = new ArrayList<>();
                int port;

                // Entries lacking ipaddress or servicename are skipped, and a missing port
                // defaults to 443; an element that is not an object throws and abandons the whole
                // proxies field.
                for (int i = 0; i < jsonArray.length(); ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    ipAddress = jsonObject.optString("ipaddress", null);
                    serviceName = jsonObject.optString("servicename", null);
                    port = jsonObject.optInt("port", 443);

                    if (ipAddress != null && serviceName != null) {
                        proxy = new Proxy(ipAddress, serviceName, port);
                        proxyList.add(proxy);
                    }
                }

                if (proxyList.size() > 0) {
                    intent.putParcelableArrayListExtra("proxies", proxyList);
                }
            }
        } catch (JSONException e) {}

        try {
            String result = null;

            if (data.containsKey("dns")) {
                result = data.get("dns").toString();
            }

            if (result != null && !result.isEmpty()) {
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject;
                Dns dns;
                String serverName, destinations;
                ArrayList<Dns> dnsList = new ArrayList<>();
                ArrayList<Destination> destinationList;

                for (int i = 0; i < jsonArray.length(); ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    serverName = jsonObject.optString("servername", null);
                    destinations = jsonObject.optString("destinations", null);

                    // destinations is read as text and parsed again as a JSON array; servers
                    // lacking either field are skipped, and destinations without ipaddress are
                    // dropped with port defaulting to 443.
                    if (serverName != null && destinations != null) {
                        JSONArray jsonDestinationsArray = new JSONArray(destinations);
                        JSONObject jsonDestinationsObject;
                        destinationList = new ArrayList<>();
                        String ip;
                        int port;
                        Destination destination;
                        Destination[] destinationArray;

                        for (int j = 0; j < jsonDestinationsArray.length(); ++j) {
                            jsonDestinationsObject = jsonDestinationsArray.getJSONObject(j);
                            ip = jsonDestinationsObject.optString("ipaddress", null);
                            port = jsonDestinationsObject.optInt("port", 443);

                            if (ip != null) {
                                destination = new Destination(ip, port);
                                destinationList.add(destination);
                            }
                        }

                        // A server whose destinations all lack an address still gets a Dns entry,
                        // with an empty array.
                        destinationArray = new Destination[destinationList.size()];
                        destinationArray = destinationList.toArray(destinationArray);

                        dns = new Dns(serverName, destinationArray);
                        dnsList.add(dns);
                    }
                }

                // Unlike settings and proxies, the dns extra is added even when the list is empty.
                intent.putParcelableArrayListExtra("dns", dnsList);
            }
        } catch (JSONException e) {}
    }

    /**
     * Converts element by element, recursing into nested arrays and objects so the result holds
     * only lists, maps and plain values.
     */
    private List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < array.length(); ++i) {
            Object value = array.get(i);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Key order in the result follows HashMap, not the JSON text; nested values are converted
     * through jsonArrayToList and this method.
     */
    private Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        String key;
        Object value;

        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            key = keys.next();
            value = object.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param messageId message id
     * @param messageCreatedDate push date
     * @param title title of the push
     * @param content description of the push
     * @param viewType view type
     * @param url url of the website
     * @param buttonText description of the button
     * @param playSound boolean value to play sound
     * @param clearTask if true the activity is started single-top in a new task and brought to the front
     */
    private void showNotification(String messageId, String messageCreatedDate,
                                  String title, String content, String viewType,
                                  String url, String buttonText,
                                  boolean playSound,
                                  boolean fromBackground,
                                  boolean clearTask) {
        // The channel id comes from resources; on Android versions with notification channels, a
        // notification on a channel that does not exist is not shown.
        String channelId = getResources().getString(R.string.default_notification_channel_id);
        Log.d(TAG, ">>> [sendNotification] channel id: " + channelId);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Intent intent;

        if (clearTask) {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The extras repeat the in-app broadcast's keys except Sound, so both delivery paths carry
        // the same message fields.
        intent.putExtra("MessageStatusId", messageId);
        intent.putExtra("MessageStatusCreated", messageCreatedDate);
        intent.putExtra("PushNotification", true);
        intent.putExtra("Title", title);
        intent.putExtra("Content", content);
        intent.putExtra("ViewType", viewType);
        intent.putExtra("Url", url);
        intent.putExtra("Button", buttonText);
        Logger.debug("NOTIFICATIONGCM","[sendNotification] Push notification available: ViewType: " + viewType + ", Title: " + title);

        // FLAG_ONE_SHOT lets the PendingIntent fire only once, and FLAG_IMMUTABLE keeps its extras
        // from being changed by the sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setAutoCancel(true);

        // Chooses the defaults mask by playSound; when sound is on, the default notification
        // ringtone is also set explicitly below.
        if (playSound) {
            notificationBuilder.setDefaults(5);
        } else {
            notificationBuilder.setDefaults(4);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        notificationBuilder.setContentText(content);

        if (playSound) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Logger.debug("PUSH", "sendNotification: sound = " + playSound);
        // With a fixed id, each new notification replaces the previous one instead of stacking.
        notificationManager.notify(112, notificationBuilder.build());
    }
}
