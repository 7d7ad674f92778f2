/*
 * Builds the settings menu for the event held by the host EditEventActivity, which onAttach stores
 * before the view is built. Each row does one of four things: it calls back into the host (back,
 * guest list, edit form), copies a link made from the event's id, guest token or hash to the
 * clipboard with a toast, or opens an event web page through ACTION_VIEW. Delete is shown only to
 * the event's host and needs two confirmations. On success it removes the event's share sessions,
 * calls AutoSharingService.startIfNeeded, and finishes the host with key_exit_event after two
 * seconds.
 */
package com.evlarix.veri.eventsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.PhotoUploadDatabase;

public class EditEventMainFragment extends Fragment {
    final String tag = "EditEventMainFragment";
    EditEventActivity activity;

    /**
     * Empty public constructor; the host creates this fragment directly with new.
     */
    public EditEventMainFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment transaction attaches the returned view to the
        // container.
        View v = inflater.inflate(R.layout.edit_event_main_fragment, null);

        v.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the host's override, so this button acts like the system back key.
                activity.onBackPressed();
            }
        });

        v.findViewById(R.id.invite_guests_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openGuestList();
            }
        });

        v.findViewById(R.id.event_details_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showEditFragment();
            }
        });

        TextView eventName = v.findViewById(R.id.your_event_title);
        // The host sets event in onCreate, before it adds this fragment.
        String title = activity.event.name;
        eventName.setText(title);

        // Long titles get smaller text. Over 26 characters uses 18sp, 23 to 26 uses 20sp, and
        // shorter titles keep the layout size; a 24-character title gets 20sp.
        if (title.length() > 26) {
            eventName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else if (title.length() > 22){
            eventName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        // Looked up here because the delete handler and its delayed finish below both use this
        // view.
        View deleteEventView = v.findViewById(R.id.delete_event_text_view);

        // Only display "Delete Event" option if the user is the host
        if (activity.event.userId == activity.appComponent.getUserRepo().getAccount().id) {
            deleteEventView.setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.copy_card_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event id sits between /p/ and /cards, so id 42 ends in /p/42/cards.
                String link = "https://api.photoshare.example/p/" + activity.event.id + "/cards";
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", link);
                clipboard.setPrimaryClip(clip);

                Toast t = Toast.makeText(activity, "link copied!", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });

        v.findViewById(R.id.copy_sign_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built like the card link, but ending in /poster, so id 42 ends in /p/42/poster.
                String link = "https://api.photoshare.example/p/" + activity.event.id + "/poster";
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", link);
                clipboard.setPrimaryClip(clip);

                Toast t = Toast.makeText(activity, "link copied!", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });

        v.findViewById(R.id.event_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long eventId = activity.event.id;


                // Hands this event's gallery page to whatever app handles web links; startActivity
                // throws ActivityNotFoundException if no app does.
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://event.photoshare.example/gallery/" + eventId));
                startActivity(webIntent);

            }
        });

        v.findViewById(R.id.web_slideshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long eventId = activity.event.id;
                // Opens the slideshow page the same way, keyed by event id.
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://event.photoshare.example/slideshow/" + eventId));
                startActivity(webIntent);

            }
        });

        v.findViewById(R.id.web_upload_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Carries both the id and the guest token; for example, id 42 with code ab ends in
                // /upload/42/ab.
                String link = "https://my.photoshare.example/upload/" + activity.event.id + "/" + activity.event.guestToken;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", link);
                clipboard.setPrimaryClip(clip);

                Toast t = Toast.makeText(activity, "Copied to clipboard!", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });

        v.findViewById(R.id.copy_invite_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Built from the event code alone; the event id is not part of this link.
                ClipData clip = ClipData.newPlainText("label", "http://in.photoshare.example/to/" + activity.event.hash);
                clipboard.setPrimaryClip(clip);

                Toast t = Toast.makeText(activity, "Copied to clipboard!", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });

        // Deletion takes two non-cancelable dialogs; Cancel on either one just closes it, and only
        // the second Yes reaches the data repository.
        deleteEventView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VeriLog.logInfo(tag, "user clicked delete event for event: " + activity.event.id);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle("Wait!");
                builder.setMessage("Are you sure you want to delete this event? All of the photos & videos shared will be permanently removed.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VeriLog.logInfo(tag, "first confirmation to delete: " + activity.event.id);
                                AlertDialog.Builder b2 = new AlertDialog.Builder(activity);
                                b2.setCancelable(false);
                                b2.setTitle("Wait!");

                                b2.setMessage("Are you absolutely sure you want to delete this event? Deleting an event cannot be undone.")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                VeriLog.logInfo(tag, "second confirmation to delete event: " + activity.event.id);
                                                // The event id goes to deleteEvent, and the outcome
                                                // comes back through the callback below.
                                                activity.getComponents().getDataRepo().deleteEvent(activity.event.id, new Callback<Void>() {
                                                    @Override
                                                    public void onError(String message) {
                                                        // On failure only a toast appears and the screen
                                                        // stays open.
                                                        Toast.makeText(activity, "Error deleting event, try again later", Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onSuccess(Void data, Object... params) {
                                                        VeriLog.logInfo(tag, "event successfully deleted");
                                                        Toast.makeText(activity, "Event deleted!", Toast.LENGTH_LONG).show();

                                                        // Delete share sessions for that event
                                                        PhotoUploadDatabase.getInstance(activity).deleteShareSessions(activity.event.id);

                                                        // Runs after the event's share sessions are removed.
                                                        AutoSharingService.startIfNeeded(activity);

                                                        // After 2000 ms, posted on the delete view, returns
                                                        // RESULT_OK with key_exit_event true and finishes
                                                        // the host, so the deleted toast is seen first.
                                                        deleteEventView.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Intent intent = new Intent();
                                                                intent.putExtra("key_exit_event", true);
                                                                activity.setResult(Activity.RESULT_OK, intent);
                                                                activity.finish();
                                                            }
                                                        }, 2000);

                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton("Cancel", null).show();
                            }
                        })
                        .setNegativeButton("Cancel", null).show();

            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an EditEventActivity, and any other host throws
        // ClassCastException. Setting the field here makes it ready before onCreateView reads it.
        activity = (EditEventActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        super.onCreate(savedInstanceState);
    }
}
