/*
 * Binds pages of push alarm rows to list cells that show the number, sequence and push time, and
 * reports a tapped row's sequence and car id through AlarmClickListener. setItems either replaces
 * the list or appends a page to it, then redraws every row.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.alarm_history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.pushalarm119.PushAlarmHistory119Response;

import java.util.List;

public class AlarmHistoryAdapter extends RecyclerView.Adapter<AlarmHistoryAdapter.AlarmHistoryViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until the first setItems call. The adapter keeps the caller's list object itself and
     * appends later pages into it.
     */
    private List<PushAlarmHistory119Response.PushAlarm> items;
    private AlarmClickListener listener;

    public AlarmHistoryAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // Returns zero while no items are set.
        return items != null ? items.size() : 0;
    }

    public void setOnAlarmClickListener(AlarmClickListener listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public AlarmHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_push_alarm_history_119, parent, false);
        return new AlarmHistoryViewHolder(view);
    }

    /**
     * With append, the first call keeps the given list, later calls add to it, and a null page is
     * ignored. Without append, the list is replaced, even by null, which empties the view. For
     * example, appending pages of 20 and 5 rows gives 25 rows.
     */
    public void setItems(List<PushAlarmHistory119Response.PushAlarm> items, boolean append) {
        if (append) {
            if (this.items == null) {
                this.items = items;
            } else if (items != null) {
                this.items.addAll(items);
            }
        } else {
            this.items = items;
        }
        // Redraws every row, since no per-range change is tracked.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmHistoryViewHolder holder, int position) {
        PushAlarmHistory119Response.PushAlarm alarm = items.get(position);

        holder.noText.setText(alarm.getNO());
        holder.seqText.setText(alarm.getDSR_SEQ());
        holder.timeText.setText(alarm.getPushregtime());

        // The listener is set again on every bind, so a recycled cell reports the alarm now at its
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAlarmClick(alarm.getDSR_SEQ(), alarm.getCAR_ID());
                }
            }
        });
    }

    public interface AlarmClickListener {
        void onAlarmClick(String dsrSeq, String carId);
    }

    static class AlarmHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView noText;
        TextView seqText;
        TextView timeText;

        AlarmHistoryViewHolder(View itemView) {
            super(itemView);
            noText = itemView.findViewById(R.id.tv_push_alarm_no);
            seqText = itemView.findViewById(R.id.tv_push_alarm_seq);
            timeText = itemView.findViewById(R.id.tv_push_alarm_time);
        }
    }

}
