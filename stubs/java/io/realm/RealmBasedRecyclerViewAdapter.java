// Stand-in for realm-recyclerview's RealmBasedRecyclerViewAdapter (no registry serves it here):
// a RecyclerView adapter over RealmResults that redraws after each commit when automaticUpdate
// is set.
package io.realm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Context and animateResults are ignored here, and each commit calls notifyDataSetChanged; the
 * library instead animates item changes when animateResults is set.
 */
public abstract class RealmBasedRecyclerViewAdapter<T extends RealmObject, VH extends RealmViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected RealmResults<T> realmResults;

    public RealmBasedRecyclerViewAdapter(Context context, RealmResults<T> realmResults,
                                         boolean automaticUpdate, boolean animateResults) {
        this.realmResults = realmResults;
        if (automaticUpdate) {
            realmResults.getRealm().listeners.add(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public abstract VH onCreateRealmViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindRealmViewHolder(VH holder, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateRealmViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindRealmViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return realmResults.size();
    }
}
