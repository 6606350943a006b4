/*
 * Lets the logged-in user see their sent and received invitations, resend, accept or reject them,
 * and invite new people by email or by SMS. init reads the user, attaches the list adapter, starts
 * a background load of invites and connects list clicks to a dialog whose buttons start background
 * send, confirm or reject calls. Each background call hands its result to a @UiThread method that
 * shows a response dialog and updates the adapter row. The invite dialog's text field, the two
 * contact-picker dialogs and the shared selectedContacts list work together: picked emails are
 * appended into that field, while picked phone numbers are texted directly. Without a logged-in
 * user the activity finishes and posts a LogoutEvent.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.adapters.InviteListAdapter;
import eu.rallanor.dao.User;
import eu.rallanor.data.Invite;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.json.response.GetInvitesJsonResponse;
import eu.rallanor.json.response.InviteJsonResponse;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.listeners.DismissDialogOnClickListener;
import eu.rallanor.managers.UserManager;
import eu.rallanor.utils.MapPostDataLoader;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.invitations)
public class InviteActivity extends Activity implements TextView.OnEditorActionListener {
    private static final String TAG = "Invites";

    /**
     * Injected string resources used as dialog titles, button labels and messages.
     */
    @StringRes(R.string.reject)
    String reject;
    @StringRes(R.string.cancel)
    String cancel;
    @StringRes(R.string.error)
    String error;
    @StringRes(R.string.invitation)
    String invitation;
    @StringRes(R.string.invite)
    String invite;
    @StringRes(R.string.no_response)
    String no_response;
    @StringRes(R.string.user_has_no_invites)
    String user_has_no_invites;

    /**
     * Performs the server requests; each wrapper below catches its IOException so background
     * methods never throw it.
     */
    @Bean
    MapPostDataLoader mDataLoader;
    @Bean
    UserManager mUserManager;

    /**
     * Holds the first_invite_screen flag that decides whether the one-time info dialog is shown.
     */
    @Pref
    MapPostPref_ mPrefs;

    /**
     * Text field of the most recent invite dialog, replaced on each showInviteDialog call; read by
     * the Send button, onEditorAction and the email picker's Done button.
     */
    private EditText user;
    private SimpleAdapter smsListAdapter;
    private InviteListAdapter listAdapter;

    /**
     * Progress bars of the latest SMS and email picker dialogs; each is reassigned whenever its
     * picker opens.
     */
    private ProgressBar progressSMS;
    private ProgressBar progress;
    private SimpleAdapter contactListAdapter;
    /**
     * Kept weakly so onDestroy can dismiss the first-run info dialog without holding it; stays
     * null when that dialog was never shown.
     */
    private WeakReference<Dialog> mDialog;
    private Dialog mInviteDialog;

    @ViewById(android.R.id.list)
    ListView inviteList;

    /**
     * Sender identity passed to every server call and placed in the SMS text; the client id is
     * sent only when confirming.
     */
    String mUserEmail;
    String mUserClientId;

    /**
     * When true, the invite dialog opens by itself once init finishes, or after the first-run info
     * dialog is acknowledged.
     */
    @Extra
    boolean new_invite = false;

    /**
     * Runs after the views are injected; inviteList must already be bound before the adapter is
     * attached.
     */
    @AfterViews
    void init() {
        final User user = mUserManager.getLoggedInUser();
        if (user != null) {
            mUserEmail = user.getEmail();
            // A missing client id is sent as the string "-1".
            mUserClientId = user.getClientId() == null ? "-1" : String.valueOf(user.getClientId());

            // Adapter starts with no data; its items list is filled later by fillInviteList and
            // indexed by list position in the click handler.
            listAdapter = new InviteListAdapter(this, null, R.layout.invite, new String[]{"email", "sent_date", "received_date", "status", "invite_type"}, new int[]{R.id.email, R.id.sent_date, R.id.received_date, R.id.status, R.id.invite_type});
            inviteList.setAdapter(listAdapter);

            // Starts on a background thread and returns at once; results reach the adapter through
            // fillInviteList, so the adapter must be set first.
            loadInvitesAsync();

            final ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.empty);
            progressBar.setVisibility(View.INVISIBLE);

            inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                    // The invite and its position are captured so the response handlers can update
                    // that same row later.
                    final Invite invite = listAdapter.items.get(position);

                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            // OK sends or confirms, Reject rejects, and the neutral Cancel button
                            // only dismisses.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                sendOrConfirmInviteAsync(invite, position);
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                rejectInviteAsync(invite, position);
                            }
                            dialogInterface.dismiss();
                        }
                    };

                    final AlertDialog.Builder builder = new AlertDialog.Builder(InviteActivity.this).setTitle(getResources().getString(R.string.invite_title));

                    // Invites the user sent offer a resend; received ones ask for acceptance.
                    if (invite.sent) {
                        builder.setMessage(String.format(getResources().getString(R.string.resend_invite), invite.email));
                    } else {
                        builder.setMessage(String.format(getResources().getString(R.string.ask_accept), invite.email));
                    }

                    builder.setNegativeButton(reject, clickListener).setPositiveButton(android.R.string.ok, clickListener).setNeutralButton(cancel, clickListener).create().show();
                }
            });

            ((Button) findViewById(R.id.invite)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showInviteDialog();
                }
            });

            ((Button) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InviteActivity.this.finish();
                }
            });

            // The flag is saved before the info dialog is shown, so it appears only on the first
            // visit; the auto-opened invite dialog waits for that dialog's button.
            if (!mPrefs.first_invite_screen().get()) {
                mPrefs.edit().first_invite_screen().put(true).apply();
                mDialog = new WeakReference<Dialog>(DialogUtils.showInfoDialog(this, R.string.first_invite_screen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int whichButton) {
                        showInviteDialogOnExtra();
                    }
                }));
            } else {
                showInviteDialogOnExtra();
            }
        } else {
            // No logged-in user: the screen closes and the logout event lets other components
            // react.
            finish();
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the first-run info dialog if it is still referenced, so it does not outlive
        // the activity.
        DialogUtils.destroy(mDialog);
        super.onDestroy();
    }

    /**
     * Does nothing unless the activity was started with new_invite set.
     */
    void showInviteDialogOnExtra() {
        if (new_invite) {
            showInviteDialog();
        }
    }

    /**
     * Called from loadContactsAsync on a background thread, hence the UI-thread hop; progress is
     * null if the email picker was never opened.
     */
    @UiThread
    void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows dialog with specific title and message
     */
    private void showResponseDialog(String title, String message) {
        // Background results can arrive after the activity started finishing; no dialog is built
        // for a closing window.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DismissDialogOnClickListener()).create().show();
        }
    }

    /**
     * Shows dialog for receiving email from user or manually.
     */
    private void showInviteDialog() {
        // A new dialog is built on every call, and both mInviteDialog and user are repointed to
        // it.
        final Dialog dialog = new Dialog(this);
        mInviteDialog = dialog;

        dialog.setContentView(R.layout.join_account);
        dialog.setTitle(getResources().getString(R.string.send_email_invitation));

        user = (EditText) dialog.findViewById(R.id.code);
        user.setOnEditorActionListener(this);

        final Button send = (Button) dialog.findViewById(R.id.send);

        // The button label is the invite string in upper case for the device locale.
        send.setText(invite.toUpperCase(Locale.getDefault()));
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Whatever the email picker appended is part of this text.
                String value = user.getText().toString().trim();

                // Spaces around each comma are dropped, so "a@x, b@y" sends "b@y".
                final String[] items = value.split("\\s*,\\s*");

                dialog.dismiss();
                // invite runs in the background and posts one request per item; an empty field
                // splits to a single empty string, which sendInvite turns into null, so the user
                // sees the no-response error dialog.
                invite(items);
            }
        });

        ((ImageButton) dialog.findViewById(R.id.contacts)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactEmailDialog();
            }
        });

        ((ImageButton) dialog.findViewById(R.id.sms)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendSMSDialog();
            }
        });

        ((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Items are sent one after another on one background thread; position -1 tells inviteSent to
     * find any existing row by invite id instead of by position.
     */
    @Background
    void invite(String[] items) {
        for (final String item : items) {
            inviteSent(sendInvite(item), -1);
        }
    }

    /**
     * Cached phone rows keyed name, number and checked; filled once and reused by later SMS
     * pickers, and also the adapter's backing list.
     */
    ArrayList<Map<String, Object>> smsContacts = new ArrayList<Map<String, Object>>();

    /**
     * Shows dialog for sending sms to contacts to invite.
     */
    private void showSendSMSDialog() {
        // Reuses the contacts layout; here the email text view shows the phone number.
        final Dialog contactsDialog = new Dialog(InviteActivity.this);

        contactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactsDialog.setContentView(R.layout.contacts);

        final ListView list = (ListView) contactsDialog.findViewById(R.id.list);

        // The handler below reads this field, so the bar of the latest opened picker is the one
        // hidden.
        progressSMS = (ProgressBar) contactsDialog.findViewById(R.id.progressBar);
        // The Boolean under "checked" is bound to each row's checkbox.
        smsListAdapter = new SimpleAdapter(this, smsContacts, R.layout.contact_email_item, new String[]{"name", "number", "checked"}, new int[]{R.id.contact_name, R.id.contact_email, R.id.checkbox});
        list.setAdapter(smsListAdapter);

        ((Button) contactsDialog.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "contact" value stored by onCheckboxClicked holds the phone number in this
                // picker; one SMS and one confirmation dialog are produced per selected contact.
                if (selectedContacts != null && selectedContacts.size() > 0) {
                    for (final Map<String, String> contact : selectedContacts) {
                        Log.v(TAG, "contact: " + contact);
                        sendSMS(contact.get("contact"));
                        showResponseDialog(invitation, String.format(getResources().getString(R.string.sms_sent), contact.get("name")));
                    }
                    // Clearing the selection and the checked flags makes the next picker open with
                    // nothing ticked.
                    selectedContacts.clear();
                    uncheckContacts();
                }
                contactsDialog.dismiss();
            }
        });

        ((Button) contactsDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the selection without sending anything.
                selectedContacts.clear();
                uncheckContacts();
                contactsDialog.dismiss();
            }
        });

        contactsDialog.show();

        // 1 - add item
        // 0 - hide progress
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    smsContacts.add((Map<String, Object>) msg.obj);
                    smsListAdapter.notifyDataSetChanged();
                } else {
                    if (msg.what == 0) {
                        if (progressSMS != null) {
                            progressSMS.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };

        // Contacts are read once; later openings reuse the cache and only hide the progress bar.
        if (smsContacts.size() == 0) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // All phone rows sorted by display name; each row is posted separately, so
                        // the list grows while loading.
                        final Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        try {
                            while (phones.moveToNext()) {
                                final String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                final String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                Map<String, Object> item = Maps.newHashMap();
                                item.put("name", name);
                                item.put("number", number);
                                item.put("checked", false);

                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = item;

                                handler.sendMessage(msg);
                            }
                        } finally {
                            phones.close();
                        }
                        // The hide message follows a completed read; if the query or the loop
                        // throws, the exception is caught below and no hide message is sent.
                        handler.sendEmptyMessage(0);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            };
            thread.start();
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Sends SMS to specific
     * phone number
     */
    private void sendSMS(String phone_number) {
        Log.v(TAG, "phone_number: " + phone_number);

        // The first format argument for the SMS text; the user's email is the second.
        final String title = "http://download.example/app";
        final String message = String.format(getResources().getString(R.string.sms_invite), title, mUserEmail);

        Log.v(TAG, "message: " + message);

        // get default instance of SmsManager
        final SmsManager smsManager = SmsManager.getDefault();
        // The text is split into parts that fit single messages and sent as one multipart message;
        // the null intents mean no sent or delivery callbacks.
        final ArrayList<String> divideMessage = smsManager.divideMessage(message);

        smsManager.sendMultipartTextMessage(phone_number, null, divideMessage, null, null);

        // A copy is inserted into the sent-messages provider so the text also appears in the
        // device's message history.
        final ContentValues values = new ContentValues();
        values.put("address", phone_number);
        values.put("body", message);
        getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    }

    /**
     * Cached email rows keyed name, email and checked; filled once by loadContactsAsync through
     * addContacts and reused across pickers.
     */
    ArrayList<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();

    /**
     * Shows dialog for getting device items
     * with contacts.
     */
    private void showContactEmailDialog() {
        final Dialog contactsDialog = new Dialog(InviteActivity.this);

        contactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactsDialog.setContentView(R.layout.contacts);

        final ListView list = (ListView) contactsDialog.findViewById(R.id.list);

        // hideProgress reads this field once the background load ends.
        progress = (ProgressBar) contactsDialog.findViewById(R.id.progressBar);
        contactListAdapter = new SimpleAdapter(this, contacts, R.layout.contact_email_item, new String[]{"name", "email", "checked"}, new int[]{R.id.contact_name, R.id.contact_email, R.id.checkbox});

        list.setAdapter(contactListAdapter);

        ((Button) contactsDialog.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected emails are joined with commas and the trailing comma is cut off; for
                // example a field holding "a@x" plus picks b@y and c@z gives "b@y,c@z," and then
                // "a@x,b@y,c@z". The non-empty check keeps the substring call valid.
                if (selectedContacts != null && selectedContacts.size() > 0) {
                    String emails = "";
                    for (final Map<String, String> contact : selectedContacts) {
                        emails += contact.get("contact") + ",";
                    }

                    // user is null until an invite dialog has been opened; the comma is added only
                    // when the field already holds text.
                    if (user != null) {
                        final String email = user.getText().toString().trim();
                        String delimiter = email.equals("") ? "" : ",";
                        user.setText(email + delimiter + emails.substring(0, emails.length() - 1));
                    }

                    selectedContacts.clear();
                    uncheckContacts();
                }
                contactsDialog.dismiss();
            }
        });

        ((Button) contactsDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedContacts.clear();
                uncheckContacts();
                contactsDialog.dismiss();
            }
        });

        contactsDialog.show();

        // Load only on the first opening; otherwise the cached rows are shown and the spinner is
        // hidden.
        if (contacts.size() == 0) {
            loadContactsAsync();
        } else {
            hideProgress();
        }
    }

    /**
     * Selections from both pickers as maps with keys name and contact; cleared on each Done or
     * Cancel.
     */
    private ArrayList<Map<String, String>> selectedContacts = new ArrayList<Map<String, String>>();

    /**
     * Controller for checkbox to add
     * or remove element from selected.
     */
    public void onCheckboxClicked(View view) {
        // Reads the name and contact text views that sit beside the checkbox in the same row.
        View parent = (View) view.getParent();
        String email = ((TextView) parent.findViewById(R.id.contact_email)).getText().toString();
        String name = ((TextView) parent.findViewById(R.id.contact_name)).getText().toString();
        final boolean checked = ((CheckBox) view).isChecked();

        final Map<String, String> map = Maps.newHashMap();
        map.put("name", name);
        map.put("contact", email);

        // Storing the state in the backing maps keeps the checkbox right when the adapter rebinds
        // the row.
        setContactChecked(name, email, checked);
        if (checked) {
            selectedContacts.add(map);
        } else {
            // HashMap equality compares contents, so this freshly built map removes the earlier
            // entry with the same name and contact.
            selectedContacts.remove(map);
        }

    }

    /**
     * Matches on both name and value across both caches, so every row with that pair is updated,
     * wherever it is listed.
     */
    private void setContactChecked(String name, String contact, boolean checked) {
        for (final Map<String, Object> item : contacts) {
            if (name.equals(item.get("name")) && contact.equals(item.get("email"))) {
                item.put("checked", checked);
            }
        }
        for (final Map<String, Object> item : smsContacts) {
            if (name.equals(item.get("name")) && contact.equals(item.get("number"))) {
                item.put("checked", checked);
            }
        }
    }

    private void uncheckContacts() {
        for (final Map<String, Object> item : contacts) {
            item.put("checked", false);
        }
        for (final Map<String, Object> item : smsContacts) {
            item.put("checked", false);
        }
    }

    /**
     * Sends invite to email.
     */
    private InviteJsonResponse sendInvite(String email) {
        // A null or empty address sends nothing and returns null.
        if (!Strings.isNullOrEmpty(email)) {
            try {
                final InviteJsonResponse inviteJsonResponse = mDataLoader.sendInvite(mUserEmail, email);
                // Only a successful response carrying an invite is marked as sent; failed
                // responses are still returned so inviteSent can show the server's text.
                if (inviteJsonResponse != null && inviteJsonResponse.status == 1 && inviteJsonResponse.invite != null) {
                    inviteJsonResponse.invite.sent = true;
                }
                return inviteJsonResponse;
            } catch (IOException ex) {
                Log.e(TAG, "Error", ex);
            }
        }
        return null;
    }

    /**
     * Gets invites.
     */
    private GetInvitesJsonResponse returnInvites() {
        // Returns null on IOException; loadInvitesAsync then reports through fillInviteList with
        // JsonResponse.empty() and an empty list.
        try {
            return mDataLoader.getInvites(mUserEmail);
        } catch (IOException ex) {
            Log.e(TAG, "Error", ex);
        }

        return null;
    }

    /**
     * Confirm invite.
     */
    private JsonResponse confirmInvite(String email, String id) {
        try {
            return mDataLoader.confirmInvite(email, id, mUserClientId);
        } catch (IOException ex) {
            Log.e(TAG, "Error", ex);
        }

        // Returns JsonResponse.empty() rather than null on IOException, so inviteConfirmed decides
        // by that object's status instead of its null branch.
        return JsonResponse.empty();
    }

    /**
     * Reject invite to email.
     */
    private JsonResponse rejectInvite(String email, String id, boolean sent) {
        try {
            return mDataLoader.rejectInvite(email, id, sent);
        } catch (IOException ex) {
            Log.e(TAG, "Error", ex);
        }

        return JsonResponse.empty();
    }

    /*
     * Invite if dialog search field performed search action.
     *
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView,
     *      int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Acts on key-down events and on editor actions that come with no event; other key events
        // return without inviting.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        final String value = user.getText().toString().trim();

        // Same splitting as the Send button, and the dialog is closed the same way; returning
        // false leaves the editor's default action handling in place.
        final String[] items = value.split("\\s*,\\s*");

        // Null only when the invite dialog was never shown.
        if (mInviteDialog != null) {
            mInviteDialog.dismiss();
        }
        invite(items);

        return false;
    }

    /**
     * Fills list with invites
     */
    @UiThread
    void fillInviteList(JsonResponse getInvitesJsonResponse, List<Invite> inviteList) {
        // A status of 0 means the server refused; its text is shown as the error.
        if (getInvitesJsonResponse.status == 0) {
            showResponseDialog(error, getInvitesJsonResponse.text);
        } else {
            // Items are appended to whatever the adapter already holds; the list is not cleared
            // first.
            if (inviteList.size() > 0) {
                for (Invite item : inviteList) {
                    listAdapter.addItem(item);
                }
                listAdapter.notifyDataSetChanged();
            } else {
                showResponseDialog(invitation, user_has_no_invites);
            }
        }
    }

    @Background
    void loadInvitesAsync() {
        final GetInvitesJsonResponse items = returnInvites();

        // Received and sent lists are merged, coping with either being null; for example 2
        // received and null sent yields just the 2 received.
        if (items != null) {
            Iterable<Invite> joined;

            // joins 2 lists
            if (items.received == null && items.sent == null) {
                joined = Lists.newArrayList();
            } else {
                if (items.received == null) {
                    // items.sent != null
                    joined = items.sent;
                } else if (items.sent == null) {
                    // items.received != null
                    joined = items.received;
                } else {
                    joined = Iterables.concat(items.received, items.sent);
                }
            }

            // When both lists are empty or absent, fillInviteList is not called and the list stays
            // empty.
            if (!Iterables.isEmpty(joined)) {
                final Ordering<Invite> ordering = Ordering.from(Invite.INVITE_SENT_TIME_COMPARABLE);
                // The sorted copy is an immutable list ordered by
                // Invite.INVITE_SENT_TIME_COMPARABLE, which is why the cast to List holds.
                joined = ordering.immutableSortedCopy(joined);
                fillInviteList(items, (List<Invite>) joined);
            }
        } else {
            fillInviteList(JsonResponse.empty(), Collections.<Invite>emptyList());
        }
    }

    /**
     * Runs on the UI thread because the adapter's backing list may only change there.
     */
    @UiThread
    void addContacts(Map<String, Object> item) {
        contacts.add(item);
        contactListAdapter.notifyDataSetChanged();
    }

    @Background
    void loadContactsAsync() {
        try {
            ContentResolver cr = getContentResolver();
            // Contacts are read sorted by name, then one email query is run per contact id.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);

            try {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        try {
                            while (emails.moveToNext()) {
                                final String name = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                final String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                // Values without an "@" are skipped.
                                if (email.contains("@")) {
                                    Log.v(TAG, "Name: " + name + " Email: " + email);

                                    final Map<String, Object> item = Maps.newHashMap();
                                    item.put("name", name);
                                    item.put("email", email);
                                    item.put("checked", false);
                                    addContacts(item);
                                }
                            }
                        } finally {
                            emails.close();
                        }
                    }
                }
            } finally {
                cur.close();
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "Failed to read contacts", ex);
        }

        hideProgress();
    }

    @UiThread
    void inviteSent(InviteJsonResponse result, int position) {
        if (result != null) {
            if (result.status == 0) {
                showResponseDialog(error, result.text);
            } else {
                showResponseDialog(invitation, result.text);

                if (result.invite != null) {
                    // For typed addresses the row is found by invite id; with no match nothing is
                    // removed and the invite is simply added.
                    if (position == -1) {
                        for (int i = 0; i < listAdapter.items.size(); i++) {
                            final Invite item = listAdapter.items.get(i);
                            if (item.id.equals(result.invite.id)) {
                                listAdapter.removeItem(i);
                                break;
                            }
                        }
                    } else {
                        // A resend from the list replaces the clicked row, for example row 3 is
                        // removed and the returned invite added.
                        listAdapter.removeItem(position);
                    }
                    listAdapter.addItem(result.invite);
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else {
            showResponseDialog(error, no_response);
        }
    }

    /**
     * On success the invite is marked confirmed "1" and written back into its row.
     */
    @UiThread
    void inviteConfirmed(JsonResponse status, Invite invite, int position) {
        if (status != null) {
            if (status.status == 0) {
                showResponseDialog(error, status.text);
            } else {
                showResponseDialog(invitation, status.text);

                if (invite != null) {
                    invite.confirmed = "1";
                    listAdapter.changeItem(position, invite);
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else {
            showResponseDialog(error, no_response);
        }
    }

    @UiThread
    void inviteRejected(JsonResponse status, Invite invite, int position, boolean sent) {
        if (status != null) {
            if (status.status == 0) {
                showResponseDialog(error, status.text);
            } else {
                showResponseDialog(invitation, status.text);

                if (invite != null) {
                    // A rejected received invite stays listed with confirmed "0"; a rejected sent
                    // invite is removed from the list.
                    if (!sent) {
                        invite.confirmed = "0";
                        listAdapter.changeItem(position, invite);
                        listAdapter.notifyDataSetChanged();
                    } else {
                        listAdapter.removeItem(position);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            showResponseDialog(error, no_response);
        }
    }

    @Background
    void rejectInviteAsync(Invite invite, int position) {
        // invite.sent selects both the server call's mode and how the row is updated afterwards.
        inviteRejected(rejectInvite(mUserEmail, invite.id, invite.sent), invite, position, invite.sent);
    }

    @Background
    void sendOrConfirmInviteAsync(Invite invite, int position) {
        // sender can resend invite
        if (invite.sent) {
            // The position is passed so the clicked row is replaced rather than searched for.
            inviteSent(sendInvite(invite.email), position);
        } else {
            inviteConfirmed(confirmInvite(mUserEmail, invite.id), invite, position);
        }
    }
}
