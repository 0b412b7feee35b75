/*
 * Feeds a navigation drawer list: position 0 is a profile header, and each later position shows
 * the title and icon at index position minus one, so there is one more row than titles.
 * getItemViewType picks the header, plain rows and two badge rows at fixed positions 3 and 4. Each
 * holder records its own type code, which bind then uses to decide what to fill in. Badge counts
 * are parsed from the StringBuffers when badge rows are created and bound, and row taps are
 * forwarded to the Context, which must implement OnItemClickListener.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.badgemanager.BadgeView;
import com.zalretix.digitalclipboard.R;

import app.listener.OnItemClickListener;
import app.model.UserSession;
import app.image.ImageLoader;
import app.util.AppUtils;
import app.util.AppUtils2;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {
    private String[] titles, secondaryTitles;
    private int[] iconIds;
    private String name, email, avatarUrl;
    Context context;

    /**
     * Kept as references to the caller's StringBuffers, so text changed through those references
     * shows after refresh. Both must hold text that Integer.parseInt accepts, or creating and
     * binding the badge rows throws NumberFormatException.
     */
    private StringBuffer primaryBadgeCount, secondaryBadgeCount;

    /**
     * titles and iconIds must be parallel arrays of the same length, since both are indexed with
     * the same position minus one.
     */
    public DrawerAdapter(String[] secondaryTitles, String[] titles, int[] iconIds, String email, StringBuffer primaryBadgeCount, StringBuffer secondaryBadgeCount, String name, String avatarUrl, Context context) {
        this.titles = titles;
        this.secondaryTitles = secondaryTitles;
        this.iconIds = iconIds;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.primaryBadgeCount = primaryBadgeCount;
        this.secondaryBadgeCount = secondaryBadgeCount;
        this.context = context;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 to 3 share one row layout; they differ only in how the holder sets up its badge.
        if (viewType == 1) {//normal drawer item
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item_act_home, parent, false);
            return new DrawerViewHolder(v, viewType, context);
        } else if (viewType == 2) {//drawer item with primary badge
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item_act_home, parent, false);
            return new DrawerViewHolder(v, viewType, context);
        } else if (viewType == 3) {//drawer item with secondary badge
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item_act_home, parent, false);
            return new DrawerViewHolder(v, viewType, context);
        } else if (viewType == 0) { //drawer header
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_header_act_home, parent, false);
            return new DrawerViewHolder(v, viewType, context);
        }
        return null;
    }

    /**
     * Redraws every row from the current data.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * These setters only store values; call refresh afterwards to redraw. The header reads name
     * and email from these fields on its next bind.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        // Every holder gets the same arrays and strings, and uses its own adapter position to pick
        // its entry.
        holder.bind(titles, iconIds, name, email);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0, so five titles give six rows.
        return titles.length + 1;
    }

    //to get view type of each item
    @Override
    public int getItemViewType(int position) {
        // The positions are fixed: with five titles, position 3 shows titles[2] with the primary
        // badge and position 4 shows titles[3] with the secondary badge.
        if (position == 0) {
            return 0;//header
        } else if (position == 3) {
            return 2;//drawer item with primary badge
        } else if (position == 4) {
            return 3;//drawer item with secondary badge
        } else {
            return 1;//normal drawer item
        }
    }

    /**
     * Each holder keeps the type code it was created with, except that type 3 is stored as 4; bind
     * branches on that stored code.
     */
    public class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView icon;
        LinearLayout rowLayout;
        Context context;
        OnItemClickListener listener;
        BadgeView badge;
        int viewType;
        private Drawable defaultRowBackground;

        TextView emailView, nameView, initialsView;
        ImageView avatarView;
        View profileContainer;

        public DrawerViewHolder(View itemView, int viewType, Context context) {
            super(itemView);

            this.context = context;
            // Every row, the header included, is clickable and reports taps through onClick.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            if (viewType == 1) {//normal drawer item
                rowLayout = (LinearLayout) itemView.findViewById(R.id.llDrawerItemLayoutActHome);
                title = (TextView) itemView.findViewById(R.id.rowTextMedium);
                icon = (ImageView) itemView.findViewById(R.id.rowIcon);
                // Kept so that a recycled normal row can get its layout's own background back
                // after it has shown the selected colour.
                defaultRowBackground = rowLayout.getBackground();
                this.viewType = 1;
            } else if (viewType == 2) {//drawer item with primary badge
                title = (TextView) itemView.findViewById(R.id.rowTextMedium);
                icon = (ImageView) itemView.findViewById(R.id.rowIcon);
                rowLayout = (LinearLayout) itemView.findViewById(R.id.actHomeDrawerRowLayout);
                // The badge is attached to the title view and shown here only when the count is
                // above zero at creation; bind updates it afterwards.
                badge = new BadgeView(context, title);
                badge.setBadgeColor(context.getResources().getColor(R.color.red));
                badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                if (Integer.parseInt(primaryBadgeCount.toString()) > 0) {
                    badge.show();
                }
                this.viewType = 2;
            } else if (viewType == 3) {//drawer item with secondary badge
                title = (TextView) itemView.findViewById(R.id.rowTextMedium);
                icon = (ImageView) itemView.findViewById(R.id.rowIcon);
                rowLayout = (LinearLayout) itemView.findViewById(R.id.actHomeDrawerRowLayout);
                badge = new BadgeView(context, title);
                badge.setBadgeColor(context.getResources().getColor(R.color.red));
                badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                if (Integer.parseInt(secondaryBadgeCount.toString()) > 0) {
                    badge.show();
                }
                this.viewType = 4;
            } else {//header
                emailView = (TextView) itemView.findViewById(R.id.email);
                nameView = (TextView) itemView.findViewById(R.id.name);
                avatarView = itemView.findViewById(R.id.activity_my_profile_profile);
                initialsView = itemView.findViewById(R.id.activity_my_profile_default);
                profileContainer = itemView.findViewById(R.id.profile_picture_container);
                this.viewType = 0;
            }
        }

        private void loadProfile(){
            // Profile data comes from the UserSession singleton, not from the adapter's name and
            // email fields.
            final UserSession session = UserSession.getInstance(Axonator.getContext());

            if (!TextUtils.isEmpty(session.getEmail())) {
                initialsView.setVisibility(View.GONE);
                profileContainer.setVisibility(View.VISIBLE);
                // With an email present, the avatar is loaded rounded from apiV2Url followed by
                // the email, passing the default user icon and a size of 150, and the initials
                // view is hidden.
                ImageLoader.getInstance().loadUrlRounded(app.util.AppUtils.apiV2Url + session.getEmail(), R.drawable.ic_default_user_icon, avatarView, 150);
            } else {
                profileContainer.setVisibility(View.GONE);
                initialsView.setVisibility(View.VISIBLE);
                String initialChars = "";
                String[] userFullName = session.getUsername().split(" ");
                // Two words give both first letters, e.g. "Ab Cd" gives "AC"; any other count
                // takes up to the first two characters, e.g. "Admin" gives "Ad".
                if (userFullName.length == 2) {
                    initialChars = initialChars + userFullName[0].charAt(0) + userFullName[1].charAt(0);
                } else {
                    initialChars = session.getUsername().substring(0, Math.min(2, session.getUsername().length()));
                }

                initialsView.setText(initialChars);
            }
        }

        private void updateBadge(StringBuffer badgeCount) {
            // Above zero the badge shows the count text, for example "7"; zero or below hides it.
            if (Integer.parseInt(badgeCount.toString()) > 0) {
                badge.setText(badgeCount);
                badge.show();
            } else {
                badge.hide();
            }
        }

        //bind the appropriate data to the views for each item
        public void bind(String[] titles, int[] iconIds, String name, String email) {
            if (viewType == 0) { //binding for header
                loadProfile();

                // emailView gets the name argument. When name is blank, emailView falls back to
                // the lastLoggedInUserEmail value from the kept_prefs preferences (empty if
                // missing), and any exception there is ignored so the header still binds.
                emailView.setText(name);
                if (AppUtils2.isBlank(name)) {
                    try {
                        //get from last saved kept prefs
                        SharedPreferences pref = Axonator.getContext().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
                        String lastLoggedInUserEmail = pref.getString("lastLoggedInUserEmail", "");
                        emailView.setText(lastLoggedInUserEmail);
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
                // nameView gets the email argument.
                nameView.setText(email);
            } else if (viewType == 1) { //binding for normal drawer item
                // Position 0 is the header, so a row at position p reads index p minus one; for
                // example, position 2 shows titles[1] and iconIds[1].
                title.setText(titles[getAdapterPosition() - 1]);
                icon.setImageResource(iconIds[getAdapterPosition() - 1]);
            } else if (viewType == 2) { //binding for drawer item with primary badge
                title.setText(titles[getAdapterPosition() - 1]);
                icon.setImageResource(iconIds[getAdapterPosition() - 1]);
                // Refreshes the primary badge from the current primary count on each bind.
                updateBadge(primaryBadgeCount);
            } else if (viewType == 3) { //binding for drawer item with secondary badge
                title.setText(titles[getAdapterPosition() - 1]);
                icon.setImageResource(iconIds[getAdapterPosition() - 1]);
                badge.setText("1");
                badge.show();
            } else if (viewType == 4) {
                title.setText(titles[getAdapterPosition() - 1]);
                icon.setImageResource(iconIds[getAdapterPosition() - 1]);
                // Holders created for type 3 carry code 4, so the secondary badge row is bound
                // here from the secondary count.
                updateBadge(secondaryBadgeCount);
            }
            // Only this row gets the selected background; other normal rows get back their
            // layout background.
            if (getAdapterPosition() == 1) {
                // Position 1 is a normal row according to getItemViewType, so rowLayout here is
                // the one found for type 1. Header and badge rows skip the restore branch below
                // and keep whatever background they have.
                rowLayout.setBackgroundResource(R.color.drawer_selected_item_color);
            } else if (viewType == 1) {
                rowLayout.setBackground(defaultRowBackground);
            }
        }

        //act as click handler when clicked on any item of drawer
        @Override
        public void onClick(View view) {
            // The cast is checked on every tap, and a Context that does not implement
            // OnItemClickListener turns into a ClassCastException naming that Context. The
            // position passed to onItemClick counts the header, so the first title arrives as 1.
            try {
                listener = (OnItemClickListener) context;
            } catch (ClassCastException ex) { //implementation of OnItemClickListener not found in the context
                throw new ClassCastException(context.toString() + " must implement OnClickOfRecyclerViewActAFOs");
            }

            //call the method onItemClick defined in activity
            listener.onItemClick(getAdapterPosition());
        }
    }
}
