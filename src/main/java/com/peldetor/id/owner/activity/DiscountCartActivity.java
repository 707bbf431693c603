/*
 * Shows one product's code, name and formatted base and sale prices above a list of its cart
 * discounts, and lets the owner add, edit and delete those discounts. The product arrives as a
 * string extra named "product", and without it the activity finishes at once. On start,
 * discountOpen posts the product's uxid and rebuilds mProduct and mDiscountList from the reply.
 * Every change, whether from the discount form, the goods edit form or a delete request, ends in
 * updateView, which rewrites the header texts and refills the adapter from the list it is given.
 */
package com.peldetor.id.owner.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.DiscountCartAdapter;
import com.peldetor.id.owner.controller.DiscountCartForm;
import com.peldetor.id.owner.controller.ProductGoodsForm;
import com.peldetor.id.owner.model.Discount;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountCartActivity extends Activity{
  
  Context mContext;
  
  DiscountCartAdapter discountCartAdapter;
  ProgressView progressView;

  TextView txtProductCode;
  TextView txtProductName;
  TextView txtProductBasePrice;
  TextView txtProductSalePrice;
  
  /**
   * Current product and its discounts. Server replies and form callbacks replace both, and
   * updateView reads them back into the views.
   */
  Product mProduct = new Product();
  LinkedList<Discount> mDiscountList = new LinkedList<>();
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    mContext = this;
    setContentView(R.layout.sika_act_discount_cart_activity);
    
    Bundle extras = getIntent().getExtras();
    // isOk stays true only when the extras hold a non-empty "product" string. Any other case skips
    // all view setup below and calls finish().
    boolean isOk = true;
    if(!extras.isEmpty()){
      if(extras.containsKey("product")){
        String sProduct = extras.getString("product");
        if(!TextUtils.isEmpty(sProduct)){
          mProduct = new Product(sProduct);
        }else{
          isOk = false;
        }
      }else{
        isOk = false;
      }
    }else{
      isOk = false;
    }

    // On API 35 and above, the root content view is padded by the system-bar top and bottom insets
    // so the layout sits clear of the bars. Left and right padding keep their current values, and
    // the insets are returned unconsumed.
    if(Build.VERSION.SDK_INT >= 35){
      ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
        int top = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
        return windowInsets;
      });
    }
    
    if(isOk){
      progressView = (ProgressView) findViewById(R.id.progressView);

      txtProductCode = (TextView) findViewById(R.id.txtProductCode);
      txtProductCode.setText(mProduct.getCode());
      
      txtProductName = (TextView) findViewById(R.id.txtProductName);
      txtProductName.setText(mProduct.getName());
      
      txtProductBasePrice = (TextView) findViewById(R.id.txtProductBasePrice);
      txtProductBasePrice.setText(StringFunc.toDollar(mProduct.getBasePrice()));
      
      txtProductSalePrice = (TextView) findViewById(R.id.txtProductSalePrice);
      txtProductSalePrice.setText(StringFunc.toDollar(mProduct.getSalePrice()));

      ImageButton buttonAdd = (ImageButton) findViewById(R.id.buttonAdd);
      buttonAdd.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){
            // The add form gets the current product and hands back the updated product and the
            // full discount list, which replace what is shown.
            DiscountCartForm discountCartForm = new DiscountCartForm(mContext);
            discountCartForm.add(mProduct, new DiscountCartForm.OnDiscount(){
              @Override
              public void onResponse(Product aProduct, LinkedList<Discount> aDiscountList){
                updateView(aProduct, aDiscountList);
              }
            });
          }
        });

      ImageButton buttonEdit = (ImageButton) findViewById(R.id.buttonEdit);
      buttonEdit.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){

            // Only products of type GOODS open the edit form, and for any other type the button
            // does nothing. The edited product is shown with the discount list unchanged.
            if(mProduct.getType().equals("GOODS")){
              ProductGoodsForm productGoodsForm = new ProductGoodsForm(mContext);
              productGoodsForm.edit(mProduct, new ProductGoodsForm.OnProduct(){
                @Override
                public void onFinish(Product aProduct){
                  mProduct = aProduct;
                  updateView(mProduct, mDiscountList);
                }
              });
            }
          }
        });

      ListView listView = (ListView) findViewById(R.id.listView);
      // The adapter starts empty and holds its own list, separate from mDiscountList. It is filled
      // only through updateView.
      discountCartAdapter = new DiscountCartAdapter(mContext, R.layout.sika_a_discount_cart_adapter, new LinkedList<Discount>());
      listView.setAdapter(discountCartAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            Discount Discount = discountCartAdapter.getItem(position);
            option(Discount);
          }
        });
      
      // Loading starts only after the text views and adapter exist, because the reply handler
      // calls updateView, which uses them.
      discountOpen();
    }else{
      finish();
    }
  }

  private void discountOpen(){
    AsyncHttpClient client = new AsyncHttpClient();
    client.setCookieStore(new PersistentCookieStore(mContext));
    RequestParams params = new RequestParams();
    params.put("product_uxid", mProduct.getUxid());
    
    AppPreferences appPreferences = new AppPreferences(mContext);
    String url = appPreferences.getString("protocolHost", "https://") +
                 "shop.example/owner_api_v2/product/discount_cart_open/";
    client.post(url, params, new AsyncHttpResponseHandler(){
        @Override
        public void onStart(){
          progressView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
          progressView.setVisibility(View.GONE);
          String response = new String(responseBody);
          try{
            JSONObject jsonObj = new JSONObject(response);
            // A missing key or a body that is not JSON jumps to the catch below. In that case
            // updateView is not called, so the adapter and header texts keep their old values and
            // a long toast is shown.
            String product = jsonObj.getString("product");
            mProduct = new Product(product);
            
            String discountList = jsonObj.getString("discount_list");
            JSONArray jsonArrs = new JSONArray(discountList);
            // The list is cleared before refilling so entries from an earlier load are not kept.
            // An empty array leaves it empty, and updateView then empties the adapter too.
            mDiscountList.clear();
            if(jsonArrs.length() > 0){
              for (int i = 0; i < jsonArrs.length(); i++){
                String discount = jsonArrs.getString(i);
                Discount Discount = new Discount(discount);
                mDiscountList.add(Discount);
              }
            }
            updateView(mProduct, mDiscountList);
          }
          catch(JSONException e){
            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
          }
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
          // A failed request only hides the spinner. The product and discounts already on screen
          // stay as they were.
          progressView.setVisibility(View.GONE);
        }
        
        @Override
        public void onRetry(int retryNo){

        }
      });
  }
  
  private void updateView(Product aProduct, LinkedList<Discount> aDiscountList){
    mProduct = aProduct;
    
    txtProductCode.setText(mProduct.getCode());      
    txtProductName.setText(mProduct.getName());
    txtProductBasePrice.setText(StringFunc.toDollar(mProduct.getBasePrice()));
    txtProductSalePrice.setText(StringFunc.toDollar(mProduct.getSalePrice()));
    
    mDiscountList = aDiscountList;
    
    discountCartAdapter.clear();
    for(int i = 0; i < mDiscountList.size(); i++){
      Discount Discount = mDiscountList.get(i);
      discountCartAdapter.add(Discount);
    }
  }
  
  /**
   * Opens a bottom sheet for the tapped discount. Edit passes the discount to the form, which
   * returns the product and the full list. Delete asks for confirmation and, on yes, posts
   * discount_uxid to discount_cart_delete. That reply has the same "product" and "discount_list"
   * shape as in discountOpen and is applied the same way, with the same toast on bad JSON.
   */
  private void option(final Discount aDiscount){
    BottomSheet bottomSheet = new BottomSheet.Builder(this)
      .sheet(R.menu.sika_sheet_discount_cart)
      .listener(new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which){
          if(which == R.id.edit){
              DiscountCartForm discountCartForm = new DiscountCartForm(mContext);
              discountCartForm.edit(aDiscount, new DiscountCartForm.OnDiscount(){
                @Override
                public void onResponse(Product aProduct, LinkedList<Discount> aDiscountList){
                  updateView(aProduct, aDiscountList);
                }
              });
          }else if(which == R.id.delete){
              Confirm confirm = new Confirm(mContext);
              confirm.open("YA", "TIDAK", "Yakin ingin hapus diskon ?",
                new Confirm.OnConfirm(){
                  @Override
                  public void onYes(){
                    AsyncHttpClient client = new AsyncHttpClient();

                    client.setCookieStore(new PersistentCookieStore(mContext));

                    RequestParams params = new RequestParams();                    
                    params.put("discount_uxid", aDiscount.getUxid());
                    
                    AppPreferences appPreferences = new AppPreferences(mContext);
                    String url = appPreferences.getString("protocolHost", "https://") +
                      "shop.example/owner_api_v2/product/discount_cart_delete/";
                    client.post(url, params, new AsyncHttpResponseHandler(){
                      @Override
                      public void onStart(){
                        progressView.setVisibility(View.VISIBLE);
                      }

                      @Override
                      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                        progressView.setVisibility(View.GONE);
                        String response = new String(responseBody);
                        try{
                          JSONObject jsonObj = new JSONObject(response);
                          String product = jsonObj.getString("product");
                          mProduct = new Product(product);

                          String discountList = jsonObj.getString("discount_list");
                          JSONArray jsonArrs = new JSONArray(discountList);
                          // The shared list is refilled in place with the server's remaining
                          // discounts, so the deleted entry drops out when updateView refills the
                          // adapter.
                          mDiscountList.clear();
                          if(jsonArrs.length() > 0){
                            for(int i = 0; i < jsonArrs.length(); i++){
                              String discount = jsonArrs.getString(i);
                              Discount Discount = new Discount(discount);
                              mDiscountList.add(Discount);
                            }
                          }
                          updateView(mProduct, mDiscountList);
                        }
                        catch(JSONException e){
                          Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                      }

                      @Override
                      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                        progressView.setVisibility(View.GONE);
                      }

                      @Override
                      public void onRetry(int retryNo){

                      }
                    });

                  }
                  @Override
                  public void onNo(){
                  }
                });
          }
        }
      })
      .show();

  }
  
}
