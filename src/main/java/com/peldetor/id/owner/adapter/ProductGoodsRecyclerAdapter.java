/*
 * Shows Product objects as RecyclerView cards with an image, the name, the code with an optional
 * category, a price labelled by product type, and stock only for types that carry it. It edits the
 * caller's ArrayList in place, matches products by uxid, and follows each change with a narrow
 * notification. A tap on a card hands the bound product to an optional listener.
 * ProductPackRecyclerAdapter and ProductPointRecyclerAdapter add only a constructor, so their rows
 * bind exactly as here.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.myutils.StringFunc;

import java.util.ArrayList;

/**
 * Product rows (image, name, code and category, price, and the stock of goods and point items),
 * keyed by uxid. It works on the caller's list. The pack, point and services lists use it too.
 */
public class ProductGoodsRecyclerAdapter extends RecyclerView.Adapter<ProductGoodsRecyclerAdapter.DataObjectHolder> {
    /**
     * The caller's list, used without copying; changes made outside show only after a notify call.
     */
    private ArrayList<Product> products;
    /**
     * Null means taps on cards do nothing.
     */
    private OnMyItemClickListener onMyItemClickListener;
    /**
     * Kept for Picasso image loading in onBindViewHolder.
     */
    private Context mContext;

    /**
     * Finds the card, the image and four text views once per inflated row; the layout must contain
     * each of these ids.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        CardView card;
        ImageView imgProduct;
        TextView txtName, txtCode, txtPrice, txtStock;

        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            imgProduct = itemView.findViewById(R.id.imgProduct);
            txtName = itemView.findViewById(R.id.txtName);
            txtCode = itemView.findViewById(R.id.txtCode);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtStock = itemView.findViewById(R.id.txtStock);
        }
    }

    public ProductGoodsRecyclerAdapter(Context context, ArrayList<Product> myDataset) {
        mContext = context;
        products = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataObjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sika_a_product_recycler_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position) {
        final Product product = products.get(position);
        holder.txtName.setText(product.getName());
        // Code ABC with category Drinks shows "ABC · Drinks"; a null or empty category leaves just
        // the code.
        holder.txtCode.setText(TextUtils.isEmpty(product.getCategoryName()) ? product.getCode() : product.getCode() + " · " + product.getCategoryName());
        // The type is compared exactly with equals, so every product needs a non-null type.
        boolean point = product.getType().equals("POINT");
        // POINT products show the sale price followed by " Poin"; every other type gets an "Rp "
        // prefix, so a price of 5000 gives toRupiah(5000) + " Poin" for POINT and "Rp " +
        // toRupiah(5000) otherwise.
        holder.txtPrice.setText(point ? StringFunc.toRupiah(product.getSalePrice()) + " Poin" : "Rp " + StringFunc.toRupiah(product.getSalePrice()));
        // Stock shows only for POINT and GOODS; any other type hides it with GONE, so it takes no
        // space in the row.
        boolean stock = point || product.getType().equals("GOODS");
        holder.txtStock.setVisibility(stock ? View.VISIBLE : View.GONE);
        holder.txtStock.setText(StringFunc.toRupiah(product.getStock()) + " " + product.getUnit());
        // The default drawable is set outright when there is no image, so a recycled ImageView
        // does not keep the last product's picture.
        if (TextUtils.isEmpty(product.getImage())) {
            holder.imgProduct.setImageResource(R.drawable.product_default);
        } else {
            PicassoTrustAll.with(mContext).load(product.getImage()).placeholder(R.drawable.product_loading)
                    .error(R.drawable.product_default).into(holder.imgProduct);
        }
        // The handler is replaced on each bind, so a recycled card reports its current product.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMyItemClickListener != null) onMyItemClickListener.onItemClick(product);
            }
        });
    }

    public void clear() {
        // Every row is gone, so a full data-set notification is sent.
        products.clear();
        notifyDataSetChanged();
    }

    /**
     * Same value as getItemCount; RecyclerView itself never calls getCount.
     */
    public int getCount() {
        return products.size();
    }

    public boolean exists(String uxid) {
        for (Product p : products) if (p.getUxid().equals(uxid)) return true;
        return false;
    }

    /**
     * Only the first uxid match is replaced and announced; an unknown product is ignored.
     */
    public void update(Product product) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getUxid().equals(product.getUxid())) {
                products.set(i, product);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes the first match and announces its old index; later rows shift up by one.
     */
    public void delete(String uxid) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getUxid().equals(uxid)) {
                products.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void add(Product product) {
        products.add(product);
        // The new product is last, at size minus one.
        notifyItemInserted(products.size() - 1);
    }

    public interface OnMyItemClickListener {
        void onItemClick(Product product);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public void setOnItemClickListener(OnMyItemClickListener listener) {
        onMyItemClickListener = listener;
    }
}
