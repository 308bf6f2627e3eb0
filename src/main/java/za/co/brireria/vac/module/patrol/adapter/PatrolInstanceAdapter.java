/*
 * Shows a list of patrol instances as cards in a RecyclerView. Each time a row is bound, a
 * PatrolController is opened to look up the instance's patrol by id. The card then gets the
 * decoded patrol name, scheduled time, start, end and status, and the controller is closed once
 * binding ends. One OnClickListener can be registered. Each card's click handler reads that field
 * only when tapped, so a listener set after binding still takes effect.
 */
package za.co.brireria.vac.module.patrol.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.PatrolController;
import za.co.brireria.vac.model.Patrol;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.util.Html;

public class PatrolInstanceAdapter extends RecyclerView.Adapter<PatrolInstanceAdapter.ViewHolder> {

    /**
     * The caller's list is stored by reference. Binding and the item count read it directly, so
     * the caller's changes to it are what the adapter shows.
     */
    private final List<PatrolInstance> patrolArrayList;
    private final Context context;
    private OnClickListener onClickListener;

    /**
     * Replaces any earlier listener. Passing null is allowed and turns card taps into no-ops,
     * because the click handler checks for null.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public PatrolInstanceAdapter(Context context, List<PatrolInstance> patrolArrayList) {
        this.context = context;
        this.patrolArrayList = patrolArrayList;
    }

    @NonNull
    @Override
    public PatrolInstanceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_layout, parent, false);
        return new PatrolInstanceAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatrolInstanceAdapter.ViewHolder holder, int position) {
        final PatrolInstance patrolInstance = patrolArrayList.get(position);
        // Try-with-resources closes the controller right after the lookup, so each bind call opens
        // and closes its own controller.
        try (PatrolController patrolController = new PatrolController(context)) {
            final Patrol patrol = patrolController.getById(patrolInstance.getPatrolId());
            // When no patrol matches, the card's text and click handler are cleared.
            if (patrol != null) {
                // The first line joins "** ", the decoded name and the scheduled time; for
                // example, name "Gate" and time "18:00" give "** Gate 18:00". Each later value
                // follows its label on its own line.
                holder.patrolDetails.setText(MessageFormat.format("{0}\nStarted at: {1}\nEnds at: {2}\nStatus: {3}",
                        "** " + Html.decode(patrol.getName()) + " " + patrolInstance.getScheduledTime(),
                        patrolInstance.getCreatedDate(), patrolInstance.getEndTime(),
                        patrolInstance.getStatus()));
                Config.THEME.setTextColour(context, holder.patrolDetails);
                // The lambda captures this bind's position and instance, but it reads
                // onClickListener at tap time.
                holder.cardView.setOnClickListener(v -> {
                    if (onClickListener != null) {
                        onClickListener.onClick(position, patrolInstance);
                    }
                });
            } else {
                // Both are reset because holders are recycled. Without this, a reused card would
                // keep showing, and reacting to, an earlier row's patrol.
                holder.patrolDetails.setText("");
                holder.cardView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return patrolArrayList.size();
    }

    /**
     * Looks up the card's two views once per inflated layout, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView patrolDetails;
        private final CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.patrolDetails = itemView.findViewById(R.id.patrol_details);
            this.cardView = itemView.findViewById(R.id.card_view);
        }
    }

    public interface OnClickListener {
        void onClick(int position, PatrolInstance instance);
    }
}
