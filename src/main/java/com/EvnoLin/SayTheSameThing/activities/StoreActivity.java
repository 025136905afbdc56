/*
 * Runs the in-game store screen: it fetches product lists through GetStoreItemsTask while setting
 * up Google Play in-app billing, and whichever of the two finishes second calls addPlayPricing to
 * query Play for prices. The inventory callback fills the banana, ad-free and internal sections
 * with rows from renderProduct, consumes owned banana purchases and turns ads off for an owned
 * ad-free SKU. Clicking a row offers an AdColony rewarded video, buys an internal item through
 * PurchaseInternalProductTask, or launches the Play purchase flow. That flow's result comes back
 * through onActivityResult into mPurchaseFinishedListener, then consumption, then
 * PostPurchaseTask. The "show_ads" preference and the isPurchaseInProgress flag with mButtons are
 * the state these callbacks share.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.AdColonyListener;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.Product;
import com.EvnoLin.SayTheSameThing.ProductList;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.tasks.GetStoreItemsTask;
import com.EvnoLin.SayTheSameThing.tasks.PostPurchaseTask;
import com.EvnoLin.SayTheSameThing.tasks.PurchaseInternalProductTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.NoticeUtil;
import com.EvnoLin.SayTheSameThing.util.billing.IabHelper;
import com.EvnoLin.SayTheSameThing.util.billing.IabResult;
import com.EvnoLin.SayTheSameThing.util.billing.Inventory;
import com.EvnoLin.SayTheSameThing.util.billing.Purchase;
import com.EvnoLin.SayTheSameThing.views.GothamTextView;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The banana count display stays current only while bananaCountListener is registered, between
 * onResume and onPause.
 */
public class StoreActivity extends STSTActivity {

	private LogUtil log = new LogUtil(StoreActivity.class.getSimpleName());
	/**
	 * Request code handed to launchPurchaseFlow, so the Play purchase result can be recognised in
	 * onActivityResult.
	 */
	private final static int PURCHASE_REQUEST = 10774;
	/**
	 * Internal product id that, when PurchaseInternalProductTask returns null, triggers the
	 * ad-free download dialog instead of nothing.
	 */
	private final static int AD_FREE_ITEM_ID = 31416;

	private TextView bananaCountView;
	private GameConstants mGameConstants;

	private ScrollView scrollView;
	private LinearLayout getBananasLayout;
	private LinearLayout adFreeLayout;
	
	/**
	 * Indexed by PRODUCT_SECTION values: 0 ad-free, 1 get-bananas, 2 optional internal. It stays
	 * null until GetStoreItemsTask completes, and the inventory callback reads indexes 0 and 1.
	 */
	protected ProductList[] mProductList;

	/**
	 * Set only while an internal purchase request runs, and cleared in that task's onPostExecute.
	 */
	public ProgressDialog progressDialog;
    
	private IabHelper mHelper;
	
	private static final int 
		STATE_SETUP = 0,//set until IAB listener is ready
		STATE_READY = 1;
	
	/**
	 * Moves to STATE_READY only after billing setup succeeds; together with a non-null
	 * mProductList it decides which async callback starts addPlayPricing, so the inventory query
	 * waits for both.
	 */
	private int mIabState = STATE_SETUP;

	GameConstants.OnBananaCountListener bananaCountListener = new GameConstants.OnBananaCountListener() {
		// Called by GameConstants with the new total; runOnUiThread lets it be invoked from any
		// thread while still touching the view safely.
		public void onCountChanged(final int bananas, int change) {
			log.d("updating banana count in interface");
				runOnUiThread(new Runnable() {
			    	public void run() {
			    		bananaCountView.setText(String.valueOf(bananas));
			    	}
			    });
		}
	};

    private SayTheSameThingTask.OnCompleteListener<ProductList[]> getProductsCompleteListener = new SayTheSameThingTask.OnCompleteListener<ProductList[]>() {
        // A null result leaves mProductList unset, so no pricing query runs and the progress bar
        // keeps showing.
        public void onComplete(ProductList[] result) {
        	LogUtil.log("getProductsCompleteListener");
			if (result != null) {
				mProductList = result;
				if(mIabState == STATE_READY){
					addPlayPricing(mProductList);
				}
			} // result != null
		}
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// AdColony must be configured before any rewarded video is offered from a product row; the
    	// V4VC listener receives the rewards.
    	AdColony.configure(this, "1.0", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
    	AdColony.addV4VCListener( new AdColonyListener() );
		
		setContentView(R.layout.activity_store);
		
		// Billing setup and the product fetch below both finish asynchronously, in either order.
		setupIab();

		mGameConstants = GameConstants.getInstance();

		bananaCountView = (TextView) findViewById(R.id.bananaCount);

		// The initial count is shown immediately; onResume refreshes it and blanks it when the
		// count is -1.
		bananaCountView.setText(String.valueOf(mGameConstants.getBananaCount()));
		LogUtil.log("StoreActivity banana count=" + mGameConstants.getBananaCount());

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		getBananasLayout = (LinearLayout) findViewById(R.id.storeGetBananasLayout);
		adFreeLayout = (LinearLayout) findViewById(R.id.storeAdFreeLayout);

        GetStoreItemsTask getProductsTask = new GetStoreItemsTask();
        getProductsTask.setOnCompleteListener(getProductsCompleteListener);
        getProductsTask.execute();

		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(backButtonListener);

	}
	/**
	 * Gathers the Play SKUs from every list, skipping products without one, and asks IabHelper for
	 * the inventory including SKU details (the true argument); the results arrive in
	 * mGotInventoryListener. Example: products with SKUs a, null, b produce the query [a, b].
	 */
	protected void addPlayPricing(ProductList[] productLists) {
		
		List<String>skuList = new ArrayList<String>();
		for(ProductList productList : productLists){
			for(Product product : productList){
				LogUtil.log("StoreActivity addPlayPricing " + product.toString());
				if(product.getSKU() == null || product.getSKU().length() == 0){
					//Internal product.
					continue;
				}
				skuList.add(product.getSKU());
			}
		}

		try{
			mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
		}catch(Exception x){
		}
	}
	
	/**
	 * Creates the IabHelper with the app's billing public key and starts setup. On failure, a
	 * notice is shown and dismissing it closes the store. On success, the state becomes ready and
	 * pricing starts at once if the product lists have already arrived.
	 */
	private void setupIab(){
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAunD5ChCPIRFJhy+Xjb9Z3tCzHvu7Nsk02zNtQytgKlJNgElI5GWUCfz2XTnbJX76/vEzQG6jS3MxsYM6jl6EPy043v9pMlAJHSaXFGFXdrX340gjL9NKPF1Zj8oTgU2UiXnDFnxWtkPeSW37F5In29oDdsoaYuMuXR37rqLwsdX4SOvSamY3n3orYtGZmB4L5q2WGJ84dJ0QqaPw7btciQ2HZ9+LfD6mpaz/1Xi4TC35sscJ29oru+Ak4+wRZA58Kj+SBFUToOzWAmntCwCjtMy5A6xR9CggD6WS7FmDjngye8yO5yNZxSZOb9gtGiRkJ9m0G/6+dPquf5k1LnVKpwIDAQAB";
		
		 mHelper = new IabHelper(this, base64EncodedPublicKey);

		    mHelper.startSetup(new
		    	IabHelper.OnIabSetupFinishedListener() {
		    	public void onIabSetupFinished(IabResult result) 
		    	{
		    		if (!result.isSuccess()) {
		    	        LogUtil.logE("Problem setting up In-app Billing: " + result);
          	            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          	            	public void onClick(DialogInterface dialog, int which) {
          	            		StoreActivity.this.finish();
          	            	}
          	            };
          	          NoticeUtil.postNotice(StoreActivity.this, "Could not setup store.  Are you logged into Google Play?", 0, dialogClickListener);
    
		    	     }else{
		    			 LogUtil.log("In-app Billing successfully set up");
		    			 
	    				 mIabState = STATE_READY;
	    				 if(mProductList != null){
	    					 addPlayPricing(mProductList);
	    				 }
		    	 
		    		}
		        }
		    });

	}
	
	/**
	 * Results are offered to IabHelper first, which handles those from the purchase flow; any
	 * result it does not handle falls through to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        log.d("onActivityResult handled by IABUtil.");
	    }	
	}
	
	/**
	 * Positions of the store sections inside mProductList.
	 */
	private enum PRODUCT_SECTION{
		AD_FREE(0),
		GET_BANANAS(1),
		INTERNAL(2)
		;

		final int mPRODUCT_SECTION;
		PRODUCT_SECTION(int pRODUCT_SECTION) {
			mPRODUCT_SECTION = pRODUCT_SECTION;
		}
		public int getValue(){
			return mPRODUCT_SECTION;
		}
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	LogUtil.log("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
        	LogUtil.logE("Failed to query inventory: " + result);
                return;
            }

            LogUtil.log("Query inventory was successful.");
            
    		 // show_ads defaults to true, so ads and the ad-free section stay until an ad-free
    		 // purchase is recorded by removeAds.
    		 SharedPreferences sharedPrefs = getSharedPreferences("store", 0);
    		 boolean showAds = sharedPrefs.getBoolean("show_ads", true);
    		 
    		 View lastview = null;
            //Go through GetBanana items
            for(Product product : mProductList[PRODUCT_SECTION.GET_BANANAS.getValue()]){
                try{
	            if(product.getSKU()!=null){
	            	product.setPrice(inventory.getSkuDetails(product.getSKU()).getPrice());
	                Purchase purchase = inventory.getPurchase(product.getSKU());
	            	if(purchase != null){
	                	if(product.getSKU().equals(mAdFreeSKU)){
	                		if(showAds){
	                			removeAds(purchase);
	                		}
	                	}else{
	                		mHelper.consumeAsync(inventory.getPurchase(product.getSKU()), mConsumeFinishedListener);
	                	}
	
	                }
	            }
            	lastview = renderProduct(product);
            	getBananasLayout.addView(lastview);
                }catch(Exception x){
                	LogUtil.log("Could not render product: " + product.getSKU() + "; error: " + x.toString());
                }
            }
            
            //Make last item round corners
            updateItem(lastview);
            
            // The ad-free section appears only while ads are on; once show_ads is false it is
            // hidden entirely.
            if(showAds){
	
                //Go through AdFree items
                for(Product product : mProductList[PRODUCT_SECTION.AD_FREE.getValue()]){
		            if(product.getSKU()!=null){
		            	product.setPrice(inventory.getSkuDetails(product.getSKU()).getPrice());
		            }
                	lastview = renderProduct(product);
                	adFreeLayout.addView(lastview);
                }
	            
	            updateItem(lastview);
            }else{
            	adFreeLayout.setVisibility(View.GONE);
            }

            //Go through for internal items
            if(mProductList.length > PRODUCT_SECTION.INTERNAL.getValue()){
	            LinearLayout internalLayout = (LinearLayout) findViewById(R.id.storeInternalLayout);
	            GothamTextView storeInternalText = (GothamTextView) findViewById(R.id.storeInternalText);
	            storeInternalText.setText(mProductList[PRODUCT_SECTION.INTERNAL.getValue()].getName());
	            for(Product product : mProductList[PRODUCT_SECTION.INTERNAL.getValue()]){
		            if(product.isInternal()){
	            	    lastview = renderProduct(product);
	            	    internalLayout.addView(lastview);
		            }
	            }
	            updateItem(lastview);
	            internalLayout.setVisibility(View.VISIBLE);
	            
            }
            
            
            // The progress bar is hidden and the list revealed only here, after a successful
            // inventory query.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            if(getIntent().hasExtra("scrollBottom")){
            	// Posting defers the scroll until the newly added rows are laid out, so fullScroll
            	// reaches the real bottom.
            	scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
            	});
            }
        }
    };
	
    /**
     * Compared with purchase SKUs through equals, so ad-free purchases go to removeAds rather than
     * being consumed.
     */
    protected Object mAdFreeSKU = "com.evnolin.saythesamething.adfree";
    
	/**
	 * Inflates one product row and wires the row background and the purchase button to the same
	 * click handler. Both buttons join mButtons so that a running Play purchase can disable every
	 * row.
	 */
	protected View renderProduct(final Product product){
		LogUtil.log("StoreActivity renderProduct " + product.toString());
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.product_item, null);
		TextView nameText = (TextView) v.findViewById(R.id.name);
		TextView descriptionText = (TextView) v.findViewById(R.id.description);
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);

		nameText.setText(product.getName());
		// A name longer than 16 characters, for example 18, drops the text size to 16 to fit the
		// row.
		if (product.getName().length() > 16) {
			LogUtil.log("DOWNSIZE");
			nameText.setTextSize(16);
		}
		if (product.getDescription() != null) {
			descriptionText.setText(product.getDescription());
		} else {
			descriptionText.setVisibility(View.GONE);
		}
		iconView.setImageResource(product.getIcon());

		Button purchaseButton = (Button) v.findViewById(R.id.purchaseButton);

		// Label priority is the Play price, then the banana price for internal items (a banana
		// price of 50 shows "50"), then FREE!; an internal item with a banana price of 0 also
		// shows FREE!.
		if(product.getPrice() != null){
			purchaseButton.setText(product.getPrice());
		}else if(product.isInternal() && product.getBananaPrice()>0){
			purchaseButton.setText(Integer.toString(product.getBananaPrice()));
		}else{
			purchaseButton.setText("FREE!");
		}

		ImageButton backgroundButton = (ImageButton) v.findViewById(R.id.itemButton);

		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored while a Play purchase flow is open.
				if(isPurchaseInProgress){
					log.d("purchase in progress");
				}
				else{
					log.d("purchase item=" + product.getSKU());
					// Rewarded-video products only show the AdColony offer; no purchase or server
					// call is made here.
					if(product.isV4vc()){
						new AdColonyVideoAd( "YOUR_ADCOLONY_ZONE_ID" ).offerV4VC( new AdColonyVideoListener(){
							public void onAdColonyVideoStarted() {
								LogUtil.log("adcolony ad started");
							}
							public void onAdColonyVideoFinished() {
								LogUtil.log("adcolony ad finished");
							}
						}, false );
					}

					else if(product.isInternal()){
						// Internal items are bought through the server task. A JSON response with
						// "error" shows an Oops dialog, one with "notice" shows its message, and
						// any other response shows nothing.
						progressDialog = ProgressDialog.show(StoreActivity.this, "", "Getting product...", true);
						PurchaseInternalProductTask pipt = new PurchaseInternalProductTask(Integer.toString(product.getId())){
							protected void onPostExecute(JSONObject result) {
								progressDialog.dismiss();
								progressDialog = null;
								if(result != null){
									AlertDialog.Builder alertDialogBuilder;
									try{
										if(result.has("error")){
											//Error buying/unlocking
					            	    	alertDialogBuilder = new AlertDialog.Builder(StoreActivity.this);
					            			alertDialogBuilder.setTitle(R.string.oops)
					            			.setMessage(result.getString("error"))
					            			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					            				public void onClick(DialogInterface dialog,int id) {
					            					dialog.dismiss();
					            				}
					            			});
					            			alertDialogBuilder.create().show();
										}
										else if(result.has("notice")){
					            	    	alertDialogBuilder = new AlertDialog.Builder(StoreActivity.this);
					            			alertDialogBuilder.setMessage(result.getString("notice"))
					            			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					            				public void onClick(DialogInterface dialog,int id) {
					            					dialog.dismiss();
					            				}
					            			});
					            			alertDialogBuilder.create().show();
										}
									}catch(JSONException jx){
										jx.printStackTrace();
									}catch(Exception x){
										x.printStackTrace();
									}
								}
								else{
									// A null response matters only for the ad-free item id. It
									// offers a companion app download, or shows a progress message
									// if the incentive flag was already set by pressing Download
									// now.
									if(product.getId() == AD_FREE_ITEM_ID){
										SharedPreferences sharedPrefs = getSharedPreferences("store", 0);
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StoreActivity.this);
										if(!sharedPrefs.getBoolean("incentivized_ad_free_in_progress", false)){
											alertDialogBuilder.setTitle(R.string.ad_free_version)
											.setMessage(R.string.download_discobees)
											.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
										    	public void onClick(DialogInterface dialog, int id) {
									        		dialog.dismiss();
										    	}
											}).setPositiveButton("Download now", new DialogInterface.OnClickListener() {
										    	public void onClick(DialogInterface dialog, int id) {

											    	SharedPreferences sharedPrefs = getSharedPreferences("store", 0);
											    	sharedPrefs.edit().putBoolean("incentivized_ad_free_in_progress", true).commit();
											    	dialog.dismiss();
											    	// The market: scheme opens the Play Store app; if no
											    	// activity can handle it, the web page is opened
											    	// instead.
											    	try {
											        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.EvnoLin.DiscoBees")));
											    	} catch (ActivityNotFoundException anfe) {
											    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.EvnoLin.DiscoBees")));
											    	}
										    	}
										    });
										}
										else{
											alertDialogBuilder.setTitle(R.string.ad_free_version)
											.setMessage(R.string.download_discobees_progress)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										    	public void onClick(DialogInterface dialog, int id) {
									        		dialog.dismiss();
										    	}
											});
										}
										alertDialogBuilder.create().show();
									}
								}
							}
						};
						pipt.execute();
					}
					else{
						// Set before launching so repeated taps cannot start a second flow;
						// mPurchaseFinishedListener clears it and re-enables the buttons.
						isPurchaseInProgress = true;
						disableButtons();
						log.d("launch purchase flow");
						mHelper.launchPurchaseFlow(StoreActivity.this, product.getSKU(), PURCHASE_REQUEST, mPurchaseFinishedListener);
					}
				}
			}
		};

		backgroundButton.setOnClickListener(clickListener);
		purchaseButton.setOnClickListener(clickListener);

		mButtons.add(backgroundButton);
		mButtons.add(purchaseButton);
		return v;
	}
	
	/**
	 * Persists show_ads=false, so the next inventory pass hides the ad-free section, and reports
	 * the SKU and order id through PostPurchaseTask.
	 */
	protected void removeAds(Purchase purchase){
		SharedPreferences sharedPrefs = getSharedPreferences("store", 0);
		sharedPrefs.edit().putBoolean("show_ads", false).commit();
		new PostPurchaseTask(purchase.getSku(), purchase.getOrderId()).execute();
	}
	
	/**
	 * Ad-free purchases are recorded through removeAds, and every other successful purchase is
	 * consumed first; consumption reports the purchase only once it succeeds.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, 
	            Purchase purchase) {
	        if (result.isFailure()) {
	          log.e("Error purchasing: " + result);
	        }      
	        else {
	        	if(purchase.getSku().equals(mAdFreeSKU)){
	        		removeAds(purchase);
	        	}
	        	else mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        }
	        // Runs after both failure and success, so the buttons unlock whatever the outcome.
	        enableButtons();
	        isPurchaseInProgress = false;
	    }
	    

	};
	
	/**
	 * Only a successful consumption reports the purchase to the server; a failed one is just
	 * logged, leaving the item owned until the next inventory pass tries again.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, 
				IabResult result) {

			if (result.isSuccess()) {
                log.d("onConsumeFinished PostPurchaseTask");
				new PostPurchaseTask(purchase.getSku(), purchase.getOrderId()).execute();
	        } 
			else {
				log.e("onConsumeFinished error");
	        }
	    }
	};
	
	private View.OnClickListener backButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// close the activity
			finish();
		}
	};

	/**
	 * The listener is removed here and re-added in onResume, so count changes reach only the
	 * visible screen.
	 */
	public void onPause(){
		log.d("remove banana countlistener");
		GameConstants.getInstance().removeOnBananaCountListener(bananaCountListener);
		AdColony.pause();
		super.onPause();
	}
	
	public void onResume(){
		super.onResume();
		log.d("register banana countlistener");
		mGameConstants.setOnBananaCountListener(bananaCountListener);
		AdColony.resume(this);
		// A count of -1 is shown as blank text instead of the number.
		if(mGameConstants.getBananaCount() != -1)
			bananaCountView.setText(String.valueOf(mGameConstants.getBananaCount()));
		else
			bananaCountView.setText("");
	}
	

	private boolean isPurchaseInProgress = false;
	
	/**
	 * Grows by two views for each rendered product row and is never cleared; disableButtons and
	 * enableButtons walk it.
	 */
	private ArrayList<View> mButtons = new ArrayList<View>();
	
	protected void disableButtons(){
		log.d("disable buttons " + mButtons.size());
		for(View v : mButtons){
			v.setEnabled(false);
		}
	}

	protected void enableButtons(){
		log.d("enable buttons " + mButtons.size());
		for(View v : mButtons){
			v.setEnabled(true);
		}
	}
	
	/**
	 * Releases the billing helper and nulls it; pending billing callbacks should not be expected
	 * after this point.
	 */
	@Override
	public void onDestroy(){
		
		if (mHelper != null) {
			   mHelper.dispose();
			   }
			   mHelper = null;
		
		
		super.onDestroy();
	}
	
	//This is to make the last item in this list have rounded bottom corners.
	private void updateItem(View v){
		// A null v, from a section that rendered no rows, is ignored.
		if(v != null){
	    	ImageButton backgroundButton = (ImageButton) v.findViewById(R.id.itemButton);
	    	backgroundButton.setImageResource(R.drawable.listrow_bottom_button);
		}
	}
}
