/*
 * Shows notification messages in an expandable list. Each NotiboxMessage is one group: its header
 * shows title, short text, age and read state, and its single child shows the full detail with an
 * optional action button. Both views parse the message's m_MessageContent as JSON and read "title"
 * (falling back to "subject") and the required "content" key; a body that fails to parse leaves
 * the row as inflated or recycled. setInflater must be called before the list asks for any view,
 * because both view methods inflate through that field. Tapping the action button marks the
 * message Opened through the application's contacts plugin and broadcasts the view type and URL.
 */
package app.adapters;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.SmartVoip.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.log.Logger;
import shared.MobileVoip.MobileApplication;

public class NotiboxAdapter extends BaseExpandableListAdapter {
	/**
	 * Held by reference; group positions index straight into this list, and the button handler
	 * looks messages up here again at click time.
	 */
	public ArrayList<NotiboxMessage> messages;
	public LayoutInflater inflater;
	MobileApplication application;

	/**
	 * viewResourceId is not used; the layouts are fixed inside the view methods.
	 */
	public NotiboxAdapter(MobileApplication application, int viewResourceId, ArrayList<NotiboxMessage> entries) {
		super();
		this.messages = entries;
		this.application = application;
	}

	/**
	 * The value is taken as milliseconds since the epoch, or as seconds when below 1e12 (as in
	 * timeAgo), and is shown as day/month hour:minute in the default time zone, e.g. "07/03 14:05".
	 */
	private String formatEpochTime(long millis) {
		if (millis < 1000000000000L) millis *= 1000L;
		Date date = new Date(millis);
		// A new formatter is built on each call and uses the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");
		String date_ = format.format(date);
		Logger.debug("NOTIBOXADAPTER", "Epoch seconds: " + millis + ", formated: " + date_);
		return date_;
	}

	/**
	 * Turns a creation timestamp into a short relative age. Example: a difference of 5,400,000 ms
	 * (90 minutes) is past one hour but under a day, so it gives 5,400,000 / 3,600,000 = 1, "1h
	 * ago"; 36 hours gives "yesterday" and 80 hours gives "3d ago".
	 */
	private String timeAgo(long timestamp) {
		// Timestamps given in seconds are converted to milliseconds
		if (timestamp < 1000000000000L) timestamp *= 1000L;

		long now = System.currentTimeMillis();
		// Zero, negative and future timestamps give an empty label instead of a negative age.
		if (timestamp > now || timestamp <= 0) return "";

		long diff = now - timestamp;
		long min = 60_000;
		long hr = 3_600_000;
		long day = 86_400_000;

		if (diff < min) return "just now";
		if (diff < hr) return (diff / min) + "m ago";
		if (diff < day) return (diff / hr) + "h ago";
		if (diff < 2 * day) return "yesterday";
		return (diff / day) + "d ago";

	}

	/**
	 * Text that is not a decimal integer, such as "abc", gives 0 instead of throwing, and 0 never
	 * shows the action button.
	 */
	private static int parseViewType(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * Each group has one child, so the child index is ignored and the group's message is returned.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return messages.get(groupPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		NotiboxMessage message = messages.get(groupPosition);
		JSONObject openObject = null;
		View row = convertView;

		if (convertView == null) {
			row = inflater.inflate(R.layout.listview_row_notibox_item_detail, null);
		}

		try {
			openObject = new JSONObject(message.m_MessageContent);
			Logger.debug("My App", "[NotiboxAdapter::getChildView] > group: " + groupPosition + ", child: " + childPosition + ", content: " + openObject.toString().replace("%", "%%"));
		} catch (Throwable t) {
			// On a parse failure the row is returned without its tag or texts being set.
			Logger.error("My App", "Could not parse malformed JSON: \"" + openObject + "\"");
			return row;
		}

		row.setTag(message);

		TextView tvTitle = ((TextView) row.findViewById(R.id.tvTitle));
		TextView tvTime = ((TextView) row.findViewById(R.id.tvTime));
		TextView tvContent = ((TextView) row.findViewById(R.id.tvContent));
		TextView tvRowIndex = ((TextView) row.findViewById(R.id.tvRowIndex));
		TextView tvViewtype = ((TextView) row.findViewById(R.id.tvViewtype));
		TextView tvUrl = ((TextView) row.findViewById(R.id.tvUrl));
		Button btAction = ((Button) row.findViewById(R.id.btAction));
		TextView empty_notification_list = (TextView) row.findViewById(R.id.empty_notification_list);
		TextView tvStatusId = ((TextView) row.findViewById(R.id.tvStatusId));
		long createTs = message.m_MessageStatusCreatedTimestamp;

		// Final copies let the click listener below read these views when the button is tapped.
		final TextView viewtype = tvViewtype;
		final TextView urlText = tvUrl;
		final TextView rowText = tvRowIndex;

		try {
			String viewTypeStr = openObject.optString("viewtype");
			String subject = openObject.optString("title");
			// getString throws when "content" is missing, which skips the rest of the binding,
			// including the button setup; the other keys use optString and fall back to empty
			// text.
			String content = openObject.getString("content");
			String urlStr = openObject.optString("url");
			String btText = openObject.optString("buttontext");

			if (subject == null || subject.isEmpty()) subject = openObject.optString("subject");

			viewtype.setText(viewTypeStr);
			tvTitle.setText(subject);
			String sDateTime = formatEpochTime(createTs);
			tvTime.setText(sDateTime);
			tvContent.setText(content);
			urlText.setText(urlStr);
			// The group position is stored as text so the click handler can parse it back and find
			// this row's message.
			rowText.setText(String.format(Locale.US, "%d", groupPosition));

			if (btAction != null) {
				btAction.setBackground(ContextCompat.getDrawable(application, R.drawable.custom_btn));

				// The button shows only for a positive numeric view type that is not the plain
				// Notibox type. A viewtype that is not decimal integer text hides the button.
				if (viewTypeStr != null && !viewTypeStr.isEmpty() && (parseViewType(viewTypeStr) > 0) && (parseViewType(viewTypeStr) != PushNotificationViewType.Notibox.getNumericType())) {
					btAction.setVisibility(View.VISIBLE);
					btAction.setText(btText);
				} else {
					btAction.setVisibility(View.INVISIBLE);
				}

				// A new listener is set on every bind, so a recycled row acts on the view type,
				// URL and index it was last bound with.
				btAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String sViewtype = viewtype.getText().toString();
						int index = Integer.parseInt(rowText.getText().toString());
						NotiboxMessage message = messages.get(index);
						Logger.debug("NOTIBOXADAPTER", "[" + this.getClass().getName() + "] > onClick() -> row index: " + index + ", messageStatusId: " + message.m_MessageSatusID);

						// The message is marked Opened before any navigation, even when no view
						// type is present.
						application.contactsPlugin.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);

						if (sViewtype != null && !sViewtype.isEmpty()) {
							openAction(sViewtype, urlText.getText().toString());
						}
					}
				});

				// Only these two application types get the push content background; other types
				// keep whatever background the row already has.
				if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) {
					row.setBackgroundColor(ContextCompat.getColor(application, R.color.PushContentBackgroundColor));
				} else if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls) {
					row.setBackgroundColor(ContextCompat.getColor(application, R.color.PushContentBackgroundColor));
				}

			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return row;
	}

	private void openAction(String type, String url) {
		Logger.info("NOTIBOXADAPTER", "[" + NotiboxAdapter.class.getName() + "] > openAction() -> viewtype: " + type + ", url: " + url);

		// The action string and the "Url" and "ViewType" extras must match what the receiver of
		// this broadcast listens for.
		Intent broadCastIntent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
		broadCastIntent.putExtra("Url", url);
		broadCastIntent.putExtra("ViewType", type);
		application.sendBroadcast(broadCastIntent);
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return arg1;
	}

	@Override
	public int getChildrenCount(int arg0) {
		// Exactly one detail child per message, matching getChild and getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public long getGroupId(int arg0) {
		return arg0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_row_notibox_item, null);
		}

		// With no messages there is nothing to bind, so the inflated row is returned as is.
		if (messages.size() == 0) {
			return convertView;
		}

		final NotiboxMessage message = messages.get(groupPosition);

		JSONObject ja = null;
		try {
			ja = new JSONObject(message.m_MessageContent);
		} catch (Throwable t) {
			Logger.debug("NOTIBOXADAPTER",
					"Could not parse malformed JSON: \"" + ja + "\"");
			return convertView;
		}

		convertView.setTag(message);

		TextView subject = ((TextView) convertView.findViewById(R.id.push_message_title));
		TextView shortText = ((TextView) convertView.findViewById(R.id.push_message_short));
		TextView time = ((TextView) convertView.findViewById(R.id.push_time));
		ImageView notificationIcon = ((ImageView) convertView.findViewById(R.id.notification_icon));
		ImageView messageLogo = ((ImageView) convertView.findViewById(R.id.push_message_logo));
		// The stored outbox status decides the read or unread styling below.
		IUserAccount.OutboxStatus status = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);
		long createTs = message.m_MessageStatusCreatedTimestamp;

		try {
			@SuppressWarnings("unused") String viewType = ja.optString("viewtype");
			String subjectText = ja.optString("title");
			String content = ja.getString("content");

			if (subjectText == null || subjectText.isEmpty()) subjectText = ja.optString("subject");


			subject.setText(subjectText);
			shortText.setText(content);

			// Headers show a relative age, while the detail row shows the absolute day and time
			// from the same timestamp.
			time.setText(timeAgo(createTs));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// New and Unread are styled alike, with the notification icon and blue logo; every other
		// status is greyed out.
		switch (status) {
			case New:
				notificationIcon.setVisibility(View.VISIBLE);
				messageLogo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_blue));
				subject.setTextColor(ContextCompat.getColor(application, R.color.ContentText));
				break;

			case Unread:
				notificationIcon.setVisibility(View.VISIBLE);
				messageLogo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_blue));
				subject.setTextColor(ContextCompat.getColor(application, R.color.ContentText));
				break;

			default:
				notificationIcon.setVisibility(View.INVISIBLE);
				messageLogo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_grey));
				subject.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
				shortText.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
				time.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
				break;

		}

		// An expanded group is always drawn as read and highlighted, overriding the status styling
		// above.
		if (isExpanded) {
			convertView.setBackgroundColor(ContextCompat.getColor(application, R.color.ListRowSelected));
			notificationIcon.setVisibility(View.INVISIBLE);
			messageLogo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_grey));
			subject.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
			shortText.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
			time.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
		} else {
			// A collapsed row is highlighted when its message is marked selected or when the view
			// itself is selected.
			if (message.m_bSelected || convertView.isSelected()) convertView.setBackgroundColor(ContextCompat.getColor(application, R.color.ListRowSelected));
			else convertView.setBackgroundColor(ContextCompat.getColor(application, R.color.ListRowBackground));
		}

		return convertView;

	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which change as messages are added or removed, so they are
		// reported as unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Detail rows are not selectable; interaction goes through the action button.
		return false;
	}
}
