package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.soldevel.android.grocerygadget.barcode.integrator.IntentIntegrator;
import com.soldevel.android.grocerygadget.barcode.integrator.IntentResult;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.google.zxing.BarcodeFormat;
import java.util.ArrayList;

public class GroceriesListActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener,
               AbsListView.OnScrollListener
{
    private QueryHandler async_query_handler_;
    private Uri uri_new_product_ = Uri.EMPTY;
    private String shoppinglist_id_ = "";
    private boolean is_context_dialog_visible_ = false;
    private long edit_quantity_product_id_ = -1L;
    private long edit_quantity_item_id_ = -1L;
    private double edit_quantity_before_edition_quantity_ = -1.0;
    private boolean use_multiscan_;

    /**
     * Static fields are shared by all instances of this activity and keep their values when it is
     * recreated.
     */
    private static ListView list_;
    private static int current_mode_ = -1;
    private static Context context_;
    private UpdateEngine uengine_;

    private static int sort_mode_ = 4;
    private static long list_id_;
    /**
     * Store id 1 is the base store. The queries join STOREITEM only when another shop is chosen.
     */
    private static Integer SORT_SHOP_ID = 1;
    private static boolean isBlock = false;
    private static boolean isPause = false;
    private static boolean is_waiting_for_update_ = false;
    private ArrayList<Integer> checked_store_;
    public static Handler msg_handler_;
    public static boolean is_should_show_multiscan_dialog_ = true;

    private ContextMenuDialog list_shop_dialog_;
    public AlertDialog edit_quantity_dialog_;


    /**
     * Columns used when querying ShoppingListItems directly, for the preferred and status orders.
     */
    public static final String[] sProjection = {
         "_id",
         "item",
         "memo",
         "purchaseStatus",
         "quantity",
         "shoppingList",
         "sequence",
         "sequenceStatus"
    };

    public static boolean isAnimate = false;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is checked before the switch, so it applies to every request code.
        if (resultCode == RESULT_CANCELED && data != null) {
            boolean isShouldBeClosed = data.getBooleanExtra("com.soldevel.android.grocerygadget.CloseKey", false);
            if (isShouldBeClosed) {
                checkListExistance();
            }
        }

        switch (requestCode) {
            case 257:
                if (SORT_SHOP_ID != 1) {
                    // In mode 1 the list is always sorted by shop 1. The break also skips
                    // setEnabledShopButton below.
                    if (current_mode_ == 1) {
                        sortListByShop(1);
                        break;
                    }
                    // When sorting by the chosen shop returns false, fall back to shop 1 and
                    // refresh the title, buttons and order.
                    if (sortListByShop(SORT_SHOP_ID))
                        break;
                    SORT_SHOP_ID = 1;
                    setTitle();
                    setEnabledShopButton();
                    ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);
                    runSorting();
                }
                setEnabledShopButton();
                break;
            case 256:
                // Only RESULT_OK starts saving. Other result codes are ignored.
                if (resultCode != RESULT_CANCELED) {
                    if (RESULT_OK == resultCode) {
                        new SaveItemsTask().execute(data);
                    }
                }
                break;
            case 258:
                if (RESULT_OK == resultCode) {
                    final String contents = data.getStringExtra("SCAN_RESULT");
                    final String name = data.getStringExtra("SCAN_RESULT_NAME");
                    // The barcode is passed as a bound argument, not concatenated into the
                    // selection.
                    Cursor cursor = getContentResolver().query(Products.CONTENT_URI, null, "barcode=?", new String[] { contents }, null);
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() == 0) {
                            break;
                        }

                        ContentValues values = new ContentValues();
                        long product_id = cursor.getLong(cursor.getColumnIndex("_id"));

                        // saveStoreItemforNewProduct inserts nothing when a StoreItem row for this
                        // product and SORT_SHOP_ID already exists, so calling it again here and
                        // below adds no duplicate row for the current shop.
                        saveStoreItemforNewProduct(product_id);
                        Cursor cursorproducts = getContentResolver().query(ShoppingListItems.CONTENT_URI, null, "item=" + product_id + " AND (shoppingList = " + list_id_ + " )", null, null);
                        cursorproducts.moveToFirst();
                        // A product not yet on this list gets a new row. One already on it has its
                        // quantity raised by one, e.g. 2 becomes 3.
                        if (cursorproducts.getCount() == 0) {
                            values.put("shoppingList", Long.valueOf(list_id_));
                            values.put("item", Long.valueOf(product_id));
                            getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
                            values.clear();
                            saveStoreItemforNewProduct(product_id);
                        } else {
                            Cursor cursorStoreProducts = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + product_id + " AND (store = " + SORT_SHOP_ID + " )", null, null);
                            cursorStoreProducts.moveToFirst();
                            if (cursorStoreProducts.getCount() == 0) {
                                saveStoreItemforNewProduct(product_id);
                            } else {
                                int quantity = cursorproducts.getInt(cursorproducts.getColumnIndex("quantity"));
                                values.put("quantity", quantity + 1);
                                getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + product_id + " AND ( shoppingList = " + list_id_ + " )", null);
                                values.clear();
                            }
                            if (cursorStoreProducts != null)
                                cursorStoreProducts.close();
                        }
                        // Store 1 is skipped in the loop below, since insertSequenceStatus already
                        // ran once for this product.
                        insertSequenceStatus(product_id);

                        Cursor c = getContentResolver().query(StoreItem.CONTENT_URI, null, "item = " + product_id, null, null);
                        if (c.moveToFirst()) {
                            do {
                                int store = c.getInt(c.getColumnIndex("store"));
                                if ( store != 1 ) {
                                    insertSequenceStatusInShop(product_id, store);
                                }
                            } while (c.moveToNext());
                        }

                        if (c != null)
                            c.close();
                        runSorting();
                    } else {
                        // Unknown barcode: create the product and its list item first and remember
                        // both, so a cancel from the details screen (request 259) can delete them
                        // again.
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("category", (String) null);
                        values.put("useTax1", 1);
                        values.put("useTax2", 1);
                        uri_new_product_ = getContentResolver().insert(Products.CONTENT_URI, values);
                        values.clear();

                        // The new product's id is the last path segment of the URI returned by the
                        // insert.
                        String product_id = uri_new_product_.getLastPathSegment().toString();
                        values.put("item", product_id);
                        values.put("shoppingList", String.valueOf(list_id_));

                        Uri sh_uri = getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
                        shoppinglist_id_ = sh_uri.getLastPathSegment();
                        values.clear();

                        Cursor check_cursor = getContentResolver().query(Products.CONTENT_URI, null, null, null, null);
                        check_cursor.moveToFirst();

                        // One zero entry per product row.
                        checked_store_ = new ArrayList<Integer>(check_cursor.getCount());

                        for (int i = 0; i < check_cursor.getCount(); i++)
                            checked_store_.add(i, new Integer(0));


                        Intent i_new_product = new Intent(this, ProductDetailsActivity.class);
                        i_new_product.setAction(Intent.ACTION_INSERT);
                        i_new_product.setData(uri_new_product_);
                        i_new_product.putExtra("com.soldevel.android.grocerygadget.shoplist_id", Long.valueOf(list_id_));
                        i_new_product.putExtra("com.soldevel.android.grocerygadget.barcode", contents);
                        if (name != null)
                            i_new_product.putExtra("com.soldevel.android.grocerygadget.name", name);
                        // The result comes back in case 259.
                        startActivityForResult(i_new_product, 259);
                    }
                }
                break;
            case 259:
                if (resultCode == RESULT_CANCELED) {
                    // Uri.EMPTY means no product is pending from a scan. Both fields are reset
                    // after the deletes so a second cancel deletes nothing.
                    if (uri_new_product_ == Uri.EMPTY)
                        break;
                    getContentResolver().delete(uri_new_product_, null, null);
                    getContentResolver().delete(ShoppingListItems.CONTENT_URI, "_id = " + shoppinglist_id_, null);
                    uri_new_product_ = Uri.EMPTY;
                    shoppinglist_id_ = "";

                    Cursor c = getContentResolver().query(Products.CONTENT_URI, null, null, null, null);
                    c.moveToFirst();

                    checked_store_ = new ArrayList<Integer>(c.getCount());

                    for (int i = 0; i < c.getCount(); i++)
                        checked_store_.add(i, new Integer(0));
                    if (c != null)
                        c.close();
                    
                } else {
                    // On accept the new product is linked to the current shop and given sequence
                    // status rows for every store it belongs to.
                    long product_id = Long.valueOf(uri_new_product_.getLastPathSegment());
                    saveStoreItemforNewProduct(product_id);
                    insertSequenceStatus(product_id);
                    Cursor c = getContentResolver().query(StoreItem.CONTENT_URI, null, "item = " + product_id, null, null);
                    if (c.moveToFirst()) {
                        do {
                            int store = c.getInt(c.getColumnIndex("store"));
                            if ( store != 1 ) {
                                insertSequenceStatusInShop(product_id, store);
                            }
                        } while (c.moveToNext());
                    }
                    
                    if (c != null)
                        c.close();
                }
                // Runs after both cancel and accept, but not when nothing was pending.
                runSorting();
                break;
            case 49374:
                if (resultCode == RESULT_OK) {
                    IntentResult s_result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (s_result != null) {
                        Log.v("onActivityResult", "Scan result successfully received");

                        HandleDecode b_handler = new HandleDecode(this, msg_handler_, -1L, list_id_, SORT_SHOP_ID);
                        b_handler.setThirdPart(true);

                        String contents = s_result.getContents();
                        Intent d_intent = new Intent();

                        // The scanned text is wrapped as a zxing Result with the format fixed to
                        // UPC_A, whatever format was actually read.
                        com.google.zxing.Result result = new com.google.zxing.Result(contents, null, null, BarcodeFormat.UPC_A);

                        if (use_multiscan_) {
                            Log.v("onActivityResult", "Multiscan is used");
                            b_handler.setMultiscan(true);
                        }

                        b_handler.scanningForGroceriesList(result, d_intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes sure the product has a StoreItem row for SORT_SHOP_ID, copying price and category from
     * the product. An empty price becomes "0.00" and an empty category becomes null.
     */
    private void saveStoreItemforNewProduct(long product_id) {
        int store = SORT_SHOP_ID;
        Cursor cursor = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + product_id + " AND (store = " + store + " ) ", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
            } else {
                cursor.close();
                cursor = getContentResolver().query(Products.CONTENT_URI, null, "_id=" + product_id, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    String price = cursor.getString(cursor.getColumnIndex("price"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));
                    if (price == null || price.length() == 0)
                        price = "0.00";
                    if (category == null || category.length() == 0)
                        category = null;
                    cursor.close();
                    ContentValues cv = new ContentValues();
                    cv.put("item", Long.valueOf(product_id));
                    cv.put("store", Integer.valueOf(store));
                    cv.put("category", category);
                    cv.put("price", price);
                    getContentResolver().insert(StoreItem.CONTENT_URI, cv);

                    // a product added in a specific shop is also added to the shop with id 1
                    if (SORT_SHOP_ID > 1) {
                        cv.clear();
                        cv.put("item", Long.valueOf(product_id));
                        cv.put("store", Integer.valueOf(1));
                        cv.put("category", category);
                        cv.put("price", price);
                        getContentResolver().insert(StoreItem.CONTENT_URI, cv);
                    }
                    cv.clear();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press counts, so a held key does not call finish repeatedly. The event
        // still goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            BackPressedAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void BackPressedAction() {

        finish();
    }

    /**
     * Reads the product name for the row at the adapter cursor's current position. Returns null
     * when the products query gives no cursor.
     */
    private CharSequence getColumnValue(String columnName) {
        GroceriesAdapter list_adapter = (GroceriesAdapter) list_.getAdapter();
        Cursor cursor = list_adapter.getCursor();
        String result = null;

        String[] projection = { "name" };
        Cursor p_cursor = getContentResolver().query(Products.CONTENT_URI, projection, "_id=" + cursor.getString(cursor.getColumnIndex("item")), null, null);

        if (p_cursor != null) {
            p_cursor.moveToFirst();
            result = p_cursor.getString(p_cursor.getColumnIndex("name"));
   
            if (p_cursor != null)
                p_cursor.close();
        }

        return result;
    }

    private void sortAlphabetically() {
        ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);
        // The STOREITEM join is limited to the chosen shop only in mode 2 with a shop other than
        // 1. Otherwise only products are joined, and mode 2 also hides items with quantity 0.
        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";
            // Each sort passes its own token (55 to 58) to the query handler.
            async_query_handler_.startQuery(55, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "lower(PRODUCTS.name)");
        } else {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._id)";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(55, null, Sorting.CONTENT_URI_TWO_TABLES, sSortingProjection, selection, null,
                "lower(PRODUCTS.name)");
        }
    }

    private void sortByCategories() {
        ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);
        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(56, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "STOREITEM.sequence, lower(STOREITEM.category), lower(PRODUCTS.name)");
        } else {

            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._id)";
            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(56, null, Sorting.CONTENT_URI_TWO_TABLES, sSortingProjection, selection, null,
                "lower(PRODUCTS.category), lower(PRODUCTS.name)");
        }
    }

    private void sortByPreferedOrder() {
        // Drag-and-drop reordering is only active in mode 1 with the preferred order. The other
        // sorts remove the drop listener.
        if (current_mode_ == 2)
            ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);

        if (((TouchInterceptorPlusPinnedHeader)list_).getDragListener() == null && current_mode_ == 1)
            ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(dropListener_);

        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList = " + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(57, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "SHOPPINGLISTITEM.sequence");
        } else {

            String selection = "shoppingList = " + list_id_;

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(57, null, ShoppingListItems.CONTENT_URI, sProjection, selection, null, "sequence");
        }

    }

    private void sortByStatusOrder() {
        // This also starts the alphabetical query with token 55 and clears the drop listener
        // before the status query with token 58 is started.
        sortAlphabetically();

        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";
            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(58, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "STOREITEM.sequenceStatus");
        } else {
            String selection = "shoppingList = " + list_id_;
            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(58, null, ShoppingListItems.CONTENT_URI, sProjection, selection, null, "sequenceStatus");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // While the status order (sort mode 4) is active, it is ended before the activity leaves
        // the foreground.
        if (sort_mode_ == 4)
            breakSortStatusOrder(false, null);

        // Tells home screen widgets to refresh with the changed list.
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        // Orientation is set before super.onResume.
        SharedFunction.setOrientation(this);

        super.onResume();

        if (ShopsListActivity.returnToShoppingList()) {
            ShopsListActivity.resetReturnToShoppingList(false);
            SORT_SHOP_ID = 1;
            current_mode_ = 1;
        }

        runSorting();
        uengine_.setForegroundActivity(1);

        Log.w("GROCERIES", "ON RESUME");

        isPause = false;
        isBlock = false;
        // The multiscan dialog may show again after every resume.
        is_should_show_multiscan_dialog_ = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (uengine_.getForegroundActivity() == 1)
            uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);

        Log.w("GROCERIES", "ON STOP");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    
    /**
     * Called after a sync. It does nothing when the list has no adapter or the list no longer
     * exists.
     */
    public void updateAfterSync() {
        Log.w("GROCERIES", "UPDATE AFTER SYNC");
        ListAdapter adapter = list_.getAdapter();
        if (adapter == null)
            return;

        boolean isExist = checkListExistance();

        if (!isExist)
            return;

        try {
            // While an animation runs, the refresh is only flagged in is_waiting_for_update_
            // instead of being done now.
            if (!isAnimate) {
                setTaxes();
                setEnabledShopButton();
                checkStoreExistance();
                setTitle();

                runSorting();

                // The shop dialog is removed and shown again so it is rebuilt from the synced
                // data.
                if (list_shop_dialog_ != null && is_context_dialog_visible_) {
                    removeDialog(3);
                    is_context_dialog_visible_ = false;
                    showDialog(3);
                }


                // The open quantity dialog is closed when the sync removed the product or the list
                // item, or changed the quantity since editing began.
                if (edit_quantity_dialog_ != null && edit_quantity_dialog_.isShowing()) {
                    Cursor cursor = context_.getContentResolver().query(Products.CONTENT_URI, new String[] {"_id", "name"}, "_id=" + edit_quantity_product_id_, null, null);
                    if (cursor == null || cursor.getCount() <= 0) {
                        edit_quantity_dialog_.dismiss();
                        edit_quantity_dialog_ = null;
                        SharedFunction.hideKeyboard(GroceriesListActivity.this);

                        if (cursor != null)
                            cursor.close();
                        return;
                    } else {
                        if (cursor != null)
                            cursor.close();
                    }

                    cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[] {"_id", "quantity"}, "_id=" + edit_quantity_item_id_, null, null);
                    if (cursor == null || cursor.getCount() <= 0) {
                        edit_quantity_dialog_.dismiss();
                        edit_quantity_dialog_ = null;
                        SharedFunction.hideKeyboard(GroceriesListActivity.this);                        
                    } else {
                        cursor.moveToFirst();
                        double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
                        
                        if (quantity != edit_quantity_before_edition_quantity_) {
                            edit_quantity_dialog_.dismiss();
                            edit_quantity_dialog_ = null;
                            SharedFunction.hideKeyboard(GroceriesListActivity.this);
                        }
                    }

                    if (cursor != null)
                        cursor.close();
                }
            } else {
                is_waiting_for_update_ = true;
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a bad sync does not end the activity.
            GroceryGadgetLog.Log("ERROR: GroceriesListActivity updateAfterSync(): updateAfterSync() failed: " + e.toString());
        }
    }
}
