/*
 * Fills a settings sheet grid with one card per SettingItem, showing its title and icon and
 * storing its layout id on the card. A tap dismisses the sheet and then dispatches on that id.
 * Some ids open a fragment in the current activity; others start the forgot-password,
 * forgot-username or registration flow with an analytics event. One id toggles the proximity
 * sensor in place, and the account entry is gated by the product number. setItemVisibility moves
 * items between the shown list and a hidden list and refreshes the grid, so the list passed to the
 * constructor is changed in place.
 */
package app.adapters;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioSettings;
import app.callcontrol.DialogBuilder;
import app.callerid.AccountFragment;
import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.RegistrationFragment;
import app.callerid.SettingsSheetFragment;

import app.core.log.TraceLog;

import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.widgets.SettingsCardview;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>
{
   /**
    * Same list object the caller passed in; removals and insertions here change it for the caller
    * too.
    */
   List<SettingsSheetFragment.SettingItem> items;
   /**
    * Items removed by setItemVisibility with GONE, kept so they can be shown again later.
    */
   List<SettingsSheetFragment.SettingItem> hiddenItems;
   SettingsSheetFragment dialog;
   LayoutInflater inflater;

   public SettingsAdapter(SettingsSheetFragment dialog, List<SettingsSheetFragment.SettingItem> items)
   {
      this.items = items;
      this.dialog = dialog;
      // The inflater is taken from the sheet's context at construction time.
      inflater = LayoutInflater.from(dialog.getContext());
      this.hiddenItems = new ArrayList();
   }

   @Override
   public int getItemCount()
   {
      return items.size();
   }

   @Override
   public void onBindViewHolder(SettingsViewHolder holder, int position)
   {
      holder.title.setText(items.get(position).getTitle());
      holder.icon.setImageResource(items.get(position).getIconRes());
      // The click handler switches on this id, which may be a layout id or a drawable id depending
      // on the entry.
      holder.card.settingId = items.get(position).getLayoutId();
      holder.card.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            SettingsCardview card = (SettingsCardview) view;
            TextView titleTextView = view.findViewById(R.id.gridText);
            CharSequence title = titleTextView.getText();

            // The sheet is dismissed before the action runs, so every branch, including the
            // proximity toggle and the account toast, happens with the sheet closed.
            dialog.dismiss();
            switch (card.settingId)
            {
               case R.drawable.ic_forgot_password_white_36dp:
                  // Sends the menu analytics event before opening the screen; the current activity
                  // is cast to MainActivity, so this entry only works while that activity is
                  // current.
                  MobileApplication.instance.getServiceManager().sendEventWithLabel(BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                          BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                          BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));

                  ((MainActivity)BaseActivity.currentActivity).openForgotPassword();
                  break;
               case R.drawable.ic_forgot_username_white_36dp:
                  MobileApplication.instance.getServiceManager().sendEventWithLabel(BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                          BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                          BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));

                  ((MainActivity)BaseActivity.currentActivity).openForgotUsername();
                  break;
               case R.drawable.ic_person_add_white_36dp:
                  // Registration needs a network connection; without one, an alert with a single
                  // OK button is shown and nothing opens.
                  if(NetworkInfoUtils.isNetworkAvailable(BaseActivity.currentActivity))
                  {
                     MobileApplication.instance.getServiceManager().sendEventWithValue(
                             BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                             BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_NewUser),
                             BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                     BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);
                  }
                  else
                  {
                     DialogBuilder.DialogBuilderButtons.DialogButton button = new DialogBuilder.DialogBuilderButtons.DialogButton(BaseActivity.currentActivity.getString(R.string.Global_ButtonTextOk), null);

                     MobileApplication.instance.userAccountHandler.showAlertDialog(
                             BaseActivity.currentActivity.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                             BaseActivity.currentActivity.getString(R.string.SettingsActivity_CreateUserNoConnection),
                             button, null);
                  }
                  break;
               case R.drawable.ic_proximity_on_36dp:
                  // The toggle runs under the shared CLock lock; the finally block ends the trace
                  // and releases the lock even if a step throws.
                  CLock.getInstance().myLock();
                  TraceLog.begin();
                  try
                  {
                     boolean state = false;

                     // Reads the current setting and inverts it, so enabled becomes disabled and
                     // disabled becomes enabled.
                     state = AudioSettings.getInstance().isProximitySensorEnabled() == false;
                     AudioSettings.getInstance().setProximitySensorEnabled(state);

                     MobileApplication.instance.userAccountHandler.showToast("Proximity Sensor is " + (state == true ? "enabled" : "disabled"), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

                     MobileApplication.instance.getApplicationType();

                     // The card's own icon is swapped to show the new state, and the analytics
                     // event is sent only when that icon view is found.
                     ImageView img = (ImageView)view.findViewById(R.id.gridIcon);
                     if(img != null)
                     {
                        if(state)
                        {
                           // Enabled
                           img.setImageResource(R.drawable.ic_proximity_on_36dp);
                        }
                        else
                        {
                           // Disabled
                           img.setImageResource(R.drawable.ic_proximity_off_36dp);
                        }

                        if(MobileApplication.instance != null)
                        {
                           MobileApplication.instance.getServiceManager().sendEventWithLabel(view.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                   view.getResources().getString(R.string.AnalyticsEventAction_ProximitySensor),
                                   view.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                        }
                     }
                  }
                  finally
                  {
                     TraceLog.end();
                     CLock.getInstance().myUnlock();
                  }
                  break;
               case R.layout.fragment_volume_control:
                  // These entries each open their fragment in the current activity under a fixed
                  // tag name.
                  BaseActivity.currentActivity.showFragment(VolumeControlFragment.class, null, null, "Volume Control", null);
                  break;
               case R.layout.fragment_callerid:
                  BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "Caller ID", null);
                  break;
               case R.layout.fragment_diagnose:
                  BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                  break;
               case R.layout.fragment_localaccess_wizard:
                  BaseActivity.currentActivity.showFragment(LocalAccessFragment.class, null, null, "Local Access", null);
                  break;
               case R.layout.fragment_account:
                  IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
                  // When the product number cannot be read, neither the toast nor the account
                  // screen appears.
                  if(UserAccount.getInstance().GetWxxProductNr(wxxProduct))
                  {
                     int wxxProductNr = wxxProduct.wxxProductNr;
                     // For these three product numbers, a toast with the product number is shown,
                     // and the break leaves the switch without opening the account screen.
                     if(wxxProductNr == 606 || wxxProductNr == 193 || wxxProductNr == 207)
                     {
                        Toast.makeText(view.getContext(), title + "wxxProductNr: " + wxxProduct.wxxProductNr, Toast.LENGTH_SHORT).show();
                        break;
                     }

                     BaseActivity.currentActivity.showFragment(AccountFragment.class, null, null, "Account", null);
                  }
                  break;
               case R.layout.fragment_feedback:
                  BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Customer Service", null);
                  break;
            }
         }
      });
   }

   @Override
   public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // Every card uses the same grid layout; viewType is not used.
      View itemView = inflater.inflate(R.layout.settings_grid_layout, parent, false);

      return new SettingsViewHolder(itemView);
   }

   /**
    * Caches the card's title, icon and card views so binding does not search the layout each time.
    */
   public class SettingsViewHolder extends RecyclerView.ViewHolder
   {
      TextView title;
      ImageView icon;
      SettingsCardview card;

      public SettingsViewHolder(View itemView)
      {
         super(itemView);

         title = itemView.findViewById(R.id.gridText);
         icon = itemView.findViewById(R.id.gridIcon);
         card = itemView.findViewById(R.id.cardview_generic);
      }
   }

   /**
    * Hides or shows the entry whose layout id equals id; any visibility other than View.GONE
    * counts as showing, and an id that matches no entry changes nothing.
    */
   public void setItemVisibility(int id, int visibility)
   {
      if(visibility == View.GONE)
      {
         for(SettingsSheetFragment.SettingItem item : items)
         {
            if(item.getLayoutId() == id)
            {
               hiddenItems.add(item);
               // Returning right after the removal stops the loop before its iterator is used
               // again, which would throw ConcurrentModificationException; only the first match is
               // hidden.
               items.remove(item);
               notifyDataSetChanged();
               return;
            }
         }
      }
      else
      {
         boolean bFound = false;
         // Showing is skipped when the entry is already in the shown list.
         for(SettingsSheetFragment.SettingItem item : items)
         {
            if(item.getLayoutId() == id)
            {
               bFound = true;
            }
         }

         if(bFound == false)
         {
            for(SettingsSheetFragment.SettingItem item : hiddenItems)
            {
               if(item.getLayoutId() == id)
               {
                  // A restored entry goes to the front of the grid, not back to its earlier
                  // position.
                  items.add(0, item);
                  notifyDataSetChanged();
                  return;
               }
            }
         }
      }
   }
}
