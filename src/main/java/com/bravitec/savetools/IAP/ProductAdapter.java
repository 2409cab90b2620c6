/*
 * Binds STProductBean items into fixed-size grid cells and tracks one selected position that is
 * drawn highlighted. Tapping a cell moves the selection, rebinds every row and then calls the
 * ItemClickListener. getSelectProduct lets the owning activity read the current choice. Prices
 * arrive as strings of hundredths and are formatted as yuan with one division by 100.
 */
package com.bravitec.savetools.IAP;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cbman.roundimageview.RoundImageView;
import com.bravitec.savetools.R;
import com.bravitec.savetools.bean.product.STProductBean;
import com.bravitec.savetools.utils.Tools;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyHolder> {

    private List<STProductBean> list;
    private ItemClickListener listener;
    /**
     * Starts at 0, so the first product counts as selected before any tap. Only getSelectProduct
     * checks it against the list size.
     */
    private int selectIndex = 0;

    public interface ItemClickListener {
        void clickItem(int index, STProductBean bean);
    }

    /**
     * Keeps the caller's list reference as given; ProductActivity passes its freshly copied
     * proList.
     */
    public ProductAdapter(List<STProductBean> list) {
        this.list = list;
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView promotionV;
        RoundImageView imgBgV;
        View contentView;
        View whiteBgV;
        TextView titleV;
        TextView originPriceV;
        TextView priceV;
        TextView desV;
        View containerView;

        public MyHolder(@NonNull View itemView) {
            super(itemView);

            contentView = itemView;
            containerView = itemView.findViewById(R.id.content_view);
            promotionV = itemView.findViewById(R.id.promotion_tv);
            imgBgV = itemView.findViewById(R.id.product_bg_img);
            whiteBgV = itemView.findViewById(R.id.product_bg_white);
            titleV = itemView.findViewById(R.id.product_title);
            originPriceV = itemView.findViewById(R.id.product_origin_price);
            priceV = itemView.findViewById(R.id.product_price);
            desV = itemView.findViewById(R.id.product_des);
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product,
                parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int screenWidth = Tools.getScreenWidth(parent.getContext());
        // getScreenWidth gives dp, so half the screen minus 15 dp goes to getDpSize once. The
        // height is a fixed 150 dp.
        int itemWidth = screenWidth / 2 - 15;
        // For a 360 dp screen, itemWidth is 360/2 - 15 = 165 dp per cell, leaving 30 dp of each
        // row's width unused by the two cells.
        params.height = Tools.getDpSize(150, parent.getContext());
        params.width = Tools.getDpSize(itemWidth, parent.getContext());
        view.setLayoutParams(params);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(
            final @NonNull MyHolder holder, final int position) {
        STProductBean bean = list.get(position);

        // The selected cell shows the image background with white text, and the other cells show a
        // white background with dark text. INVISIBLE keeps each hidden background's layout space,
        // so cells keep their size when the selection moves.
        if (position == selectIndex) {
            holder.whiteBgV.setVisibility(View.INVISIBLE);
            holder.imgBgV.setVisibility(View.VISIBLE);

            holder.titleV.setTextColor(Color.parseColor("#FFFFFF"));
            holder.priceV.setTextColor(Color.parseColor("#FFFFFF"));
            holder.desV.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.whiteBgV.setVisibility(View.VISIBLE);
            holder.imgBgV.setVisibility(View.INVISIBLE);

            holder.titleV.setTextColor(Color.parseColor("#1D2654"));
            holder.priceV.setTextColor(Color.parseColor("#1D2654"));
            holder.desV.setTextColor(Color.parseColor("#1D2654"));
        }

        // Strike-through is added to the flags the paint already has, such as anti-aliasing.
        holder.originPriceV.getPaint().setFlags(holder.originPriceV.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // "3990" is shown as "原价:39.9元"; the same formatting is used for the discounted price.
        holder.originPriceV.setText("原价:" + getShowPrice(bean.getOriginalPrice()));
        holder.titleV.setText(bean.getProdName());
        holder.priceV.setText("优惠价:" + getShowPrice(bean.getPrice()));
        holder.desV.setText(bean.getProdDesc());
        holder.promotionV.setText(bean.getPromotion());

        // Each bind attaches a new listener that captures this row's position. Because every click
        // rebinds all rows, those captured positions stay current.
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIndex = position;
                // Rebinding all rows redraws both the previously selected cell and the newly
                // selected one.
                notifyDataSetChanged();

                if (listener != null) {
                    // Called after selectIndex changes, so the listener and getSelectProduct both
                    // see the tapped item. Tapping the already selected cell still calls it.
                    listener.clickItem(selectIndex, list.get(selectIndex));
                }
            }
        });
    }

    private String getShowPrice(String price) {
        double showPrice = Double.parseDouble(price) / 100.00;
        return showPrice + "元";
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public List<STProductBean> getList() {
        return list;
    }

    /**
     * Only swaps the reference without notifying; the grid keeps showing old rows until a notify
     * call is made.
     */
    public void setList(List<STProductBean> list) {
        this.list = list;
    }

    public ItemClickListener getListener() {
        return listener;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when there is no list or selectIndex is past its end; an empty list with
     * selectIndex 0 is one such case.
     */
    public STProductBean getSelectProduct() {
        if (list == null) {
            return null;
        }

        if(list.size() > selectIndex) {
            return list.get(selectIndex);
        } else {
            return null;
        }
    }
}
