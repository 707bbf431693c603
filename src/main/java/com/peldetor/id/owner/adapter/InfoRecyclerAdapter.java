/*
 * Shows Info posts in a RecyclerView with a title, a date-time from TimeFunc.getDateTimeId, an
 * optional image and a body whose hashtags, URLs and phone numbers become clickable links. Body
 * text is passed through StringFunc.decodeString both for display and for copying. Row actions on
 * the title, the image, the links and the option menu are forwarded to an OnInfoClickListener,
 * which must be set before rows are bound. The adapter keeps the caller's LinkedList and edits it
 * in place, matching posts by uxid. getMinId and getMaxId read ids from the two ends of that list.
 */
package com.peldetor.id.owner.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Info;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mypopup.MyPopup;
import com.gentatekno.mypopup.MyPopupItem;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.pixplicity.fontview.FontAppCompatTextView;

import java.util.LinkedList;

public class InfoRecyclerAdapter
        extends RecyclerView.Adapter<InfoRecyclerAdapter.DataObjectHolder> {

    private OnInfoClickListener onInfoClickListener;

    private Context mContext;
    private LinkedList<Info> infos;

    public InfoRecyclerAdapter(Context context, LinkedList<Info> list) {
        this.mContext = context;
        this.infos = list;
    }

    /**
     * Rebinds every row one at a time; an empty list sends no notification.
     */
    public void refresh(){
        int count = infos.size();
        if(count>0) {
            for (int i = 0; i < count; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aapp_a_info_recycler_adapter, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position) {
        final Info info = infos.get(position);
        holder.txtInfoTitle.setText(info.getTitle());
        holder.txtInfoDate.setText(TimeFunc.getDateTimeId(info.getTimestamp()));

        // With no image, the whole image container is hidden. A non-empty image shows it again,
        // which matters because a recycled row keeps the previous visibility.
        if(!TextUtils.isEmpty(info.getImage())){
            holder.layInfoImage.setVisibility(View.VISIBLE);
            PicassoTrustAll.with(mContext)
                    .load(info.getImage())
                    .error(R.drawable.attach_loading)
                    .placeholder(R.drawable.attach_loading)
                    .into(holder.imgInfoImage);
        }else {
            holder.layInfoImage.setVisibility(View.GONE);
        }

        // Every handler below is attached only when a listener was set before binding. Each one
        // captures the Info bound here, so it reports that post even if the row later shifts
        // position.
        if(onInfoClickListener!=null) {
            // A new popup is built on every bind. Its handler acts on the chosen item's value
            // string, not on its position or id.
            final MyPopup myPopupOption = new MyPopup(mContext);
            myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                @Override
                public void onItemClick(MyPopup source, int pos, int actionId) {
                    MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                    String value = myPopupItem.getValue();
                    // Copies the decoded text, the same string the row shows, as plain text
                    // labelled Info, then shows a short toast.
                    if(value.equals("option_copy_text")){
                        String copyText = StringFunc.decodeString(info.getText());
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Info", copyText);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Disalin ke Clipboard!", Toast.LENGTH_SHORT).show();
                    }
                    if(value.equals("option_broadcast")){
                        onInfoClickListener.onOptionBroadcast(info);
                    }
                    if(value.equals("option_delete")){
                        onInfoClickListener.onOptionDeleteClick(info);
                    }
                }
            });
            holder.txtInfoTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInfoClickListener.onTitleClick(info);
                }
            });
            holder.imgInfoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInfoClickListener.onImageClick(info);
                }
            });
            holder.buttonOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is cleared before its item is added, so repeated presses don't
                    // stack duplicate entries. It is then shown anchored to the pressed button.
                    myPopupOption.clear();

                    MyPopupItem option_copy_text = new MyPopupItem(1, "option_copy_text", "Salin Teks");
                    myPopupOption.addMyPopupItem(option_copy_text);

                    myPopupOption.show(view);
                }
            });
            // Maps each link kind to its own callback and passes the matched text; for example, a
            // tapped URL goes to onTextLinkClick.
            holder.txtInfoText.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    if(autoLinkMode.equals(AutoLinkMode.MODE_HASHTAG)){
                        onInfoClickListener.onTextHashtagClick(matchedText);
                    }
                    if(autoLinkMode.equals(AutoLinkMode.MODE_URL)){
                        onInfoClickListener.onTextLinkClick(matchedText);
                    }
                    if(autoLinkMode.equals(AutoLinkMode.MODE_PHONE)){
                        onInfoClickListener.onTextNumberClick(matchedText);
                    }
                }
            });
        }
        // Link modes and colors are set on every bind, outside the listener check, so links are
        // styled even when no listener is set.
        holder.txtInfoText.addAutoLinkMode(
                AutoLinkMode.MODE_HASHTAG,
                AutoLinkMode.MODE_URL,
                AutoLinkMode.MODE_PHONE);

        holder.txtInfoText.setHashtagModeColor(
                ContextCompat.getColor(mContext, R.color.text_hashtag));
        holder.txtInfoText.setUrlModeColor(
                ContextCompat.getColor(mContext, R.color.text_url));
        holder.txtInfoText.setPhoneModeColor(
                ContextCompat.getColor(mContext, R.color.text_phone));
        holder.txtInfoText.setSelectedStateColor(
                ContextCompat.getColor(mContext, R.color.text_state));

        // The text is set last, after the link modes and colors are in place, so the library can
        // style the links it finds in it.
        String text = StringFunc.decodeString(info.getText());
        holder.txtInfoText.setText(text);
    }

    public void clear(){
        infos.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return infos.size();
    }

    /**
     * Linear scan by uxid that stops at the first match.
     */
    public boolean exists(String uxid){
        boolean get = false;
        for (int i = 0; i < infos.size(); i++) {
            Info info = infos.get(i);
            if(info.getUxid().equals(uxid)){
                get = true;
                break;
            }
        }
        return get;
    }

    /**
     * Replaces the first post with the same uxid. With no match nothing changes, but every row is
     * still redrawn.
     */
    public void update(Info info){
        for (int i = 0; i < infos.size(); i++) {
            Info info2 = infos.get(i);
            if(info2.getUxid().equals(info.getUxid())){
                infos.set(i, info);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes at most one post, the first with this uxid, then redraws every row.
     */
    public void delete(String uxid){
        for (int i = 0; i < infos.size(); i++) {
            Info info = infos.get(i);
            if(info.getUxid().equals(uxid)){
                infos.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position throws from LinkedList before any notification is sent.
     */
    public void remove(int position) {
        infos.remove(position);
        notifyItemRemoved(position);
    }

    public void add(int position, Info info) {
        infos.add(position, info);
        notifyItemInserted(position);
    }

    public void add(Info info) {
        int position = infos.size();
        infos.add(position, info);
        notifyItemInserted(position);
    }

    /**
     * Inserts at the head and notifies position 0, so the existing rows shift down with an insert
     * animation.
     */
    public void addFirst(Info info) {
        infos.addFirst(info);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    /**
     * Returns the id of the last post, or 0 when the list is empty. Together with getMaxId this
     * assumes the list is kept in descending id order, and nothing here enforces that. With ids
     * [30, 20, 10], getMinId gives 10 and getMaxId gives 30.
     */
    public int getMinId(){
        int minId = 0;
        if(infos.size()>0){
            Info info = infos.get(infos.size()-1);
            minId = info.getId();
        }
        return minId;
    }

    /**
     * Id of the first post, or 0 when the list is empty.
     */
    public int getMaxId(){
        int maxId = 0;
        if(infos.size()>0){
            Info info = infos.get(0);
            maxId = info.getId();
        }
        return maxId;
    }

    public void setOnInfoClickListener(OnInfoClickListener onInfoClickListener){
        this.onInfoClickListener = onInfoClickListener;
    }

    /**
     * Receives row actions. The hashtag, link and number callbacks get the matched text rather
     * than the post.
     */
    public interface OnInfoClickListener {
        void onOptionBroadcast(Info info);
        void onOptionDeleteClick(Info info);
        void onTitleClick(Info info);
        void onImageClick(Info info);
        void onTextHashtagClick(String text);
        void onTextLinkClick(String text);
        void onTextNumberClick(String text);
    }

    /**
     * Holds the row's views, found once when the row is inflated. The option button is the
     * mymaterial ImageButton, not the Android widget.
     */
    public static class DataObjectHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        FontAppCompatTextView txtInfoTitle, txtInfoDate;
        AutoLinkTextView txtInfoText;
        ImageView imgInfoImage;
        LinearLayout layInfoImage;
        ImageButton buttonOption;

        public DataObjectHolder(View itemView) {
            super(itemView);

            txtInfoTitle = (FontAppCompatTextView) itemView.findViewById(R.id.txtInfoTitle);
            txtInfoDate = (FontAppCompatTextView) itemView.findViewById(R.id.txtInfoDate);
            txtInfoText = (AutoLinkTextView) itemView.findViewById(R.id.txtInfoText);
            imgInfoImage = (ImageView) itemView.findViewById(R.id.imgInfoImage);
            layInfoImage = (LinearLayout) itemView.findViewById(R.id.layInfoImage);
            buttonOption = (ImageButton) itemView.findViewById(R.id.buttonOption);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }

    }
}
