/*
 * Collects topic feedback in one of two forms, chosen by the state argument.
 * STATE_WAS_THIS_HELPFUL shows a yes/no question, and STATE_QUESTIONS shows a single-choice list
 * of answers read from the feedback table of the active bundle's content database. Each outcome
 * (yes, no, picking an answer or cancelling) is sent as a local broadcast with the same action
 * string and a key_map holding the topic id. Yes and no are also forwarded to the host activity,
 * which must implement FeedbackDialogListener. The database helper and cursor behind the answer
 * list are kept in fields and closed when the view is destroyed.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import io.requery.android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.StringUtils;

import java.util.HashMap;

public class FeedbackDialog extends BaseDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "FeedbackDialog";

    /**
     * Values of the state argument. Any other value falls into the answer-list branch of
     * onCreateDialog, but onCancel then sets no event_name.
     */
    public static final int STATE_WAS_THIS_HELPFUL = 0;

    public static final int STATE_QUESTIONS = 1;

    private FeedbackDialogListener mListener;

    /**
     * Held open while the answer list is shown, because the AlertDialog reads its rows from the
     * cursor.
     */
    private ContentDatabaseHelper mFeedbackDbHelper;

    private Cursor mFeedbackCursor;

    public interface FeedbackDialogListener {

        public void onFeedbackDialogPositiveClick();

        public void onFeedbackDialogNegativeClick();

    }

    public static FeedbackDialog newInstance(int state, String feedbackTopicId) {
        final FeedbackDialog f = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putInt("feedback_dialog_state", state);
        args.putString("feedback_dialog_topic_id", feedbackTopicId);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final StringUtils stringUtils = new StringUtils(getActivity());

        // Read here so the lambda below can capture it as an effectively final local.
        String thankYou = stringUtils.getString("feedback_dialog_thankyou");

        int state = getArguments().getInt("feedback_dialog_state");

        String dialogTitle = stringUtils.getString("feedback_dialog_title");

        final View layout = getActivity().getLayoutInflater().inflate(
                R.layout.lap_dialog_feedback, null);

        if (state == STATE_WAS_THIS_HELPFUL) {

            String dialogQuestion = stringUtils.getString("feedback_dialog_question");
            String dialogYes = stringUtils.getString("feedback_dialog_yes");
            String dialogNo = stringUtils.getString("feedback_dialog_no");

            AlertDialog dialog = getAlertDialogBuilder(getActivity()).setTitle(dialogTitle)
                    .setView(layout).setMessage(dialogQuestion)
                    .setPositiveButton(dialogYes, this).setNegativeButton(dialogNo, this).create();

            return dialog;

        } else {

            AlertDialog dialog = getAlertDialogBuilder(getActivity())
                    .setTitle(dialogTitle)
                    .setView(layout)
                    .setSingleChoiceItems(feedbackAnswers(), -1, "title",
                            (dialog1, which) -> {

                                String topicId = getArguments().getString(
                                        "feedback_dialog_topic_id");

                                // Create event
                                Intent intent = new Intent(
                                        "com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                                intent.putExtra("event_name",
                                        "feedback_answer");
                                HashMap<String, Object> eventsParams = new HashMap<>();
                                eventsParams.put("topic_filename", topicId);

                                // Unlike the yes/no event, this one also carries the active
                                // bundle's product information.
                                LapBundle lapBundle = BundleProvider
                                        .getActiveLapBundle(getActivity());
                                intent.putExtra("com.valvifen.android.product_info",
                                        lapBundle.getProductInformation());
                                intent.putExtra("key_map", eventsParams);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                        intent);

                                Toast.makeText(getActivity(), thankYou,
                                        Toast.LENGTH_SHORT)
                                        .show();
                                // Picking an answer closes the dialog straight away, since this
                                // state has no buttons.
                                dialog1.dismiss();

                            }).create();

            return dialog;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            mListener = (FeedbackDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a clearer message, so attaching to an activity without the listener
            // fails at once instead of leaving mListener null.
            throw new ClassCastException(activity.toString()
                    + " must implement FeedbackDialogListener");
        }
    }

    /** Logs the yes/no answer and notifies the listener */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String topicId = getArguments().getString("feedback_dialog_topic_id");

        // Create event
        Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        intent.putExtra("event_name", "feedback_open");
        HashMap<String, Object> eventsParams = new HashMap<>();
        eventsParams.put("topic_filename", topicId);

        // Only the two buttons set in the yes/no state add an action. For any other value the
        // key_map holds just topic_filename.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            eventsParams.put("action", "yes");

            StringUtils stringUtils = new StringUtils(getActivity());
            String thankYou = stringUtils.getString("feedback_dialog_thankyou");

            // No toast is shown when the thank-you string is empty.
            if (!TextUtils.isEmpty(thankYou)) {
                Toast.makeText(getActivity(), thankYou, Toast.LENGTH_LONG).show();
            }

            if (mListener != null) {
                mListener.onFeedbackDialogPositiveClick();
            }

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            eventsParams.put("action", "no");
            if (mListener != null) {
                mListener.onFeedbackDialogNegativeClick();
            }
        }

        // The event is broadcast after the listener has been called.
        intent.putExtra("key_map", eventsParams);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /** Send cancel if the user press the back button */
    @Override
    public void onCancel(DialogInterface dialog) {

        String topicId = getArguments().getString("feedback_dialog_topic_id");
        // The state decides which event the cancel is reported under, matching the event names
        // used by onClick and by the answer list.
        int state = getArguments().getInt("feedback_dialog_state");

        LapBundle lapBundle = BundleProvider.getActiveLapBundle(getActivity());

        Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        HashMap<String, Object> eventsParams = new HashMap<>();
        eventsParams.put("action", "cancel");
        eventsParams.put("topic_filename", topicId);
        intent.putExtra("com.valvifen.android.product_info",
                lapBundle.getProductInformation());

        if(state == STATE_WAS_THIS_HELPFUL) {
            intent.putExtra("event_name", "feedback_open");
        }

        if (state == STATE_QUESTIONS) {
            intent.putExtra("event_name", "feedback_answer");
        }

        intent.putExtra("key_map", eventsParams);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Rows are returned in _id order, which fixes the order of the answers. The cursor is returned
     * open and is closed when the dialog view is destroyed.
     */
    public Cursor feedbackAnswers() {

        LapBundle lapBundle = BundleProvider.getActiveLapBundle(getActivity());

        ContentDatabaseHelper dbHelper = new ContentDatabaseHelper(
                getActivity(),
                lapBundle.getContentDbName()
                );

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM feedback ORDER BY _id ASC", null);

        // Any helper and cursor from an earlier call are closed first, so calling this again does
        // not leave the previous pair open.
        closeFeedbackResources();
        mFeedbackDbHelper = dbHelper;
        mFeedbackCursor = c;

        return c;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs once the dialog's view is torn down, which releases the answer cursor together with
        // its database.
        closeFeedbackResources();
    }

    /**
     * The null checks and field resets let this run any number of times. The cursor is closed
     * before the helper that opened its database.
     */
    private void closeFeedbackResources() {
        if (mFeedbackCursor != null) {
            mFeedbackCursor.close();
            mFeedbackCursor = null;
        }
        if (mFeedbackDbHelper != null) {
            mFeedbackDbHelper.close();
            mFeedbackDbHelper = null;
        }
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

}
