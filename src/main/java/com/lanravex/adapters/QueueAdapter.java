/*
 * Shows queues in a RecyclerView, each row giving the queue name and a status line. Status is read
 * from the shared QueueInfosManager instance at bind time. A queue the user holds a ticket for
 * shows that ticket's state; any other queue shows whether it is open, closed or full, or how long
 * until the first free slot. While no handler or no queue info exists for a queue, the row shows a
 * progress bar in place of the detail text. showDetail and showProgress switch between those two
 * views, and showActiveColors sets the normal text colour.
 */
package com.lanravex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanravex.R;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.misc.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.ViewHolder> {

    List<LBQueue> queues = new ArrayList<>();

    /**
     * Rows read queue info from this store only when they are bound, so newer info appears only
     * after a row is bound again.
     */
    QueueInfosManager queueStore = QueueInfosManager.getInstance();

    Context context;

    public QueueAdapter(Context context, List<LBQueue> queues) {
        this.context = context;
        this.queues = queues;
    }

    public void setQueues(List<LBQueue> queues) {
        // An empty list is ignored and the old rows stay. A non-empty list replaces the stored
        // reference, and every row is redrawn.
        if (!queues.isEmpty()) {
            this.queues = queues;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return queues.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.adapter_main, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        bindQueue(holder, position);

    }

    public void bindQueue(ViewHolder holder, int position) {

        LBQueue queue = queues.get(position);

        holder.name.setText(queue.name);

        // A ticket takes priority over the queue's general state.
        if (queue.getTicket() != null) {
            // user has ticket for this queue
            bindTicket(holder, queue);
        } else {
            bindQueueState(holder, queue);
        }
    }

    void bindTicket(ViewHolder holder, LBQueue queue) {

        LBTicket ticket = queue.getTicket();

        // Ticket states not listed here go to default and are shown as the plain queue state, as
        // if there were no ticket.
        switch (ticket.state) {
            case BOOKED:
            case ALERTED:
            case TO_CONFIRM:
                // The three waiting states share one text built from the ticket and the queue
                // config. That text needs queue info, so a progress bar is shown until the info is
                // present.
                LBQueueInfos queueInfos = queueStore.getQueueInfos(queue.queueId);

                if (queueInfos != null) {
                    showActiveColors(holder);
                    showDetail(holder);
                    holder.detail.setText(DateTimeUtils.getBookedStatusText(context, ticket, queueInfos.config));
                } else {
                    showActiveColors(holder);
                    showProgress(holder);
                }
                break;
            case IN_PROGRESS:
                showActiveColors(holder);
                showDetail(holder);
                holder.detail.setText(context.getString(R.string.queue_in_progress));
                break;
            case CALLED:
                showActiveColors(holder);
                showDetail(holder);
                holder.detail.setText(context.getString(R.string.queue_called));
                break;
            default:
                bindQueueState(holder, queue);
                break;
        }
    }

    void bindQueueState(ViewHolder holder, LBQueue queue) {
        // A handler must exist for the queue before its info is looked up. If either the handler
        // or the info is missing, the row shows progress.
        if (queueStore.getHandler(queue.queueId) != null) {
            LBQueueInfos queueInfos = queueStore.getQueueInfos(queue.queueId);
            if (queueInfos != null) {
                showDetail(holder);

                // Closed or full: the detail shows the closed string when the queue is not opened,
                // otherwise the full string.
                if (!queueInfos.opened || queueInfos.full) {
                    // An opened but full queue whose config enables the full-queue popup keeps the
                    // primary colour. Closed queues, and full queues without the popup, use the
                    // divider colour.
                    if (queueInfos.config.showPopupOnFullQueue && queueInfos.opened) {
                        holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
                        holder.detail.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
                    } else {
                        holder.detail.setTextColor(ContextCompat.getColor(context, R.color.colorDivider));
                        holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorDivider));
                    }
                    // full or closed
                    holder.detail.setText(!(queueInfos.opened) ? context.getString(R.string.closed) : context.getString(R.string.full));
                } else { // open, not full
                    showActiveColors(holder);
                    // First availability
                    if (LBConfig.ViewType.fromString(queueInfos.config.viewType) != LBConfig.ViewType.APPOINTMENT && LBConfig.ViewType.fromString(queueInfos.config.viewType) != LBConfig.ViewType.APPOINTMENT2) {
                        // Both appointment view types always show the open text. Other types show
                        // a wait only when a first availability with at least one duration exists
                        // and its first slot, startTime plus the first offset, lies before now
                        // plus viewPickerDelay. For example, start 1000, offset 500, delay 600 and
                        // elapsed 1200 give 1500 < 1800, so a wait of 1500 - 1200 = 300 is
                        // formatted.
                        if (queueInfos.firstAvailability != null && queueInfos.firstAvailability.durations.size() > 0 && queueInfos.firstAvailability.startTime + queueInfos.firstAvailability.durations.get(0).offset < queueInfos.config.viewPickerDelay + Utils.elapsedMillis()) {
                            // The value passed to formatDuration is negative when the slot is
                            // already past the current elapsed time.
                            holder.detail.setText(DateTimeUtils.formatDuration(context, (long) ((queueInfos.firstAvailability.startTime + queueInfos.firstAvailability.durations.get(0).offset) - Utils.elapsedMillis())));
                        } else {
                            holder.detail.setText(context.getString(R.string.open));
                        }
                    } else {
                        holder.detail.setText(context.getString(R.string.open));
                    }
                }
            } else { // no queueInfo received yet
                showProgress(holder);
            }
        } else { // no handler for this queue exists
            showProgress(holder);
        }
    }

    /**
     * Sets name and detail to the primary text colour. Active ticket states and open queues call
     * this, so a holder greyed for an earlier row shows normal colours again.
     */
    void showActiveColors(ViewHolder holder) {
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
        holder.detail.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
    }

    /**
     * showProgress and showDetail always change both views together, so after either call exactly
     * one of detail and progress is visible.
     */
    void showProgress(ViewHolder holder) {
        holder.progress.setVisibility(View.VISIBLE);
        holder.detail.setVisibility(View.GONE);
    }

    void showDetail(ViewHolder holder) {
        holder.detail.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.name)
        TextView name;
        @Bind(R.id.detail)
        TextView detail;
        @Bind(R.id.progress)
        ProgressBar progress;


        public ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }
    }
}
