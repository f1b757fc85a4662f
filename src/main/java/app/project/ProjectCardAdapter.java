/*
 * Feeds a RecyclerView with project cards and narrows them by a case-insensitive search on the
 * project name. The adapter keeps the list it was given as the search source and a separate
 * displayed list. Binding, the item count and selection lookups all read the displayed list, and
 * the inner filter replaces that list after matching names against the query. Selection is a list
 * of positions into the displayed list, supplied from outside, so after a filter or replace the
 * same positions refer to whatever items now sit there. Card clicks go to the one listener set
 * after construction and are ignored while none is set.
 */
package app.project;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.AppColors;
import app.resources2.AppLayouts;
import app.resources2.DrawableIds;
import app.resources2.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Project management card adapter.
 */
public class ProjectCardAdapter extends RecyclerView.Adapter<ProjectCardAdapter.ProjectViewHolder> implements Filterable
{
    /**
     * Created once in the constructor; getFilter hands out this same instance on every call.
     */
    private Filter filter;
    /**
     * Search source, held by reference rather than copied, so the filter scans the caller's list
     * as it stands when filtering runs.
     */
    private List<ProjectItem> allItems;
    /**
     * The displayed list; positions in binding, getItemCount and getSelectedItems all index into
     * it.
     */
    private List<ProjectItem> filteredItems = new ArrayList<>();
    private Context context;

    /**
     * Loaded once in the constructor and shared by every bound card instead of being decoded per
     * bind.
     */
    private Drawable cloudIcon, localIcon;

    /**
     * Every callback receives the ProjectItem bound to the clicked card, not its position.
     */
    public interface ProjectClickListener
    {
        /**
         * User selected project from the list.
         *
         * @param project Project item
         */
        void onProjectClick(ProjectItem project);

        /**
         * User clicked on download for the given project.
         *
         * @param project project item
         */
        void onDownloadClick(ProjectItem project);

        /**
         * User clicked on upload for the given project.
         *
         * @param project project item
         */
        void onUploadClick(ProjectItem project);
    }

    /**
     * Android's Filter calls performFiltering off the UI thread and publishResults on it, so the
     * matching loop reads allItems from a worker thread.
     */
    private class ProjectFilter extends Filter
    {
        private ProjectCardAdapter adapter;

        private ProjectFilter(ProjectCardAdapter adapter)
        {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            final List<ProjectItem> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // An empty query restores the full list, which is what clearing the search box
            // produces.
            if(constraint.length() == 0) {
                filtered.addAll(adapter.allItems);
            }else {
                // Query and names are both lowercased and trimmed, and a substring match is
                // enough. For example, "  Bridge" becomes "bridge", and "North Bridge A" becomes
                // "north bridge a", which contains it, so that item is kept. Items with a null
                // name never match a non-empty query.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (final ProjectItem field : adapter.allItems) {
                    if(field.getName() != null && field.getName().toLowerCase().trim().contains(filterPattern)) {
                        filtered.add(field);
                    }
                }
            }
            // The new list is a fresh object, so publishResults can swap it in without touching
            // allItems.
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Swaps in the list built by performFiltering on the UI thread before the rebind.
            adapter.filteredItems = (List<ProjectItem>) results.values;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up each child view once per inflated card, so rebinding a recycled card needs no
     * further findViewById calls.
     */
    static class ProjectViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout container;
        TextView titleView;
        TextView descView;
        Button uploadButton;
        Button downloadButton;
        ImageView iconView;
        CardView cardView;

        ProjectViewHolder(View view)
        {
            super(view);
            container = view.findViewById(ViewIds.lvProjectContainer);
            titleView = view.findViewById(ViewIds.tvProject);
            descView = view.findViewById(ViewIds.tvProjectDesc);
            uploadButton = view.findViewById(ViewIds.ibUpload);
            downloadButton = view.findViewById(ViewIds.ibDownload);
            iconView = view.findViewById(ViewIds.ivProject);
            cardView = view.findViewById(ViewIds.cvProject);
        }
    }

    private ProjectClickListener listener;

    ProjectCardAdapter(Context context, List<ProjectItem> data)
    {
        this.context = context;
        this.allItems = data;
        // Copied into the adapter's own list, so clearing it in replaceItems() leaves the caller's
        // list unchanged.
        this.filteredItems.addAll(allItems);
        this.cloudIcon = context.getResources().getDrawable(DrawableIds.project_cloud);
        this.localIcon = context.getResources().getDrawable(DrawableIds.project);
        this.filter = new ProjectFilter(this);
    }

    /**
     * Null until setSelectedPositions is called; binding treats null as nothing selected.
     */
    private List<Integer> selectedPositions;

    /**
     * Maps each selected position to the item currently shown at that position in the displayed
     * list.
     */
    public List<ProjectItem> getSelectedItems()
    {
        List<ProjectItem> items = new ArrayList<>();
        for(Integer i : selectedPositions)
            items.add(filteredItems.get(i));
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position)
    {
        ProjectItem item = filteredItems.get(position);
        holder.titleView.setText(item.getName());
        holder.descView.setText(item.describeCounts(holder.descView.getContext()));
        // Holders are recycled, so the background is reset to white on every bind. Without this, a
        // card reused from a selected row would keep the highlight.
        holder.cardView.setCardBackgroundColor(context.getResources().getColor(AppColors.white));

        // The int position is boxed and compared by equals against the Integer entries of the
        // selection list.
        if(selectedPositions != null && selectedPositions.contains(position)) {
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(AppColors.list_background_selected));
        }

        // The lambdas capture the item bound now, while the listener field is read at click time,
        // so a later setListener still takes effect on existing cards.
        holder.uploadButton.setOnClickListener(v -> {
            if(listener != null)
                listener.onUploadClick(item);
        });

        // Download is offered only for projects known to be on the server; upload stays visible
        // for every card.
        holder.downloadButton.setVisibility(item.isOnServer() ? View.VISIBLE : View.GONE);
        holder.downloadButton.setOnClickListener(v -> {
            if(listener != null)
                listener.onDownloadClick(item);
        });

        holder.container.setOnClickListener(v -> {
            if(listener != null)
                listener.onProjectClick(item);
        });

        // Cloud icon for projects on the server, plain icon otherwise
        Drawable icon = item.isOnServer() ? cloudIcon : localIcon;
        holder.iconView.setImageDrawable(icon);
    }

    @Override
    public Filter getFilter()
    {
        return filter;
    }

    @Override
    public int getItemCount()
    {
        return filteredItems.size();
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(AppLayouts.project_card_layout, parent, false);
        return new ProjectViewHolder(view);
    }

    public void setListener(ProjectClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list by reference and rebinds every card so highlights follow the new
     * selection.
     */
    public void setSelectedPositions(List<Integer> positions)
    {
        this.selectedPositions = positions;
        notifyDataSetChanged();
    }

    /**
     * Resets the displayed list to all of the new items, which drops any active filter, so the
     * caller has to re-apply the search afterwards. The displayed list is cleared and refilled
     * rather than replaced, so the adapter keeps its own list object.
     */
    public void replaceItems(List<ProjectItem> items)
    {
        filteredItems.clear();
        allItems = items;
        filteredItems.addAll(items);
        notifyDataSetChanged();
    }
}
