/*
 * Fetches all products from the server, shows them in a two-column grid through ProductAdapter,
 * and keeps the buy button's price in step with the selected product. A tap on the buy button
 * passes the selected product to IAPManager.payProduct. The adapter stays null until the first
 * successful fetch, which is why payProduct checks it before reading a selection. A loading
 * overlay on mParent covers the page while the request is pending.
 */
package com.bravitec.savetools.IAP;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravitec.savetools.Me.CustomerActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.product.STProductBean;
import com.bravitec.savetools.http.HttpListener;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.utils.StatusBarUtil;
import com.bravitec.savetools.utils.Tools;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MyTag";

    private View mParent;
    private ImageButton backBtn;
    private Button buyBtn;
    private TextView contactTv;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    private List<STProductBean> proList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_product);

        mParent = findViewById(R.id.activity_product_view);
        backBtn = findViewById(R.id.back_btn);
        buyBtn = findViewById(R.id.buy_btn);
        contactTv = findViewById(R.id.pay_contact_customer);
        recyclerView = findViewById(R.id.recycle_product);

        backBtn.setOnClickListener(this);
        buyBtn.setOnClickListener(this);
        contactTv.setOnClickListener(this);

        // Starts as an empty list until the server answers; updateUIWithData then replaces it.
        proList = new ArrayList<>();
        getProductData();
    }

    /**
     * Runs after every successful fetch and builds a new adapter each time. The selection
     * therefore goes back to the first product, and the button text is refreshed to match it.
     */
    private void setupRecycleView() {
        // 设置布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new ProductAdapter(proList);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ProductAdapter.ItemClickListener() {
            @Override
            public void clickItem(int index, STProductBean bean) {
                // The adapter has already updated its selected index by the time this is called,
                // so the button shows the price of the tapped product.
                refreshPayButtonText();
            }
        });

        refreshPayButtonText();
    }

    private void refreshPayButtonText() {
        STProductBean item = adapter.getSelectProduct();
        // The selection is null when the list is empty, and the button then keeps its layout text.
        if (item == null) {
            return;
        }
        String price = item.getPrice();
        buyBtn.setText("马上支付(" + getShowPrice(price) + ")");
    }

    private String getShowPrice(String price) {
        // Prices come in hundredths: "2990" gives 29.9 and is shown as "29.9元".
        double showPrice = Double.parseDouble(price) / 100.00;
        return showPrice + "元";
    }

    private void getProductData() {
        Tools.showLoading("加载中，请稍候...", mParent);
        HttpManager.getInstance().getAllProducts(new HttpListener() {
            @Override
            public void onSuccess(Object data) {
                // The listener receives an untyped object, so it is written back to JSON and
                // parsed again with a TypeToken to get a typed List<STProductBean>.
                String jsonStr = new Gson().toJson(data);
                Type type = new TypeToken<List<STProductBean>>(){}.getType();
                List<STProductBean> list = new Gson().fromJson(jsonStr, type);

                updateUIWithData(list);
                // The overlay is hidden only after the grid is built. On failure it is hidden
                // before the toast appears.
                Tools.hideLoading(mParent);
            }

            @Override
            public void onFail(HttpResponse response) {
                Tools.hideLoading(mParent);
                Tools.showToast("获取产品信息出错，请检查网络", ProductActivity.this);
            }
        });
    }

    private void updateUIWithData(List<STProductBean> list) {
        // Copies the items into a fresh list, which is the one handed to the new adapter.
        proList = new ArrayList<>();
        for (STProductBean item : list) {
            proList.add(item);
        }

        setupRecycleView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                ProductActivity.this.finish();
                break;
            case R.id.buy_btn:
                payProduct();
                break;
            case R.id.pay_contact_customer:
                CustomerActivity.starCustomerActivity(this);
                break;
        }
    }

    private void payProduct() {
        // A null adapter means the product list has not loaded yet, so the user is asked to wait.
        if (adapter == null) {
            Tools.showToast("请稍等！", this);
            return;
        }

        STProductBean selectProduct = adapter.getSelectProduct();
        // A null selection here means the loaded list is empty.
        if (selectProduct == null) {
            Tools.showToast("请选择服务！", this);
            return;
        }

        IAPManager.getInstance().payProduct(this, mParent, selectProduct);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs when the IAPManager request comes back without data; every other result is
        // ignored here.
        if (requestCode == IAPManager.reqCode && data == null) {
            Log.d(TAG, "支付回调 data is null");
            return;
        }

    }

}
