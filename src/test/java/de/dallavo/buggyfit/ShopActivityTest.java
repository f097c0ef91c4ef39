/*
 * Walks the shop the way a new user reaches it: the splash sync, then HomeActivity's shop button.
 * The tests check the region spinner, the category and item lists, and the buy screen with its
 * downloaded image. They also check how the chosen region carries over to later visits. showShop
 * stores the spinner and the two lists in fields, so each new shop replaces them and tapCategory
 * and the assertions act on the latest one.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.dallavo.buggyfit.Shop.BuyActivity;
import de.dallavo.buggyfit.Shop.ShopActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopActivityTest extends AppTestBase {

    private Spinner regions;
    private LinearLayout categories, items;

    /** Starts the app as a new user would (splash sync, home) and taps the shop in the menu. */
    private ShopActivity openShopFromHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextActivity(splash)).setup().get();
        home.findViewById(R.id.shop).performClick();
        // The splash sync runs first so the local tables hold the regions and categories the shop
        // lists.
        return showShop(nextActivity(home));
    }

    private ShopActivity showShop(Intent intent) {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        regions = shop.findViewById(R.id.regionselect);
        categories = shop.findViewById(R.id.categoryList);
        items = shop.findViewById(R.id.itemList);
        // Categories are filled asynchronously, so every shop opened here waits until at least one
        // is shown.
        waitFor(() -> categories.getChildCount() > 0);
        return shop;
    }

    private void tapCategory(String title) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            // screenText ends each text with a newline, so a category row matches its title
            // followed by "\n".
            if (screenText(categories.getChildAt(i)).equals(title + "\n")) {
                categories.getChildAt(i).performClick();
                return;
            }
        }
        // A missing category fails the test instead of leaving the next wait to time out.
        throw new AssertionError("no category " + title);
    }

    @Test
    public void listsRegionsCategoriesAndItemsAndAnItemOpensItsBuyScreen() throws Exception {
        ShopActivity shop = openShopFromHome();

        // Potsdam is hidden
        assertEquals(2, regions.getCount());
        assertEquals("Berlin", regions.getSelectedItem());
        assertEquals("Hamburg", regions.getItemAtPosition(1));
        assertEquals("Kurskarten\nGutscheine\nFlatrates\nFanartikel\n", screenText(categories));

        tapCategory("Kurskarten");
        waitFor(() -> items.getChildCount() > 0);
        // Each item adds two lines, its title and its price formatted with a comma and the euro
        // sign.
        assertEquals("5er Kurskarte Berlin\n55,00 €\n10er Kurskarte Berlin\n99,00 €\n", screenText(items));

        items.getChildAt(0).performClick();
        Intent intent = nextActivity(shop);
        assertEquals(BuyActivity.class.getName(), intent.getComponent().getClassName());
        // The buy screen gets the shop id, the category title and the whole item as a JSON string.
        assertEquals(1, intent.getIntExtra("shopid", 0));
        assertEquals("Kurskarten", intent.getStringExtra("category"));
        assertEquals(1, new JSONObject(intent.getStringExtra("item")).getInt("itemId"));

        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
        assertTrue(screenText(buy).startsWith("Kurskarten\n5er Kurskarte Berlin\n55,00 €\n"));
        // the image comes from the item's image address, https://server.example/images/1.png,
        // which the stand-in draws as a square of colour #009688
        ImageView image = buy.findViewById(R.id.itemImg);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 0xff is full alpha, so the pixel inside the square must be opaque #009688, which shows
        // the downloaded bitmap was set.
        assertEquals(0xff009688, bitmap.getPixel(1, 1));
    }

    @Test
    public void theChosenRegionIsKeptTheExtraPreselectsAndMerchOpensItsPage() {
        openShopFromHome();
        tapCategory("Kurskarten");
        waitFor(() -> items.getChildCount() > 0);
        regions.setSelection(1);
        // Choosing another region empties the item list, so the test waits for zero items before
        // tapping the category again.
        waitFor(() -> items.getChildCount() == 0);
        tapCategory("Kurskarten");
        waitFor(() -> items.getChildCount() > 0);
        assertEquals("5er Kurskarte Hamburg\n50,00 €\n", screenText(items));

        // the next visit shows Hamburg again
        showShop(new Intent(context, ShopActivity.class));
        // An intent without extras opens on the region chosen in the previous shop.
        assertEquals("Hamburg", regions.getSelectedItem());

        // the extra regionID (a shops id) wins over the kept choice
        ShopActivity shop = showShop(new Intent(context, ShopActivity.class).putExtra("regionID", 1));
        assertEquals("Berlin", regions.getSelectedItem());
        tapCategory("Fanartikel");
        Intent page = nextActivity(shop);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Fanartikel lists no items and instead opens WebViewActivity with the shop page address.
        assertEquals("https://sample-site.example/shop/", page.getStringExtra("url"));
    }
}
