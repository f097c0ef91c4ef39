/*
 * Shop browser driven by three database callbacks. regionCallback fills the region spinner and
 * selects a position; the spinner's selection runs selectRegion, which remembers the region and
 * queries its categories, and categoryCallback adds a button per category. selectCategory either
 * opens a merch category's url in WebViewActivity or queries the items, and itemCallback adds
 * buttons that open BuyActivity. The regions array and the current region are shared between these
 * steps, and item buttons read region when they are built.
 */
package de.dallavo.buggyfit.Shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.AppPreference;
import de.dallavo.buggyfit.R;
import de.dallavo.buggyfit.WebViewActivity;
import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Regions, their shop categories and a category's items. The extra "regionID" (a shops id)
 * preselects a region, otherwise the region chosen last time is shown.
 */
public class ShopActivity extends AppCompatActivity {

    AppPreference app;
    DBQuerys db;
    Spinner regionSpinner;
    LinearLayout categoryList, itemList;
    /**
     * Spinner positions index into this array; empty until regionCallback runs.
     */
    JSONArray regions = new JSONArray();
    /**
     * Current region, set by selectRegion; selectCategory and itemCallback read its id.
     */
    JSONObject region;

    final DBCallback regionCallback = new DBCallback() {

        @Override
        public void onSuccessArray(JSONArray result) {
            regions = result;
            int regionID = getIntent().getIntExtra("regionID", -1);
            // With the regionID extra the shop with that id is chosen, otherwise the one whose
            // name matches the stored shop region; without a match position 0 is used, and with
            // several matches the last one wins.
            int position = 0;
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject shop = result.getJSONObject(i);
                    names.add(shop.getString("region_name"));
                    if (regionID == -1 ? shop.getString("region_name").equals(app.getShopRegion()) : shop.getInt("id") == regionID) {
                        position = i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(ShopActivity.this, R.layout.spinner_multiline_item, names);
            adapter.setDropDownViewResource(R.layout.spinner_multiline_item);
            regionSpinner.setAdapter(adapter);
            // The spinner reports this selection through onItemSelected, which loads the region's
            // categories.
            regionSpinner.setSelection(position);
        }

        @Override
        public void onSuccessObject(JSONObject result) { }

        @Override
        public void onSuccess() { }

        @Override
        public void onError(String error) { }
    };

    final DBCallback categoryCallback = new DBCallback() {

        @Override
        public void onSuccessArray(JSONArray categories) {
            // Buttons are appended; selectRegion has cleared the list beforehand.
            for (int i = 0; i < categories.length(); i++) {
                try {
                    final JSONObject category = categories.getJSONObject(i);
                    Button button = new Button(ShopActivity.this);
                    button.setText(category.getString("catTitle"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectCategory(category);
                        }
                    });
                    // Each button keeps its own final category for selectCategory.
                    categoryList.addView(button);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSuccessObject(JSONObject result) { }

        @Override
        public void onSuccess() { }

        @Override
        public void onError(String error) { }
    };

    final DBCallback itemCallback = new DBCallback() {

        @Override
        public void onSuccessArray(JSONArray items) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    final JSONObject item = items.getJSONObject(i);
                    final Intent buy = new Intent(ShopActivity.this, BuyActivity.class);
                    // The item travels as a JSON string together with the current region's id and
                    // its category title.
                    buy.putExtra("item", item.toString());
                    buy.putExtra("shopid", region.getInt("id"));
                    buy.putExtra("category", item.getString("catTitle"));
                    Button button = new Button(ShopActivity.this);
                    // The price is shown as stored, so an item with price "19.90" reads "19.90 €"
                    // on its second line.
                    button.setText(item.getString("itemTitle") + "\n" + item.getString("price") + " \u20ac");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(buy);
                        }
                    });
                    itemList.addView(button);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSuccessObject(JSONObject result) { }

        @Override
        public void onSuccess() { }

        @Override
        public void onError(String error) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop);
        app = AppPreference.getInstance(getApplicationContext());
        db = new DBQuerys(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("SHOP");
        setSupportActionBar(toolbar);

        categoryList = (LinearLayout) findViewById(R.id.categoryList);
        itemList = (LinearLayout) findViewById(R.id.itemList);
        regionSpinner = (Spinner) findViewById(R.id.regionselect);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every choice, including the initial one, reloads the categories.
                selectRegion(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Asynchronous; the rest of the screen is built from regionCallback onward.
        db.getAllVisibleEntries(regionCallback);
    }

    void selectRegion(int position) {
        try {
            region = regions.getJSONObject(position);
            // Stored so the next opening without the extra preselects this region.
            app.setShopRegion(region.getString("region_name"));
            categoryList.removeAllViews();
            // Items are cleared too, so none from the previous region's category stay visible.
            itemList.removeAllViews();
            db.getCategoriesInRegion(categoryCallback, region.getString("region_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void selectCategory(JSONObject category) {
        try {
            // merch is compared as the string "true"; any other value loads the category's items.
            if (category.getString("merch").equals("true")) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", category.getString("url"));
                startActivity(intent);
            } else {
                itemList.removeAllViews();
                // Items are limited to this category in the current region's shop.
                db.getItemsFromCategoryInShop(itemCallback, category.getInt("catID"), region.getInt("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
