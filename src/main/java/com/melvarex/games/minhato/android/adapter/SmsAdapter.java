/*
 * Shows the messages of one game thread as speech bubbles, with the sender and relative time above
 * each text. loadMessages fills the adapter from the repository for the thread id given at
 * construction, and refresh repeats that with change notifications. getView colours and aligns
 * each bubble by comparing its sender with the signed-in user in AppState.session.
 */
package com.melvarex.games.minhato.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.Message2;
import com.melvarex.games.minhato.data.model.User;

public class SmsAdapter extends ArrayAdapter<Message2> {

    private Context context;
    private GameRepository repository;
    private int threadId;

    public SmsAdapter(GameRepository repository, int threadId, Context context) {
        super(context, R.layout.sms_row);
        this.context = context;
        this.repository = repository;
        this.threadId = threadId;
        loadMessages();
    }

    /**
     * Clears first so repeated calls do not duplicate rows; returns true only if the thread has at
     * least one message.
     */
    private boolean loadMessages() {
        this.clear();
        boolean ret = false;
        for (Message2 message : this.repository.getMessagesForGame(this.threadId)) {
            this.add(message);
            ret = true;
        }

        return ret;
    }

    /**
     * The first notify tells the list the rows are gone before the reload; the second is skipped
     * when the thread turns out to be empty.
     */
    public void refresh() {

        if (this.getCount() > 0) {
            this.clear();
            this.notifyDataSetChanged();
        }

        if (loadMessages()) {
            this.notifyDataSetChanged();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message2 message = getItem(position);
        ViewHolder holder;

        // A new row gets a holder with its text view; recycled rows reuse the holder stored on
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.sms_row, parent, false);

            holder.messageText = convertView.findViewById(R.id.message_text);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Starts with the signed-in user's name and swaps in the sender's first name when another
        // user sent the message and the store knows them; an unknown sender keeps the default.
        String sender = AppState.session.getName();
        if (message.getSenderId() != AppState.session.getUserId()) {
            User friend = AppState.store.getUser(message.getSenderId());
            if (friend != null) {
                sender = friend.getFirstName();
            }
        }

        // Three lines in one bubble: sender, relative time of sending, then the message text.
        holder.messageText.setText(String.format("%s\n%s\n%s",
                sender,
                AppState.formatRelativeTime(message.getSentAt().getTime()),
                message.getText()));

        // Own messages sit at the start in yellow, others at the end in purple
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.messageText.getLayoutParams();
        int gravity;
        if (message.getSenderId() == AppState.session.getUserId()) {
            holder.messageText.setBackgroundResource(R.drawable.speech_bubble_yellow);
            gravity = Gravity.START;
        } else {
            holder.messageText.setBackgroundResource(R.drawable.speech_bubble_purple);
            gravity = Gravity.END;
        }

        // Set on every call because a recycled row may still hold the gravity of a message from
        // the other side.
        layoutParams.gravity = gravity;
        holder.messageText.setLayoutParams(layoutParams);

        return convertView;
    }

    private class ViewHolder {
        TextView messageText;
    }
}
