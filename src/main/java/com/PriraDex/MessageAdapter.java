/*
 * RecyclerView adapter over a flat MailCard list in which each message is two consecutive cards. A
 * card's type becomes the view type, which picks the layout. Clicks resolve the holder's current
 * adapter position and pass it to one of two position listeners. Binding sets the typeface and
 * strike flag both ways, because holders are reused for other cards.
 */
package com.PriraDex;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import model.MailCard;

/**
 * Two rows a message: the sender (card type 0) and the subject with its date (type 1). Unread
 * rows are bold, read ones plain, rows marked for deletion struck through.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.RowHolder> {

    public interface OnPositionClickListener {
        void onClick(int position);
    }

    private final List<MailCard> cards;
    private OnPositionClickListener senderListener;
    private OnPositionClickListener messageListener;

    public MessageAdapter(List<MailCard> cards) {
        this.cards = cards;
    }

    public void setOnSenderClickListener(OnPositionClickListener listener) {
        senderListener = listener;
    }

    public void setOnMessageClickListener(OnPositionClickListener listener) {
        messageListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 or 1 here, which onCreateViewHolder receives as viewType.
        return cards.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return cards == null ? 0 : cards.size();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 0 inflates the subject layout.
        int layout = viewType == 0 ? R.layout.row_sender : R.layout.row_subject;
        View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        RowHolder holder = new RowHolder(row);
        // The lambdas capture the holder, not a position, so the position is read at click time
        // and stays correct after items move.
        row.setOnClickListener(v -> notify(messageListener, holder));
        if (viewType == 0)
            holder.text.setOnClickListener(v -> notify(senderListener, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        MailCard card = cards.get(position);
        holder.text.setText(card.getText());
        // date is null when the inflated layout has no R.id.date view, and then only the text is
        // bound.
        if (holder.date != null)
            holder.date.setText(card.getDate());
        holder.text.setTypeface(null, card.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        // The flag is both set and cleared, because a recycled holder may still carry the
        // strike-through from an earlier card.
        int flags = holder.text.getPaintFlags();
        holder.text.setPaintFlags(card.isDeleted() ? flags | Paint.STRIKE_THRU_TEXT_FLAG
                : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private static void notify(OnPositionClickListener listener, RowHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION occurs when the row was removed or the data changed before the next layout;
        // such clicks are dropped.
        if (listener != null && position != RecyclerView.NO_POSITION)
            listener.onClick(position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView date;

        RowHolder(View row) {
            super(row);
            text = row.findViewById(R.id.text);
            date = row.findViewById(R.id.date);
        }
    }
}
