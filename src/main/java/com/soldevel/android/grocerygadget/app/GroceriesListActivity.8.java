package com.soldevel.android.grocerygadget.app;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import java.util.ArrayList;
import java.util.HashMap;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * One entry per visible row as {cursor position, purchaseStatus, sequenceStatus}. The animated
     * click path reads it for a row's status and sequence, and the immediate path rebuilds it
     * after every write.
     */
    private static ArrayList<Integer[]> arrList;
    static GroceriesAdapter.OnCheckBoxClickListner.AnimateThread at;
    private static Context context_;
    private static long list_id_;
    public static Handler msg_handler_;
    public static final String[] sProjection = {"_id", "item", "memo", "purchaseStatus", "quantity", "shoppingList",
            "sequence", "sequenceStatus"};
    private static int sort_mode_ = 4;
    private static Integer SORT_SHOP_ID = 1;
    private static int currentCheckItem = 0;
    /**
     * Index of the last filled queue slot. It starts at -1 because it is incremented before use,
     * so the first queued click lands in slot 0.
     */
    private static int countCheckItem = -1;
    // Pending check-box clicks: [0] cursor position, [1] cell bitmap, [2] item uri, [3] values,
    // [4] cell top, [5] product id, [6] values from getValues()
    private static Object[][] queueCheckItem = new Object[12][];
    /**
     * Maps cursor position to the status a row shows while its click is still queued. The database
     * is not written until the animation runs.
     */
    private static HashMap<Integer, Integer> saveStatus = new HashMap<Integer, Integer>();
    private static int countBind = 0;
    public static boolean isAnimate = false;
    private static boolean isBlock = false;
    private static boolean isClear = false;
    private Cursor groceries_cursor_ = null;
    private boolean is_changing_items_order_ = false;
    private Runnable set_summary_task_ = new Runnable() {
        @Override
        public void run() {
            setSummary();
        }
    };

    public class GroceriesAdapter extends BaseAdapter implements SectionIndexer,
            TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter {
        private Cursor cursor_;
        private CountDownTimer timerUserActive;
        private final HashMap<Integer, Integer> sStatusImages = new HashMap<Integer, Integer>();
        private Context context_;

        private class GroceriesDataSetObserver extends DataSetObserver {
            Context context_;

            public GroceriesDataSetObserver(Context context) {
                context_ = context;
            }

            @Override
            public void onChanged() {
                super.onChanged();
                // A data change means rows will be bound again, so the bind count starts over.
                countBind = 0;
                // Skipped while a cell is flying or rows are being reordered. Otherwise the
                // summary is refreshed 500 ms after the change.
                if (!isAnimate && !is_changing_items_order_) {
                    msg_handler_.postDelayed(set_summary_task_, 500L);
                }
            }
        }

        public class OnCheckBoxClickListner implements View.OnClickListener {

            public class AnimateThread extends Thread {
                private Animation anim;
                private Context context;

                public void setParam(int t, int yLastCell, ContentValues values, String id_product, Uri uri,
                        ContentValues val, int seq, boolean isUp) throws Exception {

                    int time = 250;

                    // When isNotChange is set, the translation has zero duration, so the
                    // listener's end handling runs at once.
                    if (isNotChange) {
                        time = 0;
                    }
                    // Vertical move only, from the cell's row top t to yLastCell. The x offset
                    // stays 0.
                    anim = new TranslateAnimation(0, 0, t, yLastCell);
                    anim.setAnimationListener(new AnimateListener(context, values,
                            id_product, uri, val, seq, isUp, yLastCell));
                    anim.setDuration(time);

                    anim.setInterpolator(AnimationUtils.loadInterpolator(context,
                            android.R.anim.accelerate_interpolator));
                }

                /**
                 * Overrides Thread.start without calling super, so no separate thread runs. The
                 * animation starts on the caller's thread, which must be the UI thread because it
                 * touches views.
                 */
                @Override
                public synchronized void start() {
                    flyingCell.setVisibility(View.VISIBLE);
                    flyingCell.startAnimation(anim);
                }

                public AnimateThread(Context context) {
                    this.context = context;
                }
            }

            static private final int MSG_RESET_QUEUE = 1;

            private int cursor_position_;
            private Cursor cursor_;
            private Context context_;
            private View view_;

            private Handler handler_ = new Handler() {

                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RESET_QUEUE:
                            resetQueue();
                            break;
                    }
                }
            };

            public OnCheckBoxClickListner(View view, Context context, Cursor cursor) {
                // The row position is captured here. onClick moves the shared adapter cursor back
                // to it before reading any column.
                cursor_position_ = cursor.getPosition();
                cursor_ = cursor;
                context_ = context;
                view_ = view;
            }

            public void onClick(View v) {
                // Sort mode 4 queues the click and animates it later. Every other mode writes the
                // new status and sequence to the database at once.
                if (sort_mode_ == 4) {
                    isAnimate = true;
                    Cursor item = GroceriesAdapter.this.getCursor();
                    item.moveToPosition(cursor_position_);
                    ContentValues values = new ContentValues();
                    try {
                        values.put("purchaseStatus", GroceriesAdapter.this.getNextPurchaseStatus(item
                                .getInt(item.getColumnIndex("purchaseStatus"))));
                    } catch (IllegalArgumentException e) {
                        values.put("purchaseStatus", GroceriesAdapter.this.getNextPurchaseStatus(1));
                    }
                    Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI,
                            item.getLong(item.getColumnIndex("_id")));
                    isClear = false;
                    int posArr = getPosArr(cursor_position_);
                    try {
                        // Has no entry for a row not clicked since the queue was cleared. Unboxing
                        // the missing value throws, and the catch below falls back to the status
                        // held in arrList.
                        int status = saveStatus.get(cursor_position_);
                        try {
                            saveStatus.put(cursor_position_, GroceriesAdapter.this.getNextPurchaseStatus(status));
                        } catch (IllegalArgumentException e) {
                            saveStatus.put(cursor_position_, GroceriesAdapter.this.getNextPurchaseStatus(1));
                        }
                    } catch (Exception e) {
                        // The row has no entry in arrList, so the whole queue is reset and this
                        // click is dropped.
                        if (posArr == -1) {
                            resetQueue();
                            return;
                        }
                        int status = arrList.get(posArr)[1];
                        try {
                            saveStatus.put(cursor_position_, GroceriesAdapter.this.getNextPurchaseStatus(status));
                        } catch (IllegalArgumentException e2) {
                            // Here the fallback is status 1 itself, not the status that follows 1.
                            saveStatus.put(cursor_position_, 1);
                        }
                    }

                    // Look for an already queued click on the same row
                    int doubleCheck = 0;
                    boolean isDouble = false;
                    for (; doubleCheck < queueCheckItem.length; doubleCheck++) {
                        if (queueCheckItem[doubleCheck] != null
                                && ((Integer) queueCheckItem[doubleCheck][0]) == cursor_position_) {
                            isDouble = true;
                            break;
                        }
                    }

                    ImageView img = (ImageView) v;
                    img.setImageResource(GroceriesAdapter.this.sStatusImages.get(saveStatus.get(cursor_position_)));
                    img.invalidate();
                    // The snapshot is taken after the icon change, so the flying cell shows the
                    // new status. A separate immutable ARGB_8888 copy is what gets queued.
                    view_.setDrawingCacheEnabled(true);
                    Bitmap cellBitmap = view_.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);

                    // A repeat click on a queued row replaces only its bitmap and values. The uri,
                    // start top, product id and getValues() result from the first click are kept.
                    if (isDouble) {
                        Integer[] obj = arrList.get(posArr);
                        int pos = obj[0];
                        int seq = obj[2];
                        arrList.set(posArr, new Integer[]{pos, saveStatus.get(cursor_position_), seq});
                        values.put("purchaseStatus", saveStatus.get(cursor_position_));
                        queueCheckItem[doubleCheck][1] = cellBitmap;
                        queueCheckItem[doubleCheck][3] = values;
                    } else {
                        // The queue has 12 slots, filled upward in click order.
                        countCheckItem++;
                        queueCheckItem[countCheckItem] = new Object[7];
                        queueCheckItem[countCheckItem][0] = cursor_position_;
                        queueCheckItem[countCheckItem][1] = cellBitmap;
                        queueCheckItem[countCheckItem][2] = uri;
                        queueCheckItem[countCheckItem][3] = values;
                        // Start y of the flying cell.
                        queueCheckItem[countCheckItem][4] = view_.getTop();
                        Integer[] obj = arrList.get(posArr);
                        int pos = obj[0];
                        int seq = obj[2];
                        arrList.set(posArr, new Integer[]{pos, saveStatus.get(cursor_position_), seq});
                        String id_product = item.getString(cursor_.getColumnIndex("item"));
                        GroceriesAdapter.this.getCursor();
                        Cursor shopListItems = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI,
                                sProjection, "item=" + id_product + " AND (shoppingList = " + list_id_ + ")",
                                null, null);
                        ContentValues vals = new ContentValues();
                        // This query only gates getValues(). Its rows are never read.
                        if (shopListItems != null) {
                            vals = getValues(cursor_position_, -1);
                        }
                        queueCheckItem[countCheckItem][5] = id_product;
                        queueCheckItem[countCheckItem][6] = vals;
                        shopListItems.close();
                    }

                    // Start the animation once the user has stopped clicking for a second
                    if (GroceriesAdapter.this.timerUserActive != null) {
                        GroceriesAdapter.this.timerUserActive.cancel();
                    }
                    GroceriesAdapter.this.timerUserActive = new CountDownTimer(1000L, 1L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Slots fill upward, so the lowest non-null slot is the earliest
                            // pending click.
                            currentCheckItem = getNextCheckItem();
                            if (currentCheckItem != -1) {
                                isBlock = true;
                                try {
                                    at = new AnimateThread(OnCheckBoxClickListner.this.context_);
                                    animateFlyingCell((Uri) queueCheckItem[currentCheckItem][2],
                                            (ContentValues) queueCheckItem[currentCheckItem][3]);
                                } catch (Exception e) {
                                    GroceryGadgetLog.Log("ERROR: GroceriesListActivity CountDownTimer.onFinish(): animateFlyingCell() failed: "
                                            + e.toString());
                                    // The failure is logged and passed to
                                    // breakSortStatusOrder(true, e), so the sort state can be
                                    // handled there.
                                    GroceriesListActivity.this.breakSortStatusOrder(true, e);
                                }
                            } else {
                                // Nothing is queued, so the next pass starts scanning from slot 0.
                                isBlock = true;
                                currentCheckItem = 0;
                            }
                        }
                    }.start();
                    return;
                }

                // Immediate path: the icon, the purchase status and the sequence statuses are all
                // written in this call.
                Cursor item = GroceriesAdapter.this.getCursor();
                item.moveToPosition(cursor_position_);
                ImageView img = (ImageView) v;
                try {
                    img.setImageResource(GroceriesAdapter.this.sStatusImages.get(GroceriesAdapter.this.getNextPurchaseStatus(item
                            .getInt(item.getColumnIndex("purchaseStatus")))));
                } catch (IllegalArgumentException e) {
                    img.setImageResource(GroceriesAdapter.this.sStatusImages
                            .get(GroceriesAdapter.this.getNextPurchaseStatus(1)));
                }

                img.invalidate();

                int purStatus = 1;

                try {
                    // Computed the same way as the icon above, so the stored status matches the
                    // one displayed.
                    purStatus = GroceriesAdapter.this.getNextPurchaseStatus(item.getInt(item.getColumnIndex("purchaseStatus")));
                } catch (IllegalArgumentException e) {
                    purStatus = GroceriesAdapter.this.getNextPurchaseStatus(1);
                }

                long id_product = item.getLong(item.getColumnIndex("item"));
                int seq_pref = item.getInt(item.getColumnIndex("sequence"));
                long id = item.getLong(item.getColumnIndex("_id"));
                Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, id);
                ContentValues values = new ContentValues();
                values.put("purchaseStatus", purStatus);
                context_.getContentResolver().update(uri, values, null, null);
                // The purchase status is written first. The same ContentValues is then reused for
                // sequenceStatus only.
                values.clear();

                int shop;
                int cur_seq_status;
                // With store 1 selected, only the shopping list row is reordered. For any other
                // store, that store's StoreItem row is reordered as well.
                if (SORT_SHOP_ID == 1) {
                    // A status other than 1 sends the item to the end via getMaxSeqShop().
                    if (purStatus != 1)
                        values.put("sequenceStatus", getMaxSeqShop());
                    else {
                        // Status 1 places the item right after the last item that precedes it in
                        // sequence and has a lower sequenceStatus. For example, if that item has
                        // 4, this one gets 5, and with no such item it gets 0.
                        int current_seq_status = item.getInt(item.getColumnIndex("sequenceStatus"));
                        Cursor cursor;

                        cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, null,
                                "shoppingList = " + list_id_ + " AND (sequence < " + seq_pref
                                        + ") AND (sequenceStatus < " + current_seq_status + ")", null,
                                "sequence");

                        int seq_status = -1;

                        if (cursor.moveToLast()) {
                            seq_status = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor != null)
                            cursor.close();
                    }
                    context_.getContentResolver().update(uri, values, null, null);
                } else {
                    int current_seq_status = item.getInt(item.getColumnIndex("sequenceStatus"));
                    Cursor cursor;

                    // The query is ordered ascending, so the last row holds the largest other
                    // sequenceStatus. For example, if others run 0..7, this row gets 8, and if
                    // there are none, it gets 0.
                    if (purStatus != 1) {
                        int seq_status = -1;
                        Cursor cursor1 = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, null,
                                "shoppingList = " + list_id_ + " AND (sequenceStatus <> "
                                        + current_seq_status + ")", null,
                                "sequenceStatus");
                        if (cursor1.moveToLast()) {
                            seq_status = cursor1.getInt(cursor1.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor1 != null)
                            cursor1.close();
                    } else {
                        cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, null,
                                "shoppingList = " + list_id_ + " AND (sequence < " + seq_pref
                                        + ") AND (sequenceStatus < " + current_seq_status + ")", null,
                                "sequence");
                        int seq_status = -1;
                        if (cursor.moveToLast()) {
                            seq_status = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor != null)
                            cursor.close();
                    }
                    context_.getContentResolver().update(uri, values, null, null);

                    item.moveToPosition(cursor_position_);
                    long id_ = item.getLong(item.getColumnIndex("_idStore"));
                    uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, id_);
                    if (purStatus != 1)
                        values.put("sequenceStatus", getMaxSeqShop());
                    else {
                        Cursor cursor2;
                        cur_seq_status = item.getInt(item.getColumnIndex("sequenceStatus"));
                        shop = item.getInt(item.getColumnIndex("store"));
                        // Joins shopping list items, products and store items for this list and
                        // this store only, keeping rows before this item in sequence with a lower
                        // store sequenceStatus.
                        String selection = "shoppingList=" + list_id_
                                + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "
                                + seq_pref + ") AND (STOREITEM.sequenceStatus < " + cur_seq_status
                                + ") AND (STOREITEM.store = " + shop + ")";
                        cursor2 = context_.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle,
                                selection, null, "SHOPPINGLISTITEM.sequence");
                        int seq_status = -1;
                        if (cursor2.moveToLast()) {
                            seq_status = cursor2.getInt(cursor2.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor2 != null)
                            cursor2.close();
                    }
                    context_.getContentResolver().update(uri, values, null, null);
                }

                // Update the item's sequence status in the other stores
                Cursor cursor_add = context_.getContentResolver().query(StoreItem.CONTENT_URI, null,
                        "item = " + id_product, null, null);
                if (cursor_add.moveToFirst()) {
                    do {
                        shop = cursor_add.getInt(cursor_add.getColumnIndex("store"));
                        // Store 1 and the sorted store were handled above. Every other store
                        // stocking this product gets its own StoreItem row renumbered.
                        if (shop != 1 && shop != SORT_SHOP_ID) {
                            cur_seq_status = cursor_add.getInt(cursor_add.getColumnIndex("sequenceStatus"));
                            long _id = cursor_add.getLong(cursor_add.getColumnIndex("_id"));
                            Cursor cursor_shop = context_.getContentResolver().query(StoreItem.CONTENT_URI, null,
                                    "store = " + shop + " AND (sequenceStatus <> " + cur_seq_status + ")", null,
                                    "sequenceStatus");
                            int seq_status = -1;
                            if (cursor_shop.moveToLast()) {
                                seq_status = cursor_shop.getInt(cursor_shop.getColumnIndex("sequenceStatus"));
                            }
                            if (cursor_shop != null)
                                cursor_shop.close();
                            uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, _id);
                            values.clear();
                            // The item goes one past the highest other sequenceStatus in that
                            // store. With no other rows it gets 0.
                            if (purStatus != 1)
                                values.put("sequenceStatus", ++seq_status);
                            else {
                                Cursor cursor_seq;
                                String selection = "shoppingList=" + list_id_
                                        + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "
                                        + seq_pref + ") AND (STOREITEM.sequenceStatus < " + cur_seq_status
                                        + ") AND (STOREITEM.store = " + shop + ")";
                                cursor_seq = context_.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle,
                                        selection, null, "SHOPPINGLISTITEM.sequence");
                                seq_status = -1;
                                if (cursor_seq.moveToLast()) {
                                    seq_status = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
                                }
                                values.put("sequenceStatus", ++seq_status);

                                if (cursor_seq != null)
                                    cursor_seq.close();
                            }
                            context_.getContentResolver().update(uri, values, null, null);

                        }
                    } while (cursor_add.moveToNext());
                }
                if (cursor_add != null)
                    cursor_add.close();

                context_.getContentResolver().update(uri, values, null, null);
                // arrList is rebuilt from the refreshed cursor so the queued click path reads
                // current statuses and sequences. An empty cursor leaves the previous list in
                // place.
                groceries_cursor_.requery();

                if (groceries_cursor_.moveToFirst()) {
                    if (groceries_cursor_.getCount() > 0) {
                        arrList = new ArrayList<Integer[]>();
                        do {
                            int pos = groceries_cursor_.getPosition();
                            int statusArr = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
                            int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
                            arrList.add(new Integer[]{pos, statusArr, seq});
                        } while (groceries_cursor_.moveToNext());
                    }
                }
            }

            /**
             * Returns the lowest occupied slot, or -1 when the queue is empty.
             */
            private int getNextCheckItem() {
                int next;
                for (next = 0; next < queueCheckItem.length; next++) {
                    if (queueCheckItem[next] != null) {
                        return next;
                    }
                }
                return -1;
            }
        }
    }
}
